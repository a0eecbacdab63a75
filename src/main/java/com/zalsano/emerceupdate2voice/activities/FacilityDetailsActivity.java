/*
 * Shows one facility's details. A background task reads the facility, its tags, location, linked
 * auction and colours from the database using the "id" extra. The main thread then builds the
 * title, image, collapsible HTML description, related items, location and tag rows, an optional
 * promotion button and an optional share bar. The flag initDataRun links onPreExecute,
 * onBackPressed and onPostExecute, so a back press during loading stops the view build. Every
 * click goes through one listener that switches on view id, and a data-update result triggers a
 * background check that either reloads the screen or closes it as removed.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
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
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FacilityDetailsActivity extends BaseActivity {
    /**
     * Intent extra key for the category the facility was opened from. When it is absent the value
     * is -1, and the update check then looks up the facility directly instead of by category.
     */
    public static final String GROUP_ID = "group_id";
    /**
     * Intent extra that, when true, makes the location link add FLAG_ACTIVITY_CLEAR_TOP to the
     * FacilitiesActivity intent.
     */
    public static final String ARG_FROM_FACILITY_MODULE = "fromFacilityModule";
    private FacilityModel model;
    private int id;
    private String title, location, fullInfo;
    private int groupId;
    private SpannableStringBuilder tags;
    private boolean launchFromAuctions;
    private boolean shareEnabled;
    private int interactiveColor;
    /**
     * Set true in onPreExecute and cleared by a back press while a task exists. InitDataTask
     * builds the views only while it is still true.
     */
    private boolean initDataRun = false;
    private AuctionModel auction;
    /**
     * Set by generateLocations from the location's fictive flag. A fictive location is drawn in
     * the plain colour and its click opens no map.
     */
    private boolean isLocationFictive = false;
    /**
     * True when there is no auction or its image id is 0. In that case no promotion button is
     * added, even for a visible auction.
     */
    private boolean isDefaultAuctionImage;
    private TextView titleView;
    private ImageView image;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private DetailsWebView fullDescriptionWebView;
    private ImageView fullDescriptionArrow;
    /**
     * Collapsed description height in pixels, set in initData as 6.9 times default_text_size. For
     * example, a 16 px text size gives (int) 110.4 = 110 px.
     */
    private int maxFullInfoHeight;
    /**
     * Whether the description is expanded. The arrow click toggles it, and it is reset when the
     * content is short enough to need no arrow.
     */
    private boolean fullInfoOpen = false;
    private LayoutInflater inflater;
    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty "title" extra wins; otherwise the title comes from LFUtils.getTitle for 29.
        String titleExtra = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        // The helper is released in finally, so it is returned even if the title or config lookup
        // throws.
        try {
            setTitle(TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(29, helper) : titleExtra);
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);

        // The views found above must exist before this task's onPostExecute calls setData.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still-running InitDataTask skip setData when it finishes, so
        // no views are built for a closing screen.
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result flagged as updated starts the re-check of whether this facility still
        // exists.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share:
                    // The share button exists only after setData, which runs after initData has
                    // loaded model, so model is set here.
                    ObjectToShare object = new ObjectToShare(model.getTitle(), model.getFullInfo(), null, model.getTitle(), "");
                    startActivityForResult(new Intent(FacilityDetailsActivity.this, ShareActivity.class)
                            .putExtra("quickshare", true)
                            .putExtra("message_object", object),
                            0);
                    break;
                case R.id.full_description_arrow:
                    // The current rendered height picks the direction. If the view is taller than
                    // the cap it shrinks back to maxFullInfoHeight and shows a down arrow;
                    // otherwise it wraps its content and shows an up arrow.
                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullDescriptionWebView.getHeight() > maxFullInfoHeight ? maxFullInfoHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageResource(fullDescriptionWebView.getHeight() > maxFullInfoHeight ? R.drawable.arrow_down_black : R.drawable.arrow_up_black);
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.action:
                    // When opened from the auction screen, finishing returns to it. Otherwise the
                    // linked auction opens; createAction adds this button only when auction is
                    // non-null.
                    if (launchFromAuctions) {
                        finish();
                    } else {
                        Intent intent = new Intent(FacilityDetailsActivity.this, AuctionDetails.class)
                                .putExtra("id", auction.getId())
                                .putExtra("title", getIntent().getStringExtra("title"))
                                .putExtra("from_details", true);
                        startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.locations:
                    // The helper is released in finally even if the floor query throws.
                    SQLiteDataHelper helper = OpenHelperManager.getHelper(FacilityDetailsActivity.this, SQLiteDataHelper.class);
                    int floorId = model.getLocation().getId();
                    try {
                        // The map opens only when the location's floor is localized for the
                        // current language and the location is not fictive; otherwise the click
                        // does nothing.
                        if (helper.getPreparedQueries().isFloorLocalizedByLocationId(floorId, Global.currentLanguage) && !isLocationFictive) {
                            // The location id is passed as a one-element "booths" list, together
                            // with open_mpa.
                            ArrayList<Integer> boothId = new ArrayList<>();
                            boothId.add(floorId);
                            Intent intent = new Intent(FacilityDetailsActivity.this, FacilitiesActivity.class)
                                    .putExtra("booths", boothId)
                                    .putExtra("open_mpa", true);
                            // Coming from the facility module, CLEAR_TOP brings back an existing
                            // FacilitiesActivity in the task instead of stacking a new one.
                            if (getIntent().getBooleanExtra(ARG_FROM_FACILITY_MODULE, false)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            startActivityForResult(intent, 0);
                        }
                    } finally {
                        if (helper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the background thread from InitDataTask and fills every field setData reads, so
     * setData must run after it.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            // -1 marks "no category" for the update check in onPerformDiffUpdatedResult.
            groupId = extras.getInt(GROUP_ID, -1);
            model = helper.getFacilitiesDao().queryForId(id);
            launchFromAuctions = extras.getBoolean("from_auctions", false);

            // Tags for this facility in the current language, used as the text of the tag row.
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 29, false);
            maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));

            interactiveColor = LFUtils.getInteractiveColor(helper);

            title = model.getTitle();
            fullInfo = model.getFullInfo();
            // Must run after model is set, because it also sets isLocationFictive.
            location = generateLocations();
            auction = model.getAuction();
            // Example: an auction with image id 0 gives true, and setData then skips the promotion
            // button.
            isDefaultAuctionImage = auction == null || auction.getImageId() == 0;

        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    /**
     * Runs on the main thread. Clearing both containers first means a reload after a data update
     * replaces the rows instead of appending duplicates.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Image id 0 means there is no image, so the view is hidden instead of loaded.
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }


        // fullDescriptionWebView is assigned only here, when there is description text.
        if (isVisible(fullInfo)) {
            initWebView();
        }
        // Related items are added before the divider and detail rows, so they appear above them in
        // itemsContainer.
        ViewUtils.createItemRelations(this, 0, false, id, 2, 29, inflater, itemsContainer);

        // The full divider is added only when at least one of the location or tag rows will be
        // shown.
        if (isVisible(location) || isVisible(tags)) {
            addDivider(true);
        }
        // The location row uses the interactive colour unless it is fictive. It gets a thin
        // divider below it only when a tag row follows.
        initDetailsButton(location, R.id.locations, !isLocationFictive, R.drawable.map, onClickListener, isVisible(tags));
        // The tag row has no id and no listener, always uses the plain colour and adds no divider.
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        // The promotion button needs a visible auction that has its own image.
        if (auction != null && auction.isVisible()) {
            if (!isDefaultAuctionImage) {
                addDivider(true);
                createAction();
            }
        }

        if (shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    /**
     * Returns the location title, or "" when there is no location or floor, the floor is an
     * overview, or either is hidden. An empty result hides the location row, and isLocationFictive
     * changes only when a title is used.
     */
    private String generateLocations() {
        String locations = "";
        LocationModel locationModel = model.getLocation();
        if (locationModel != null && locationModel.getFloor() != null && !locationModel.getFloor().isOverview()) {
            if (locationModel.isVisible() && locationModel.getFloor().isVisible()) {
                isLocationFictive = locationModel.isFictive();
                locations += locationModel.getTitle();
            }
        }
        return locations;
    }

    /**
     * Builds a full-width bar holding the share button, coloured from the database for the share
     * module, and puts it in stickyContainer rather than itemsContainer.
     */
    private void createShareView() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1.0f;
        layout.addView(ViewUtils.createShareButton(this, onClickListener), param);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            layout.setBackgroundColor(helper.getPreparedQueries().getLFColor(String.valueOf(LFModel.MODULE_DET_SHARE), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        stickyContainer.addView(layout);
    }

    /**
     * Adds the promotion button to itemsContainer, with font and background colours read for the
     * key "111". Its id R.id.action routes clicks to the auction case of onClickListener.
     */
    private void createAction() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String auctionId = String.valueOf(111);
            Button action = new DrawableAlignedButton(this);
            action.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.promotion), null, null, null);
            action.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            action.setText(R.string.key_promotion);
            action.setTextColor(LFUtils.getFontColor(helper, auctionId));
            action.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

            action.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(auctionId, 1)));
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
     * Adds one icon-and-text row to itemsContainer. A null or empty value adds nothing, not even
     * the divider. An id of -1 leaves the text view's id unset.
     */
    private void initDetailsButton(CharSequence value, int id, boolean textViewIsClickable, int icon, View.OnClickListener listener, boolean useDivider) {
        if (!TextUtils.isEmpty(value)) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(icon);

            TextView text = (TextView) item.findViewById(R.id.text);
            text.setText(value);

            if (id != -1) {
                text.setId(id);
            }
            if (listener != null) {
                text.setOnClickListener(listener);
            }
            if (textViewIsClickable) {
                text.setTextColor(interactiveColor);
                text.setLinkTextColor(interactiveColor);
            } else {
                text.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            // mutate() gives this row its own drawable state, so the tint does not reach other
            // views that use the same icon resource.
            DrawableCompat.setTint(((ImageView) item.findViewById(R.id.icon)).getDrawable().mutate(), (textViewIsClickable ? interactiveColor : getResources().getColor(R.color.details_button_color)));
            itemsContainer.addView(item);
            if (useDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * Inflates a divider into itemsContainer, the full-width one with shadow when the flag is set
     */
    private void addDivider(boolean isForStickyContainer) {
        int id;
        ViewGroup parentContainer;
        if (isForStickyContainer) {
            parentContainer = itemsContainer;
            id = R.layout.details_divider_full_with_shadow;
        } else {
            parentContainer = itemsContainer;
            id = R.layout.details_divider;
        }
        itemsContainer.addView(inflater.inflate(id, parentContainer, false));
    }

    /**
     * Null and empty text both count as not visible.
     */
    private boolean isVisible(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Starts the web view at MATCH_PARENT, then a one-shot layout listener measures it. If it is
     * taller than the cap, the listener collapses it with a down arrow, then re-expands it if
     * fullInfoOpen is already set.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height of 0 means the view is not laid out yet, so the listener stays
                // registered until a real height arrives.
                if (fullDescriptionWebView.getHeight() > 0) {
                    if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);

                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if (fullInfoOpen) {
                            fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else if (fullDescriptionWebView.getHeight() != maxFullInfoHeight) {
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                    }
                    // Removing the listener after the first real measurement keeps the later arrow
                    // toggles from being overridden on each layout pass.
                    fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // The external storage directory is the file base URL, so relative paths in the HTML
        // resolve against it.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Loads data through initData off the main thread, then builds the views with setData on the
     * main thread.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Set on the main thread before loading so a back press during loading can still
            // cancel the view update.
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Set here and checked in onPostExecute before acting on the result.
                diffUpdateRun = true;
                SQLiteDataHelper helper = OpenHelperManager.getHelper(FacilityDetailsActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    Set<Integer> facilitiesIds = new HashSet<>();
                    facilitiesIds.add(id);
                    // When opened from auctions, the facility must still come back from the
                    // auction query. If the query returns 0 rows, the screen closes.
                    if (launchFromAuctions) {
                        Set<Integer> sectionIds = new HashSet<>();
                        if (auction != null) {
                            sectionIds.add(auction.getId());
                        }
                        Cursor auctionsCursor = null;
                        try {
                            auctionsCursor = helper.getPreparedQueries().getAuctions(Global.currentLanguage, sectionIds, null, facilitiesIds, "F._id");
                            if (auctionsCursor.getCount() == 0) {
                                return false;
                            }
                        } finally {
                            if (auctionsCursor != null && !auctionsCursor.isClosed()) {
                                auctionsCursor.close();
                            }
                        }
                    }
                    // With a category, the facility must still belong to it. Without one, it only
                    // needs to exist and be visible.
                    if (groupId != -1) {
                        cursor = helper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, groupId, facilitiesIds, null);
                        if (cursor.getCount() == 0) {
                            return false;
                        }
                    } else {
                        FacilityModel model = helper.getFacilitiesDao().queryForId(id);
                        if (model == null || !model.isVisible()) {
                            return false;
                        }
                    }
                    return true;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    if (result) {
                        // A new InitDataTask reloads every field and rebuilds the views.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // Otherwise the caller is told the item was removed, and the screen
                        // closes.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }
}
