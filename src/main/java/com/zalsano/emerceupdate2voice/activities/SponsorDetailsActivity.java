/*
 * Shows one sponsor's details screen. onCreate binds the header views and starts InitDataTask,
 * which runs initData off the main thread to load the sponsor and its derived strings into fields,
 * then runs setData on the main thread to rebuild the scrolling rows and the sticky button strip
 * from those fields. These fields are the shared state between the two phases, so setData only
 * makes sense after initData has filled them. Every generated row, social icon and button uses one
 * listener that switches on view id. When a returned result reports an update or removal, a
 * background recheck either reloads the screen or finishes it as removed.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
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

public class SponsorDetailsActivity extends DetailsYouTubeActivity {
    /**
     * Request code for the location chooser; onActivityResult matches it to open the floor map for
     * the location the user picked.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;
    private TextView titleView;
    private ImageView image;
    private LinearLayout header;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView fullInfoView;
    private LayoutInflater inflater;
    private SponsorModel model;
    private ImageView fullDescriptionArrow;
    /**
     * Whether the description is expanded. setData reads it when it rebuilds, so a reload after a
     * diff update keeps the user's expanded or collapsed choice.
     */
    private boolean fullInfoOpen = false;
    /**
     * Read once in onCreate from config; it decides whether the share button and the delimiter
     * before it are added.
     */
    private boolean shareEnabled;

    /**
     * These values are written by initData on the background thread and read by setData and the
     * click listener on the main thread. Null or empty values hide their rows through isVisible.
     */
    private String address;
    private String webSite;
    private SpannableStringBuilder tags;
    private String contactPerson;
    private String email;
    private String twitter;
    private String facebook;
    private String linkedIn;
    private String fullInfo;
    private String title;
    private String phone;
    private String callPhone;
    private String locations;
    private String youtube;
    private int id;
    private String brochureLink;
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;
    private int baseMarginHalf;
    private int interactiveColor;
    private boolean filterMode;
    private boolean fromSearchByTag = false;
    /**
     * Distinct location ids from generateLocations. Because it is a set, duplicate rows for the
     * same id collapse into one entry.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    /**
     * Counts cursor rows whose fictive column is 1. The locations row is a link, and its click
     * does anything, only while this is below the size of locationIDs.
     */
    private int fictiveLocations = 0;
    /**
     * Id of the last row whose fictive column is not 1. The locations click opens it directly when
     * exactly one such location remains.
     */
    private int notFictiveLocation = 0;

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent title, when present and non-empty, wins over the one looked up with
        // LFUtils.getTitle.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        // The helper is released in finally, so a failing lookup cannot leave it held.
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(6, dataHelper) : title);
            shareEnabled = ConfigUnits.getBoolean(dataHelper, "sharingEnabled");
        } finally {
            if (dataHelper != null) releaseHelperInternal();
        }
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        // The header is the title view's parent, so the layout must nest the title directly inside
        // a LinearLayout or this cast throws.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // The arrow shares the screen-wide listener, whose full_description_arrow case toggles
        // between 5 lines and unlimited lines.
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        // Started last, after every view field is bound, because its onPostExecute calls setData,
        // which touches all of them.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        if (initDataTask != null) initDataRun = false;
        super.onBackPressed();
    }

    /**
     * Reloads all sponsor data each time it runs. onPerformDiffUpdatedResult builds a fresh
     * instance for a reload rather than reusing one.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // This is set on the main thread before loading and read in onPostExecute.
            // onBackPressed clears it to cancel the UI update.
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
            if(initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * Runs on the background thread. The id and flags are read from the extras on every run, so a
     * reload targets the same sponsor. All text is derived here so that setData and the click
     * handlers need no database access.
     */
    private void initData() {
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);

            model = dataHelper.getSponsorsDAO().queryForId(id);
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(dataHelper);

            // Only the main phone is trimmed and passed through ViewUtils.clearNumber; the mobile
            // number is kept as stored.
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getPostAddress();
            contactPerson = model.getContactPerson();
            // Tags come back as a SpannableStringBuilder. Since it is a CharSequence, isVisible
            // and initDetailsButton treat it like the plain strings.
            tags = dataHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 6, false);
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullDescription();
            title = model.getTitle();
            // Must run after model is set, since it queries by model.getId(). It also refills
            // locationIDs and the location counters used by setData and the locations click.
            locations = generateLocations();
            youtube = model.getYoutube();
            brochureLink = model.getBrochureLink();
        } finally {
            if (dataHelper != null) releaseHelperInternal();
        }
    }

    /**
     * Both containers are emptied first, so a rerun after a diff update replaces the rows instead
     * of appending duplicates. Rows come in groups, each opened by a full divider. Inside a group,
     * a thin divider follows a row only when a later row in that group will also show.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // The text is set with no line limit and made INVISIBLE rather than GONE, so it still gets
        // laid out. The posted runnable runs after layout, when getLineCount is valid. For
        // example, an 8-line text is cut to 5 lines with a down arrow, or left at full length with
        // an up arrow if fullInfoOpen is set.
        if (isVisible(fullInfo)) {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            fullInfoView.post(new Runnable() {
                @Override public void run() {
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else {
                        // Hides an arrow left over from an earlier build when the current text
                        // fits within 5 lines.
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) fullDescriptionArrow.setVisibility(View.GONE);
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

        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) addDivider(true);

        // Each row's last argument is true only if a later row in the same group is visible. For
        // example, with locations and address set but website and phone empty, locations gets a
        // thin divider, the two empty rows are skipped, and address gets none. Locations is styled
        // as a link unless every location is fictive.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations, R.drawable.map, onClickListener,
                isVisible(webSite) || isVisible(phone) || isVisible(address));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address));
        // An id of -1 keeps the layout's own view id, and no listener is attached, so address is
        // display-only.
        initDetailsButton(address, -1, false, R.drawable.address, null, false);


        if (isVisible(contactPerson) || isVisible(callPhone)) addDivider(true);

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

        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // This full divider always closes the item list. The buttons themselves go into
        // stickyContainer, not itemsContainer.
        addDivider(true);
        createMoreInfoAndShare();
        updateActionBarAlpha();
    }

    /**
     * Makes two passes over the cursor. The first pass decides whether floor titles differ between
     * rows; the second builds the text and the id counters. Rows (Floor 1, Hall A) and (Floor 2,
     * Hall B) give "Floor 1, Hall A\nFloor 2, Hall B". If both rows are on Floor 1, the result is
     * "Hall A\nHall B". An empty cursor gives "", which hides the row.
     */
    private String generateLocations() {
        StringBuilder result = new StringBuilder();
        locationIDs.clear();
        fictiveLocations = 0;
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            // Columns are read back by name below, so these aliases must match the getColumnIndex
            // calls.
            String[] projection = new String[]{
                    String.format("ILOC.%s", "localizedSponsorTitle"),
                    String.format("L.%s", "_id"),
                    String.format("L.%s", "fictive"),
                    String.format("LLOC.%s", "localizedLocationTitle"),
                    String.format("FLOC.%s", "localizedFloorTitle"),
            };
            cursor = dataHelper.getPreparedQueries().getItemLocations(true, 6,
                    Global.currentLanguage, model.getId(), -1, true, false, projection);
            if (cursor.moveToFirst()) {
                // floor titles are shown only when the locations lie on more than one floor
                boolean showFloor = false;
                String prevFloor = "";
                do {
                    String floor = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                    // The first row seeds prevFloor, so the first comparison is against a real
                    // floor. The loop stops at the first difference it finds.
                    if(cursor.getPosition() == 0) prevFloor = floor;
                    if(!prevFloor.equals(floor)) {
                        showFloor = true;
                        break;
                    }
                    prevFloor = floor;
                } while (cursor.moveToNext());

                // Rewinds for the second pass; the first pass may have stopped part way or reached
                // the end.
                cursor.moveToFirst();
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    locationIDs.add(id);
                    if (cursor.getInt(cursor.getColumnIndex("fictive")) == 1) {
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = id;
                    }

                    if(showFloor) {
                        result.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle")));
                        result.append(", ");
                    }
                    result.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
                    // isLast keeps a trailing newline off the final entry.
                    if (!cursor.isLast()) result.append("\n");
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed before its helper is released.
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (dataHelper != null) releaseHelperInternal();
        }
        return result.toString();
    }

    /**
     * Builds one horizontal row of icons in the order email, LinkedIn, Twitter, Facebook. setData
     * calls it only when at least one of these is visible.
     */
    private void createSocials() {
        LinearLayout socialPane = new LinearLayout(this);
        socialPane.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialPane.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email)) socialPane.addView(createSocial(R.id.email, R.drawable.share_email));
        if (isVisible(linkedIn)) socialPane.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        if (isVisible(twitter)) socialPane.addView(createSocial(R.id.twitter, R.drawable.twitter));
        if (isVisible(facebook)) socialPane.addView(createSocial(R.id.facebook, R.drawable.facebook));

        itemsContainer.addView(socialPane);
    }

    /**
     * The id passed in doubles as the switch key in onClickListener, which picks the matching
     * field to open.
     */
    private ImageView createSocial(int id, int res) {
        ImageView social = new ImageView(this);
        social.setId(id);
        social.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        social.setImageResource(res);
        social.setOnClickListener(onClickListener);
        return social;
    }

    /**
     * The uid "110" keys the image, font color and background color lookups for this button. Its
     * more_info id routes clicks to brochureLink.
     */
    private Button createMoreInfo() {
        String uid = String.valueOf(110);
        Button moreInfoButton = new DrawableAlignedButton(this);
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            moreInfoButton.setCompoundDrawablesWithIntrinsicBounds(
                    LFUtils.getDrawableForImage(this,
                            dataHelper.getPreparedQueries().getLFImage(uid, 22,
                                    LFUtils.getScreenDpi(this))),
                    null, null, null);
            // Converts 8dp to pixels for the gap between icon and text.
            moreInfoButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            moreInfoButton.setText(R.string.more_information);
            moreInfoButton.setTextColor(LFUtils.getFontColor(dataHelper, uid));
            moreInfoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            moreInfoButton.setBackground(LFUtils.getMaskedSelector(dataHelper.getPreparedQueries().getLFColor(uid, 1)));
            moreInfoButton.setId(R.id.more_info);
            moreInfoButton.setOnClickListener(onClickListener);

        } finally {
            if (dataHelper != null) releaseHelperInternal();
        }
        return moreInfoButton;
    }

    /**
     * Each button gets weight 1 at full width, so two buttons split the strip evenly, and the 2dp
     * delimiter at weight 0 sits between them only when both exist. With a brochure and sharing
     * you get [more info | delimiter | share]; with only one, that single button fills the strip;
     * with neither, an empty colored strip is still added.
     */
    private void createMoreInfoAndShare() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (isVisible(brochureLink)) {
            container.addView(createMoreInfo(), params);
            ImageView delimiter = new ImageView(this);
            delimiter.setBackgroundColor(getResources().getColor(R.color.background));
            if (shareEnabled) {
                container.addView(delimiter, new LinearLayout.LayoutParams(
                        LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }
        }

        if (shareEnabled) container.addView(ViewUtils.createShareButton(this, onClickListener), params);
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            container.setBackgroundColor(
                    dataHelper.getPreparedQueries().getLFColor(String.valueOf(LFModel.MODULE_DET_SHARE), 1));
        } finally {
            if (dataHelper != null) releaseHelperInternal();
        }
        stickyContainer.addView(container);
    }

    /**
     * One listener serves the arrow, the details rows, the social icons and the sticky buttons,
     * dispatching on the view id each of them was given.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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
                case R.id.telephone:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, callPhone);
                    break;
                case R.id.locations:
                    // Does nothing when every location is fictive. When exactly one non-fictive
                    // location remains, it opens that one directly. For example, ids {3, 7} with
                    // one fictive row give 2 - 1 = 1, so notFictiveLocation opens. Ids {3, 7, 9}
                    // with one fictive row give 2, so the chooser gets all three ids.
                    if(locationIDs.size() == fictiveLocations) break;
                    ArrayList<Integer> iDs = new ArrayList<>(locationIDs.size());
                    iDs.addAll(locationIDs);
                    if(locationIDs.size() - fictiveLocations == 1) {
                        ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, notFictiveLocation);
                    } else if (iDs.size() == 1) {
                        ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, iDs.get(0));
                    } else if(iDs.size() > 1) {
                        startActivityForResult(new Intent(SponsorDetailsActivity.this, SelectLocationActivity.class)
                                .putIntegerArrayListExtra("location_ids", iDs), REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                    }
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, webSite);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, facebook);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(SponsorDetailsActivity.this, email);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, linkedIn);
                    break;
                case R.id.more_info:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, brochureLink);
                    break;
                case R.id.share:
                    // Combines the screen's fields with raw model values; webSite here is the
                    // prefix-stripped form. The image URL is attached only when the model has an
                    // image id.
                    ObjectToShare object = new ObjectToShare(title, fullInfo, webSite, title,
                            model.getImage());
                    object.setEmail(model.getEmail());
                    object.setPhone(model.getPhone());
                    object.setAddress(model.getPostAddress());

                    object.setWebSite2(model.getWebsite2());
                    object.setWebSite3(model.getWebsite3());

                    if (model.getImageId() != 0) object.setImageUrl(model.getImageUrl());
                    startActivityForResult(new Intent(SponsorDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", object), 0);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing selected_location_id extra falls back to -1.
        if(requestCode == REQUEST_SELECT_LOCATION_FOR_FLOORMAP && resultCode == RESULT_OK) {
            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this,
                    data.getIntExtra("selected_location_id", -1));
        }
        // Runs for any request code, so a result from the share screen or the chooser can also
        // trigger the recheck.
        if (isResultUpdated(data) || isResultRemoved(data)) onPerformDiffUpdatedResult();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty values add nothing, not even their divider, which keeps the hasDivider rules in
     * setData consistent. An id of -1 keeps the layout's id, and a null listener leaves the row
     * unclickable.
     */
    private void initDetailsButton(CharSequence itemValue, int id, boolean isLink, int icon, View.OnClickListener listener, boolean hasDivider) {
        if (!TextUtils.isEmpty(itemValue)) {
            ViewGroup itemLayout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) itemLayout.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = (TextView) itemLayout.findViewById(R.id.text);
            textView.setText(itemValue);
            if (id != -1) textView.setId(id);
            if (listener != null) textView.setOnClickListener(listener);
            if (isLink) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other users of the same drawable resource.
            DrawableCompat.setTint(((ImageView) itemLayout.findViewById(R.id.icon)).getDrawable().mutate(),
                    isLink ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(itemLayout);
            if (hasDivider) addDivider(false);
        }
    }

    /**
     * A full divider with shadow separates groups; a thin divider separates rows within a group.
     */
    private void addDivider(boolean isFull) {
        itemsContainer.addView(inflater.inflate(
                (isFull ? R.layout.details_divider_full_with_shadow : R.layout.details_divider), itemsContainer, false));
    }

    /**
     * Null and empty both count as hidden; a whitespace-only value still shows.
     */
    private boolean isVisible(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        (new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                SQLiteDataHelper dataHelper = getHelperInternal(SponsorDetailsActivity.this);
                try {
                    HashSet<Integer> actionIDs = new HashSet<>();
                    HashSet<Integer> tagIDs = null;
                    actionIDs.add(id);
                    if(fromSearchByTag) {
                        tagIDs = new HashSet<>();
                        tagIDs.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }
                    // Outside filter mode the first operand is true, so only existence counts. In
                    // filter mode, an empty tag result makes the whole check false even if the row
                    // exists.
                    return (!filterMode || !dataHelper.getPreparedQueries().tagsByActionType(6,
                            actionIDs, tagIDs, 0, Global.currentLanguage,
                            !fromSearchByTag, false, false).isEmpty()) &&
                            dataHelper.getSponsorsDAO().queryForId(id) != null;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (dataHelper != null) OpenHelperManager.releaseHelper();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                super.onPostExecute(isOk);
                if (diffUpdateRun) {
                    if (isOk) {
                        // A new task is built for the reload; its onPreExecute sets initDataRun
                        // again so setData runs.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        model = null;
                        finish();
                    }
                }
            }
        }).safeExecute();
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return header.getHeight();
    }

    @Override
    public int getContentViewId() {
        return R.layout.sponsor_details;
    }
}
