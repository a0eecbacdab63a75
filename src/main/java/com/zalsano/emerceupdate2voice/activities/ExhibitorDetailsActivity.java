/*
 * Shows the details screen for one exhibitor record, whose id comes from the launching intent.
 * onCreate reads the title and sharing flag, binds the layout views and starts InitDataTask. That
 * task runs initData on a background thread to copy the record's fields into this activity,
 * including the location text built by generateLocations, and then runs setData on the main thread
 * to build the detail rows, relation sections and sticky share and favorite buttons. One click
 * listener handles every interactive view by its id. Favorite changes are written to the database
 * at once and reported on back press, and a diff-update result rechecks the record in the
 * background, then reloads the screen or closes it as removed.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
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
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.AuctionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExhibitorDetailsActivity extends DetailsYouTubeActivity {

    /**
     * Request code for the location picker; onActivityResult matches it to open the floor map for
     * the location the user chose.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;

    /**
     * Parent of the title view, found in onCreate; its height drives the action bar animation
     * through getTopImageHeightForAbAnimation.
     */
    private LinearLayout header;

    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private TextView titleView;
    private ImageView image;
    private LinearLayout locationsView;
    private boolean shareEnabled;
    private Button favoriteRemove;
    private Button favoriteAdd;

    private ImageView fullDescriptionArrow;
    private TextView fullInfoView;
    /**
     * Whether the long description is expanded; the arrow click toggles it, and the runnable
     * posted in setData reads it so a reload keeps the user's choice.
     */
    private boolean fullInfoOpen = false;
    private ViewGroup stickyContainer;

    private int eventId;

    private int id;
    /**
     * Gate for InitDataTask.onPostExecute: it is set before each task starts and cleared by
     * onBackPressed, so a load that finishes after the user has left does not rebuild the views.
     */
    private boolean initDataRun = false;
    private boolean filterMode;
    private boolean fromSearchByTag = false;
    private boolean launchFromAuctions;

    private boolean navigationButtonEnabled = false;
    /**
     * Distinct location ids of this exhibitor, filled by generateLocations; its size is compared
     * against fictiveLocations to decide whether the locations row is shown and clickable.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    private InitDataTask initDataTask = null;
    /**
     * Count of location rows whose fictive column is 1, reset on each generateLocations run; when
     * it equals the size of locationIDs, no real location exists and the locations row is hidden.
     */
    private int fictiveLocations = 0;
    /**
     * Id of the last non-fictive location seen; the locations click opens it directly when exactly
     * one non-fictive location exists.
     */
    private int notFictiveLocation = 0;

    private String phone;
    private String callPhone;
    private String webSite;
    private String address;
    private String contactPerson;
    private String email;
    private String twitter;
    private String facebook;
    private String linkedIn;
    private String brochureLink;
    private AuctionModel auction;
    private int baseMarginHalf;
    private int interactiveColor;

    private String locations;

    private String fullInfo;
    private String title;
    private String youtube;
    private SpannableStringBuilder tags;
    /**
     * True when there is no auction or its image id is 0; setData then leaves out the auction
     * button.
     */
    private boolean isDefaultAuctionImage;
    private ExhibitorModel model;
    /**
     * Favorite state at load time; onBackPressed compares it with the current state to report
     * whether it changed.
     */
    private boolean isFavoriteFromStart;

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view from getContentViewId, so the findViewById calls
        // below depend on it running first.
        super.onCreate(savedInstanceState);

        // Header image is set with event id 0 before the record is loaded; setData sets it again
        // with the record's real event id.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);

        String titleExtra = getIntent().getStringExtra("title");
 
        SQLiteDataHelper helper = getHelperInternal(this);
        try {

            // An empty or missing "title" extra falls back to a configured title looked up through
            // the helper.
            setTitle(TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(2, helper) : titleExtra);

            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");

        } finally {
            if (helper != null) {
                // The helper is released in finally so a failing config read does not leave it
                // held; every database access in this class follows the same acquire and release
                // pattern.
                releaseHelperInternal();
            }
        }
        itemsContainer = findViewById(R.id.items_container);
        stickyContainer = findViewById(R.id.sticky_container);
        titleView = findViewById(R.id.title);
        image = findViewById(R.id.image);
        locationsView = findViewById(R.id.locations);

        // The cast holds only while the layout nests the title view directly in a LinearLayout.
        header = (LinearLayout) titleView.getParent();

        fullInfoView = findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = findViewById(R.id.full_description_arrow);
        // Only the arrow gets its listener here, because it lives in the static layout; all other
        // clickable views are created in setData and get the listener there.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // Set before the task starts so its onPostExecute is allowed to call setData.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.exhibitor_details;
    }

    @Override
    public void onBackPressed() {
        // The running task is not cancelled; clearing the flag only stops its onPostExecute from
        // building views for a closing screen.
        if (initDataTask != null) {
            initDataRun = false;
        }
        if (model != null) {
            // The base class's result intent is reused when present, so extras it already holds
            // are kept alongside the favorite flag.
            Intent resultIntent = getResultIntent();
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            // True when the user toggled the favorite an odd number of times since load; toggling
            // on and back off reports false.
            resultIntent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(REQUEST_DETAILS, resultIntent);
        }
        super.onBackPressed();
    }

    /**
     * Single listener shared by every clickable view; it branches on view id, so each created view
     * must be given one of the ids handled here. As a field initializer it exists before onCreate
     * attaches it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener () {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.website:
                    // webSite had its http or https scheme removed in initData, so goToWebSite
                    // receives the bare host and path.
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, webSite);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, facebook);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, linkedIn);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(ExhibitorDetailsActivity.this, email);
                    break;
                case R.id.more_info:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, brochureLink);
                    break;
                case R.id.action:
                    // When this screen was opened from the auctions flow, finishing returns to
                    // that screen instead of stacking another auction screen on top.
                    if (launchFromAuctions) {
                        finish();
                    } else {
                        // The action button is only created when auction is non-null and visible,
                        // so auction is set whenever this id is clicked.
                        startActivityForResult(new Intent(ExhibitorDetailsActivity.this, AuctionDetails.class)
                                .putExtra("id", auction.getId())
                                .putExtra("title", getIntent().getStringExtra("title"))
                                .putExtra("from_details", true), 0);
                    }
                    break;
                case R.id.google_map:
                    // Latitude and longitude are narrowed to float; this button only exists when
                    // navigation is enabled and the coordinates passed
                    // ViewUtils.isCoordinatesValid.
                    ActivityUnits.goToMapRoute(ExhibitorDetailsActivity.this, (float) model.getLatitude(), (float) model.getLongitude());
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, callPhone);
                    break;
                case R.id.favorite_add:
                    // The button stays disabled during the synchronous database write on the main
                    // thread so a second tap cannot start another update.
                    view.setEnabled(false);
                    // The in-memory model changes first; its state is what updateFavoritesButtons
                    // and onBackPressed read.
                    model.setFavorite(true);
                    SQLiteDataHelper helper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        helper.getExhibitorsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    // Hides this button and shows the opposite one, so the user sees the new state
                    // at once.
                    updateFavoritesButtons();
                    view.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    view.setEnabled(false);
                    model.setFavorite(false);
                    helper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        helper.getExhibitorsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    view.setEnabled(true);
                    break;
                case R.id.share:
                    // The share object gets the title twice, the long description, the
                    // scheme-stripped web site and the model's image.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    objectToShare.setBriefInfo(model.getBriefInfo());
                    objectToShare.setEmail(email);
                    objectToShare.setPhone(phone);
                    objectToShare.setAddress(address);

                    // Include image URL to share message only if image is not default
                    if (model.getImageId() != 0) {
                        objectToShare.setImageUrl(model.getImageUrl());
                    }

                    startActivityForResult(new Intent(ExhibitorDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare), 0);

                    break;
                case R.id.full_description_arrow:
                    // Collapsed means five lines with a down arrow, expanded means no line limit
                    // with an up arrow; the flag flips after the change.
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.locations:
                    // Nothing happens when every location is fictive, including the case of no
                    // locations at all.
                    if (locationIDs.size() != fictiveLocations) {

                        ArrayList<Integer> locationIdsList = new ArrayList<>(locationIDs.size());
                        locationIdsList.addAll(locationIDs);

                        // Exactly one real location opens it directly even if fictive ones exist.
                        // Example: ids {5, 7} with 7 fictive gives 2 - 1 = 1, so the floor map
                        // opens for 5.
                        if (locationIDs.size() - fictiveLocations == 1) {
                            ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, notFictiveLocation);
                        } else if (locationIdsList.size() == 1) {
                            ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, locationIdsList.get(0));
                        } else if (locationIdsList.size() > 1) {
                            startActivityForResult(new Intent(ExhibitorDetailsActivity.this, SelectLocationActivity.class)
                                    .putIntegerArrayListExtra("location_ids", locationIdsList), REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Runs on InitDataTask's background thread and only reads data into fields; all view work
     * waits for setData on the main thread.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            // getInt returns 0 when the "id" extra is missing.
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            launchFromAuctions = extras.getBoolean("from_auctions", false);

            // This config flag, together with valid coordinates, decides whether setData adds the
            // navigate button.
            navigationButtonEnabled = ConfigUnits.getBoolean(helper, "exhibitorsNavigationButtonEnabled");

            model = helper.getExhibitorsDAO().queryForId(id);
            eventId = model.getEventId();
            // Captured once per load; after a diff-update reload it reflects the stored state at
            // that time.
            isFavoriteFromStart = model.isFavorite();
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(helper);

            // The phone is trimmed, then passed through ViewUtils.clearNumber, and the result is
            // both displayed and dialled.
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            contactPerson = model.getContactPerson();
            // Tags come back as styled text for the current language and are shown as one row in
            // setData.
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 2, false);
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullInfo();
            title = model.getTitle();
            // Must run after model is loaded, since it queries by model.getId(); it also refills
            // locationIDs, fictiveLocations and notFictiveLocation.
            locations = generateLocations();
            youtube = model.getYoutube();
            auction = model.getAuction();
            brochureLink = model.getBrochureLink();
            isDefaultAuctionImage = (auction == null || auction.getImageId() == 0);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Builds the multi-line location text and, as a side effect, fills the location id set and
     * fictive counters that setData and the click handler use.
     */
    private String generateLocations() {
        Cursor cursor = null;
        StringBuilder builder = new StringBuilder();
        locationIDs.clear();
        fictiveLocations = 0;
        SQLiteDataHelper helper = getHelperInternal(ExhibitorDetailsActivity.this);
        try {
            // Columns are qualified with the query's table aliases, while the cursor is read below
            // by the bare names localizedFloorTitle, _id, fictive and localizedLocationTitle.
            String[] columns = new String[] {
                    String.format("ILOC.%s", "title"),
                    String.format("L.%s", "_id"),
                    String.format("L.%s", "fictive"),
                    String.format("LLOC.%s", "localizedLocationTitle"),
                    String.format("FLOC.%s", "localizedFloorTitle")
            };

            cursor = helper.getPreparedQueries().getItemLocations(true, 2,
                    Global.currentLanguage, model.getId(), -1, true, false, columns);

            // An empty result gives an empty string, no ids and a fictive count of 0, so setData
            // hides both locations rows.
            if (cursor.moveToFirst()) {
                boolean isDifferentFloors = false;

                String floor = "";
                String floorTitle;
                // First pass: walks the rows comparing each floor title with the previous one and
                // stops at the first difference. Example: floors A, A, B set isDifferentFloors on
                // the third row.
                while (true) {
                    floorTitle = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                    if (cursor.getPosition() == 0)
                        floor = floorTitle;
                    if (!floor.equals(floorTitle)) {
                        isDifferentFloors = true;
                        break;
                    }
                    if (!cursor.moveToNext())
                        break;
                    floor = floorTitle;
                }
                // Rewinds for the second pass, which builds the text and fills the id set.
                cursor.moveToFirst();
                // One line per location, prefixed with the floor when locations span several floors
                do {
                    int locationID = cursor.getInt(cursor.getColumnIndex("_id"));
                    locationIDs.add(locationID);

                    if (cursor.getInt(cursor.getColumnIndex("fictive")) == 1) {
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = locationID;
                    }

                    if (isDifferentFloors) {
                        String localized_floor_title = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                        builder.append(localized_floor_title).append(", ");
                    }
                    String localized_location_title = cursor.getString(cursor.getColumnIndex("localizedLocationTitle"));
                    builder.append(localized_location_title);
                    // A newline separates lines, but none follows the last. Example: two rows on
                    // floors 1 and 2 titled Hall A and Hall B give "1, Hall A\n2, Hall B".
                    if (!cursor.isLast()) {
                        builder.append("\n");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed before the helper is released, and only if it was opened and
            // not already closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return builder.toString();
    }

    /**
     * Runs on the main thread after initData and fully rebuilds the screen from the loaded fields;
     * the order of the calls below is the order of the rows on screen.
     */
    private void setData() {

        // Replaces the header image set with event id 0 in onCreate now that the real event id is
        // known.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);
        updateEventId(model.getEventId());

        // Both containers are emptied first so a reload after a diff update does not duplicate
        // rows or buttons.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Image id 0 means the record has no image, so the view is removed rather than left empty.
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // The header locations entry appears only if there is location text and at least one
        // non-fictive location.
        if (isVisible(locations) && locationIDs.size() != fictiveLocations) {
            ((TextView)locationsView.findViewById(R.id.text)).setText(R.string.button_locations);
            ImageView icon = locationsView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.map);
            // mutate keeps the tint from changing other users of the same drawable resource.
            DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            locationsView.setOnClickListener(onClickListener);
            locationsView.setVisibility(View.VISIBLE);
        } else {
            locationsView.setVisibility(View.GONE);
        }

        // The line limit is lifted and the runnable posted before the text is set, so when it runs
        // after layout, getLineCount reflects the full text.
        if (isVisible(fullInfo)) {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            fullInfoView.post(new Runnable() {

                @Override
                public void run() {
                    // Text longer than five lines is collapsed with a down arrow, unless the user
                    // had it expanded before a reload. Example: eight lines give five visible
                    // lines and the arrow.
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else if (fullDescriptionArrow.getVisibility() == View.VISIBLE){
                        fullInfoOpen = false;
                        fullDescriptionArrow.setVisibility(View.GONE);
                    }
                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // Kept invisible until the posted runnable has set the line limit, so the full text is
            // not shown first and then cut.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // Navigation needs both the config flag from initData and valid coordinates; the full
        // divider separates it from the rows above.
        if (navigationButtonEnabled && ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
            addDivider(true);
            createNavigate();
        }

        // Each call adds one relation section for this record with fixed numeric arguments, in the
        // order they are called.
        ViewUtils.createItemRelations(this, eventId, true, id, 2,
                4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 2,
                62, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 13,
                2, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 2,
                29, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 71,
                2, inflater, itemsContainer);

        // A full divider opens the locations, site, phone and address group only if at least one
        // of those rows will be shown.
        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }
        // Each row's needDivider is true only if a later row of the group is visible, so thin
        // dividers fall between rows and never after the last. Example: site and address set,
        // phone empty gives site, divider, address.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations,
                R.drawable.map, onClickListener, isVisible(webSite) || isVisible(phone) || isVisible(address));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener,
                isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address));
        // Address is plain text: no id and no listener, so it is not clickable.
        initDetailsButton(address, -1, false, R.drawable.address, null, false);

        if (isVisible(contactPerson) || isVisible(callPhone)) {
            addDivider(true);
        }
        // Contact person gets a divider only when the mobile row follows it.
        initDetailsButton(contactPerson, -1, false, R.drawable.person, null, isVisible(callPhone));
        initDetailsButton(callPhone, R.id.mobile, true, R.drawable.mobile, onClickListener, false);
        if (isVisible(tags)) {
            addDivider(true);
            initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
        }

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        // The auction button needs a visible auction with a non-default image.
        if (auction != null && auction.isVisible() && !isDefaultAuctionImage) {
            addDivider(true);
            createAction();
        }

        if (isVisible(brochureLink)) {
            addDivider(true);
            createMoreInfo();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            // The layout is added before instantiateYoutube, which works with it once it is in the
            // container.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        ViewUtils.createItemRelations(this, eventId, false, id, 1,
                2, inflater, itemsContainer);

        // Always added, so a full divider ends the list even when no optional group was shown.
        addDivider(true);

        // The share and favorite buttons go into the sticky container, not the items list.
        createShareAndFavorites();

        updateActionBarAlpha();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons exist only after setData has run, so a resume before the first load finishes
        // skips this.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // The record is read again so a favorite change made on another screen started
                // from here shows on return; if nothing is found, model becomes null and the
                // buttons are left as they were.
                model = helper.getExhibitorsDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    private void updateFavoritesButtons() {
        // Exactly one of the two buttons is visible at a time, chosen by the model's current
        // favorite flag.
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(!model.isFavorite() ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds one padded row of icon buttons in a fixed order of email, LinkedIn, Twitter and
     * Facebook, each only when its value is non-empty.
     */
    private void createSocials() {
        LinearLayout socials = new LinearLayout(this);
        socials.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socials.setBackgroundColor(getResources().getColor(R.color.white));
        if (isVisible(email)) {
            socials.addView(createSocial(R.id.email, R.drawable.share_email));
        }
        if (isVisible(linkedIn)) {
            socials.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        }
        if (isVisible(twitter)) {
            socials.addView(createSocial(R.id.twitter, R.drawable.twitter));
        }
        if (isVisible(facebook)) {
            socials.addView(createSocial(R.id.facebook, R.drawable.facebook));
        }
        itemsContainer.addView(socials);
    }

    /**
     * The id parameter shadows the exhibitor id field; it is the view id that onClick switches on.
     */
    private ImageView createSocial(int id, int image) {
        ImageView social = new ImageView(this);
        social.setId(id);
        social.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        social.setImageResource(image);
        social.setOnClickListener(onClickListener);
        return social;
    }

    /**
     * Builds the auction button; the string key "111" selects its image, font colour and
     * background colour in the configured styles, and its text comes from a configured title.
     */
    private void createAction() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            final String key = String.valueOf(111);
            final Button action = new DrawableAlignedButton(this);
            action.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(this,
                    helper.getPreparedQueries().getLFImage(key, 22, LFUtils.getScreenDpi(this))),
                    null, null, null);
            action.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            // The label comes from the configured title lookup rather than a string resource.
            action.setText(LFUtils.getTitle(9, helper));
            action.setTextColor(LFUtils.getFontColor(helper, key));
            action.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            action.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(key, 1)));
            // R.id.action is the id the click listener uses to open or return to the auction
            // screen.
            action.setId(R.id.action);
            action.setOnClickListener(onClickListener);
            itemsContainer.addView(action);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Builds the brochure button in the same way as the auction button, but with the key "110" and
     * a fixed string resource as its label.
     */
    private void createMoreInfo() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            final String key = String.valueOf(110);
            final Button action = new DrawableAlignedButton(this);
            action.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(this,
                    helper.getPreparedQueries().getLFImage(key, 22, LFUtils.getScreenDpi(this))),
                    null, null, null);
            action.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            action.setText(R.string.more_information);
            action.setTextColor(LFUtils.getFontColor(helper, key));
            action.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            action.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(key, 1)));
            action.setId(R.id.more_info);
            action.setOnClickListener(onClickListener);
            itemsContainer.addView(action);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Returns 0 until the header has been laid out.
        return header.getHeight();
    }

    /**
     * Builds the bottom button row: add and remove favorite share weight 1 but only one is visible
     * at a time, so the visible one and the optional share button split the width.
     */
    private void createShareAndFavorites() {
        LinearLayout buttons = new LinearLayout(this);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        buttons.addView(favoriteAdd, buttonsParams);
        buttons.addView(favoriteRemove, buttonsParams);

        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));

        // With sharing disabled, neither the 2dp divider nor the share button is added, and the
        // visible favorite button takes the whole row.
        if (shareEnabled) {
            buttons.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2),
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));

            buttons.addView(ViewUtils.createShareButton(this, onClickListener), buttonsParams);
        }
        // Must follow the two assignments above, since it sets the visibility of both buttons.
        updateFavoritesButtons();

		stickyContainer.addView(buttons);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed pick opens the floor map; a missing extra passes -1 as the location id.
        if (requestCode == REQUEST_SELECT_LOCATION_FOR_FLOORMAP) {
            if (resultCode == RESULT_OK) {
                int locationID = data.getIntExtra("selected_location_id", -1);
                ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, locationID);
            }
        }

        // Checked for every request code, so any child screen that reports its record updated or
        // removed causes a background recheck of this record.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds one icon-and-text row for non-empty text; a null or empty text adds nothing, not even
     * its divider. An id of -1 leaves the view id unset and a null listener leaves it not
     * clickable.
     */
    private void initDetailsButton(CharSequence text, int id, boolean isBlue, int iconRes, View.OnClickListener listener, boolean needDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup newItem = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) newItem.findViewById(R.id.icon)).setImageResource(iconRes);
            TextView newButton = newItem.findViewById(R.id.text);
            newButton.setText(text);
            if (id != -1) {
                newButton.setId(id);
            }
            if (listener != null) {
                newButton.setOnClickListener(listener);
            }
            // Interactive rows use the configured interactive colour for text, links and icon
            // tint; the others use details_button_color.
            if (isBlue) {
                newButton.setTextColor(interactiveColor);
                newButton.setLinkTextColor(interactiveColor);
            } else {
                newButton.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // The icon drawable is mutated before tinting so the tint does not spread to other
            // views sharing that drawable.
            DrawableCompat.setTint(((ImageView) newItem.findViewById(R.id.icon)).getDrawable().mutate(), isBlue ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(newItem);
            if (needDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean full) {
        // A full divider with shadow separates groups, and a plain one separates rows inside a
        // group.
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(CharSequence text) {
        // Only null and empty are hidden; text made of spaces still counts as visible.
        return !TextUtils.isEmpty(text);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // This flag, set before the task starts, is what lets onPostExecute act. Its reset is
        // handled by the base class.
        diffUpdateRun = true;
        // Recheck on a background thread: the result is true only when this exhibitor still passes
        // each check, and false closes the screen as removed.
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                SQLiteDataHelper helper = getHelperInternal(ExhibitorDetailsActivity.this);
                Cursor cursor = null;

                try {
                    Set<Integer> localIds = new HashSet<>();
                    // The checks below query only this exhibitor's id.
                    localIds.add(id);

                    // When launched from auctions, the exhibitor must still appear in an auction
                    // query for its auction; with no auction the auction id set is empty.
                    if (launchFromAuctions) {
                        Set<Integer> auctionIds = new HashSet<>();

                        if (auction != null) {
                            auctionIds.add(auction.getId());
                        }

                        cursor = helper.getPreparedQueries().getAuctions(Global.currentLanguage, auctionIds, localIds,
                                null, "E._id");

                        boolean hasRelLoc = cursor.getCount() != 0;

                        if (!hasRelLoc) {
                            return false;
                        }
                        // Closed before the cursor variable is reassigned below, so only the last
                        // cursor is left for the finally block.
                        cursor.close();
                    }

                    // Tag ids come from the "checked_tags_ids" extra only when the screen was
                    // opened from a tag search; otherwise null is passed.
                    Set<Integer> tagsIds = fromSearchByTag
                            ? new HashSet<>(getIntent().getIntegerArrayListExtra("checked_tags_ids")) : null;

                    // In filter mode the exhibitor must still match tags, or it counts as removed.
                    if (filterMode && helper.getPreparedQueries().tagsByActionType(2,
                            localIds, tagsIds, 0, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }

                    cursor = helper.getPreparedQueries().getExhibitors(Global.currentLanguage, eventId,
                            filterMode, localIds, null, false, "_id");

                    // True only if the exhibitor query, filtered as the list was, still returns
                    // this record.
                    return cursor.getCount() != 0;

                } catch (SQLiteException e) {
                    e.printStackTrace();
                    diffUpdateRun = false;
                } finally {
                    if (helper != null) {
                        // Released through OpenHelperManager directly, unlike the
                        // releaseHelperInternal calls elsewhere in this class.
                        OpenHelperManager.releaseHelper();
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // This is reached only after an SQLiteException, which cleared diffUpdateRun, so a
                // query error does not close the page as removed.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // A match starts a fresh InitDataTask, which reloads the fields and rebuilds
                    // the views with initDataRun set again.
                    if (result) {
                        initDataTask = null;
                        initDataRun = true;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // No match marks the result as removed for the calling screen and closes
                        // this one.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.safeExecute();
    }

    /**
     * Builds the navigate button with a vector map icon; it uses the same style key "110" as the
     * brochure button for its font and background colours.
     */
    private void createNavigate() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            final String key = String.valueOf(110);
            final DrawableAlignedButton navigate = new DrawableAlignedButton(this);
            navigate.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.map),
                    null, null, null);
            navigate.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            navigate.setText(R.string.tourist_navigate);
            navigate.setTextColor(LFUtils.getFontColor(dbHelper, key));
            navigate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            navigate.setBackground(LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLFColor(key, 1)));
            navigate.setId(R.id.google_map);
            navigate.setOnClickListener(onClickListener);
            navigate.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The icon tint waits for the first layout pass with a non-zero height, then
                    // the listener removes itself so the tint is applied once.
                    if (navigate.getHeight() > 0) {
                        DrawableCompat.setTint(navigate.getLeftDrawable().mutate(),
                                getResources().getColor(R.color.black_icons));
                        navigate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            itemsContainer.addView(navigate);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    /**
     * Loads the record off the main thread and builds the views afterwards, showing the progress
     * bar meanwhile.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // initDataRun is set before the task starts. onBackPressed can clear it while the load
            // runs, which stops setData from running afterwards.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the user has already gone back, neither setData nor the progress bar update runs.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
