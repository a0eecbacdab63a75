/*
 * Routes the app's navigation requests to in-app screens and external apps: each entry point
 * builds an Intent with the extras its target reads and starts it, mostly through
 * startActivityForResult on the calling context, which therefore has to be a BaseActivity or at
 * least an Activity. goToModuleByActionType is the central dispatcher. It blocks overlapping
 * requests with the static isInProgress flag, runs a login check for most action types, and then
 * hands the integer action type to goToModule. goToModule's switch picks a helper, a prefetch task
 * or the class name table in LFModel. The static title field carries the caller's title from the
 * dispatcher into those helpers and their async callbacks, while the title parameter feeds the
 * screen-view hit sent by sendGoogleAnalytics. Database access goes through ORMLite's
 * reference-counted OpenHelperManager, and each getHelper here is paired with a releaseHelper in a
 * finally block.
 */
package com.zalsano.emerceupdate2voice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.BucketsActivity;
import com.zalsano.emerceupdate2voice.activities.ContentListActivity;
import com.zalsano.emerceupdate2voice.activities.ContentPageActivity;
import com.zalsano.emerceupdate2voice.activities.CreateEventInGoogleCalendarActivity;
import com.zalsano.emerceupdate2voice.activities.FloorMapActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.MakeCallActivity;
import com.zalsano.emerceupdate2voice.activities.MapActivity;
import com.zalsano.emerceupdate2voice.activities.MessagesActivity;
import com.zalsano.emerceupdate2voice.activities.ParticipantsUsersActivity;
import com.zalsano.emerceupdate2voice.activities.PollActivity;
import com.zalsano.emerceupdate2voice.activities.PollsActivity;
import com.zalsano.emerceupdate2voice.activities.SuggestAndSwipeActivity;
import com.zalsano.emerceupdate2voice.activities.UserGalleryListActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewActivity;
import com.zalsano.emerceupdate2voice.core.CoreApplication;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.UpdateChatsLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.CheckLoginTask;
import com.zalsano.emerceupdate2voice.tasks.FetchFavoriteNewsTask;
import com.zalsano.emerceupdate2voice.tasks.GetBucketListTask;
import com.zalsano.emerceupdate2voice.tasks.GetMyContentTask;
import com.zalsano.emerceupdate2voice.tasks.GetTeamsTask;
import com.zalsano.emerceupdate2voice.tasks.UserGalleryTask;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ActivityUnits {

    /**
     * Intent extra keys written by goToMap; TITLE is also the title key for several other intents
     * built in this class.
     */
    public static String LATITUDE = "latitude";
    public static String LONGITUDE = "longitude";
    public static String TITLE = "title";

    /**
     * Set while a CheckLoginTask started by goToModuleByActionType is pending, and cleared by any
     * of its three callbacks. While it is set, the dispatcher rejects new requests and returns
     * false.
     */
    private static boolean isInProgress;
    /**
     * Display title of the latest dispatch, stored by goToModuleByActionType with null turned into
     * an empty string. Helpers and async callbacks read it only when they build their intents, so
     * a callback that finishes after a newer dispatch sees the newer title.
     */
    private static String title;

    /**
     * Opens MapActivity with the coordinates and title as extras, through the guarded
     * startActivity below, so an unresolvable intent shows a snackbar instead of throwing.
     */
    @SuppressWarnings("WeakerAccess")
    public static void goToMap(Context context, Double latitude, Double longitude, String title) {
        startActivity(context, new Intent(context, MapActivity.class)
            .putExtra(LATITUDE, latitude)
            .putExtra(LONGITUDE, longitude)
            .putExtra(TITLE, title));
    }

    public static void makeCall(Context context, String phone) {
        // TextUtils.isEmpty is true for both null and "", so either one shows the empty-phone
        // message and no call screen is started.
        if (TextUtils.isEmpty(phone)) {
            CancelableSnackBar.make(null, context, R.string.error_empty_phone, Snackbar.LENGTH_SHORT).show();
        } else {
            context.startActivity(new Intent(context, MakeCallActivity.class).putExtra("phone", phone));
        }
    }

    public static void goToMapRoute(Context context, float latitude, float longitude) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale. %f prints six
        // decimals, so 52.5f and 4.25f give daddr=52.500000,4.250000.
        Uri mapsUri = Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?f=d&daddr=%f,%f", latitude, longitude));
        Intent intent = new Intent(Intent.ACTION_VIEW, mapsUri);

        // The Google Maps app is preferred. If no activity in that package resolves the intent,
        // the package restriction is dropped, so any app that handles the https link, such as a
        // browser, can open it.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
        }

        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * Opens the MuPDF viewer on a local file. The data Uri is built from the bare absolute path
     * with no file scheme, and the share extra follows isMyContent; url and title are passed
     * through unchanged.
     */
    public static void openPdfFile(Context context, File file, String title, String url, boolean isMyContent) {
        Intent pdfIntent = new Intent(context, PdfViewerActivity.class);
        pdfIntent.setAction(Intent.ACTION_VIEW);
        pdfIntent.setData(Uri.parse(file.getAbsolutePath()));
        pdfIntent.putExtra("linkHighLight", true);
        pdfIntent.putExtra("idleEnabled", false);
        pdfIntent.putExtra("horizontalScrolling", true);
        pdfIntent.putExtra("share", isMyContent);
        pdfIntent.putExtra("url", url);
        pdfIntent.putExtra("title", title);
        ((BaseActivity) context).startActivityForResult(pdfIntent, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public static void goToWebSite(Context context, String url) {
        String formattedUrl = (!url.startsWith("http://") && !url.startsWith("https://"))? "http://" + url : url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl));
        startActivity(context, intent);
    }

    /**
     * Opens a mailto compose intent addressed to the encoded email; only the recipient comes from
     * the caller. It goes through the guarded startActivity, so a device without a mail app gets a
     * snackbar instead of an exception.
     */
    public static void writeEmail(Context context, String email) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO)
            .setData(Uri.parse(String.format("mailto:%s?subject=%s &body=%s", Uri.encode(email), Uri.encode(""), Uri.encode("")))
        ));
    }

    /**
     * Shared launcher for intents that may target other apps, and context must be an Activity for
     * the cast. When no activity can handle the intent, the ActivityNotFoundException is caught,
     * an error snackbar is shown and the stack trace is logged.
     */
    private static void startActivity(Context context, Intent intent) {
        try {
            ((Activity) context).startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            CancelableSnackBar.make(null, context, context.getString(R.string.error_activity_not_found), 0).show();
            e.printStackTrace();
        }
    }

    /**
     * Prefixes an action with the runtime package name; package a.b and action SYNC give a.b.SYNC.
     */
    public static String buildCustomIntentAction(Context context, String action) {
        return String.format("%s.%s", context.getPackageName(), action);
    }

    /**
     * Returns false only when an earlier login check is still pending, and in that case nothing is
     * done and the static title is left unchanged. True means the request was accepted, not that a
     * screen has opened.
     */
    public static boolean goToModuleByActionType(int actionType, final Context context, String title, final Bundle bundle) {
        if (isInProgress) return false;
        // Stored before either branch so that goToModule's helpers and their later callbacks can
        // read it through ActivityUnits.title.
        ActivityUnits.title = (title != null)? title : "";

        // returning home and opening notifications need no login check
        if (actionType == 52 || actionType == 53) {
            // These two types skip CheckLoginTask, pass -1 as the user id and never set
            // isInProgress, so they run even while another login check is pending.
            goToModule(context, -1, actionType, title, bundle);
            return true;
        } else {

            // Set before the task starts so that a second tap during the check returns false at
            // the top of this method.
            isInProgress = true;
            new CheckLoginTask(context) {
                // Clears the guard before navigating, then forwards the user id, action type and
                // title this callback receives to goToModule, together with the captured bundle.
                @Override
                protected void onGoToModule(int currentUserId, int actionType, String title) {
                    isInProgress = false;
                    goToModule(context, currentUserId, actionType, title, bundle);
                }
                // The cancel and dialog-shown callbacks only clear the guard and no navigation
                // follows. If no callback fires at all, the guard stays set and later dispatches
                // return false.
                @Override
                protected void onUserCancelLogin() {
                    isInProgress = false;
                }
                @Override
                protected void onLoginDialogShown() {
                    isInProgress = false;
                }
            }.safeExecute(actionType);
            return true;
        }
    }

    /**
     * Runs on the calling thread with one helper acquired up front for the config lookups. The
     * finally below releases it as soon as the switch returns, which is before any async task
     * started by a case completes, and none of those callbacks touch it. Most cases send an
     * analytics hit with the title parameter but label the screen with the static
     * ActivityUnits.title.
     */
    @SuppressWarnings("RedundantCast")
    private static void goToModule(Context context, int currentUserId, int actionType, String title, Bundle bundle) {
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Intent intent;
        try {
            switch (actionType) {
                // Action types 19, 20 and 21 open the first content page stored for that action
                // type, looked up on a background thread.
                case 19:
                    showContentPageByActionType(context, actionType, title);
                    break;
                case 20:
                    showContentPageByActionType(context, actionType, title);
                    break;
                case 21:
                    showContentPageByActionType(context, actionType, title);
                    break;
                // Types 22 to 24 each read a different web container URL from config and open it
                // in WebViewActivity.
                case 22:
                    goToWebSiteByUrl(context, sqLiteDataHelper, ConfigUnits.getString(sqLiteDataHelper, "webContainer1"), title);
                    break;
                case 23:
                    goToWebSiteByUrl(context, sqLiteDataHelper, ConfigUnits.getString(sqLiteDataHelper, "webContainer2"), title);
                    break;
                case 24:
                    goToWebSiteByUrl(context, sqLiteDataHelper, ConfigUnits.getString(sqLiteDataHelper, "webContainer3"), title);
                    break;
                // Type 25 dials the configured call number; an empty number only shows a snackbar.
                case 25:
                    sendGoogleAnalytics(context, title);
                    makeCall(context, ConfigUnits.getString(sqLiteDataHelper, "callNumber"));
                    break;
                // Types 33, 34, 37, 38 and 28 all open ContentListActivity filtered by their own
                // action type.
                case 33:
                    goToContentListByActionType(context, actionType, title);
                    break;
                case 34:
                    goToContentListByActionType(context, actionType, title);
                    break;
                case 37:
                    goToContentListByActionType(context, actionType, title);
                    break;
                case 38:
                    goToContentListByActionType(context, actionType, title);
                    break;
                case 28:
                    goToContentListByActionType(context, actionType, title);
                    break;
                // Type 39 chooses the poll screen from the event's poll count. None shows
                // nothing_to_show, exactly one opens PollActivity only if that poll is visible,
                // and two or more open PollsActivity. The event id is the bundle's event_id, or 0
                // when there is no bundle or no key.
                case 39:
                    sendGoogleAnalytics(context, title);
                    int eventId = (bundle != null) ? bundle.getInt("event_id", 0) : 0;
                    List<PollModel> pollModels = (List<PollModel>) sqLiteDataHelper.getPollDao().queryForEq("eventId", eventId);
                    if (pollModels.size() == 0) {
                        CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                        return;
                    } else if (pollModels.size() == 1) {
                        if (pollModels.get(0).isVisible()) {
                            intent = new Intent(context, PollActivity.class);
                        } else {
                            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        intent = new Intent(context, PollsActivity.class);
                    }
                    if (intent != null) {
                        // The whole caller bundle, event_id included, is copied so the poll
                        // screens receive the same extras.
                        if (bundle != null) intent.putExtras(bundle);
                        ((BaseActivity) context).startActivityForResult(intent, 0);
                    }
                    break;
                // Types 1 and 50 go straight to the activity named in LFModel.TABLE.
                case 1:
                    startActivityByActionType(context, actionType, bundle, title);
                    break;
                case 50:
                    startActivityByActionType(context, actionType, bundle, title);
                    break;
                case 51:
                case 60:
                    // nothing to open for these types
                    break;
                case 52:
                    returnHome(context, title);
                    break;
                // Type 54 opens a route to the destination coordinates stored as floats in config.
                case 54:
                    goToMapRoute(context, ConfigUnits.getFloat(sqLiteDataHelper, "routeDestLatitude"),
                        ConfigUnits.getFloat(sqLiteDataHelper, "routeDestLongitude"));
                    break;
                // For type 5, favourite news is refreshed first when personal news is enabled in
                // config and the user is externally logged in. The activity is then started only
                // in the task's onPostExecute, after the dialog is dismissed; otherwise it is
                // started at once.
                case 5:
                    if (ConfigUnits.getBoolean(sqLiteDataHelper, "personalNewsEnabled") && Settings.get().getBoolean("externallyLoggedIn")) {
                        final CustomProgressDialog progressDialog = new CustomProgressDialog(context);
                        new FetchFavoriteNewsTask(context, false) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                progressDialog.dismiss();
                                startActivityByActionType(context, actionType, bundle, title);
                            }
                        }.execute();
                    } else {
                        startActivityByActionType(context, actionType, bundle, title);
                    }
                    break;
                case 55:
                    goToSuggestAndSwipe(context, currentUserId, title);
                    break;
                // Type 53 builds a fresh bundle with open_notifications set to true and then
                // copies the caller's bundle over it, so a caller value wins: a bundle holding
                // open_notifications=false yields false.
                case 53:
                    Bundle b = new Bundle();
                    b.putBoolean("open_notifications", true);
                    if(bundle != null)b.putAll(bundle);
                    startActivityByActionType(context, actionType, b, title);
                    break;
                // Type 65 fetches the bucket list and opens BucketsActivity in onPostExecute
                // whatever the task's Boolean result, with my_buckets set and the user id from the
                // login check.
                case 65:
                    sendGoogleAnalytics(context, title);
                    new GetBucketListTask(context, currentUserId) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            ((BaseActivity) context).startActivityForResult(new Intent(context, BucketsActivity.class)
                                .putExtra(TITLE, ActivityUnits.title)
                                .putExtra("my_buckets", true)
                                .putExtra("user_id", currentUserId), 0);
                        }
                    }.execute();
                    break;
                // Type 76 refreshes the teams first and opens the mapped activity once the task
                // finishes.
                case 76:
                    sendGoogleAnalytics(context, title);
                    new GetTeamsTask(context, true) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            startActivityByActionType(context, actionType, bundle, title);
                        }
                    }.execute();
                    break;
                // Types 63 and 62 do nothing while UpdateChatsLoader is already running. Otherwise
                // the prepared intent is handed to the loader's startProcess instead of being
                // started here.
                case 63:
                    if(!UpdateChatsLoader.getInstance().isInProgress()) {
                        intent = new Intent(context, MessagesActivity.class);
                        intent.putExtra(TITLE, ActivityUnits.title);
                        intent.putExtra("analytics_title", title);
                        if (bundle != null) intent.putExtras(bundle);
                        UpdateChatsLoader.getInstance().startProcess(context, true, intent, true);
                    }
                    break;
                case 62:
                    if(!UpdateChatsLoader.getInstance().isInProgress()) {
                        intent = new Intent(context, ParticipantsUsersActivity.class);
                        intent.putExtra(TITLE, ActivityUnits.title);
                        intent.putExtra("analytics_title", title);
                        if (bundle != null) intent.putExtras(bundle);
                        UpdateChatsLoader.getInstance().startProcess(context, true, intent, true);
                    }
                    break;
                // Type 73 shows the interaction code dialog with no error text. The helper passed
                // in is only used while the dialog is built, before the finally below releases it.
                case 73:
                    showInteractionsDialog(context, null, sqLiteDataHelper);
                    break;
                // Type 71 loads the user's content first and opens the mapped activity when the
                // task completes.
                case 71:
                    sendGoogleAnalytics(context, title);
                    new GetMyContentTask(context, true) {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            startActivityByActionType(context, actionType, bundle, title);
                        }
                    }.execute();
                    break;
                // Type 1006 loads the user's gallery and then opens UserGalleryListActivity with
                // plain startActivity. The user id comes from UsersUtils.getCurrentUserId, not
                // from the login check.
                case 1006:
                    sendGoogleAnalytics(context, title);

                    new UserGalleryTask(context, UserGalleryTask.Type.GET_MY, 0, null, null, true) {
                        @Override
                        protected void onPostExecute(Result result) {
                            super.onPostExecute(result);

                            context.startActivity(new Intent(context, UserGalleryListActivity.class)
                                    .putExtra("user_id", UsersUtils.getCurrentUserId()));
                        }
                    }.execute();
                    break;
                // Any other action type is resolved by class name through LFModel.TABLE, so it
                // must have an entry there.
                default:
                    startActivityByActionType(context, actionType, bundle, title);
                    break;
            }
        } finally {
            // Balances the getHelper call at the top. OpenHelperManager counts references, so each
            // get needs exactly one release.
            if (sqLiteDataHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Shows a non-cancelable dialog that asks for an interaction code in a password-style field.
     * The field is prefilled with the last code that matched and shows error under it when one is
     * given. The OK button looks the code up; a miss or an empty entry reopens this dialog with
     * interactions_error, so the user can retry or press cancel.
     */
    public static void showInteractionsDialog(final Context context, String error, final SQLiteDataHelper sqLiteDataHelper) {
        String cachedCode = Settings.get().getString("interaction_code");
        final TextInputLayout textInputLayout = new TextInputLayout(context);
        // getDimension returns pixels as a float and the int cast truncates, so 16.8 becomes 16.
        int padding = (int) context.getResources().getDimension(R.dimen.base_margin);
        textInputLayout.setPadding(padding, 0, padding, 0);
        final TextInputEditText editText = new TextInputEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (!TextUtils.isEmpty(error)) textInputLayout.setError(error);
        if (!TextUtils.isEmpty(cachedCode)) editText.setText(cachedCode);
        // The passed helper is used here, synchronously, to read the interactive color and not
        // after this method returns.
        ViewUtils.initEditText(editText, LFUtils.getInteractiveColor(sqLiteDataHelper));
        textInputLayout.addView(editText);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
            .setTitle(R.string.interactions_title)
            .setMessage(R.string.interactions_message)
            .setNegativeButton(R.string.cancel, null)
            .setView(textInputLayout)
            .setCancelable(false);

        // The click handler acquires its own helper because the one passed in may already have
        // been released by the caller's finally by the time the user presses OK.
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

                try {
                    String code = editText.getText().toString();

                    if (!TextUtils.isEmpty(code)) {
                        // Looks up the entered code in the current language and asks for the _id
                        // and url columns that are read below.
                        Cursor cursorInteraction = dataHelper.getPreparedQueries().getInteraction(Global.currentLanguage, code, "_id", "url");

                        try {
                            // Only the first matching row is used. The code is cached in Settings
                            // only after it matched, so the next dialog is prefilled with a code
                            // that worked.
                            if (cursorInteraction.moveToFirst()) {
                                Settings.get().putString("interaction_code", code);
                                int id = cursorInteraction.getInt(cursorInteraction.getColumnIndex("_id"));
                                String url = cursorInteraction.getString(cursorInteraction.getColumnIndex("url"));

                                // The WebView title is the localized title value stored for this
                                // row's id in the current language.
                                String label = dataHelper.getPreparedQueries().getLocalizationValue(id, 73,
                                        "title", Global.currentLanguage);

                                ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class)
                                        .putExtra("url", url)
                                        .putExtra("title", label), 0);
                            } else {
                                // Reopens the dialog with the error. dataHelper is still held at
                                // this point and is used only while the new dialog is built,
                                // before the outer finally releases it.
                                showInteractionsDialog(context, context.getString(R.string.interactions_error), dataHelper);
                            }
                        } finally {
                            // Closed in finally so the cursor is released even when reading a
                            // column throws.
                            cursorInteraction.close();
                        }
                    } else {
                        showInteractionsDialog(context, context.getString(R.string.interactions_error), dataHelper);
                    }
                } finally {
                    if (dataHelper != null)
                        OpenHelperManager.releaseHelper();
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Opens SuggestAndSwipeActivity with the user id from the login check; the title extra is set
     * only when the stored title is non-empty.
     */
    private static void goToSuggestAndSwipe(Context context, int currentUserId, String title) {
        sendGoogleAnalytics(context, title);

        Intent intent = new Intent(context, SuggestAndSwipeActivity.class);
        if (!TextUtils.isEmpty(ActivityUnits.title)) intent.putExtra(TITLE, ActivityUnits.title);
        intent.putExtra("current_user_id", currentUserId);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * Builds an explicit component from the table: the class name is the runtime package name,
     * then .activities., then element 1 of the LFModel.TABLE entry, so package a.b and entry name
     * X give a.b.activities.X. The entry must exist, because its array is indexed directly.
     */
    private static void startActivityByActionType(Context context, int actionType, @Nullable Bundle bundle, String title) {
        sendGoogleAnalytics(context, title);
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        String className = String.format("%s.activities.%s", packageName, LFModel.TABLE.get(actionType)[1]);
        intent.setComponent(new ComponentName(packageName, className));
        // The title goes in before the bundle, so a bundle that carries its own title key replaces
        // it.
        if (!TextUtils.isEmpty(ActivityUnits.title)) intent.putExtra(TITLE, ActivityUnits.title);
        if (bundle != null) {
            intent.putExtras(bundle);
            // Only for action type 27, the presence of clear_top_flag in the bundle, whatever its
            // value, adds result_update. It also replaces all intent flags with CLEAR_TOP, so the
            // activities above an existing instance are cleared.
            if (actionType == 27 && bundle.containsKey("clear_top_flag")) {
                intent.putExtra("result_update", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * SINGLE_TOP with CLEAR_TOP removes everything above an existing MainActivity and delivers the
     * intent to that instance instead of creating a new one.
     */
    private static void returnHome(Context context, String title) {
        sendGoogleAnalytics(context, title);
        Intent intent = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    private static void showContentPageByActionType(final Context context, int actionType, String title) {
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            // Shadows the method's title parameter. doInBackground fills it from the second
            // execute argument and it is used only for the analytics hit, while the intent's title
            // extra comes from the static ActivityUnits.title.
            private String title;
            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // The title is accepted only when a second argument is present and is a
                    // String; otherwise the field stays null and sendGoogleAnalytics sends
                    // nothing.
                    if (params.length >= 2 && params[1] != null && params[1] instanceof String)
                        title = (String) params[1];
                    // Matches content pages whose actionType column equals the first argument. Any
                    // exception becomes an empty list, so onPostExecute reports nothing_to_show
                    // instead of failing.
                    return sqLiteDataHelper.getContentPagesDAO().queryBuilder().where().eq("actionType", params[0]).query();
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (sqLiteDataHelper != null)
                        OpenHelperManager.releaseHelper();
                }
            }

            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> contentPageModels) {
                // Only the first matching page is opened, even when several pages share the action
                // type.
                if (contentPageModels.size() > 0) {
                    sendGoogleAnalytics(context, title);
                    Intent intent = new Intent(context, ContentPageActivity.class);
                    intent.putExtra("id", contentPageModels.get(0).getId());
                    intent.putExtra("title", ActivityUnits.title);
                    ((BaseActivity) context).startActivityForResult(intent, 0);
                } else {
                    CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.safeExecute(actionType, title);
    }

    /**
     * The analytics hit is sent even when url is empty, and an empty url only shows
     * nothing_to_show.
     */
    private static void goToWebSiteByUrl(Context context, SQLiteDataHelper sqLiteDataHelper, String url, String title) {
        sendGoogleAnalytics(context, title);
        if (!TextUtils.isEmpty(url)) {
            int currentUserId = UsersUtils.getCurrentUserId();
            if (currentUserId != -1) {
                url = url.replace("{0}", String.valueOf(currentUserId));
            }
            ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("title", ActivityUnits.title), 0);
        } else {
            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the analytics hit, then opens ContentListActivity for the given action type, titled
     * with the stored ActivityUnits.title.
     */
    private static void goToContentListByActionType(Context context, int actionType, String title) {
        sendGoogleAnalytics(context, title);
        ((BaseActivity) context).startActivityForResult(new Intent(context, ContentListActivity.class)
            .putExtra("action_type", actionType)
            .putExtra("title", ActivityUnits.title), 0);
    }

    /**
     * Sends one screen-view hit named after title. An Activity is swapped for its Application so
     * the tracker can be fetched from CoreApplication; an empty title, any other context or a null
     * tracker sends nothing.
     */
    public static void sendGoogleAnalytics(Context context, String title) {
        if (!TextUtils.isEmpty(title)) {
            Tracker mTracker = null;
            if (context instanceof Activity) context = ((Activity) context).getApplication();
            if (context instanceof CoreApplication) {
                mTracker = ((CoreApplication) context).getTracker(CoreApplication.TrackerName.APP_TRACKER);
            }
            if (mTracker != null) {
                mTracker.setScreenName(title);
                mTracker.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    /**
     * Same as the bundle variant with no extra extras.
     */
    public static void openFloorMapActivity(Context context, int locationId) {
        openFloorMapActivityWithBundle(context, locationId, null);
    }

    /**
     * Opens the floor map for one location only when the database reports a localized floor for it
     * in the current language, and otherwise returns silently. The id goes in as a one-element
     * booths list, CLEAR_TOP is added, and the caller's bundle goes in last, so its keys override
     * booths.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static void openFloorMapActivityWithBundle(Context context, int locationId, Bundle bundle) {
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            if (sqLiteDataHelper.getPreparedQueries().isFloorLocalizedByLocationId(locationId, Global.currentLanguage)) {
                ArrayList<Integer> integers = new ArrayList<>();
                integers.add(locationId);
                Intent intent = new Intent(context, FloorMapActivity.class)
                    .putExtra("booths", integers)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if(bundle != null) {
                    intent.putExtras(bundle);
                }
                ((BaseActivity) context).startActivityForResult(intent, 0);
            }
        } finally {
            if (sqLiteDataHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }
    /**
     * Overload that leaves navigation allowed and passes no extras.
     */
    public static void showContentPageById(Context context, int id, String title) {
        showContentPageById(context, id, title, false, null);
    }
    /**
     * Looks up the page by _id on a background thread and opens ContentPageActivity with plain
     * startActivity. The bundle is copied first, so the id and title set afterwards replace any
     * same keys in it. An empty title falls back to the page's stored title, and infoPages adds
     * prohibit_navigation.
     */
    public static void showContentPageById(final Context context, int id, final String title, final boolean infoPages, final Bundle bundle) {
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // Any query error yields an empty list, which onPostExecute reports as
                    // nothing_to_show.
                    return sqLiteDataHelper.getContentPagesDAO().queryBuilder().where().eq("_id", params[0]).query();
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (sqLiteDataHelper != null)
                        OpenHelperManager.releaseHelper();
                }
            }

            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> contentPageModels) {
                if (contentPageModels.size() > 0) {
                    Intent intent = new Intent(context, ContentPageActivity.class);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    intent.putExtra("id", contentPageModels.get(0).getId());
                    intent.putExtra("title", TextUtils.isEmpty(title) ? contentPageModels.get(0).getTitle() : title);
                    if (infoPages) {
                        intent.putExtra("prohibit_navigation", true);
                    }

                    context.startActivity(intent);
                } else {
                    CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.safeExecute(id);
    }
    /**
     * Unlike showContentPageById, the bundle is copied after url and title, so a bundle holding
     * either key overrides the arguments. An empty url only shows nothing_to_show.
     */
    public static void goToWebSiteFromContentList(Context context, String url,String title, Bundle bundle) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, WebViewActivity.class)
                    .putExtra("url", url)
                    .putExtra("title", title);
            if(bundle != null) {
                intent.putExtras(bundle);
            }
            ((BaseActivity) context).startActivityForResult(intent, 0);
        } else {
            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands event data to CreateEventInGoogleCalendarActivity. Description and location are added
     * only when non-empty, while title, time zone and both dates are always set, the dates as
     * Serializable extras.
     */
    public static void createEventInGoogleCalendar(Context context, String title, String description, String location, Date startDate, Date endDate, String timeZone) {
        Intent intent = new Intent(context, CreateEventInGoogleCalendarActivity.class);
        intent.putExtra("title", title);
        if(!TextUtils.isEmpty(description)) {
            intent.putExtra("description", description);
        }
        if(!TextUtils.isEmpty(location)){
            intent.putExtra("location",location);
        }
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("timeZone", timeZone);
        context.startActivity(intent);
    }

    /**
     * Reads the link and title stored as view tags, and the view's context must be a BaseActivity
     * for the PDF path. A link containing .pdf anywhere, such as file.pdf?v=2, goes to
     * tryToShowPdf with 1000000 added to fileId, so id 7 is passed as 1000007. Any other non-empty
     * link opens in WebViewActivity with sharing on.
     */
    public static void tryOpenMyContent(View view, int fileId){
        String filePath = String.valueOf(view.getTag(R.id.link));
        String title = String.valueOf(view.getTag(R.id.title));

        if (filePath.contains(".pdf")) {
            ((BaseActivity) view.getContext()).tryToShowPdf(1000000 + fileId, title, filePath, true);
        } else if (!TextUtils.isEmpty(filePath)) {
            view.getContext().startActivity(new Intent(view.getContext(), WebViewActivity.class)
                    .putExtra("url", filePath)
                    .putExtra("title", title)
                    .putExtra("share", true));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // unchanged. The RuntimeException return type lets a call be written after a throw
        // keyword.
        throw (T) thrown;
    }
}
