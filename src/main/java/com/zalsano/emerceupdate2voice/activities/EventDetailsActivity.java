/*
 * Shows the details page for one event whose id arrives as the "event_id" intent extra. onCreate
 * looks up the event's content page; if none exists it shows a notice and closes after two
 * seconds. Otherwise InitDataTask reads the event and page fields from the database off the main
 * thread into the many String fields, and its onPostExecute calls setData on the main thread to
 * rebuild both view containers from those fields. Clicks go through two listeners: onClickListener
 * switches on view ids for the contact, calendar, map, share and delete actions, and
 * onContentListClickListener reads the type, title and action tags that the module buttons carry.
 * A broadcast receiver and onResume keep the notification badge count current, and a diff-update
 * result either re-runs the load or closes the screen if the event is gone.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.tasks.DeleteEventTask;
import com.zalsano.emerceupdate2voice.tasks.GetUsersInEventTask;
import com.zalsano.emerceupdate2voice.tasks.RegisterEventNotifications;
import com.zalsano.emerceupdate2voice.tasks.UpdateEventsListTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.BadgeView;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.List;

/**
 * The views found by id in onCreate and initWebView must exist in the screen's layout; setData
 * clears items_container and sticky_container and refills them on each load.
 */
public class EventDetailsActivity extends BaseActivity {

    /**
     * Background loader for the detail fields; a diff update that finds the event still available
     * replaces it with a new instance.
     */
    private InitDataTask initDataTask = null;
    /**
     * Gate checked by InitDataTask.onPostExecute. It is cleared on back press so a load that
     * finishes after the user leaves does not rebuild views, and it is set to true each time a
     * load starts.
     */
    private boolean initDataRun = false;
    /**
     * Event row read in initData by matching "_id" to eventId; the delete flow changes it and
     * writes it back.
     */
    private EventModel eventModel;
    /**
     * First content page whose eventId column equals eventId, set by getModel; it is the source of
     * most detail strings.
     */
    private ContentPageModel model;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;

    private LayoutInflater inflater;
    private int baseMarginHalf;
    /**
     * White means no override. initData replaces this only if the page's buttons color parses, and
     * module buttons get a background color only when it differs from white.
     */
    private int buttonsColor = Color.WHITE;
    private DetailsWebView fullDescriptionWebView;

    private TextView titleView;
    private ImageView image;

    /**
     * Detail values copied from the models in initDataon the background thread; setData treats a
     * null or empty value as absent and skips its row.
     */
    private String phone;
    private String webSite;
    private String contactPerson;
    private String email;
    private String twitter;
    private String linkedIn;
    private String facebook;
    private String price;
    private String date;
    private String title;
    private String moreInfoUrl;

    /**
     * A value of -1 hides the registration button and skips web links that need a user id.
     */
    private int currentUserId;
    private String locations;
    private String registrationUrl;

    /**
     * Tint for tappable rows and their icons, read from the database in initData.
     */
    private int interactiveColor;
    private boolean shareEnabled;
    private String fullInfo;
    /**
     * Styled tag list; this is why initDetailsButton and isVisible take a CharSequence instead of
     * a String.
     */
    private SpannableStringBuilder tags;
    private String address;
    private String eventCode;
    private int eventId;
    /**
     * Created only in createMessagesButton, so updateNotificationBadge does nothing until a
     * notification module button exists.
     */
    private BadgeView notificationsBadge;
    /**
     * Registered in onCreate only after the model was found. onDestroy unregisters it only when
     * non-null, which covers the early-return path.
     */
    private BroadcastReceiver notificationsBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is acquired here and released in the finally block; every database access in
        // this class uses the same acquire and release pair.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            String text = getIntent().getStringExtra("title");
            // A missing or empty "title" extra falls back to a localized title from the database.
            setTitle(TextUtils.isEmpty(text) ? LFUtils.getTitle(27, dbHelper) : text);
            currentUserId = UsersUtils.getCurrentUserId();

            itemsContainer = (ViewGroup) findViewById(R.id.items_container);
            stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
            titleView = (TextView) findViewById(R.id.title);
            image = (ImageView) findViewById(R.id.image);

            inflater = LayoutInflater.from(this);
            // A missing extra yields 0, which getModel treats as no event.
            eventId = getIntent().getIntExtra("event_id", 0);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // With no page, the snackbar shows and the activity finishes 2000 ms later. The return
        // skips both the load and the receiver registration.
        if (!getModel()) {
            CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, -1).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // finish is wrapped so that a failure in the delayed call is only logged.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
            return;
        }
        // The flag must be true before execution, or onPostExecute would discard the loaded data.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();

        // Any broadcast with the app-specific notifications action recomputes the badge count.
        notificationsBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNotificationBadge();
            }
        };
        registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast")));
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag instead of cancelling lets the background load run to the end but
        // stops its onPostExecute from touching views of a closing screen.
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early, in which case nothing was registered and
        // unregistering would fail.
        if (notificationsBroadcast != null) {
            unregisterReceiver(notificationsBroadcast);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the count every time the screen comes back to the foreground, including after
        // returning from another activity.
        updateNotificationBadge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results flagged as updated trigger the availability re-check and reload below.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Runs on the InitDataTask background thread and only fills fields; all view work waits for
     * setData. It calls getModel first so that a reload after a diff update reads the page again.
     */
    private void initData() {
        getModel();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Precondition: an event row with this id must exist, because get(0) is taken without
            // a size check.
            eventModel = dbHelper.getEventsDAO().queryForEq("_id", eventId).get(0);
            eventCode = eventModel.getCode();
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage,
                    model.getId(), 1003, false);
            date = model.getDate(this,
                    ConfigUnits.getString(dbHelper, "eventsTimeZone"));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
        // getPhone and getWebSite must return non-null values here, since trim and replaceAll are
        // called on them directly.
        phone = ViewUtils.clearNumber(model.getPhone().trim());
        webSite = model.getWebSite().replaceAll("https?://", "");
        contactPerson = model.getContactPerson();
        registrationUrl = eventModel.getRegistrationUrl();
        email = model.getEmail();
        twitter = model.getTwitter();
        facebook = model.getFacebook();
        linkedIn = model.getLinkedIn();
        fullInfo = model.getContent();
        address = model.getAddress();
        try {
            // A null or unparsable color string is logged and buttonsColor keeps its current
            // value.
            buttonsColor = Color.parseColor(model.getButtonsColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        price = model.getPrice();
        title = model.getTitle();
        // Null unless the page's location exists, has a floor and is visible; see getFloor.
        locations = getFloor();
        moreInfoUrl = model.getPdfUrl();
    }

    /**
     * Runs on the main thread after initData. Clearing both containers first lets a reload after a
     * diff update rebuild the screen without duplicating rows.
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
        // An image id of 0 means no image; otherwise the URL is loaded asynchronously into the
        // header ImageView.
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(this, image, model.getImageUrl(), null, null);
        }
        if (isVisible(fullInfo)) {
            initWebView();
        }
        // Module buttons come before the detail rows, and each one adds its own full divider above
        // it.
        createModuleButtons();

        // One full divider separates the module buttons from the details block; it is added only
        // if at least one detail row will show.
        if (isVisible(contactPerson) || isVisible(date) || isVisible(price) || isVisible(locations) ||
                isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags)) {
            addDivider(true);
        }

        // The last argument of each row asks for a thin divider only when some later row will also
        // appear, so no divider trails the final row. For example, with only date and phone
        // present, date gets a divider and phone does not.
        initDetailsButton(contactPerson, -1, false, R.drawable.person, null, isVisible(date) || isVisible(price) ||
                isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));
        // The date row is tinted and tappable (it adds a calendar entry) only when both start and
        // end times exist.
        initDetailsButton(date, R.id.date, model.getStartTime() != null && model.getEndTime() != null,
                R.drawable.date, model.getStartTime() != null && model.getEndTime() != null ? onClickListener : null,
                isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) ||
                        isVisible(tags));
        initDetailsButton(price, -1, false, R.drawable.price, null, isVisible(locations) || isVisible(phone) ||
                isVisible(address) || isVisible(webSite) || isVisible(tags));
        // A fictive location still shows its title, but it is neither tinted nor clickable.
        boolean isFictive = model.getLocation() != null && model.getLocation().isFictive();
        initDetailsButton(locations, R.id.locations, !isFictive, R.drawable.map, isFictive ? null : onClickListener,
                isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address) ||
                isVisible(webSite) || isVisible(tags));
        // The address row always gets the click listener but is tinted only for valid coordinates;
        // the click handler checks the coordinates again before opening the map.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()),
                R.drawable.address, onClickListener, isVisible(webSite) || isVisible(tags));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(tags));
        // Tags come last, so they never need a thin divider.
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }
        // Registration needs both a non-empty URL and a signed-in user.
        if (isVisible(registrationUrl) && currentUserId != -1) {
            addDivider(true);
            createRegistrationButton();
        }
        // The delete button is added unconditionally, after the optional socials and registration
        // sections.
        addDivider(true);
        createDeleteEvent();
        if (shareEnabled) {
            addDivider(true);
            // The share view goes to the sticky container rather than into the list of items.
            createShareView();
        }
    }

    /**
     * Builds one horizontal row with an icon for each non-empty contact channel, in the order
     * email, LinkedIn, Twitter, Facebook. The caller adds the row only when at least one channel
     * is present.
     */
    private void createSocials() {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        row.setBackgroundColor(getResources().getColor(R.color.white));
        if (isVisible(email)) {
            row.addView(createSocial(R.id.email, R.drawable.share_email));
        }
        if (isVisible(linkedIn)) {
            row.addView(createSocial(R.id.linkedin, R.drawable.linkedin));
        }
        if (isVisible(twitter)) {
            row.addView(createSocial(R.id.twitter, R.drawable.twitter));
        }
        if (isVisible(facebook)) {
            row.addView(createSocial(R.id.facebook, R.drawable.facebook));
        }
        itemsContainer.addView(row);
    }

    /**
     * The id set here is what onClickListener switches on to pick the channel to open.
     */
    private ImageView createSocial(int id, int icon) {
        ImageView view = new ImageView(this);
        view.setId(id);
        view.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        view.setImageResource(icon);
        view.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * Returns the location's title, not its floor. It does so only when the location exists, its
     * floor is non-null and it is marked visible; otherwise it returns null, which hides the row.
     */
    private String getFloor() {
        return model.getLocation() != null && model.getLocation().getFloor() != null &&
                model.getLocation().isVisible() ? model.getLocation().getTitle() : null;
    }

    /**
     * A weight of 1 makes the share button fill the row width. The row background uses the color
     * stored for LFModel.MODULE_DET_SHARE.
     */
    private void createShareView() {
        LinearLayout top = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        top.addView(ViewUtils.createShareButton(this, onClickListener), params);
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            top.setBackgroundColor(databaseHelper.getPreparedQueries()
                    .getLFColor(String.valueOf(LFModel.MODULE_DET_SHARE), 1));
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(top);
    }

    /**
     * Tapping opens WebViewActivity with the registration URL, the title and the event id, through
     * onClickListener.
     */
    private void createRegistrationButton() {
        Button regButton = new DrawableAlignedButton(this);
        regButton.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.registration), null, null, null);
        regButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        regButton.setText(R.string.register);
        regButton.setTextColor(getResources().getColor(R.color.black));
        regButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        regButton.setBackgroundResource(R.drawable.button);
        regButton.setId(R.id.registration);
        regButton.setOnClickListener(onClickListener);
        itemsContainer.addView(regButton);
    }

    /**
     * Tapping goes through deleteEvent, which asks for confirmation before anything is removed.
     */
    private void createDeleteEvent() {
        Button deleteEventButton = new DrawableAlignedButton(this);
        deleteEventButton.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.delete), null, null, null);
        deleteEventButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        deleteEventButton.setText(R.string.event_remove);
        deleteEventButton.setTextColor(getResources().getColor(R.color.black));
        deleteEventButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        deleteEventButton.setBackgroundResource(R.drawable.button);
        deleteEventButton.setId(R.id.delete_event);
        deleteEventButton.setOnClickListener(onClickListener);
        itemsContainer.addView(deleteEventButton);
    }

    /**
     * Builds a full-width single-line row for one content list entry; onContentListClickListener
     * reads back the type, title and action tags set here. The trailing arrow is added only
     * together with a leading icon.
     */
    private void createModuleButton(Drawable drawable, String content, int type, String action) {
        addDivider(true);
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removing the state list animator keeps the flat row from lifting with an elevation
            // change when pressed.
            button.setStateListAnimator(null);
        }
        if (drawable != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                    ViewUtils.getVectorDrawable(this, R.drawable.arrow_right), null);
        }
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        // A null transformation keeps the title in its own case instead of the button's default
        // all caps.
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(content);
        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setBackgroundResource(R.drawable.white_selector);
        button.setTag(R.id.type, type);
        button.setTag(R.id.title, content);
        button.setTag(R.id.content, action);
        button.setOnClickListener(onContentListClickListener);
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(2 * baseMarginHalf, 0, 2 * baseMarginHalf, 0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // With white, the selector background stays and gives press feedback; any other color
        // replaces it with a plain fill.
        if (buttonsColor != Color.WHITE) {
            button.setBackgroundColor(buttonsColor);
        }
        itemsContainer.addView(button);
    }

    /**
     * Builds the same row as createModuleButton, but wrapped in a FrameLayout so a BadgeView can
     * sit over it. If several notification modules exist, notificationsBadge ends up pointing at
     * the last one built.
     */
    private void createMessagesButton(Drawable drawable, String content, int type, String action) {
        addDivider(true);
        FrameLayout buttonFrame = new FrameLayout(this);
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setStateListAnimator(null);
        }
        if (drawable != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                    ViewUtils.getVectorDrawable(this, R.drawable.arrow_right), null);
        }
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(content);
        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setBackgroundResource(R.drawable.white_selector);
        button.setTag(R.id.type, type);
        button.setTag(R.id.title, content);
        button.setTag(R.id.content, action);
        button.setOnClickListener(onContentListClickListener);
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(2 * baseMarginHalf, 0, 2 * baseMarginHalf, 0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        if (buttonsColor != Color.WHITE) {
            button.setBackgroundColor(buttonsColor);
        }
        buttonFrame.addView(button);
        itemsContainer.addView(buttonFrame);

        notificationsBadge = new BadgeView(this, buttonFrame);
        notificationsBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        notificationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        notificationsBadge.setBackgroundResource(R.drawable.badge);
        notificationsBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        // The badge margins depend on the arrow drawable's width, so they are set after the first
        // layout pass, which also fills in the count. The listener removes itself so this runs
        // once. For example, a badge size of 20px, an arrow of 24px and a base margin of 16px give
        // a right margin of 60px.
        button.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Index 2 of the compound drawables is the right one, which is the arrow.
                        Drawable drawable = button.getCompoundDrawables()[2];
                        int size = (int) getResources().getDimension(R.dimen.badge_event);
                        int right = size + (drawable != null ? drawable.getIntrinsicWidth() : 0) + (int) getResources().getDimension(R.dimen.base_margin);
                        notificationsBadge.setBadgeMargin(right, size);
                        updateNotificationBadge();
                        button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Inflates one icon-and-text row for a non-empty value and does nothing for null or empty
     * input. An id of -1 keeps the inflated text view id, so clicks on it would match no case in
     * onClickListener; those rows also receive a null listener.
     */
    private void initDetailsButton(CharSequence content, int id, boolean interactive, int imageId, OnClickListener onClickListener, boolean divider) {
        if (!TextUtils.isEmpty(content)) {
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) container.findViewById(R.id.icon)).setImageResource(imageId);
            TextView textView = (TextView) container.findViewById(R.id.text);
            textView.setText(content);
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }

            if (interactive) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            // mutate gives this icon its own drawable state, so tinting one row does not recolor
            // other uses of the same resource.
            DrawableCompat.setTint(((ImageView) container.findViewById(R.id.icon)).getDrawable().mutate(),
                    interactive ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(container);
            if (divider) {
                addDivider(false);
            }
        }
    }

    /**
     * Full dividers with a shadow separate sections, while the plain divider separates rows inside
     * the details block.
     */
    private void addDivider(boolean fullFlag) {
        View divider = inflater.inflate(fullFlag ? R.layout.details_divider_full_with_shadow:
                R.layout.details_divider, itemsContainer, false);
        itemsContainer.addView(divider);
    }

    /**
     * Null and empty both count as absent.
     */
    private boolean isVisible(CharSequence value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Reports whether the cursor has any row, and closes it.
     */
    private boolean hasRows(Cursor cursor) {
        try {
            return cursor.moveToFirst();
        } finally {
            // Closing here lets callers pass query results inline without holding on to the
            // cursor.
            cursor.close();
        }
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here are ignored.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.telephone:
                    ActivityUnits.makeCall(EventDetailsActivity.this, phone);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(EventDetailsActivity.this, email);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, linkedIn);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, facebook);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, webSite);
                    break;
                case R.id.registration:
                    // Opens the registration URL in the in-app web screen and passes along the
                    // title and event id.
                    startActivity(new Intent(EventDetailsActivity.this, WebViewActivity.class)
                            .putExtra("url", registrationUrl)
                            .putExtra("title", title)
                            .putExtra("event_id", eventId));
                    break;
                case R.id.date:
                    // The calendar entry gets the same events time zone setting that initData used
                    // to format the displayed date.
                    SQLiteDataHelper dbHelper = getHelperInternal(EventDetailsActivity.this);
                    try {
                        ActivityUnits.createEventInGoogleCalendar(EventDetailsActivity.this, title, fullInfo, null,
                                model.getStartTime(), model.getEndTime(), ConfigUnits.getString(dbHelper,
                                        "eventsTimeZone"));
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                case R.id.locations:
                    Bundle eventsBundle = new Bundle();
                    eventsBundle.putInt("event_id", eventId);
                    // Reachable only for non-fictive locations, since setData gives fictive ones
                    // no listener. getLocation is non-null here because the row shows only when
                    // getFloor returned a title.
                    ActivityUnits.openFloorMapActivityWithBundle(EventDetailsActivity.this, model.getLocation().getId(), eventsBundle);
                    break;
                case R.id.address:
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(EventDetailsActivity.this, model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.share:
                    // Bundles every detail string into the share payload. ShareActivity's result
                    // comes back to onActivityResult with request code 0.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    objectToShare.setEmail(email);
                    objectToShare.setPhone(phone);
                    objectToShare.setPdfUrl(moreInfoUrl);
                    objectToShare.setContactPerson(contactPerson);
                    objectToShare.setLinkedId(linkedIn);
                    objectToShare.setTwitter(twitter);
                    objectToShare.setFacebook(facebook);
                    objectToShare.setPrice(price);
                    objectToShare.setDate(date);
                    objectToShare.setLocation(locations);
                    objectToShare.setPdfUrl(moreInfoUrl);
                    // The image URL is attached only when an image exists, matching the check in
                    // setData.
                    if (model.getImageId() != 0) {
                        objectToShare.setImageUrl(model.getImageUrl());
                    }
                    startActivityForResult(new Intent(EventDetailsActivity.this,
                            ShareActivity.class).putExtra("message_object",
                            objectToShare).putExtra("quickshare", true).putExtra("share_event", true), 0);
                    break;
                case R.id.delete_event:
                    deleteEvent();
                    break;
            }
        }
    };

    /**
     * Reads the three tags set by createModuleButton or createMessagesButton, and always adds
     * event_id to the bundle it passes on.
     */
    private OnClickListener onContentListClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final String action = (String) v.getTag(R.id.content);
            final String title = (String) v.getTag(R.id.title);
            // Unboxes the Integer tag, so a view without this tag would throw here.
            int type = (int) v.getTag(R.id.type);
            Bundle bundle = new Bundle();
            bundle.putInt("event_id", eventId);
            if (type == ContentListModel.ContentType.MODULE.get()) {
                // For module entries, the action string holds the numeric action type.
                final int actionType = Integer.valueOf(action);
                // This action type first fetches the users in the event over the network. It opens
                // the module only with a non-empty id set and shows a notice otherwise.
                if (actionType == 62) {
                    if (!Network.isNetworkAvailable(EventDetailsActivity.this)) {
                        CancelableSnackBar.make(getView(), EventDetailsActivity.this,
                                R.string.network_unavailable, -1).show();
                    } else {
                        new GetUsersInEventTask(EventDetailsActivity.this, eventCode, true) {
                            @SuppressWarnings("unchecked")
                            @Override
                            protected void onPostExecute(HashSet<Integer> ids) {
                                super.onPostExecute(ids);
                                if (ids != null && !ids.isEmpty()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("event_id", EventDetailsActivity.this.eventId);
                                    // The HashSet is passed as a Serializable under the key "ids".
                                    bundle.putSerializable("ids", ids);
                                    ActivityUnits.goToModuleByActionType(actionType, EventDetailsActivity.this, title, bundle);
                                } else {
                                    CancelableSnackBar.make(EventDetailsActivity.this.getView(), EventDetailsActivity.this,
                                            R.string.nothing_to_show, -1).show();
                                }
                            }
                        }.execute();
                    }
                } else {
                    // Notification modules get an extra flag telling the target screen to open its
                    // notifications.
                    if (LFUtils.isNotificationModule(actionType)) {
                        bundle.putBoolean("open_notifications", true);
                    }
                    ActivityUnits.goToModuleByActionType(actionType, EventDetailsActivity.this, title, bundle);
                }
            } else if (type == ContentListModel.ContentType.CONTENT_PAGE.get()) {
                // For content pages the action string is the page id; for web containers it is
                // passed on as the address.
                ActivityUnits.showContentPageById(EventDetailsActivity.this, Integer.valueOf(action), title, false, bundle);
            } else if (type == ContentListModel.ContentType.WEB_CONTAINER.get()) {
                ActivityUnits.goToWebSiteFromContentList(EventDetailsActivity.this, action, title, bundle);
            }
        }
    };

    /**
     * Makes the web view's parent visible and loads the description HTML with external storage as
     * the base URL, so relative file references resolve against that directory.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Reads the content list for this event and adds one button per row. It skips module rows
     * whose module has no data for the event, and web container rows that need a user id when no
     * user is signed in. Each presence flag comes from a separate query whose cursor hasRows
     * closes at once.
     */
    private void createModuleButtons() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            int currentUserId = UsersUtils.getCurrentUserId();
            cursor = databaseHelper.getPreparedQueries().getContentList(58, true,
                    eventId, Global.currentLanguage, ContentListModel.COLUMN_NAMES_TO_SELECT);
            if (cursor.moveToFirst()) {
                boolean isSpeakerExists = false;

                // Program days count as present if either query variant returns a row; the two
                // variants differ only in one boolean argument.
                if (hasRows(databaseHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, false, null, null, false, "_id")) ||
                        hasRows(databaseHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId,  false, null, null,true, "_id"))) {
                    isSpeakerExists = true;
                }
                // isSpeakerExists is reused as a scratch variable; each following flag copies its
                // value right after the query that flag stands for.
                boolean isProgramDayExists = isSpeakerExists;

                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId, false, null, null, "_id"));
                boolean isSpeakerModEnabled = isSpeakerExists;
                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getNews(5, eventId, false,
                        true, ConfigUnits.getBoolean(databaseHelper, "personalNewsEnabled"), Global.currentLanguage,
                        null, null, "_id"));
                boolean isNewsModEnabled = isSpeakerExists;
                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, false, null, null, "_id"));
                boolean isParticipantsModEnabled = isSpeakerExists;
                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getExhibitors(Global.currentLanguage, eventId,
                        false, null, null, false, "_id"));
                boolean isExhibitorsModEnabled = isSpeakerExists;
                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getPolls(Global.currentLanguage, -1, -1, -1,
                        false, false, true, false, eventId, "_id"));
                boolean isPollsModEnabled = isSpeakerExists;
                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getMyContent(Global.currentLanguage, false, -1, eventId, null));
                boolean isMyContentModEnabled = isSpeakerExists;
                isSpeakerExists = hasRows(databaseHelper.getPreparedQueries().getAlbums(eventId, "A._id"));
                boolean isAlbumsModEnabled = isSpeakerExists;
                // Column indexes are looked up once, outside the loop.
                int iconSize = getResources().getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
                int titleColumnIndex = cursor.getColumnIndex("localized_title");
                int imageColumnIndex = cursor.getColumnIndex("image");
                int typeColumnIndex = cursor.getColumnIndex("content_type");
                int contentColumnIndex = cursor.getColumnIndex("content");
                do {
                    int type = cursor.getInt(typeColumnIndex);
                    String content = cursor.getString(contentColumnIndex);
                    String title = cursor.getString(titleColumnIndex);
                    int imageId = cursor.getInt(imageColumnIndex);
                    BitmapDrawable drawable = null;
                    // An image id of 0 means no icon. A file that fails to decode also leaves the
                    // drawable null, so that row gets neither icon nor arrow.
                    if (imageId != 0) {
                        Resources res = getResources();
                        Bitmap bm = BitmapFactory.decodeFile(ImageUtils.getImageFile(imageId).getAbsolutePath());
                        if (bm != null) {
                            // Scaled to the square size of the menu icons.
                            bm = Bitmap.createScaledBitmap(bm, iconSize, iconSize, true);
                            drawable = new BitmapDrawable(res, bm);
                        }
                    }
                    if (type == ContentListModel.ContentType.MODULE.get()) {
                        int actionType = Integer.valueOf(content);
                        // modules without any content for this event get no button
                        if ((actionType == 1 && !isProgramDayExists) ||
                                (actionType == 4 && !isSpeakerModEnabled) ||
                                (actionType == 5 && !isNewsModEnabled) ||
                                (actionType == 14 && !isParticipantsModEnabled) ||
                                (actionType == 2 && !isExhibitorsModEnabled) ||
                                (actionType == 39 && !isPollsModEnabled) ||
                                (actionType == 71 && !isMyContentModEnabled) ||
                                (actionType == 18 && !isAlbumsModEnabled)) {
                            continue;
                        }
                        // Notification modules get the variant that carries a badge instead of a
                        // plain row.
                        if (LFUtils.isNotificationModule(actionType)) {
                            createMessagesButton(drawable, title, type, content);
                            continue;
                        }
                    }
                    // A web address containing the {userId} placeholder needs a signed-in user, so
                    // the row is skipped when the id is -1.
                    if (type == ContentListModel.ContentType.WEB_CONTAINER.get() && content.contains("{userId}") && currentUserId == -1) {
                        continue;
                    }
                    createModuleButton(drawable, title, type, content);
                } while (cursor.moveToNext());
            }
        } finally {
            // The list cursor is closed here even if the loop throws, and the helper is released
            // after it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Asks for confirmation first. Cancel does nothing, and setCancelable(false) stops back
     * presses and outside touches from dismissing the dialog.
     */
    private void deleteEvent() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.event_remove_dialog_title)
                .setMessage(R.string.event_remove_dialog_text)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is created here and dismissed in the task's
                        // onPostExecute.
                        final CustomProgressDialog progressDialog = new CustomProgressDialog(EventDetailsActivity.this);
                        new DeleteEventTask(EventDetailsActivity.this, eventId) {
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                progressDialog.dismiss();
                                // After deletion, this unregisters notifications for the event
                                // code, marks the event as not downloaded and saves it, refreshes
                                // the events list, and leaves the screen.
                                new RegisterEventNotifications(EventDetailsActivity.this, RegisterEventNotifications.Mode.DELETE, eventCode).execute();
                                eventModel.setIsDownload(false);
                                // When offline, the event is flagged as still linked to push
                                // notifications.
                                if (!Network.isNetworkAvailable(EventDetailsActivity.this)) {
                                    eventModel.setIsConnectionBetweenEventAndPushNotDeleted(true);
                                }
                                SQLiteDataHelper dbHelper = getHelperInternal(EventDetailsActivity.this);
                                try {
                                    dbHelper.getEventsDAO().createOrUpdate(eventModel);
                                } finally {
                                    if (dbHelper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                                new UpdateEventsListTask(EventDetailsActivity.this, true).execute();
                                // Going through onBackPressed clears initDataRun, just as a user
                                // back press would.
                                onBackPressed();
                            }
                        }.execute();
                    }
                })
                .show();
    }

    /**
     * Sums the event's badge count, the stored unread chats value and the unread invitations for
     * the current user. A total above zero shows the number, and zero or less hides the badge; for
     * example, 2 + 1 + 0 shows "3". It is called from the receiver, from onResume and from the
     * badge layout listener.
     */
    public void updateNotificationBadge() {
        if (notificationsBadge != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                int messagesAndPushes = LFUtils.getBadgeCountForEvent(eventId, dbHelper)
                        + ConfigUnits.getInt(dbHelper, "unreadChats") +
                        dbHelper.getAllNotReadInvitations(Global.currentLanguage, UsersUtils.getCurrentUserId());
                if (messagesAndPushes > 0) {
                    notificationsBadge.setText(String.valueOf(messagesAndPushes));
                    notificationsBadge.show();
                } else {
                    notificationsBadge.hide();
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Loads the first content page whose eventId matches into model and returns true. It returns
     * false for id 0, for no match or for any query exception, leaving model unchanged in those
     * cases.
     */
    private boolean getModel() {
        if (eventId == 0) {
            return false;
        }
        SQLiteDataHelper dbHelper = getHelperInternal(EventDetailsActivity.this);
        try {
            List<ContentPageModel> pages = dbHelper.getContentPagesDAO().queryForEq("eventId", eventId);
            if (pages.size() == 0) {
                return false;
            }
            model = pages.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return true;
    }

    /**
     * Checks in the background whether the event is still available in the current language. If it
     * is, the load restarts with a fresh InitDataTask; if not, the result is marked as removed and
     * the screen finishes. diffUpdateRun gates the reaction in onPostExecute.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Acquires the ORMLite helper through OpenHelperManager and releases it around the
                // single availability query.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(EventDetailsActivity.this, SQLiteDataHelper.class);
                try {
                    return helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean isAvailable) {
                super.onPostExecute(isAvailable);
                if (diffUpdateRun) {
                    if (isAvailable) {
                        initDataTask = null;
                        initDataRun = true;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Layout for this screen; it must contain every view looked up in onCreate and initWebView.
     */
    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    /**
     * Shows the progress bar, runs initData off the main thread, then builds the views and hides
     * the bar only while initDataRun is still set. If the flag was cleared, no views are built and
     * the bar is left as it is.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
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
}
