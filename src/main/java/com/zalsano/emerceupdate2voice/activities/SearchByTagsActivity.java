/*
 * Shows a checkable list of tags and, below it, a sectioned list of every visible item in nine
 * modules that carries at least one checked tag. onCreate reads the section titles, builds the tag
 * list from the tag ids each module uses and wires both lists to their adapters, then runs the
 * first search. Each tag change, adapter update callback or favourite change goes through
 * refreshSearchResult. refreshSearchResult cancels any running ResultRefresher and starts a new
 * one. That task sets the DAO fields from its own helper, calls findItems once per module and
 * groups the results by section order. On the main thread it then replaces resultList, which both
 * result adapters share, and hands the exhibitor and sponsor location caches filled during the
 * search to the adapter.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.SearchByTagsAdapter;
import com.zalsano.emerceupdate2voice.adapters.TagsAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.models.relations.TagsRelations;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements SearchByTagsAdapter.UpdateListener so the result adapter can ask for the search to be
 * run again through update().
 */
public class SearchByTagsActivity extends BaseActivity implements SearchByTagsAdapter.UpdateListener {
    private TextView emptyTextView;
    /**
     * Section header titles, one per module, read once in onCreate and returned by
     * alphabetSectionizer; each is "" when LFUtils gives no title for its action type.
     */
    private String scheduleTitle;
    private String newsTitle;
    private String sponsorsTitle;
    private String exhibitorsTitle;
    private String speakersTitle;
    private String noveltyTitle;
    private String facilityTitle;
    private String touristTitle;
    /**
     * These DAO fields are assigned only in ResultRefresher.doInBackground, from that task's
     * helper, and are read only by findItems; they stay null until the first search with at least
     * one checked tag runs.
     */
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitorsDao;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDao;
    private RuntimeExceptionDao<ProgramModel, Integer> schedulesDao;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltyDao;
    private RuntimeExceptionDao<FacilityModel, Integer> facilityDao;
    private RuntimeExceptionDao<TouristInfoModel, Integer> poiDao;
    private String usersTitle;
    private RuntimeExceptionDao<MMUserModel, Integer> usersDao;
    private SearchByTagsAdapter adapter;

    /**
     * Keys of the TreeMap built in doInBackground, so their ascending order is the section order:
     * schedule (1), news (2), sponsors (3), speakers (5), exhibitors (7), novelties (8),
     * facilities (9), tourist info (11), users (12); gaps between the values have no effect.
     */
    private final int ORDER_EXHIBITOR = 7;
    private final int ORDER_SPONSOR = 3;
    private final int ORDER_NEWS = 2;
    private final int ORDER_SCHEDULE = 1;
    private final int ORDER_SPEAKER = 5;
    private final int ORDER_NOVELTY = 8;
    private final int ORDER_FACILITY = 9;
    private final int ORDER_POI = 11;
    private final int ORDER_USERS = 12;

    private TagsAdapter tagAdapter;
    private ResultRefresher currentRefresher;
    /**
     * Visible tags in display order; the checked flag on each TagModel is the selection that
     * refreshSearchResult reads.
     */
    private List<TagModel> allTags;
    private SimpleSectionAdapter<Object> resultAdapter;
    /**
     * Backing list shared by adapter and resultAdapter; it is cleared in refreshSearchResult and
     * refilled in onPostExecute, both on the main thread, and the result click listener indexes
     * into it.
     */
    private final List<Object> resultList = new ArrayList<>();
    /**
     * Location strings keyed by item id, filled by findItems during a search and passed to the
     * adapter in onPostExecute; entries stay across searches, so a non-empty location list is
     * queried at most once per item.
     */
    private SparseArrayCompat<String> exhibitorsLocationCache = new SparseArrayCompat<>();
    private SparseArrayCompat<String> sponsorsLocationCache = new SparseArrayCompat<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty "title" extra in the launching intent wins; otherwise the title of the
        // LFModel.BUTTON_TAGS record is used.
        String customTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        // Any exception during setup is printed and swallowed, while the outer finally still
        // releases the helper taken above.
        try {
            try {
                setTitle(TextUtils.isEmpty(customTitle)?helper.getLFDAO().queryForId(LFModel.BUTTON_TAGS).getTitle():customTitle);
                // Each title calls LFUtils.getTitle twice with the same id; a null or empty result
                // becomes "". The ids match the action types that findItems maps, for example 1 to
                // schedules and 62 to users.
                scheduleTitle = !TextUtils.isEmpty(LFUtils.getTitle(1, helper)) ? LFUtils.getTitle(1, helper) : "";
                newsTitle = !TextUtils.isEmpty(LFUtils.getTitle(5, helper)) ? LFUtils.getTitle(5, helper) : "";
                sponsorsTitle = !TextUtils.isEmpty(LFUtils.getTitle(6, helper)) ? LFUtils.getTitle(6, helper) : "";
                exhibitorsTitle = !TextUtils.isEmpty(LFUtils.getTitle(2, helper)) ? LFUtils.getTitle(2, helper) : "";
                speakersTitle = !TextUtils.isEmpty(LFUtils.getTitle(4, helper)) ? LFUtils.getTitle(4, helper) : "";
                noveltyTitle = !TextUtils.isEmpty(LFUtils.getTitle(13, helper)) ? LFUtils.getTitle(13, helper) : "";
                facilityTitle = !TextUtils.isEmpty(LFUtils.getTitle(29, helper)) ? LFUtils.getTitle(29, helper) : "";
                touristTitle = !TextUtils.isEmpty(LFUtils.getTitle(15, helper)) ? LFUtils.getTitle(15, helper) : "";
                usersTitle = !TextUtils.isEmpty(LFUtils.getTitle(62, helper)) ? LFUtils.getTitle(62, helper) : "";
                // Tags are loaded before the adapters are built, because both TagsAdapter and the
                // first refreshSearchResult read allTags.
                allTags = fetchLocalizedTagList(helper);
                ListView tagsListView = (ListView) findViewById(R.id.search_by_tags_tags);
                PinnedSectionListView pinnedSectionListView = (PinnedSectionListView) findViewById(R.id.found_by_tags);
                // The same header colour is used for the pinned shadow and for the section headers
                // of resultAdapter below.
                int headerBackgroundColor = LFUtils.getListHeaderColor(helper, 0);
                pinnedSectionListView.setShadowColor(headerBackgroundColor);
                emptyTextView = (TextView) findViewById(R.id.no_data);
                pinnedSectionListView.setEmptyView(emptyTextView);
                // Every change reported by the tag adapter reaches tagsListener, which re-runs the
                // search.
                tagAdapter = new TagsAdapter(this, allTags, false, 1005, LFUtils.getInteractiveColor(helper));
                tagAdapter.setListener(tagsListener);
                tagsListView.setAdapter(tagAdapter);
                // A row click is forwarded to tagAdapter.clickOnItem with the clicked row view.
                tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        tagAdapter.clickOnItem(view);
                    }
                });
                adapter = new SearchByTagsAdapter(this, resultList);
                // The novelty order is set here and set again whenever the selection becomes empty
                // in refreshSearchResult.
                adapter.setAvailableNoveltyOrder(getAvailableNoveltyOrder(helper));
                // The section adapter wraps adapter and takes header titles from
                // alphabetSectionizer, so list positions include header rows and must be mapped
                // with getIndexForPosition before indexing resultList.
                resultAdapter = new SimpleSectionAdapter<>(this, adapter, R.layout.list_header, R.id.title, alphabetSectionizer, headerBackgroundColor, R.id.divider, false);
                pinnedSectionListView.setAdapter(resultAdapter);
                pinnedSectionListView.setOnItemClickListener(resultClickListener);
                // The first search uses the checked states restored from saved tags in
                // fetchLocalizedTagList.
                refreshSearchResult();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Returns the ids of tags used by one action type as a set, so that ids shared by several
     * modules collapse when the sets are merged; the boolean argument is true only for action type
     * 1.
     */
    private HashSet<Integer> getTagsByActionType(int actionType, SQLiteDataHelper helper) {
        HashSet<Integer> all = new HashSet<>();
        all.addAll(helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, Global.currentLanguage, false, false, (actionType == 1), false, null));
        return all;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An update or removal reported by a details screen is handled by
        // onPerformDiffUpdatedResult. Otherwise, a details result whose requestCode and resultCode
        // both equal REQUEST_DETAILS re-runs the search, but only if it carries
        // "favorite_is_changed" set to true.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_DETAILS && resultCode == REQUEST_DETAILS) {
            if (data != null && data.getBooleanExtra("favorite_is_changed", false)) {
                refreshSearchResult();
            }
        }
    }

    /**
     * Merges the tag ids of all nine action types, loads those tags, drops invisible ones, sorts
     * the rest and marks each as checked when it was saved before.
     */
    private List<TagModel> fetchLocalizedTagList(SQLiteDataHelper helper) throws SQLException {
        // collect the tag ids used by every searchable module
        HashSet<Integer> all = getTagsByActionType(5, helper);
        all.addAll(getTagsByActionType(2, helper));
        all.addAll(getTagsByActionType(4, helper));
        all.addAll(getTagsByActionType(1, helper));
        all.addAll(getTagsByActionType(6, helper));
        all.addAll(getTagsByActionType(13, helper));
        all.addAll(getTagsByActionType(29, helper));
        all.addAll(getTagsByActionType(15, helper));
        all.addAll(getTagsByActionType(62, helper));
        // The collected ids are passed as a collection for the IN clause.
        List<TagModel> tags = helper.getTagsDAO().queryBuilder().where().in("_id", all).query();
        // Invisible tags are removed through the iterator, because removing from the list inside a
        // for-each would throw ConcurrentModificationException.
        Iterator<TagModel> tagModelIterator = tags.iterator();
        while (tagModelIterator.hasNext()) {
            TagModel tagModel = tagModelIterator.next();
            if (!tagModel.isVisible()) {
                tagModelIterator.remove();
            }
        }
        // Sorts by the tag's order value first and by title to break ties.
        Collections.sort(tags, TagModel.getComparator(TagModel.SortParameter.BY_ORDER, TagModel.SortParameter.BY_TITLE));
        for (TagModel tagModel : tags) {
            // Each tag's saved state is a separate isSaved query, so this loop costs one query per
            // visible tag.
            tagModel.setChecked(isSaved(tagModel.getId(), helper));
        }
        return tags;
    }

    /**
     * Runs on the main thread. Cancelling the previous task keeps a slower, older search from
     * overwriting the list. Its onPostExecute is the only place that writes resultList from a
     * search, and a cancelled task only dismisses its dialog.
     */
    private void refreshSearchResult() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (currentRefresher != null) {
                currentRefresher.cancel(true);
                currentRefresher = null;
            }
            List<TagModel> checkedTags = new ArrayList<>();
            for (TagModel tagModel : allTags) {
                if (tagModel.isChecked()) {
                    checkedTags.add(tagModel);
                }
            }
            // With nothing checked, no task runs: the list is emptied at once and the empty view
            // shows the no_data_by_tag message. When tags are checked, nothing_to_show is shown
            // instead if the search finds nothing.
            if (checkedTags.isEmpty()) {
                resultList.clear();
                if (adapter != null) {
                    adapter.setAvailableNoveltyOrder(getAvailableNoveltyOrder(helper));
                }
                resultAdapter.notifyDataSetChanged();
                emptyTextView.setText(R.string.no_data_by_tag);
                return;
            }
            emptyTextView.setText(R.string.nothing_to_show);
            // The task gets its own list of the checked tags, so ticking tags after this point
            // does not change this run.
            currentRefresher = new ResultRefresher(checkedTags, this);
            currentRefresher.execute();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * An item is included when it carries any of the checked tags (a union, not an intersection).
     * Each tag query is distinct only within that tag, so an item with two checked tags is loaded
     * twice. The HashSet drops the second copy only if the model's equals and hashCode treat the
     * two loaded objects as equal.
     */
    private ArrayList<Object> findItems(int actionType, List<TagModel> checkedTags, SQLiteDataHelper helper) {
        HashSet<Object> items = new HashSet<>();
        try {
            List<TagsRelations> tagsRelations = new ArrayList<>();
            for (TagModel tagModel : checkedTags) {
                List<TagsRelations> query = helper.getTagsRelationsDAO().queryBuilder()
                        .distinct().selectColumns("itemId")
                        .where().eq("tagId", tagModel.getId())
                        .and().eq("actionType", actionType)
                        .query();
                tagsRelations.addAll(query);
            }
            for (TagsRelations tagsRelation : tagsRelations) {
                int itemId = tagsRelation.getItemId();
                Object item = null;
                // Maps the action type to its DAO; for any other type the item stays null and the
                // relation is skipped.
                switch (actionType) {
                    case 1:
                        item = schedulesDao.queryForId(itemId);
                        break;
                    case 5:
                        item = newsDao.queryForId(itemId);
                        break;
                    case 6:
                        item = sponsorsDao.queryForId(itemId);
                        break;
                    case 2:
                        item = exhibitorsDao.queryForId(itemId);
                        break;
                    case 13:
                        item = noveltyDao.queryForId(itemId);
                        break;
                    case 4:
                        item = speakersDao.queryForId(itemId);
                        break;
                    case 29:
                        item = facilityDao.queryForId(itemId);
                        break;
                    case 15:
                        item = poiDao.queryForId(itemId);
                        break;
                    case 62:
                        item = usersDao.queryForId(itemId);
                        break;
                }
                // Every item type is dropped when not visible; in addition, private programs,
                // sponsors not on the list and hidden users are dropped.
                if (item != null) {
                    if (!((BaseLocalizableModel) item).isVisible()) {
                        continue;
                    }
                    if (actionType == 1) {
                        ProgramModel program = (ProgramModel) item;
                        if (program.isPrivate()) {
                            continue;
                        }
                    }
                    if (actionType == 6) {
                        SponsorModel sponsor = (SponsorModel) item;
                        if (!sponsor.isOnList()) {
                            continue;
                        }
                    }
                    if (actionType == 62) {
                        MMUserModel user = (MMUserModel) item;
                        if (user.isHidden()) {
                            continue;
                        }
                    }
                    // Only exhibitors (2) and sponsors (6) carry locations, and the cache check
                    // means the location query runs only for ids not yet cached. An empty result
                    // is not stored, so that item is queried again on the next search.
                    if (actionType == 6 || actionType == 2) {
                        boolean needUpdateLocationCache = (actionType == 2)
                                ? (exhibitorsLocationCache.get(itemId) == null)
                                : (actionType == 6)
                                ? (sponsorsLocationCache.get(itemId) == null)
                                : false;
                        if (needUpdateLocationCache) {
                            String itemLocationsList = helper.getPreparedQueries().getItemLocationsList(true, actionType, Global.currentLanguage, itemId, false);
                            if (!TextUtils.isEmpty(itemLocationsList)) {
                                if (actionType == 2) {
                                    exhibitorsLocationCache.put(itemId, itemLocationsList);
                                } else if (actionType == 6) {
                                    sponsorsLocationCache.put(itemId, itemLocationsList);
                                }
                            }
                        }
                    }
                    items.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<Object> itemList = new ArrayList<>();
        itemList.addAll(items);
        // Programs sort by start time then title, news by newest date then title, speakers by
        // their own compareTo, novelties by order then title and users by current name. The
        // default case covers sponsors, exhibitors, facilities and tourist info, sorted by title.
        switch (actionType) {
            case 1:
                Collections.sort(itemList, ProgramModel.getComparator(ProgramModel.SortParameter.BY_START_TIME, ProgramModel.SortParameter.BY_TITLE));
                break;
            case 5:
                Collections.sort(itemList, NewsModel.getComparator(NewsModel.SortParameter.BY_DATE_DESC, NewsModel.SortParameter.BY_TITLE));
                break;
            case 4:
                Collections.sort(itemList, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        SpeakerModel lSpeaker = (SpeakerModel) lhs;
                        SpeakerModel rSpeaker = (SpeakerModel) rhs;
                        return lSpeaker.compareTo(rSpeaker);
                    }
                });
                break;
            case 13:
                Collections.sort(itemList, NoveltiesModel.getComparator(NoveltiesModel.SortParameter.BY_ORDER, NoveltiesModel.SortParameter.BY_TITLE));
                break;
            case 62:
                Collections.sort(itemList, MMUserModel.getComparator(MMUserModel.SortParameter.BY_CURRENT_NAME));
                break;
            default:
                Collections.sort(itemList, new ByTitleComparator());
                break;

        }
        return itemList;
    }

    /**
     * Orders models by title without regard to case, so "apple" sorts before "Banana"; each
     * argument must be a BaseLocalizableModel, and a null title on the left side throws
     * NullPointerException.
     */
    public static class ByTitleComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            String lTitle = ((BaseLocalizableModel) lhs).getTitle();
            String rTitle = ((BaseLocalizableModel) rhs).getTitle();
            return lTitle.compareToIgnoreCase(rTitle);
        }
    }

    /**
     * Any check or uncheck in the tag list starts a new search immediately.
     */
    private TagsAdapter.TagsListener tagsListener = new TagsAdapter.TagsListener() {
        @Override
        public void onChanged() {
            refreshSearchResult();
        }
    };

    /**
     * The pinned list position counts header rows, so it is first converted to an index in
     * resultList. Each model type opens its own details screen for result with REQUEST_DETAILS,
     * which lets onActivityResult refresh the list on return.
     */
    private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = resultAdapter.getIndexForPosition(position);
            Object item = resultList.get(index);

            if (item instanceof ProgramModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, ProgramDetailsActivity.class);
                intent.putExtra("id", ((ProgramModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);

            }
            if (item instanceof NewsModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, NewsDetailsActivity.class);
                intent.putExtra("id", ((NewsModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof NoveltiesModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, NoveltyDetailsActivity.class);
                intent.putExtra("id", ((NoveltiesModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof FacilityModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, FacilityDetailsActivity.class);
                intent.putExtra("id", ((FacilityModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof TouristInfoModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, TouristInfoDetailsActivity.class);
                intent.putExtra("id", ((TouristInfoModel) item).getId());
                // Only the tourist info screen is told that it was opened from another module.
                intent.putExtra("came_from_other_module", true);
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof MMUserModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, UserProfileActivity.class);
                // The user profile gets the event_id from this activity's own intent (0 when it is
                // absent), the user's id and usersTitle as its title.
                intent.putExtra("event_id", getIntent().getIntExtra("event_id", 0));
                intent.putExtra("user_id", ((MMUserModel) item).getId());
                intent.putExtra("current_user_from_list", true);
                intent.putExtra("title", usersTitle);
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof ExhibitorModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, ExhibitorDetailsActivity.class);
                intent.putExtra("id", ((ExhibitorModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof SpeakerModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, SpeakerDetailsActivity.class);
                intent.putExtra("id", ((SpeakerModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
            if (item instanceof SponsorModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, SponsorDetailsActivity.class);
                intent.putExtra("id", ((SponsorModel) item).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
            }
        }
    };

    /**
     * Chooses the header by the item's model type; an unknown type gets "". Because resultList
     * holds each module's items as one contiguous block, each section header appears once per
     * module.
     */
    private Sectionizer<Object> alphabetSectionizer = new Sectionizer<Object>() {
        @Override
        public String getSectionTitleForItem(Object item) {
            if (item instanceof ProgramModel) {
                return scheduleTitle;
            }
            if (item instanceof NewsModel) {
                return newsTitle;
            }
            if (item instanceof SponsorModel) {
                return sponsorsTitle;
            }
            if (item instanceof ExhibitorModel) {
                return exhibitorsTitle;
            }
            if (item instanceof SpeakerModel) {
                return speakersTitle;
            }
            if (item instanceof NoveltiesModel) {
                return noveltyTitle;
            }
            if (item instanceof FacilityModel) {
                return facilityTitle;
            }
            if (item instanceof TouristInfoModel) {
                return touristTitle;
            }
            if (item instanceof MMUserModel) {
                return usersTitle;
            }
            return "";
        }
    };

    /**
     * Asks the prepared queries for the novelty order in the current language; the result only
     * feeds SearchByTagsAdapter.
     */
    private int getAvailableNoveltyOrder(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().getAvailableNoveltyOrder(Global.currentLanguage);
    }

    /**
     * A tag counts as saved when isTagSaved finds it under 1005 and 0; 1005 is the same value
     * passed to TagsAdapter in onCreate.
     */
    private boolean isSaved(int receivedId, SQLiteDataHelper helper) {
        return helper.getPreparedQueries().isTagSaved(receivedId, 1005, 0);
    }

    /**
     * An inner class, so it reads the activity's tags and caches and writes its DAO fields,
     * resultList and currentRefresher.
     */
    private class ResultRefresher extends BaseAsyncTask<Void> {
        private List<TagModel> checkedTags;
        private CustomProgressDialog dialog;
        private final List<Object> foundItems = new ArrayList<>();

        private ResultRefresher(List<TagModel> checkedTags, Context context) {
            super(context);
            this.checkedTags = checkedTags;
            // The dialog belongs to this task alone, so cancelling one refresher never closes the
            // dialog of its replacement.
            dialog = new CustomProgressDialog(context);
            // The progress dialog cannot be dismissed by the user and is closed in
            // onPostExecute or onCancelled.
            dialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The background thread takes its own helper through OpenHelperManager and releases it
            // in finally; the DAOs stored below come from this helper and are what findItems
            // queries.
            SQLiteDataHelper threadHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // sorted by section order, so the result list follows that order
                Map<Integer, ArrayList<Object>> orderItemsMap = new TreeMap<>();
                poiDao = threadHelper.getTouristDAO();
                newsDao = threadHelper.getNewsDAO();
                exhibitorsDao = threadHelper.getExhibitorsDAO();
                speakersDao = threadHelper.getSpeakersDAO();
                schedulesDao = threadHelper.getProgramsDAO();
                sponsorsDao = threadHelper.getSponsorsDAO();
                noveltyDao = threadHelper.getNoveltiesDAO();
                facilityDao = threadHelper.getFacilitiesDao();
                usersDao = threadHelper.getMMUserDAO();

                // The order of these puts does not matter, because the TreeMap orders the sections
                // by their ORDER_ key.
                orderItemsMap.put(ORDER_EXHIBITOR, findItems(2, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_SPONSOR, findItems(6, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_SCHEDULE, findItems(1, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_NEWS, findItems(5, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_POI, findItems(15, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_NOVELTY, findItems(13, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_FACILITY, findItems(29, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_SPEAKER, findItems(4, checkedTags, threadHelper));
                orderItemsMap.put(ORDER_USERS, findItems(62, checkedTags, threadHelper));
                // The found items are collected here and copied into the shared result list in
                // onPostExecute on the main thread, right before notifyDataSetChanged.
                for (ArrayList<Object> orderItemList : orderItemsMap.values()) {
                    foundItems.addAll(orderItemList);
                }
            } finally {
                if (threadHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared first, so a later refreshSearchResult does not try to cancel a task that has
            // already finished.
            currentRefresher = null;
            // Passes the activity's own cache objects, which already hold the locations findItems
            // added during this run.
            SearchByTagsActivity.this.adapter.setExhibitorsLocationCache(exhibitorsLocationCache);
            SearchByTagsActivity.this.adapter.setSponsorsLocationCache(sponsorsLocationCache);
            resultList.clear();
            resultList.addAll(foundItems);
            resultAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task only closes its dialog; resultList is left as it is and
            // currentRefresher already points to the replacing task.
            dialog.dismiss();
        }

    }

    /**
     * Called by SearchByTagsAdapter through UpdateListener; it re-runs the search with the current
     * tag selection.
     */
    @Override
    public void update() {
        refreshSearchResult();
    }

    /**
     * The layout must contain search_by_tags_tags, found_by_tags and no_data, because onCreate
     * looks up and casts all three.
     */
    @Override
    public int getContentViewId() {
        return R.layout.search_by_tags;
    }
}
