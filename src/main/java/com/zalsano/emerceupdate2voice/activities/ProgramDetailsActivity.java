/*
 * Shows the detail screen for one program item, read from the local SQLite database using the "id"
 * extra. onCreate reads configuration and labels synchronously, wires the fixed views, and then
 * starts InitDataTask. That task's background step (initData) loads the model and prepares strings
 * in fields, and its UI step (setData) rebuilds the item list, rating stars, chat, sessions, PDFs
 * and the sticky share and favorite bar from those fields. Each database read pairs
 * getHelperInternal with releaseHelperInternal in a finally block, so new reads must stay inside
 * such a pair. When a child screen reports an update or removal, onPerformDiffUpdatedResult checks
 * the program again in the background and then reloads it, closes the screen with a removed
 * result, or moves to another module.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.loaders.UpdateChatsLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.InvitationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.tasks.SendScheduleInterestedTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ProgramDetailsActivity extends BaseActivity {

    /**
     * Public request code: a RESULT_OK reply carrying it makes onActivityResult open the chat.
     */
    public static final int REQUEST_LOGIN = 1853;

    /**
     * Result extra key under which onBackPressed returns the program's start time to the caller.
     */
    public static final String ARG_DATE = "date";

    /**
     * REQUEST_RATING reloads the stored rating after RatingActivity returns, and
     * REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP opens the floor map for the location the user picked.
     */
    private static final int REQUEST_RATING = 1856;
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP = 1854;

    /**
     * id is the program shown, taken from the "id" extra in initData; eventId is copied from the
     * model in initData and stays zero until then.
     */
    private int id, eventId;
    /**
     * Favorite flag as loaded in initData, compared on back press to tell the caller whether the
     * user changed it.
     */
    private boolean isFavoriteFromStart;

    private TextView titleView, fullInfoView;
    private String title, dateAndTime, locations, fullInfo, organization, time, timeZone, urlTitle, moreOptionTitle;
    private InvitationModel.State state;
    private LayoutInflater inflater;
    /**
     * Location ids that the locations row can open on a floor map; because it is a set, running
     * initData again with the same location does not add a second entry.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    private LinearLayout locationsView, timeView, header, ratingContainer;
    private ViewGroup stickyContainer, itemsContainer;
    private ImageView image, fullDescriptionArrow;
    private SpannableStringBuilder tags;
    private Button favoriteAdd, favoriteRemove, ratings, chat, urlButton;
    private Switch moreOptionSwitch;
    private TextView moreOption;
    private ProgramModel model;

    /**
     * rateHourLimit and urlHourLimit are the hours after the program's end during which rating and
     * the URL button stay available; a value of zero turns the feature off.
     */
    private int rateHourLimit, urlHourLimit, interactiveColor, urlImageId;
    /**
     * ratingEnabled, shareEnabled and ratingsEnabled are read in onCreate; filterMode comes from
     * the intent, and isUsedForMeetings and moreOptionEnabled come from the model in initData.
     */
    private boolean ratingEnabled, filterMode, shareEnabled, ratingsEnabled, isUsedForMeetings, moreOptionEnabled;
    /**
     * Set by updateRatingVisibility when the ratings row needs the shared buttons divider, so that
     * updateUrlVisibility does not hide it when the URL button is hidden.
     */
    private boolean dividerNeeded;

    /**
     * Kept in a field so a diff update can replace it with a fresh task that reloads the data.
     */
    private InitDataTask initDataTask = null;

    /**
     * Whether the long description is expanded; it survives setData reruns, so the post-layout
     * check can restore the expanded state.
     */
    private boolean fullInfoOpen = false;

    /**
     * initDataRun is set just before InitDataTask is started and cleared on back press,
     * so a late onPostExecute does not build views. isLocationFictive suppresses the location map
     * link. fromSearchByTag restricts the diff-update tag check to the tags passed in the intent.
     */
    private boolean initDataRun = false, isLocationFictive = false, fromSearchByTag = false;

    @Override
    public int getContentViewId() {
        return R.layout.program_details;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    /**
     * Returns the height of the title's parent layout, which is assigned in onCreate and drives
     * the action bar fade.
     */
    @Override
    public int getTopImageHeightForAbAnimation() {
        return header.getHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // eventId is still zero here because initData has not run yet; setData applies the header
        // image again with the loaded value.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);
        String extraTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A non-empty "title" extra is used as the title; otherwise the title comes from
            // LFUtils.getTitle with the fixed argument 1.
            setTitle(TextUtils.isEmpty(extraTitle) ? LFUtils.getTitle(1, helper) : extraTitle);
            timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
            ratingEnabled = ConfigUnits.getBoolean(helper, "scheduleRatingEnabled");
            rateHourLimit = ConfigUnits.getInt(helper, "rateScheduleHoursLimit");
            urlHourLimit = ConfigUnits.getInt(helper, "urlScheduleHoursLimit");
            // Reads the id directly from the extras because the id field is only set later, by
            // initData on the background thread.
            ratingsEnabled = helper.getPreparedQueries().ratingsEnabled(Global.currentLanguage, getIntent().getExtras().getInt("id"), 1);
            urlTitle = LabelsModel.getLabel(helper, "Schedules_Url_Button");
            moreOptionTitle = LabelsModel.getLabel(helper, "Schedule_More_Option");
            urlImageId = LabelsModel.getLabelImage(helper, "Schedules_Url_Button");
        }
        finally {
            if(helper != null)
                releaseHelperInternal();
        }

        // View lookups must come after super.onCreate, which inflates the layout returned by
        // getContentViewId.
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        locationsView = (LinearLayout) findViewById(R.id.locations);
        timeView = (LinearLayout) findViewById(R.id.time);
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        ratings = (Button) findViewById(R.id.ratings);
        ratings.setOnClickListener(onClickListener);
        urlButton = (Button) findViewById(R.id.url);
        urlButton.setOnClickListener(onClickListener);
        urlButton.setText(urlTitle);
        // An image id of zero means the label has no image, so the URL button keeps its plain
        // text.
        if(urlImageId != 0) {
            ViewUtils.scaleButtonDrawable(this, urlButton, urlImageId);
        }

        moreOption = (TextView) findViewById(R.id.more_option_title);
        moreOption.setText(moreOptionTitle);

        moreOptionSwitch = (Switch) findViewById(R.id.more_option);
        // The switch has already flipped by the time onClick runs, so isChecked holds the new
        // state the user asked for.
        moreOptionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the toggle is undone at once, so the switch keeps matching the
                // stored model.
                if (!Network.isNetworkAvailable(ProgramDetailsActivity.this)) {
                    CancelableSnackBar.make(getView(), ProgramDetailsActivity.this, R.string.error_follow_no_internet,
                            0)
                            .show();
                    moreOptionSwitch.setChecked(!moreOptionSwitch.isChecked());
                } else {
                    final boolean isChecked = moreOptionSwitch.isChecked();
                    // Sends the change in the background, passing the program id and the negated
                    // new state.
                    new SendScheduleInterestedTask(ProgramDetailsActivity.this, true, id, !isChecked) {

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);

                            // Only a successful send is written to the database; on failure the
                            // switch goes back to its previous position.
                            if (aBoolean) {
                                SQLiteDataHelper helper = getHelperInternal(ProgramDetailsActivity.this);
                                try {
                                    model.setMoreInfoOptionOn(isChecked);
                                    // createOrUpdate stores the whole model, so model must be the
                                    // instance loaded by initData or onResume.
                                    helper.getProgramsDAO().createOrUpdate(model);
                                } finally {
                                    if (helper != null)
                                        releaseHelperInternal();
                                }
                            } else {
                                moreOptionSwitch.setChecked(!isChecked);
                            }
                        }
                    }.execute();
                }
            }
        });

        // Loading runs off the UI thread; views that depend on the model are built only in the
        // task's onPostExecute.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The favorite buttons exist only after setData has built the sticky bar with local
        // favorites enabled, so the first resume, before loading finishes, skips this block.
        if(favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // With local favorites the model is read again, so a favorite flag changed by
                // another screen while this one was paused shows correctly.
                if (!ConfigUnits.getBoolean(helper, "externalFavoritesEnabled")) {
                    model = helper.getProgramsDAO().queryForId(id);
                    if (model != null) {
                        updateFavoritesButtons();
                    }
                }
            }
            finally {
                if(helper != null)
                    releaseHelperInternal();
            }
        }

        // Rating visibility is updated before the URL button because updateUrlVisibility reads the
        // dividerNeeded flag that updateRatingVisibility sets.
        updateRatingVisibility();

        updateUrlVisibility();
    }

    @Override
    public void onBackPressed() {
        // If a chat update is running, it is cancelled and the back press is consumed, so the
        // screen stays open.
        if(UpdateChatsLoader.getInstance().isInProgress()) {
            UpdateChatsLoader.getInstance().cancel();
            return;
        }
        // Clearing initDataRun makes a pending InitDataTask skip setData once the activity starts
        // finishing.
        if(initDataTask != null)
            initDataRun = false;
        // With a loaded model, the caller gets result code 10001 carrying the start time and
        // whether the favorite flag differs from its value at load time; these are added to any
        // result intent already prepared.
        if(model != null) {
            Intent intent = getResultIntent();
            if (intent == null)
                intent = new Intent();
            intent.putExtra(ARG_DATE, model.getStartTime());
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(REQUEST_DETAILS, intent);
        }
        super.onBackPressed();
    }

    /**
     * Does nothing until both the model and the star container exist; the container is only found
     * in createRating.
     */
    private void updateRatingVisibility() {
        if((model != null) && (ratingContainer != null)) {
            // Rating is offered when it is enabled globally and for this program, rateHourLimit is
            // non-zero, and DateUtils places the moment between the start and the end plus
            // rateHourLimit hours. For example, a limit of 2 adds 2*60*60*1000 = 7,200,000 ms to
            // the end time.
            if(ratingEnabled && model.isRatingEnabled() && rateHourLimit != 0 &&
                    DateUtils.after(timeZone, model.getStartTime(), false) &&
                    DateUtils.before(timeZone, new Date(model.getEndTime().getTime() + rateHourLimit * 60 * 60 * 1000), false)) {
                // When a ratings list exists, the ratings button row and its divider are shown
                // instead of the star row; the ratings divider is hidden when there is no
                // description above it.
                if(ratingsEnabled) {
                    dividerNeeded = true;
                    ((View) ratings.getParent()).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);
                    if(!isVisible(fullInfo))
                        findViewById(R.id.ratings_divider).setVisibility(View.GONE);
                }
                else
                    ((View) ratingContainer.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                // Outside the window, every rating element and the buttons divider are hidden, and
                // the URL update is told that no divider is needed.
                dividerNeeded = false;
                ((View) ratingContainer.getParent()).setVisibility(View.GONE);
                findViewById(R.id.buttons_divider).setVisibility(View.GONE);
                ((View) ratings.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the URL button only when the model has a non-empty URL and the same kind of time
     * window holds, using urlHourLimit in place of rateHourLimit.
     */
    private void updateUrlVisibility() {
        if(model != null && !TextUtils.isEmpty(model.getUrl()) && urlHourLimit != 0 &&
                DateUtils.after(timeZone, model.getStartTime(), false) &&
                DateUtils.before(timeZone, new Date(model.getEndTime().getTime() + urlHourLimit * 60 * 60 * 1000), false)) {
            ((View) urlButton.getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);
        }
        else {
            // The shared divider is hidden only when the ratings row does not need it.
            if(!dividerNeeded)
                findViewById(R.id.buttons_divider).setVisibility(View.GONE);
            ((View) urlButton.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the InitDataTask background thread and only fills fields; setData later turns them
     * into views on the UI thread.
     */
    private Void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            final Bundle extras = getIntent().getExtras();
            // The id, filter mode and tag-search flag are read from the intent extras on every
            // run, so a reload shows the same program.
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            // Everything below reads from this model, so it must be fetched first.
            model = helper.getProgramsDAO().queryForId(id);
            moreOptionEnabled = model.isMoreInfoOption();
            eventId = model.getEventId();
            isFavoriteFromStart = model.isFavorite();
            interactiveColor = LFUtils.getInteractiveColor(helper);
            // Tags are fetched as styled text for the tags row; an empty result means the row is
            // skipped.
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 1, false);
            organization = model.getOrganization();
            fullInfo = model.getFullInfo();
            title = model.getTitle();
            // generateLocations reads the model and also sets isLocationFictive and locationIDs as
            // side effects.
            locations = generateLocations(helper);
            state = model.getState();
            isUsedForMeetings = model.isUsedForMeetings();
            // time is "start - end", formatted with DateUtils in the current language.
            time = String.format("%s - %s",
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, model.getStartTime(), false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, model.getEndTime(), false, null, Global.currentLanguage));
            // dateAndTime puts the start day, formatted as "dd MMMM yyyy" and lower-cased, in
            // front of time with a comma between them; it therefore always contains ", " and is
            // never empty.
            dateAndTime = String.format("%s, %s", new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage))
                    .format(model.getStartTime()).toLowerCase(), time);
        }
        finally {
            if(helper != null)
                releaseHelperInternal();
        }
        return null;
    }

    /**
     * Returns the title of the program's single location, or an empty string when there is no
     * location, its floor is missing or is an overview, or either the location or the floor is
     * hidden.
     */
    private String generateLocations(SQLiteDataHelper helper) {
        String locations = "";
        isLocationFictive = false;
        locationIDs.clear();
        // Only a location that passes the check below marks the screen as fictive or adds an id to
        // the map set.
        LocationModel location = model.getLocation();
        if ((location != null) && (location.getFloor() != null) && !location.getFloor().isOverview() && location.isVisible() && location.getFloor().isVisible()) {
            locations += location.getTitle();
            isLocationFictive = location.isFictive();
            locationIDs.add(location.getId());
        }
        return locations;
    }

    /**
     * Counts or renders the tourist items linked to this program. With returnCountOnly it returns
     * the cursor count; otherwise it adds one clickable row per item, tagged with that item's id,
     * and returns -1.
     */
    private int generateTourists(boolean returnCountOnly, boolean divider) {
        SQLiteDataHelper helper = getHelperInternal(this);
        String[] PROJECTION = {"_id", "localizedTitle"};
        Cursor cursor = null;
        try {
            Set<Integer> ids = new HashSet<>();
            // The query takes a set of program ids; here it holds only this program.
            ids.add(id);
            cursor = helper.getPreparedQueries().touristsInProgram(Global.currentLanguage, ids, PROJECTION);
            if (returnCountOnly)
                return cursor.getCount();
            else if (cursor.moveToFirst()) {
                int z = cursor.getCount();
                // A small divider follows every row except the last, and follows the last one too
                // when divider is true; with three rows and divider false, dividers follow rows 0
                // and 1.
                for (int i = 0; i < z; i++) {
                    initDetailsButton(cursor.getString(cursor.getColumnIndex("localizedTitle")), R.id.tourists,
                            cursor.getInt(cursor.getColumnIndex("_id")), true, R.drawable.map, onClickListener, i != z - 1 || divider);
                    cursor.moveToNext();
                }
            }
        } finally {
            // The cursor is closed before the helper is released on every exit, including the
            // early return of the count.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (helper != null)
                releaseHelperInternal();
        }
        return -1;
    }

    /**
     * Rebuilds the whole screen from the fields initData filled. It can run again after a diff
     * update, so the containers are cleared first to avoid duplicate rows.
     */
    private void setData() {
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);
        updateEventId(eventId);
        // The more-info switch row is only touched for a logged-in user; -1 means there is no
        // current user.
        if(UsersUtils.getCurrentUserId() != -1) {
            ((View) moreOptionSwitch.getParent().getParent()).setVisibility(moreOptionEnabled ? View.VISIBLE : View.GONE);
            moreOptionSwitch.setChecked(model.isMoreInfoOptionOn());
        }
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if(ratingContainer != null)
            ratingContainer.removeAllViews();
        if (isVisible(title))
            titleView.setText(title);
        else
            titleView.setVisibility(View.GONE);
        // An image id of zero means there is no image, so the view is hidden instead of loaded.
        if (model.getImageId() == 0)
            image.setVisibility(View.GONE);
        else
            AsyncImageLoader.displayImage(image, model.getImageId());
        // The header location link appears only for a real location with a title; fictive
        // locations get no map link.
        if (isVisible(locations) && !isLocationFictive) {
            ((TextView) locationsView.findViewById(R.id.text)).setText(R.string.button_locations);
            ImageView icon = (ImageView) locationsView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.map);
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other uses of the same resource.
            DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            locationsView.setOnClickListener(onClickListener);
            locationsView.setVisibility(View.VISIBLE);
        } else
            locationsView.setVisibility(View.GONE);
        ((TextView) timeView.findViewById(R.id.text)).setText(time);
        ImageView icon = (ImageView) timeView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.date);
        DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
        timeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        timeView.setVisibility(View.VISIBLE);
        // The text is laid out at full height while INVISIBLE, which keeps its space; the posted
        // check then runs after layout, when getLineCount is known.
        if (isVisible(fullInfo)) {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            fullInfoView.post(new Runnable() {

                @Override
                public void run() {
                    // More than five lines collapses the text to five with a down arrow, unless
                    // the user had expanded it, in which case it stays full with an up arrow.
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if(fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else {
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                    }
                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }
        // The star row is created, and its visibility set, only when rating is enabled in
        // configuration.
        if(ratingEnabled) {
            createRating();
            updateRatingVisibility();
        }
        updateUrlVisibility();
        // The chat button needs a virtual user and is shown only between the program's start and
        // end, as DateUtils judges them in the event time zone.
        if(model.getVirtualUser() != null && DateUtils.after(timeZone, model.getStartTime(), false) && DateUtils.before(timeZone, model.getEndTime(), false)) {
            addDivider(true);
            createChatButton();
        }
        // Related items are added in a fixed order through createItemRelations with the numeric
        // arguments shown; moving these calls changes the order in which rows appear.
        ViewUtils.createItemRelations(this, eventId, true, id, 1, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 1, 62, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 13, 1, inflater, itemsContainer);
        // A first pass only counts tourist items, so the dividers before and between the detail
        // rows can be chosen before any tourist row is drawn.
        boolean tourists = generateTourists(true, false) != 0;
        if (isVisible(locations) || isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || tourists || isUsedForMeetings)
            addDivider(true);
        // Each detail row's divider flag is true when any later detail row will be shown, so no
        // divider trails the last one; because dateAndTime is never empty, the locations row
        // always gets a divider.
        initDetailsButton(locations, R.id.locations, -1, !isLocationFictive, R.drawable.map, onClickListener, tourists || isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || isUsedForMeetings);
        if (tourists)
            generateTourists(false, isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || isUsedForMeetings);
        initDetailsButton(dateAndTime, -1, -1, false, R.drawable.date, null, isVisible(organization) || isVisible(tags) || isUsedForMeetings);
        initDetailsButton(organization, -1, -1, false, R.drawable.company, null, isVisible(tags) || isUsedForMeetings);
        initDetailsButton(tags, -1, -1, false, R.drawable.tags, null, isUsedForMeetings);
        // Meetings get an italic state row; any state other than the three listed leaves an empty
        // label and color 0, but the row is still added.
        if (isUsedForMeetings) {
            String label = "";
            int color = 0;
            switch (state) {
                case UNKNOWN:
                    color = getResources().getColor(R.color.invitation_pending);
                    label = getString(R.string.invitation_pending);
                    break;
                case ACCEPTED:
                    color = getResources().getColor(R.color.invitation_accepted);
                    label = getString(R.string.invitation_accepted);
                    break;
                case DECLINED:
                    color = getResources().getColor(R.color.invitation_declined);
                    label = getString(R.string.invitation_declined);
                    break;
            }
            // The state row is passed false, so no divider follows it before the sessions section.
            initStateButton(label, R.drawable.event_messages, color, false);
        }
        // Sessions, more relations, PDFs and a final relation group follow, and the sticky share
        // and favorite bar is built last.
        createSessions();
        ViewUtils.createItemRelations(this, eventId, false, id, 71, 1, inflater, itemsContainer);
        createPdfs();
        ViewUtils.createItemRelations(this, eventId, true, id, 1, 2, inflater, itemsContainer);
        addDivider(true);
        createShareAndFavorites();
        updateActionBarAlpha();
    }

    /**
     * At most one favorite button is visible: add when the program is not a favorite, remove when
     * it is, and neither for general or meeting programs.
     */
    private void updateFavoritesButtons() {
        if(favoriteAdd != null) {
            favoriteAdd.setVisibility(!model.isGeneral() && !isUsedForMeetings && !model.isFavorite() ? View.VISIBLE : View.GONE);
        }
        if(favoriteRemove != null) {
            favoriteRemove.setVisibility(!model.isGeneral() && !isUsedForMeetings && model.isFavorite() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the chat button in code, styles it from the look-and-feel entries with the fixed keys
     * shown, and stores the virtual user's id in its tag for openChat to read.
     */
    private void createChatButton() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The same key is used for the text color and the masked background selector, so the
            // two stay consistent.
            final String lfId = String.valueOf(110);
            chat = new DrawableAlignedButton(this);
            Drawable drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLFImage(String.valueOf(LFModel.MODULE_DET_SHARE),
                    22, LFUtils.getScreenDpi(this)));
            chat.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            chat.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            chat.setText(R.string.key_program_btn_chat);
            chat.setTextColor(LFUtils.getFontColor(helper, lfId));
            chat.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            chat.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(lfId, 1)));
            chat.setId(R.id.chat);
            chat.setOnClickListener(onClickListener);
            chat.setTag(model.getVirtualUser().getId());
            itemsContainer.addView(chat);
        }
        finally {
            if(helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Lists the sessions of this program under a header; small dividers separate the rows, none
     * follows the last one, and nothing is added when the query returns no rows.
     */
    private void createSessions() {
        final String[] PROJECTION = {"_id", "localizedProgramsTitle", "startTime", "endTime"};
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().getProgramSessions(Global.currentLanguage, id, PROJECTION);
            // The section divider and header are added only after moveToFirst shows at least one
            // row.
            if(cursor.moveToFirst()) {
                int z = cursor.getCount();
                addDivider(true);
                itemsContainer.addView(inflater.inflate(R.layout.details_header_sessions, itemsContainer, false));
                for(int i = 0; i < z; i++) {
                    itemsContainer.addView(createSessionRow(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")),
                            cursor.getString(cursor.getColumnIndex("startTime")),
                            cursor.getString(cursor.getColumnIndex("endTime"))));
                    if(i != z - 1)
                        addDivider(false);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            if(helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * The id parameter is the session's id and shadows the field; it tags the row, so a click
     * opens that session in a new ProgramDetailsActivity and the speakers lookup uses it.
     */
    private View createSessionRow(int id, String title, String startTime, String endTime) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.details_sessions_list_row, itemsContainer, false);
        root.setId(R.id.program);
        root.setTag(id);
        root.setOnClickListener(onClickListener);
        ((TextView) root.findViewById(R.id.title)).setText(title);
        // If either time fails to parse, the exception is printed and the date text keeps its
        // layout default; the row is still returned.
        try {
            Date start = DateUtils.parseSqlDate(startTime);
            Date end = DateUtils.parseSqlDate(endTime);
            ((TextView) root.findViewById(R.id.date)).setText(String.format("%s | %s - %s",
                    new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage)).format(start),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, start, false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, end, false, null, Global.currentLanguage)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        String speakers;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Speakers are looked up per session, opening and releasing a helper for each row.
            speakers = helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        }
        finally {
            if(helper != null)
                releaseHelperInternal();
        }
        // The speakers line keeps its layout state unless the list is non-empty.
        if(isVisible(speakers)) {
            TextView speakersView = (TextView) root.findViewById(R.id.speakers);
            speakersView.setText(speakers);
            speakersView.setVisibility(View.VISIBLE);
        }
        return root;
    }

    /**
     * Builds the sticky bottom bar: the favorite buttons share the width equally with weight 1,
     * followed by an optional share button.
     */
    private void createShareAndFavorites() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            LinearLayout root = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Favorite buttons are created only when favorites are kept locally; otherwise they
            // are not created here, and onResume skips reloading them.
            if (!ConfigUnits.getBoolean(helper, "externalFavoritesEnabled")) {
                favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.my_schedule, onClickListener);
                favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.my_schedule, onClickListener);
            }
            // The buttons are added unless the program is both general and used for meetings;
            // updateFavoritesButtons then hides whichever one does not apply.
            if (favoriteAdd != null && favoriteRemove != null && (!model.isGeneral() || !isUsedForMeetings)) {
                root.addView(favoriteAdd, params);
                root.addView(favoriteRemove, params);
                View separator = new ImageView(this);
                separator.setBackgroundColor(getResources().getColor(R.color.background));
                // A 2 dp separator goes between the favorites and share only when the share button
                // will follow.
                if (shareEnabled) {
                    LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), ViewGroup.LayoutParams.MATCH_PARENT, 0f);
                    root.addView(separator, separatorParams);
                }
            }
            if (shareEnabled)
                root.addView(ViewUtils.createShareButton(this, onClickListener), params);
            updateFavoritesButtons();
            stickyContainer.addView(root);
        }
        finally {
            if(helper != null)
                releaseHelperInternal();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            // A location picked in SelectLocationActivity opens its floor map; -1 is passed if the
            // extra is missing.
            case REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP:
                if (resultCode == RESULT_OK)
                    ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
                break;
            // After a successful login the chat opens directly.
            case REQUEST_LOGIN:
                if(resultCode == RESULT_OK) {
                    openChat();
                }
                break;
            // A submitted rating is read back from the database, so the stars show the stored
            // value.
            case REQUEST_RATING:
                if(resultCode == RESULT_OK) {
                    SQLiteDataHelper helper = getHelperInternal(this);
                    try {
                        model = helper.getProgramsDAO().queryForId(id);
                        if(model != null) {
                            setRating(model.getRating());
                        }
                    }
                    finally {
                        if(helper != null)
                            releaseHelperInternal();
                    }
                }
                break;
        }
        // Regardless of the request code, a result flagged as updated or removed starts the
        // background re-check.
        if(isResultUpdated(data) || isResultRemoved(data))
            onPerformDiffUpdatedResult();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds one icon-and-text row when the text is non-empty; empty text adds neither the row nor
     * its divider. An id other than -1 is set on the text view, with tagData as its tag, which is
     * how the click listener tells the locations and tourist rows apart.
     */
    private void initDetailsButton(CharSequence text, int id, int tagData, boolean clickable, int icon, View.OnClickListener listener, boolean divider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup button = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) button.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = (TextView) button.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1){
                textView.setId(id);
                textView.setTag(tagData);
            }
            if (listener != null)
                textView.setOnClickListener(listener);
            if (clickable){
                // Clickable rows use the interactive color for text, links and icon tint; other
                // rows use the details button color.
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            }
            else
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            DrawableCompat.setTint(((ImageView) button.findViewById(R.id.icon)).getDrawable().mutate(),
                    clickable ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(button);
            if (divider)
                addDivider(false);
        }
    }

    /**
     * Like initDetailsButton, but always adds the row, with italic text in the given color and the
     * icon left untinted.
     */
    private void initStateButton(String text, int icon, int color, boolean divider) {
        ViewGroup button = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
        ((ImageView) button.findViewById(R.id.icon)).setImageResource(icon);
        TextView textView = (TextView) button.findViewById(R.id.text);
        textView.setText(text);
        textView.setTypeface(null, Typeface.ITALIC);
        textView.setTextColor(color);
        itemsContainer.addView(button);
        if (divider)
            addDivider(false);
    }

    /**
     * bigMargins selects the full-width shadowed divider used between sections; otherwise the
     * plain divider used between rows is added.
     */
    private void addDivider(boolean bigMargins) {
        itemsContainer.addView(inflater.inflate(bigMargins ? R.layout.details_divider_full_with_shadow : R.layout.details_divider,
                itemsContainer, false));
    }

    /**
     * Null and empty text both count as not visible.
     */
    private boolean isVisible(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Adds a section divider, then one button per PDF, with section dividers between them and none
     * after the last.
     */
    private void createPdfs() {
        final String[] PROJECTION = {"_id", "title", "pdfLink"};
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().getPdfs(id, 1, PROJECTION);
            if(cursor.moveToFirst()) {
                int z = cursor.getCount();
                addDivider(true);
                for(int i = 0; i < z; i++) {
                    createPdfButton(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("pdfLink")));
                    if(i != z - 1)
                        addDivider(true);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            if(helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Builds a PDF row whose tags hold the id, title and link under separate keys for the click
     * handler.
     */
    private void createPdfButton(int id, String title, String url) {
        ViewGroup pdfButton = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);
        final String lfId = String.valueOf(110);
        SQLiteDataHelper helper = getHelperInternal(this);
        int color;
        try {
            Drawable drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLFImage(lfId, 22, LFUtils.getScreenDpi(this)));
            pdfButton.findViewById(R.id.icon).setBackground(drawable);
            TextView textView = (TextView) pdfButton.findViewById(R.id.text);
            textView.setText(title);
            textView.setTextColor(LFUtils.getFontColor(helper, lfId));
            pdfButton.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(lfId, 1)));
            // The interactive color is read before the helper is released and is used afterwards
            // to tint the spinner.
            color = LFUtils.getInteractiveColor(helper);
        }
        finally {
            if(helper != null)
                releaseHelperInternal();
        }
        pdfButton.setId(R.id.pdf);
        pdfButton.setTag(R.id.id, id);
        pdfButton.setTag(R.id.title, title);
        pdfButton.setTag(R.id.link, url);
        View fixedIndicator = pdfButton.findViewById(R.id.fixed_state_indicator);
        ProgressBar loadingIndicator = (ProgressBar) pdfButton.findViewById(R.id.loading_state_indicator);
        loadingIndicator.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // A spinner is shown while FilesLoader is downloading this id; otherwise a downloaded or
        // download icon is chosen by whether the file exists locally.
        if(FilesLoader.getInstance().isTaskInProgress(id)) {
            fixedIndicator.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        else {
            loadingIndicator.setVisibility(View.GONE);
            fixedIndicator.setVisibility(View.VISIBLE);
            fixedIndicator.setBackgroundResource(FilesUtils.isPdfFileExists(this, id) ? R.drawable.downloaded : R.drawable.download);
        }
        pdfButton.setOnClickListener(onClickListener);
        itemsContainer.addView(pdfButton);
    }

    /**
     * Finds the star container, adds ten equal-weight stars and paints the current rating.
     */
    private void createRating() {
        boolean layoutListenerAdded = ratingContainer != null;
        ratingContainer = (LinearLayout) findViewById(R.id.program_rating_container);

        ratingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unrated program, with a rating of zero or less, opens RatingActivity;
                // once it is rated, taps do nothing.
                if(model.getRating() <= 0)
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, RatingActivity.class)
                        .putExtra("id", id).putExtra("action_type", 1).putExtra("title", model.getTitle()), REQUEST_RATING);
            }
        });
        // On each layout the stars are resized into squares that share the inner width; for a 1000
        // px container with 20 px of padding on each side and ten stars, each star becomes 96 by
        // 96 px.
        if (!layoutListenerAdded)
        ratingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int count = ratingContainer.getChildCount();
                if(count > 0) {
                    int width = (ratingContainer.getWidth() - ratingContainer.getPaddingLeft() - ratingContainer.getPaddingRight()) / count;
                    boolean changed = false;
                    for (int i = 0;i < count;i++) {
                        ViewGroup.LayoutParams params = ratingContainer.getChildAt(i).getLayoutParams();
                        changed |= params.width != width;
                        params.width = width;
                        params.height = width;
                    }
                    // A new layout only when a size changed, else every layout would ask for the next.
                    if (changed)
                        ratingContainer.requestLayout();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
        // Ten stars are added; setRating tints as many of them as the rating value.
        for(int i = 0; i < 10; i++) {
            ImageView star = new ImageView(this);
            star.setImageResource(R.drawable.star);
            ratingContainer.addView(star, params);
        }
        setRating(model.getRating());
    }

    /**
     * Tints the first count stars with the interactive color and the rest with the inactive color;
     * a rating of 7 colors stars 0 to 6 and leaves stars 7 to 9 inactive.
     */
    private void setRating(int count) {
        int inactiveColor = getResources().getColor(R.color.favorite_inactive);
        int starsCount = ratingContainer.getChildCount();
        for(int i = 0; i < starsCount; i++) {
            DrawableCompat.setTint(((ImageView) ratingContainer.getChildAt(i)).getDrawable().mutate(), count > i ? interactiveColor : inactiveColor);
        }
        ratingContainer.requestLayout();
    }

    /**
     * Checks the program again in the background after a child screen changed data, then acts on
     * the answer on the UI thread.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // diffUpdateRun is set here and checked in onPostExecute before anything is done.
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {
            // null: the event is no longer available; false: the program is gone or filtered out
            @Override
            protected Boolean doInBackground(Void... params) {
                // Uses OpenHelperManager directly instead of getHelperInternal, and releases it in
                // finally together with the cursor.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(ProgramDetailsActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    // ratingsEnabled is refreshed here; the rating views pick up the new value
                    // when a reload runs setData or the screen resumes.
                    ratingsEnabled = helper.getPreparedQueries().ratingsEnabled(Global.currentLanguage, getIntent().getExtras().getInt("id"), 1);
                    int eventId = model.getEventId();
                    // An event id of zero skips the event availability check.
                    if(eventId != 0) {
                        if(!helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId))
                            return null;
                    }
                    Set<Integer> ids = new HashSet<>(1);
                    ids.add(id);
                    Set<Integer> tagsAllowedToUse = null;
                    // After a tag search, only the tags passed as "checked_tags_ids" can keep the
                    // program visible.
                    if (fromSearchByTag) {
                        tagsAllowedToUse = new HashSet<>();
                        tagsAllowedToUse.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    // In filter mode the program must still match a tag; otherwise the result is
                    // false and the screen closes with a removed result.
                    if (filterMode) {
                        if (helper.getPreparedQueries()
                                .tagsByActionType(1, ids, tagsAllowedToUse, 0,
                                        Global.currentLanguage, !fromSearchByTag, false, true).isEmpty())
                            return false;
                    }

                    // The program counts as present when it still appears among the programs of
                    // its start day, selected by the first ten characters of the formatted start
                    // time and restricted to this id.
                    cursor = helper.getPreparedQueries().programsForDay(Global.currentLanguage, eventId,
                            DateUtils.formatSqlDate(model.getStartTime()).substring(0, 10), false, false, ids, "S._id");
                    return cursor.getCount() != 0;
                }
                catch (SQLiteException e) {
                    e.printStackTrace();
                    diffUpdateRun = false;
                } finally {
                    if(helper != null)
                        OpenHelperManager.releaseHelper();
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                super.onPostExecute(deleted);
                // Does nothing unless the background step marked a diff update run.
                if (diffUpdateRun) {
                    // null moves to the module for action type 27 with a clear_top_flag bundle;
                    // true, which here means the program was still found, reloads the data with a
                    // new InitDataTask; false reports removal and finishes.
                    if(deleted == null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ProgramDetailsActivity.this, "", bundle);
                    }
                    else if (deleted) {
                        initDataTask = null;
                        initDataRun = true;
                        initDataTask = new InitDataTask();
                        initDataTask.execute();
                    }
                    else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Opens the chat, first asking for a login through ExternalLoginDialogFragment when no user is
     * signed in; a cancelled login does nothing.
     */
    private void tryOpenChat() {
        if(UsersUtils.getCurrentUserId() == -1) {
            ExternalLoginDialogFragment dialog = new ExternalLoginDialogFragment();
            dialog.setListener(new LoginInterface() {
                @Override
                public void onSuccess(int userId) {
                    // Records the external login in Settings before opening the chat.
                    Settings.get().putBoolean("externallyLoggedIn", true);
                    openChat();
                }

                @Override
                public void onCancel() {}
            });
            dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
        }
        else
            openChat();
    }

    /**
     * Starts UpdateChatsLoader with a ChatActivity intent for the virtual user stored in the chat
     * button's tag, ignoring taps while a load is running; createChatButton must have built chat
     * before this runs.
     */
    private void openChat() {
        if(!UpdateChatsLoader.getInstance().isInProgress()) {
            String analyticsTitle;
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                analyticsTitle = LFUtils.getTitle(63, helper);
            }
            finally {
                if(helper != null)
                    releaseHelperInternal();
            }
            Intent intent = new Intent(this, ChatActivity.class).putExtra("user_id", (int) chat.getTag())
                    .putExtra("title", getIntent().getStringExtra("title"))
                    .putExtra("analytics_title", analyticsTitle);
            // The loader runs the chat update and is handed the intent to open; onBackPressed can
            // cancel it while it is in progress.
            UpdateChatsLoader.getInstance().startProcess(this, false, intent, true);
        }
    }

    /**
     * Shows the progress bar, runs initData in the background, then builds the views with setData
     * and hides the progress bar, unless a back press cleared initDataRun in the meantime.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The flag is set before the task starts, so a back press during loading can still
            // clear it and stop setData.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * Single click handler for every button built here, dispatching on view id; rows that carry
     * data keep it in their tags.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.chat:
                    tryOpenChat();
                    break;
                // A session row reopens this same activity for the session id held in its tag.
                case R.id.program:
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, ProgramDetailsActivity.class)
                            .putExtra("id", (int) v.getTag()), 0);
                    break;
                // Tourist rows carry the tourist item's id as their tag, set by generateTourists
                // through initDetailsButton.
                case R.id.tourists:
                    startActivity(new Intent(ProgramDetailsActivity.this, TouristInfoDetailsActivity.class)
                    .putExtra("id", (int) v.getTag())
                            .putExtra("came_from_other_module", true));
                    break;
                case R.id.ratings:
                    startActivity(new Intent(ProgramDetailsActivity.this, RatingsActivity.class)
                            .putExtra("id", id)
                            .putExtra("action_type", 1)
                            .putExtra("title", model.getTitle()));
                    break;
                // Opens the program URL with the button's label as the page title.
                case R.id.url:
                    ActivityUnits.goToWebSiteFromContentList(ProgramDetailsActivity.this, model.getUrl(), urlTitle, null);
                    break;
                // Share passes the title, description, image, and the date and time line; the
                // image URL is added only when an image exists.
                case R.id.share:
                    ObjectToShare objectToShare = new ObjectToShare(model.getTitle(), model.getFullInfo(), "", "", model.getImage());
                    objectToShare.setTime(dateAndTime);
                    if(model.getImageId() != 0)
                        objectToShare.setImageUrl(model.getImageUrl());
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare)
                            .putExtra("mode", ShareActivity.SHARE_SCHEDULES)
                            .putExtra("id", id), 0);
                    break;
                // The button is disabled during the synchronous database update and enabled again
                // after the buttons are swapped.
                case R.id.favorite_add:
                    v.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper helper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        helper.getProgramsDAO().update(model);
                    }
                    finally {
                        if(helper != null)
                            releaseHelperInternal();
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false);
                    SQLiteDataHelper helper1 = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        helper1.getProgramsDAO().update(model);
                    }
                    finally {
                        if(helper1 != null)
                            releaseHelperInternal();
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                // The map is offered only when the location's floor is localized in the current
                // language and the location is real; one id opens the floor map directly, and
                // several open a picker whose answer arrives under
                // REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP.
                case R.id.locations:
                        SQLiteDataHelper helper2 = getHelperInternal(ProgramDetailsActivity.this);
                        try {
                        if(helper2.getPreparedQueries().isFloorLocalizedByLocationId(model.getLocation().getId(), Global.currentLanguage) && !isLocationFictive) {
                            ArrayList<Integer> locations = new ArrayList<>(locationIDs.size());
                            locations.addAll(locationIDs);
                            if (locations.size() == 1)
                                ActivityUnits.openFloorMapActivity(ProgramDetailsActivity.this, locations.get(0));
                            else if (locations.size() > 1)
                                startActivityForResult(new Intent(ProgramDetailsActivity.this, SelectLocationActivity.class).
                                                putIntegerArrayListExtra("location_ids", locations),
                                        REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP);
                        }
                    }
                    finally {
                        if(helper2 != null)
                            releaseHelperInternal();
                    }
                    break;
                // Toggles between five lines and unlimited lines, swapping the arrow to match and
                // flipping fullInfoOpen so that setData reruns keep the choice.
                case R.id.full_description_arrow:
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        } else {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                        fullInfoOpen = !fullInfoOpen;
                    break;
                // PDF rows carry their id, title and link in keyed tags; tryToShowPdf receives
                // them with false as its last argument.
                case R.id.pdf:
                    int id = (int) v.getTag(R.id.id);
                    tryToShowPdf(id,
                            (String) v.getTag(R.id.title),
                            (String) v.getTag(R.id.link),
                            false);
                    break;
            }
        }
    };
}
