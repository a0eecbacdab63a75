/*
 * Renders a mixed list of search results in a single row layout that holds one section per item
 * kind: exhibitor, program, news, user, sponsor, speaker, novelty, facility and tourist info. For
 * each position, getView hides every section, then fills and shows the sections whose model type
 * matches the item. Configuration flags, favorite tint colors and the current user id are read
 * from the database once, in the constructor. The location caches and the next-novelty order come
 * in through setters and are only read while rows are bound. Tapping a favorite icon reloads the
 * record by id, retints the icon, flips and saves the flag, then calls back to the hosting
 * activity through UpdateListener.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Items are typed as Object so one list can mix model kinds. Only entries that are
 * BaseLocalizableModel get bound. Any other entry returns its row unchanged, showing whatever a
 * recycled row last held.
 */
public class SearchByTagsAdapter extends ArrayAdapter<Object> {
    /**
     * Read once from configuration in the constructor. When false, every novelty row hides its
     * visited-status marker, whatever the novelty's visited flag is.
     */
    private boolean isNoveltyVisitedEnabled;
    /**
     * Only consulted when isNoveltyVisitedEnabled is true. It switches the novelty marker from two
     * levels (visited or not) to three, by also comparing each unvisited novelty's order with
     * availableNoveltyOrder.
     */
    private boolean isShowNextNovelty;
    /**
     * Stays 0 until setAvailableNoveltyOrder is called. Only an unvisited novelty whose order
     * equals this value gets marker level 2 instead of 3.
     */
    private int availableNoveltyOrder;

    /**
     * Interface for updating data about user's favorites
     */
    public interface UpdateListener {
        /**
         * Update data about user's favorites
         */
        void update();
    }

    /**
     * Captured once at construction. A user row whose id equals it shows no favorite icon; every
     * other user row shows one.
     */
    private int currentUserId;
    private LayoutInflater inflater;
    /**
     * When true, program rows hide their favorite icon. Rows of the other kinds ignore this flag.
     */
    private boolean isExternalFavoritesEnabled;
    /**
     * Tint colors fetched through LFUtils for the selected (true) and unselected (false) favorite
     * state. Every bind and every toggle picks between exactly these two values.
     */
    private int favoriteActive;
    private int favoriteInactive;

    // temporary model for using anywhere
    private BaseDBModel model;

    /**
     * The same List given to ArrayAdapter, so getView reads items straight from it by position.
     * Changes made through the adapter and through this reference act on one list.
     */
    private final List<Object> list;

    /**
     * The hosting Context, cast in the constructor. Each favorite toggle calls update() on it
     * after the database write.
     */
    private UpdateListener updateListener;
    /**
     * Scratch id of the item bound in the current getView branch. It is copied into the favorite
     * icon's view id so the click listener can reload that record. The facility branch does not
     * touch it.
     */
    private int id;
    /**
     * Location text per exhibitor id (sponsorsLocationCache is the same for sponsors). Both start
     * as empty maps, so until a cache is supplied, location subtitles are left as they were.
     */
    private SparseArrayCompat<String> exhibitorsLocationCache;
    private SparseArrayCompat<String> sponsorsLocationCache;

    /**
     * Requires a Context that implements UpdateListener. The same list is kept both by
     * ArrayAdapter and by this class.
     */
    public SearchByTagsAdapter(Context context, List<Object> list) {
        super(context, R.layout.search_by_tag_list_row, list);
        inflater = null;
        inflater = LayoutInflater.from(context);
        exhibitorsLocationCache = new SparseArrayCompat<>();
        sponsorsLocationCache = new SparseArrayCompat<>();
        this.list = list;
        // The type check runs before any database access. A context without the interface fails
        // construction with IllegalArgumentException, and no helper is ever obtained.
        if (context instanceof  UpdateListener) {
            updateListener = (UpdateListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // All configuration, colors and the user id are read once here, so later changes only show
        // in a newly built adapter. getHelper is paired with releaseHelper in finally, so
        // OrmLite's reference count on the shared helper goes back down even if a lookup throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(helper,"externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
            isNoveltyVisitedEnabled = ConfigUnits.getBoolean(helper, "isVisitedNoveltyFunctionalityEnabled");
            isShowNextNovelty = ConfigUnits.getBoolean(helper, "isShowNextNovelty");
            currentUserId = UsersUtils.getCurrentUserId();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Sets cached strings with locations of exhibitors
     */
    public void setExhibitorsLocationCache(SparseArrayCompat<String> locations) {
        this.exhibitorsLocationCache = locations;
    }

    /**
     * Sets cached strings with locations of sponsors
     */
    public void setSponsorsLocationCache(SparseArrayCompat<String> locations) {
        this.sponsorsLocationCache = locations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchWrapper wrapper;
        View row;
        if (convertView == null) {
            row = inflater.inflate(R.layout.search_by_tag_list_row, parent, false);
            wrapper = new SearchWrapper(row);
            row.setTag(wrapper);
        } else {
            row = convertView;
            wrapper = (SearchWrapper) convertView.getTag();
        }


        // Every section is hidden first because a recycled row may still show the section of the
        // item it held before. Each branch below turns on only its own section.
        if (list.get(position) instanceof BaseLocalizableModel) {
            wrapper.getExhibitorView().setVisibility(View.GONE);
            wrapper.getProgramsView().setVisibility(View.GONE);
            wrapper.getNewsView().setVisibility(View.GONE);
            wrapper.getSponsorsView().setVisibility(View.GONE);
            wrapper.getSpeakersView().setVisibility(View.GONE);
            wrapper.getNoveltiesView().setVisibility(View.GONE);
            wrapper.getFacilityView().setVisibility(View.GONE);
            wrapper.getTouristView().setVisibility(View.GONE);
            wrapper.getUsersView().setVisibility(View.GONE);

            BaseLocalizableModel o = ((BaseLocalizableModel) list.get(position));


            // The program header joins the long-form start date (lowercased) with start and end
            // times formatted by DateUtils as schedule times. The result reads "day month year |
            // start - end", and the program title goes underneath.
            if (o instanceof ProgramModel) {
                id = o.getId();
                ProgramModel program = (ProgramModel) o;
                // A new formatter is built on each bind with Global.currentLanguage as its locale,
                // so month names follow the app's chosen language rather than the device default.
                Format formatter = new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage));
                String start = DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, program.getStartTime(), false, null, Global.currentLanguage);
                String end = DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, program.getEndTime(), false, null, Global.currentLanguage);
                String startedAt = formatter.format(program.getStartTime()).toLowerCase();
                wrapper.getProgramTitle().setText(String.format("%s | %s - %s", startedAt, start, end));
                wrapper.getProgramSubTitle().setText(program.getTitle());
                wrapper.getProgramsView().setVisibility(View.VISIBLE);

                // External favorites mode and general programs both hide the icon. The program
                // click listener checks isGeneral again against the database copy before it
                // toggles anything.
                if (isExternalFavoritesEnabled || program.isGeneral()) {
                    wrapper.getProgramFavorite().setVisibility(View.GONE);
                } else {
                    wrapper.getProgramFavorite().setVisibility(View.VISIBLE);
                    // The holder goes into the icon's tag and the item id into its view id. The
                    // click listener reads both back from the clicked view: the id to query the
                    // DAO, the holder to reach the icon it retints.
                    wrapper.getProgramFavorite().setTag(wrapper);
                    wrapper.getProgramFavorite().setId(id);
                    wrapper.getProgramFavorite().setOnClickListener(programFavoriteClickListener);

                    // mutate() gives this row's drawable its own state. Without it, tinting one
                    // row would recolor every icon loaded from the same drawable resource.
                    DrawableCompat.setTint(wrapper.getProgramFavorite().getDrawable().mutate(), program.isFavorite() ? favoriteActive : favoriteInactive);
                }

                // Load photo
                final int photoId = o.getImageId();
                // The ImageView's tag remembers the photo id last requested for it. Only when the
                // id differs is the bitmap cleared and a new asynchronous load started. A recycled
                // row showing the same photo keeps its image, and a row switching photos shows
                // blank rather than the old picture while loading.
                if ((wrapper.getProgramImage().getTag() == null) || (((Integer) wrapper.getProgramImage().getTag()) != photoId)) {
                    wrapper.getProgramImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getProgramImage(), photoId);
                    wrapper.getProgramImage().setTag(photoId);
                }

            }

            // Exhibitor rows always show their favorite icon, unlike programs. The subtitle is
            // driven by the location cache instead of the model.
            if (o instanceof ExhibitorModel) {
                id = o.getId();
                wrapper.getExhibitorTitle().setText(o.getTitle());
                wrapper.getExhibitorFavorite().setTag(wrapper);
                wrapper.getExhibitorFavorite().setId(id);
                wrapper.getExhibitorFavorite().setOnClickListener(exhibitorFavoriteClickListener);
                DrawableCompat.setTint(wrapper.getExhibitorFavorite().getDrawable().mutate(), ((ExhibitorModel) o).isFavorite() ? favoriteActive : favoriteInactive);

                // Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getExhibitorImage().getTag() == null) || (((Integer) wrapper.getExhibitorImage().getTag()) != photoId)) {
                    wrapper.getExhibitorImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getExhibitorImage(), photoId);
                    wrapper.getExhibitorImage().setTag(photoId);
                }

                // The exhibitor id is written into the subtitle's tag on every bind, so on a
                // recycled row the tag always names the item currently shown.
                wrapper.getExhibitorSubTitle().setTag(id);
                // Three cases: a missing entry (null) leaves the subtitle's text and visibility as
                // they were; an empty string hides it; any other text is shown. For example, id 7
                // mapped to "" hides the line, while an id absent from the map leaves it
                // untouched.
                String exhibitorLocation = exhibitorsLocationCache.get(id);
                if (exhibitorLocation != null) {
                    if (TextUtils.isEmpty(exhibitorLocation)) {
                        wrapper.getExhibitorSubTitle().setVisibility(View.GONE);
                    } else {
                        wrapper.getExhibitorSubTitle().setVisibility(View.VISIBLE);
                        wrapper.getExhibitorSubTitle().setText(exhibitorLocation);
                    }
                }

                wrapper.getExhibitorView().setVisibility(View.VISIBLE);
            }

            // Sponsor rows have a title, image and location subtitle but no favorite icon. The
            // subtitle follows the same null, empty and text rules as exhibitors, read from
            // sponsorsLocationCache.
            if (o instanceof SponsorModel) {
                id = o.getId();
                wrapper.getSponsorsTitle().setText(o.getTitle());

                // Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getSponsorsImage().getTag() == null) || (((Integer) wrapper.getSponsorsImage().getTag()) != photoId)) {
                    wrapper.getSponsorsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getSponsorsImage(), photoId);
                    wrapper.getSponsorsImage().setTag(photoId);
                }

                // The lookup uses the id just assigned, so it must come after the assignment at
                // the top of this branch.
                String sponsorLocation = sponsorsLocationCache.get(id);

                wrapper.getSponsorsSubTitle().setTag(id);
                if (sponsorLocation != null) {
                    if (TextUtils.isEmpty(sponsorLocation)) {
                        wrapper.getSponsorsSubTitle().setVisibility(View.GONE);
                    } else {
                        wrapper.getSponsorsSubTitle().setVisibility(View.VISIBLE);
                        wrapper.getSponsorsSubTitle().setText(sponsorLocation);
                    }
                }

                wrapper.getSponsorsView().setVisibility(View.VISIBLE);
            }

            // News rows pair a favorite icon with a date subtitle; the favorite wiring matches the
            // other kinds.
            if (o instanceof NewsModel) {
                id = o.getId();
                NewsModel news = (NewsModel) o;

                wrapper.getNewsFavorite().setTag(wrapper);
                wrapper.getNewsFavorite().setId(id);
                wrapper.getNewsFavorite().setOnClickListener(newsFavoriteClickListener);
                DrawableCompat.setTint(wrapper.getNewsFavorite().getDrawable().mutate(), news.isFavorite() ? favoriteActive : favoriteInactive);

                wrapper.getNewsTitle().setText(news.getTitle());

                Format formatter = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage));
                // The short-month pattern is lowercased and every dot is removed, so an
                // abbreviation written as "Jan." in the chosen locale is shown as "jan".
                wrapper.getNewsSubTitle().setText(formatter.format(news.getDate()).toLowerCase().replaceAll("\\.", ""));

                // Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getNewsImage().getTag() == null) || (((Integer) wrapper.getNewsImage().getTag()) != photoId)) {
                    wrapper.getNewsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getNewsImage(), photoId);
                    wrapper.getNewsImage().setTag(photoId);
                }

                wrapper.getNewsView().setVisibility(View.VISIBLE);

            }

            // User rows show a favorite icon for everyone except the current user, with the
            // position and company as subtitle.
            if (o instanceof MMUserModel) {
                id = o.getId();
                MMUserModel model = (MMUserModel)o;
                wrapper.getUsersFavorite().setTag(wrapper);
                wrapper.getUsersFavorite().setId(id);
                wrapper.getUsersFavorite().setOnClickListener(usersFavoriteClickListener);

                DrawableCompat.setTint(wrapper.getUsersFavorite().getDrawable().mutate(), model.isFavorite() ? favoriteActive : favoriteInactive);
                // Visibility is set on every bind because a recycled row may have hidden the icon
                // while it showed the current user.
                wrapper.getUsersFavorite().setVisibility(id == currentUserId ? View.GONE : View.VISIBLE);

                wrapper.getUsersTitle().setText(model.getCurrentName(false));
                // Position comes first, and the company is appended with ", " only if the builder
                // already has text. Position "P" with company "C" gives "P, C". An empty position
                // with "C" gives "C". Both empty gives an empty builder, which hides the subtitle.
                StringBuilder subtitleBuilder = new StringBuilder();
                subtitleBuilder.append(model.getPosition());
                String company = model.getCompany();
                if (!TextUtils.isEmpty(company)) {
                    subtitleBuilder.append(subtitleBuilder.length() == 0 ? "" : ", ").append(company);
                }
                if (TextUtils.isEmpty(subtitleBuilder.toString())) {
                    wrapper.getUsersSubTitle().setVisibility(View.GONE);
                } else {
                    wrapper.getUsersSubTitle().setText(subtitleBuilder);
                    wrapper.getUsersSubTitle().setVisibility(View.VISIBLE);
                }

                final int photoId = o.getImageId();
                if ((wrapper.getUsersImage().getTag() == null) || (((Integer) wrapper.getUsersImage().getTag()) != photoId)) {
                    wrapper.getUsersImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getUsersImage(), photoId);
                    wrapper.getUsersImage().setTag(photoId);
                }

                wrapper.getUsersView().setVisibility(View.VISIBLE);
            }

            // The title is built as last name, then insertion, then first name, each after a comma
            // when present.
            if (o instanceof SpeakerModel) {
                SpeakerModel speaker = (SpeakerModel) o;
                id = speaker.getId();
                StringBuilder sbName = new StringBuilder();
                sbName.append(speaker.getLastName());

                String insertion = speaker.getInsertion();
                if (!TextUtils.isEmpty(insertion)) {
                    sbName.append(", ").append(insertion).append(' ');
                }

                if (!TextUtils.isEmpty(speaker.getFirstName())) {
                    // The comma is added here only when no insertion supplied one, so the first
                    // name is never preceded by two commas.
                    if (TextUtils.isEmpty(insertion)) {
                        sbName.append(", ");
                    }
                    sbName.append(speaker.getFirstName());
                }

                wrapper.getSpeakerTitle().setText(sbName.toString());

                // Same position and company joining as user rows, but the company comes from
                // getCompanyName.
                StringBuilder subtitleBuilder = new StringBuilder();
                subtitleBuilder.append(speaker.getPosition());
                String company = speaker.getCompanyName();
                if (!TextUtils.isEmpty(company)) {
                    subtitleBuilder.append(subtitleBuilder.length() == 0 ? "" : ", ").append(company);
                }
                if (TextUtils.isEmpty(subtitleBuilder.toString())) {
                    wrapper.getSpeakerSubTitle().setVisibility(View.GONE);
                } else {
                    wrapper.getSpeakerSubTitle().setText(subtitleBuilder);
                    wrapper.getSpeakerSubTitle().setVisibility(View.VISIBLE);
                }

                wrapper.getSpeakerFavorite().setTag(wrapper);
                wrapper.getSpeakerFavorite().setId(id);
                wrapper.getSpeakerFavorite().setOnClickListener(speakerFavoriteClickListener);
                DrawableCompat.setTint(wrapper.getSpeakerFavorite().getDrawable().mutate(), speaker.isFavorite() ? favoriteActive : favoriteInactive);

                // Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getSpeakerImage().getTag() == null) || (((Integer) wrapper.getSpeakerImage().getTag()) != photoId)) {
                    wrapper.getSpeakerImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getSpeakerImage(), photoId);
                    wrapper.getSpeakerImage().setTag(photoId);
                }
                wrapper.getSpeakersView().setVisibility(View.VISIBLE);
            }

            // Novelty rows add a visited-status marker to the usual title, image and favorite
            // icon, and its level depends on both configuration flags.
            if (o instanceof NoveltiesModel) {
                NoveltiesModel novelty = (NoveltiesModel) o;
                id = novelty.getId();

                wrapper.getNoveltyTitle().setText(o.getTitle());
                wrapper.getNoveltyFavorite().setTag(wrapper);
                wrapper.getNoveltyFavorite().setId(id);
                wrapper.getNoveltyFavorite().setOnClickListener(noveltyFavoriteClickListener);
                DrawableCompat.setTint(wrapper.getNoveltyFavorite().getDrawable().mutate(),
                        novelty.isFavorite() ? favoriteActive : favoriteInactive);

                // Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getNoveltyImage().getTag() == null) || (((Integer) wrapper.getNoveltyImage().getTag()) != photoId)) {
                    wrapper.getNoveltyImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getNoveltyImage(), photoId);
                    wrapper.getNoveltyImage().setTag(photoId);
                }

                wrapper.getNoveltiesView().setVisibility(View.VISIBLE);

                // Drawable levels: 1 visited, 2 not visited (or next in order), 3 not visited and not next
                if (isNoveltyVisitedEnabled) {
                    if (isShowNextNovelty) {
                        int status;
                        if (!novelty.isVisited()) {
                            if (novelty.getOrder() == getAvailableNoveltyOrder()) {
                                status = 2;
                            } else {
                                status = 3;
                            }
                        } else {
                            status = 1;
                        }
                        // The level is set on the status view's background drawable, so the
                        // marker's look is chosen by that drawable from the level.
                        wrapper.getNoveltyVisitedStatus().getBackground().setLevel(status);

                    } else {
                        wrapper.getNoveltyVisitedStatus().getBackground().setLevel(!novelty.isVisited() ? 2 : 1);
                    }
                    wrapper.getNoveltyVisitedStatus().setVisibility(View.VISIBLE);
                } else {
                    wrapper.getNoveltyVisitedStatus().setVisibility(View.GONE);
                }
            }

            // Facility rows show only a title and an image. They have no favorite icon and leave
            // the id field as the previous bind set it.
            if (o instanceof FacilityModel) {
                wrapper.getFacilityTitle().setText(o.getTitle());

                // Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getFacilityImage().getTag() == null) || (((Integer) wrapper.getFacilityImage().getTag()) != photoId)) {
                    wrapper.getFacilityImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getFacilityImage(), photoId);
                    wrapper.getFacilityImage().setTag(photoId);
                }
                wrapper.getFacilityView().setVisibility(View.VISIBLE);
            }

            // Tourist info rows combine a favorite icon with a status marker driven by the model's
            // status value.
            if (o instanceof TouristInfoModel) {
                id = o.getId();

                wrapper.getTouristFavorite().setTag(wrapper);
                wrapper.getTouristFavorite().setId(id);
                wrapper.getTouristFavorite().setOnClickListener(touristFavoriteClickListener);
                Drawable favorite = wrapper.getTouristFavorite().getDrawable().mutate();
                DrawableCompat.setTint(favorite, ((TouristInfoModel) o).isFavorite() ? favoriteActive : favoriteInactive);

                wrapper.getTouristTitle().setText(o.getTitle());

                //Load photo
                final int photoId = o.getImageId();
                if ((wrapper.getTouristImage().getTag() == null) || (((Integer) wrapper.getTouristImage().getTag()) != photoId)) {
                    wrapper.getTouristImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getTouristImage(), photoId);
                    wrapper.getTouristImage().setTag(photoId);
                }
                TouristInfoModel tourist = ((TouristInfoModel) o);
                int status = tourist.getStatus();
                // Status 0 hides the marker. Any other value is passed unchanged as the background
                // drawable's level; for example, status 2 sets level 2.
                if (status != 0) {
                    wrapper.getTouristStatus().getBackground().setLevel(status);
                    wrapper.getTouristStatus().setVisibility(View.VISIBLE);
                } else {
                    wrapper.getTouristStatus().setVisibility(View.GONE);
                }

                wrapper.getTouristView().setVisibility(View.VISIBLE);
            }
        }


        return row;
    }

    /**
     * Holder kept as each row's tag. Each getter looks up its view on first use and caches it, so
     * findViewById runs at most once per view per row. Child lookups start from their section
     * layout, not from base, because every section reuses the same ids (title, sub_title, image,
     * favorite, status). Searching from base would return the match in whichever section comes
     * first.
     */
    public class SearchWrapper {
        private View base;


        /**
         * Only the adapter builds holders. No views are looked up here; each getter finds its own
         * view when first asked.
         */
        private SearchWrapper(View base) {
            this.base = base;
        }

        private LinearLayout exhibitorView;
        private LinearLayout getExhibitorView() {
            if (exhibitorView == null) {
                exhibitorView = (LinearLayout) base.findViewById(R.id.exhibitor_row);
            }
            return exhibitorView;
        }

        private TextView exhibitorTitle;
        private TextView getExhibitorTitle() {
            if (exhibitorTitle == null) {
                exhibitorTitle = (TextView) getExhibitorView().findViewById(R.id.title);
            }
            return exhibitorTitle;
        }

        private TextView exhibitorSubTitle;
        private TextView getExhibitorSubTitle() {
            if (exhibitorSubTitle == null) {
                exhibitorSubTitle = (TextView) getExhibitorView().findViewById(R.id.sub_title);
                // The action_type tag with value 2 is set once, when the subtitle is first looked
                // up, and then stays on that view for the life of the row.
                exhibitorSubTitle.setTag(R.id.action_type, 2);
            }
            return exhibitorSubTitle;
        }

        private ImageView exhibitorImage;
        private ImageView getExhibitorImage() {
            if (exhibitorImage == null) {
                exhibitorImage = (ImageView) getExhibitorView().findViewById(R.id.image);
            }
            return exhibitorImage;
        }

        private ImageView exhibitorFavorite;
        private ImageView getExhibitorFavorite() {
            if (exhibitorFavorite == null) {
                exhibitorFavorite = (ImageView) getExhibitorView().findViewById(R.id.favorite);
            }
            return exhibitorFavorite;
        }

        private LinearLayout programView;
        private LinearLayout getProgramsView() {
            if (programView == null) {
                programView = (LinearLayout) base.findViewById(R.id.program_row);
            }
            return programView;
        }

        private TextView programTitle;
        private TextView getProgramTitle() {
            if (programTitle == null) {
                programTitle = (TextView) getProgramsView().findViewById(R.id.title);
            }
            return programTitle;
        }

        private TextView programSubTitle;
        private TextView getProgramSubTitle() {
            if (programSubTitle == null) {
                programSubTitle = (TextView) getProgramsView().findViewById(R.id.sub_title);
            }
            return programSubTitle;
        }

        private ImageView programImage;
        private ImageView getProgramImage() {
            if (programImage == null) {
                programImage = (ImageView) getProgramsView().findViewById(R.id.image);
            }
            return programImage;
        }

        private ImageView programFavorite;
        private ImageView getProgramFavorite() {
            if (programFavorite == null) {
                programFavorite = (ImageView) getProgramsView().findViewById(R.id.favorite);
            }
            return programFavorite;
        }

        private LinearLayout newsView;
        private LinearLayout getNewsView() {
            if (newsView == null) {
                newsView = (LinearLayout) base.findViewById(R.id.news_row);
            }
            return newsView;
        }

        private TextView newsTitle;
        private TextView getNewsTitle() {
            if (newsTitle == null) {
                newsTitle = (TextView) getNewsView().findViewById(R.id.title);
            }
            return newsTitle;
        }

        private TextView newsSubTitle;
        private TextView getNewsSubTitle() {
            if (newsSubTitle == null) {
                newsSubTitle = (TextView) getNewsView().findViewById(R.id.sub_title);
            }
            return newsSubTitle;
        }

        private ImageView newsImage;
        private ImageView getNewsImage() {
            if (newsImage == null) {
                newsImage = (ImageView) getNewsView().findViewById(R.id.image);
            }
            return newsImage;
        }

        private ImageView newsFavorite;
        private ImageView getNewsFavorite() {
            if (newsFavorite == null) {
                newsFavorite = (ImageView) getNewsView().findViewById(R.id.favorite);
            }
            return newsFavorite;
        }

        private LinearLayout usersView;
        private LinearLayout getUsersView() {
            if (usersView == null) {
                usersView = (LinearLayout) base.findViewById(R.id.user_row);
            }
            return usersView;
        }

        private TextView usersTitle;
        private TextView getUsersTitle() {
            if (usersTitle == null) {
                usersTitle = (TextView) getUsersView().findViewById(R.id.title);
            }
            return usersTitle;
        }

        private TextView usersSubTitle;
        private TextView getUsersSubTitle() {
            if (usersSubTitle == null) {
                usersSubTitle = (TextView) getUsersView().findViewById(R.id.sub_title);
            }
            return usersSubTitle;
        }

        private ImageView usersImage;
        private ImageView getUsersImage() {
            if (usersImage == null) {
                usersImage = (ImageView )getUsersView().findViewById(R.id.image);
            }
            return usersImage;
        }

        private ImageView usersFavorite;
        private ImageView getUsersFavorite() {
            if (usersFavorite == null) {
                usersFavorite = (ImageView) getUsersView().findViewById(R.id.favorite);
            }
            return usersFavorite;
        }

        private LinearLayout sponsorsView;
        private LinearLayout getSponsorsView() {
            if (sponsorsView == null) {
                sponsorsView = (LinearLayout) base.findViewById(R.id.sponsors_row);
            }
            return sponsorsView;
        }

        private TextView sponsorsTitle;
        private TextView getSponsorsTitle() {
            if (sponsorsTitle == null) {
                sponsorsTitle = (TextView) getSponsorsView().findViewById(R.id.title);
            }
            return sponsorsTitle;
        }

        private TextView sponsorsSubTitle;
        private TextView getSponsorsSubTitle() {
            if (sponsorsSubTitle == null) {
                sponsorsSubTitle = (TextView) getSponsorsView().findViewById(R.id.sub_title);
            }
            return sponsorsSubTitle;
        }

        private ImageView sponsorsImage;
        private ImageView getSponsorsImage() {
            if (sponsorsImage == null) {
                sponsorsImage = (ImageView) getSponsorsView().findViewById(R.id.image);
            }
            return sponsorsImage;
        }

        private LinearLayout speakerView;
        private LinearLayout getSpeakersView() {
            if (speakerView == null) {
                speakerView = (LinearLayout) base.findViewById(R.id.speakers_row);
            }
            return speakerView;
        }

        private TextView speakerTitle;
        private TextView getSpeakerTitle() {
            if (speakerTitle == null) {
                speakerTitle = (TextView) getSpeakersView().findViewById(R.id.title);
            }
            return speakerTitle;
        }

        private TextView speakerSubTitle;
        private TextView getSpeakerSubTitle() {
            if (speakerSubTitle == null) {
                speakerSubTitle = (TextView) getSpeakersView().findViewById(R.id.sub_title);
            }
            return speakerSubTitle;
        }

        private ImageView speakerFavorite;
        private ImageView getSpeakerFavorite() {
            if (speakerFavorite == null) {
                speakerFavorite = (ImageView) getSpeakersView().findViewById(R.id.favorite);
            }
            return speakerFavorite;
        }

        private ImageView speakerImage;
        private ImageView getSpeakerImage() {
            if (speakerImage == null) {
                speakerImage = (ImageView) getSpeakersView().findViewById(R.id.image);
            }
            return speakerImage;
        }

        private LinearLayout noveltyView;
        private LinearLayout getNoveltiesView() {
            if (noveltyView == null) {
                noveltyView = (LinearLayout) base.findViewById(R.id.novelty_row);
            }
            return noveltyView;
        }

        private TextView noveltyTitle;
        private TextView getNoveltyTitle() {
            if (noveltyTitle == null) {
                noveltyTitle = (TextView) getNoveltiesView().findViewById(R.id.title);
            }
            return noveltyTitle;
        }

        private TextView noveltySubTitle;
        private TextView getNoveltySubTitle() {
            if (noveltySubTitle == null) {
                noveltySubTitle = (TextView) getNoveltiesView().findViewById(R.id.sub_title);
            }
            return noveltySubTitle;
        }

        private ImageView noveltyFavorite;
        private ImageView getNoveltyFavorite() {
            if (noveltyFavorite == null) {
                noveltyFavorite = (ImageView) getNoveltiesView().findViewById(R.id.favorite);
            }
            return noveltyFavorite;
        }

        private ImageView noveltyImage;
        private ImageView getNoveltyImage() {
            if (noveltyImage == null) {
                noveltyImage = (ImageView) getNoveltiesView().findViewById(R.id.image);
            }
            return noveltyImage;
        }

        private ImageView noveltyVisitedStatus;
        /**
         * Found inside the novelty section. The tourist section has its own status view under the
         * same id, which is why each lookup is scoped to its section.
         */
        private ImageView getNoveltyVisitedStatus() {
            if (noveltyVisitedStatus == null) {
                noveltyVisitedStatus = (ImageView) getNoveltiesView().findViewById(R.id.status);
            }
            return noveltyVisitedStatus;
        }

        private LinearLayout facilityView;
        private LinearLayout getFacilityView() {
            if (facilityView == null) {
                facilityView = (LinearLayout) base.findViewById(R.id.facility_row);
            }
            return facilityView;
        }

        private TextView facilityTitle;
        private TextView getFacilityTitle() {
            if (facilityTitle == null) {
                facilityTitle = (TextView) getFacilityView().findViewById(R.id.title);
            }
            return facilityTitle;
        }

        private ImageView facilityImage;
        private ImageView getFacilityImage() {
            if (facilityImage == null) {
                facilityImage = (ImageView) getFacilityView().findViewById(R.id.image);
            }
            return facilityImage;
        }

        private LinearLayout touristView;
        private LinearLayout getTouristView() {
            if (touristView == null) {
                touristView = (LinearLayout) base.findViewById(R.id.tourist_row);
            }
            return touristView;
        }

        private TextView touristTitle;
        private TextView getTouristTitle() {
            if (touristTitle == null) {
                touristTitle = (TextView) getTouristView().findViewById(R.id.title);
            }
            return touristTitle;
        }

        private ImageView touristImage;
        private ImageView getTouristImage() {
            if (touristImage == null) {
                touristImage = (ImageView) getTouristView().findViewById(R.id.image);
            }
            return touristImage;
        }

        private ImageView touristFavorite;
        private ImageView getTouristFavorite() {
            if (touristFavorite == null) {
                touristFavorite = (ImageView) getTouristView().findViewById(R.id.favorite);
            }
            return touristFavorite;
        }

        private ImageView touristStatus;
        private ImageView getTouristStatus() {
            if (touristStatus == null) {
                touristStatus = (ImageView) getTouristView().findViewById(R.id.status);
            }
            return touristStatus;
        }
    }

    /**
     * Shared by every exhibitor row. It reloads the record named by the icon's view id, retints
     * the icon for the new state, flips and saves the flag, then notifies the host. The helper is
     * released in finally on every path.
     */
    private View.OnClickListener exhibitorFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // The flag is read from the freshly queried record, not from the list item, so the
                // toggle always starts from what is stored in the database.
                model = helper.getExhibitorsDAO().queryForId(v.getId());
                // Update favorite
                boolean isFavorite = ((ExhibitorModel) model).isFavorite();
                // The icon is tinted for the opposite of the stored flag before the flag is
                // flipped, so the color and the saved value end up agreeing.
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getExhibitorFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((ExhibitorModel) model).setFavorite(!isFavorite);
                helper.getExhibitorsDAO().update((ExhibitorModel) model);
                // update() runs only after the DAO write, so the host sees the new value. The
                // helper is still held at this point and is released in finally.
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same toggle flow as exhibitors, with one extra check that stops general programs before any
     * change.
     */
    private View.OnClickListener programFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = helper.getProgramsDAO().queryForId(v.getId());
                if (((ProgramModel) model).isGeneral()) {
                    // A general program is left untouched and the host is not notified. The return
                    // still runs finally, so the helper is released on this path as well.
                    return;
                }
                // Update favorite
                boolean isFavorite = ((ProgramModel) model).isFavorite();
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getProgramFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((ProgramModel) model).setFavorite(!isFavorite);
                helper.getProgramsDAO().update((ProgramModel) model);
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Speaker toggle: reload by view id, tint the icon for the flipped state, save it, then notify
     * the host.
     */
    private View.OnClickListener speakerFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = helper.getSpeakersDAO().queryForId(v.getId());
                // Update favorite
                boolean isFavorite = ((SpeakerModel) model).isFavorite();
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getSpeakerFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((SpeakerModel) model).setFavorite(!isFavorite);
                helper.getSpeakersDAO().update((SpeakerModel) model);
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Novelty toggle. It changes only the favorite flag; the visited marker is not touched here.
     */
    private View.OnClickListener noveltyFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = helper.getNoveltiesDAO().queryForId(v.getId());
                // Update favorite
                boolean isFavorite = ((NoveltiesModel) model).isFavorite();
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getNoveltyFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((NoveltiesModel) model).setFavorite(!isFavorite);
                helper.getNoveltiesDAO().update((NoveltiesModel) model);
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Tourist info toggle, following the same reload, tint, save and notify order as the other
     * kinds.
     */
    private View.OnClickListener touristFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = helper.getTouristDAO().queryForId(v.getId());
                // Update favorite
                boolean isFavorite = ((TouristInfoModel) model).isFavorite();
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getTouristFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((TouristInfoModel) model).setFavorite(!isFavorite);
                helper.getTouristDAO().update((TouristInfoModel) model);
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * News toggle. It differs from the others only in the two-argument setFavorite.
     */
    private View.OnClickListener newsFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = helper.getNewsDAO().queryForId(v.getId());
                // Update favorite
                boolean isFavorite = ((NewsModel) model).isFavorite();
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getNewsFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((NewsModel) model).setFavorite(!isFavorite, ((NewsModel) model).isFavoriteSetFromBackEnd());
                helper.getNewsDAO().update((NewsModel) model);
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * User toggle. The current user's own row never shows this icon, so clicks come only from
     * other users' rows.
     */
    private View.OnClickListener usersFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = helper.getMMUserDAO().queryForId(v.getId());
                // Update favorite
                boolean isFavorite = ((MMUserModel) model).isFavorite();
                DrawableCompat.setTint(((SearchWrapper) v.getTag()).getUsersFavorite().getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
                ((MMUserModel) model).setFavorite(!isFavorite);
                helper.getMMUserDAO().update((MMUserModel) model);
                updateListener.update();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Compared with each unvisited novelty's order while binding, and only when both novelty flags
     * are enabled.
     */
    public int getAvailableNoveltyOrder() {
        return availableNoveltyOrder;
    }

    /**
     * Stores the value without redrawing. Rows show the new order the next time they are bound,
     * for example after the host refreshes the list.
     */
    public void setAvailableNoveltyOrder(int availableNoveltyOrder) {
        this.availableNoveltyOrder = availableNoveltyOrder;
    }
}
