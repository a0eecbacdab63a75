/*
 * Shows a preview of one locally stored event, chosen by the "event_id" intent extra, and lets the
 * user fetch that event's full content. onCreate sets the action bar title and starts
 * InitDataTask. Its background step, initData, loads the model and derived strings into fields.
 * Its UI step, setData, builds the icon rows, dividers and buttons inside itemsContainer. The
 * download button may first go through a login dialog, then downloadEvent and getData chain
 * several tasks before EventDetailsActivity opens and this screen finishes. The flags initDataRun
 * and diffUpdateRun decide whether results that arrive late may still touch the screen.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.tasks.DiffUpdateTask;
import com.zalsano.emerceupdate2voice.tasks.GetNotificationsTask;
import com.zalsano.emerceupdate2voice.tasks.RegisterUserNotifications;
import com.zalsano.emerceupdate2voice.tasks.UpdateEventsListTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.zalsano.emerceupdate2voice.widgets.dialogs.PrivateEventLoginDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class EventPreviewActivity extends BaseActivity {

    /**
     * Filled by initData on the background thread and read later on the UI thread by setData and
     * the click listener, so it is null until InitDataTask has run doInBackground.
     */
    private EventModel model;
    private String fullInfo;
    private TextView titleView;
    private String title;
    private DetailsWebView fullDescriptionWebView;
    private int eventId;
    private CustomProgressDialog dialog;
    private String actionBarTitle;
    private String registrationUrl;
    private String date;
    private String price;
    private String address;
    private ViewGroup itemsContainer;
    private int currentUserId;
    private LayoutInflater inflater;
    private SpannableStringBuilder tags;
    private int interactiveColor;
    private ImageView image;

    /**
     * Set true before each InitDataTask run. When it is false, InitDataTask.onPostExecute skips
     * setData and leaves the progress bar as it was.
     */
    private boolean initDataRun = false;
    /**
     * Set true when a diff update result arrives. It is cleared on back press and after a
     * successful download, so a pending existence check in onPerformDiffUpdatedResult then does
     * nothing.
     */
    private boolean diffUpdateRun = false;
    private boolean loginRequired = false;
    /**
     * Holds the most recent InitDataTask. onBackPressed only clears initDataRun when this is
     * non-null.
     */
    private InitDataTask initDataTask = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is only needed to resolve the fallback title and is released in the finally
        // block even if the lookup throws.
        SQLiteDataHelper helperInternal = getHelperInternal(this);
        try {
            String title = getIntent().getStringExtra("title");
            // A missing or empty "title" extra falls back to the value LFUtils.getTitle returns
            // for 27. That same string is passed on to EventDetailsActivity later.
            actionBarTitle = TextUtils.isEmpty(title) ? LFUtils.getTitle(27, helperInternal) : title;
            setTitle(actionBarTitle);
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);

        inflater = LayoutInflater.from(this);

        // The flag must be true before the task starts, or its onPostExecute would skip rendering.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing both flags makes tasks still in flight skip their UI work while the activity is
        // leaving.
        diffUpdateRun = false;
        if (initDataTask != null){
            initDataRun = false;
        }
        super.onBackPressed();
    }

    private void initData() {
        SQLiteDataHelper helperInternal = getHelperInternal(this);
        try {
            // A missing extra yields id 0, which is then looked up like any other id.
            eventId = getIntent().getIntExtra("event_id", 0);
            model = helperInternal.getEventsDAO().queryForId(eventId);
            interactiveColor = LFUtils.getInteractiveColor(helperInternal);
            price = model.getPrice();
            title = model.getTitle();
            address = model.getAddress();
            loginRequired = model.isLoginRequired();
            String timeZone = ConfigUnits.getString(helperInternal, "eventsTimeZone");
            // getDate reads model, so the model must be queried before this call.
            date = getDate(timeZone);
            fullInfo = model.getDescription();
            registrationUrl = model.getRegistrationUrl();
            currentUserId = UsersUtils.getCurrentUserId();
            // The tags come back as a SpannableStringBuilder, so styled text can reach the row
            // directly as a CharSequence.
            tags = helperInternal.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, eventId, 27, false );
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        // setData can run again after a diff update, so the old rows are cleared first to avoid
        // duplicates.
        itemsContainer.removeAllViews();
        if(isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else  { titleView.setVisibility(View.GONE); }

        // An image id of 0 hides the image. Any other id loads the image URL asynchronously into
        // the view.
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(this, image,
                    model.getImageUrl(), null, null);
        }

        if(isVisible(fullInfo)) {
            initWebView();
        }

        // The full-width divider above the details block appears only when at least one of the
        // four detail rows will be shown.
        boolean anyVisible = isVisible(date) || isVisible(price) || isVisible(address) || isVisible(tags);
        if (anyVisible) {
           addDivider(true);
        }

        // divNext tells each row whether a later row follows, so thin dividers fall only between
        // rows. Example: with date and tags set and price and address empty, the date row gets a
        // divider, price and address add nothing, and the tags row gets none.
        boolean divNext = isVisible(price) || isVisible(address) || isVisible(tags);
        initDetailsButton(date, -1, false, R.drawable.date, null, divNext);
        divNext = isVisible(address) || isVisible(tags);
        initDetailsButton(price, -1, false, R.drawable.price, null, divNext);
        // The address row always receives the listener and the R.id.address id, but it is styled
        // as interactive only when the coordinates are valid.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(),
               model.getLongitude()), R.drawable.address, onClickListener, isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        // The registration button needs both a non-empty URL and a current user id other than -1.
        if(isVisible(registrationUrl) && currentUserId != -1) {
            addDivider(true);
            createRegistrationButton();
        }

        if (!model.isWithoutContent()) {
            addDivider(true);
            createDownloadEvent();
        }
        // This closing full divider is always added, even when no rows or buttons were created.
        addDivider(true);
    }


    /**
     * Builds the date line in the given time zone. If start and end fall on the same formatted
     * day, the result is "start date, start time - end time". If the days differ, the builder is
     * replaced by "start date - end date" and the times are dropped. A null start time gives an
     * empty string, which hides the date row, and any end time is then ignored.
     */
    private String getDate(String timeZone) {
        StringBuilder builder = new StringBuilder();

        if (model.getStartTime() != null) {
            // The formatted date is lowercased and every dot is removed. The start and end dates
            // are compared only after this same normalisation.
            String startDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(model.getStartTime()).toLowerCase().replaceAll("\\.", "");
            String time = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getStartTime(), true, timeZone, Global.currentLanguage);

            builder.append(startDate);
            builder.append(", ");
            builder.append(time);

            if (model.getEndTime() != null) {
                String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(model.getEndTime()).toLowerCase().replaceAll("\\.", "");
                time = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getEndTime(), true, timeZone, Global.currentLanguage);

                builder.append(" - ");
                builder.append(time);

                if (!startDate.equals(endDate)) {
                    builder = new StringBuilder();
                    builder.append(startDate);
                    builder.append(" - ");
                    builder.append(endDate);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Does nothing for empty text. An id of -1 keeps the layout's own id on the text view.
     * isMapTextButton picks the interactive colour for the text, link and icon tint, and the
     * details colour otherwise.
     */
    private void initDetailsButton(CharSequence endText, int id, boolean isMapTextButton, int icon, View.OnClickListener onClickListener, boolean divIsNext) {
        if (!TextUtils.isEmpty(endText)) {
            ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.details_item,
                    itemsContainer, false);

            ((ImageView) vg.findViewById(R.id.icon)).setImageResource(icon);

            TextView mapTextView = (TextView) vg.findViewById(R.id.text);
            mapTextView.setText(endText);
            if (id != -1) {
                mapTextView.setId(id);
            }
            if (onClickListener != null) {
                mapTextView.setOnClickListener(onClickListener);
            }
            if (isMapTextButton) {
                mapTextView.setTextColor(interactiveColor);
                mapTextView.setLinkTextColor(interactiveColor);
            } else {
                mapTextView.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            // mutate() gives this icon its own drawable state, so tinting it does not change other
            // drawables loaded from the same resource.
            DrawableCompat.setTint(((ImageView) vg.findViewById(R.id.icon)).getDrawable().mutate(), isMapTextButton ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(vg);
            if (divIsNext) {
                addDivider(false);
            }
        }
    }

    /**
     * true inflates the full-width divider with a shadow, false the thin divider used between
     * rows.
     */
    private void addDivider(boolean isFull) {
        itemsContainer.addView(inflater.inflate(isFull ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }


    private boolean isVisible(CharSequence content) {
        return !TextUtils.isEmpty(content);
    }


    /**
     * Also makes the web view's parent visible, since the layout may hide it by default. The base
     * URL points at external storage, so relative references in the description HTML resolve
     * there.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Its id, R.id.download_event, is what the shared click listener switches on.
     */
    private void createDownloadEvent() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.download_event), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(R.string.event_download);
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setBackgroundResource(R.drawable.button);
        button.setId(R.id.download_event);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * Checks the network first and only shows a snackbar when it is offline. code is either the
     * model's code or the string returned by the login dialog.
     */
    private void downloadEvent(final String code) {
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), EventPreviewActivity.this,
                    R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The dialog is created not cancelable here. getData dismisses it on its failure branches
        // and before opening the details screen.
        dialog = new CustomProgressDialog(this);
        dialog.setCancelable(false);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            String regId = Settings.get().getString("GCM regId");
            // With no stored "GCM regId", registration runs first, and getData is then called in
            // its onPostExecute whatever isSucceeded holds.
            if (TextUtils.isEmpty(regId)) {
                new RegisterUserNotifications(this) {
                    @Override
                    protected void onPostExecute(Boolean isSucceeded) {
                        getData(code);
                    }
                }.execute();
            } else {
                getData(code);
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Runs a chain of tasks: a public-event diff update, then an events list update, then one or
     * two notification fetches, then EventDetailsActivity opens. Each step starts only from the
     * previous step's onPostExecute.
     */
    private void getData(final String code) {
        new DiffUpdateTask(EventPreviewActivity.this, DiffUpdateTask.Mode.PUBLIC_EVENT, code, false) {
            @Override
            protected void onPostExecute(UpdateResult updateResult) {
                super.onPostExecute(updateResult);
                // && binds tighter than ||, so isDestroyed is checked only on API 17 and above,
                // where it exists, while isFinishing is checked on every version.
                if (Build.VERSION.SDK_INT > 16 && isDestroyed() || isFinishing()) {
                    return;
                }
                // A failed diff update ends the chain here with a snackbar.
                if (!updateResult.isSuccess()) {
                    CancelableSnackBar.make(getView(), EventPreviewActivity.this,
                            R.string.event_public_fail, Snackbar.LENGTH_SHORT).show();
                    dialog.dismiss();

                } else {
                    new UpdateEventsListTask(getContext(), true) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if (Build.VERSION.SDK_INT > 16 && isDestroyed() || isFinishing()) {
                                return;
                            }
                            if (success) {
                                // Clearing both flags means an InitDataTask or existence check
                                // still pending will not redraw this screen or finish it as
                                // removed while it hands over to the details screen.
                                initDataRun = false;
                                diffUpdateRun = false;

                                new GetNotificationsTask(EventPreviewActivity.this, false, false, code) {
                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        super.onPostExecute(result);
                                        if (Build.VERSION.SDK_INT > 16 && isDestroyed() || isFinishing()) {
                                            return;
                                        }
                                        // The second notification fetch, with its third argument
                                        // set to true, runs only when a user is logged in.
                                        // Otherwise the chain goes straight to the details screen.
                                        if (currentUserId != -1) {
                                            new GetNotificationsTask(EventPreviewActivity.this, false, true, code) {
                                                @Override
                                                protected void onPostExecute(Boolean result) {
                                                    super.onPostExecute(result);
                                                    if (Build.VERSION.SDK_INT > 16 && isDestroyed() || isFinishing()) {
                                                        return;
                                                    }
                                                    dialog.dismiss();
                                                    // The details screen gets the same action bar title
                                                    // and event id, and this preview finishes at once.
                                                    startActivityForResult(new Intent(EventPreviewActivity.this, EventDetailsActivity.class).putExtra("title", actionBarTitle).putExtra("event_id", eventId), REQUEST_DETAILS);
                                                    EventPreviewActivity.this.finish();
                                                }
                                            }.execute();
                                        } else {
                                            dialog.dismiss();
                                            startActivityForResult(new Intent(EventPreviewActivity.this, EventDetailsActivity.class).putExtra("title", actionBarTitle).putExtra("event_id", eventId), REQUEST_DETAILS);
                                            EventPreviewActivity.this.finish();
                                        }
                                    }
                                }.execute();
                            } else {
                                // A failed events list update only closes the dialog and leaves
                                // the preview open.
                                dialog.dismiss();
                            }
                        }
                    }.execute();
                }

            }
        }.execute();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(EventPreviewActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    Set<Integer> exceptCategories = new HashSet<Integer>();
                    exceptCategories.add(eventId);
                    // The query is given a set holding only eventId and fetches just the E._id
                    // column. Any returned row makes the result true.
                    cursor = helper.getPreparedQueries().getEvents(Global.currentLanguage, null, exceptCategories, null, new String[]{"E._id"});
                    return cursor.getCount() != 0;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    // The cursor is closed in the finally block too, so it is released even if
                    // getCount throws.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // If the user pressed back or a download finished in the meantime, the result is
                // ignored.
                if (diffUpdateRun) {
                    if (result) {
                        // Starting a new InitDataTask reloads every field from the database, and
                        // its setData rebuilds the rows.
                        initDataTask = null;
                        initDataRun = true;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // No rows means the result is reported as removed and the screen closes.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Styled the same way as the download button. Its id, R.id.registration, routes clicks to the
     * web view.
     */
    private void createRegistrationButton() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.registration), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(R.string.register);
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setBackgroundResource(R.drawable.button);
        button.setId(R.id.registration);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }


    /**
     * Dispatches clicks by view id, which is why rows and buttons are given specific ids when they
     * are created.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.address:
                    // The address row has the listener even with invalid coordinates, so validity
                    // is checked again before opening the map.
                    if(ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(EventPreviewActivity.this, model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.registration:
                    startActivity(new Intent(EventPreviewActivity.this, WebViewActivity.class).putExtra("url", registrationUrl).putExtra("title", title).putExtra("event_id", eventId));
                    break;
                case R.id.download_event:
                    // For events that need a login, the dialog is opened with the model's code.
                    // Its login callback then supplies the code that downloadEvent uses.
                    if (loginRequired){
                        new PrivateEventLoginDialog(EventPreviewActivity.this, R.style.PrivateEventLoginDialog, loginListener, model.getCode(), true);
                    } else {
                        downloadEvent(model.getCode());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * login passes the dialog's data string to downloadEvent as the code, and its eventId argument
     * is not used. cancel does nothing.
     */
    private PrivateEventLoginDialog.Listener loginListener = new PrivateEventLoginDialog.Listener() {
        @Override
        public void login(int eventId, String data) {
            downloadEvent(data);
        }

        @Override
        public void cancel() {

        }
    };


    /**
     * Shows the progress bar, runs initData off the UI thread, then renders through setData only
     * if initDataRun is still true when it finishes.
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
        protected void onPostExecute(Void params) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

}
