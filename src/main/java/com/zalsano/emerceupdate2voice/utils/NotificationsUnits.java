/*
 * Turns push-data actions into something the user sees and maps stored detail actions to screens.
 * processDataNotification maps an action type to one of the MODE_* codes and packs it, with the
 * URL, page id, title and message, into an Intent for NotificationActivity. For a content page it
 * first checks the database and swaps in a DialogActivity message when the page is missing or
 * hidden. The intent is then either started at once or wrapped in a system notification. showInfo
 * dispatches on the same MODE_* codes, and buildContentIntent returns a details-screen Intent only
 * after a database query finds the item.
 */
package com.zalsano.emerceupdate2voice.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.AuctionDetails;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ContentPageActivity;
import com.zalsano.emerceupdate2voice.activities.DialogActivity;
import com.zalsano.emerceupdate2voice.activities.ExhibitorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.NewsDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.NotificationActivity;
import com.zalsano.emerceupdate2voice.activities.NoveltyDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.PollActivity;
import com.zalsano.emerceupdate2voice.activities.PollsActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.TimeLineActivity;
import com.zalsano.emerceupdate2voice.activities.TimeLineMessageDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewActivity;
import com.zalsano.emerceupdate2voice.adapters.TimeLineCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.ActionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ImageDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

public class NotificationsUnits {

    /**
     * Extra keys under which processDataNotification stores its values on the intent it builds.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String URL = "url";
    public static final String MODE = "mode";
    public static final String CONTENT_PAGE_ID = "contentPageId";

    /**
     * Mode codes written by processDataNotification; showInfo switches on the same values.
     */
    public static final int MODE_IMAGE = 1001;
    public static final int MODE_VIDEO = 1002;
    public static final int MODE_WEB = 1003;
    public static final int MODE_CONTENT_PAGE = 1004;


    /**
     * actionId is used as both the notification id and the PendingIntent request code. When
     * isSilent is false, the activity is always started directly and no notification is posted.
     */
    public static void processDataNotification(Context context, int actionType, int actionId, String url, int pageId, String pageTitle, String message, boolean isSilent, boolean isInForeground) {
        // Stays -1 for any action type outside the four handled ones. The intent is still built
        // and sent with mode -1, and showInfo has no case for it.
        int mode = -1;
        if (actionType == ActionModel.ActionType.ACTION_LOAD_URL.get()) {
            mode = MODE_WEB;
        } else if (actionType == ActionModel.ActionType.ACTION_PLAY_VIDEO.get()) {
            mode = MODE_VIDEO;
        } else if (actionType == ActionModel.ActionType.ACTION_SHOW_IMAGE.get()) {
            mode = MODE_IMAGE;
        } else if (actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get()) {
            mode = MODE_CONTENT_PAGE;
        }

        Intent intApp = new Intent(context, NotificationActivity.class)
                .putExtra(MODE, mode)
                .putExtra(URL, url)
                .putExtra(CONTENT_PAGE_ID, pageId)
                .putExtra(TITLE, pageTitle)
                .putExtra(MESSAGE, message);

        if (mode == MODE_CONTENT_PAGE) {
            // Every getHelper is paired with the releaseHelper in the finally block, so the helper
            // is released even when the query throws.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                ContentPageModel pageModel = dbHelper.getContentPagesDAO().queryForId(pageId);
                // A missing or invisible page replaces the whole intent, dropping the mode extras.
                // The database label is used when it is non-empty; otherwise the nothing_to_show
                // resource is used.
                if (pageModel == null || !pageModel.isVisible()) {
                    String msg = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
                    intApp = new Intent(context, DialogActivity.class)
                            .putExtra("positiveButton", context.getString(R.string.ok))
                            .putExtra("message", TextUtils.isEmpty(msg) ? context.getString(R.string.nothing_to_show) : msg);
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        // Starts the activity right away if the push is not silent, or BaseActivity.isActive is
        // set, or the caller reports the app is in the foreground. Only a silent push for an
        // inactive, background app reaches the notification branch.
        if (!isSilent || BaseActivity.isActive || isInForeground) {
            // NEW_TASK is needed because context here need not be an Activity.
            intApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intApp);
        } else {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;
            // From Android O on, a notification must name a channel, so the channel is created
            // before the builder that refers to its id. Older versions use the channel-less
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), "Name", NotificationManager.IMPORTANCE_DEFAULT);
                mgr.createNotificationChannel(notificationChannel);
                builder = new NotificationCompat.Builder(context, notificationChannel.getId());
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(pageTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Parent activities are added only when the intent names an explicit component, so
            // Back from the opened screen goes through that parent chain.
            if (intApp.getComponent() != null) {
                stackBuilder.addParentStack(intApp.getComponent());
            }
            stackBuilder.addNextIntent(intApp);
            // Pending intents with the same actionId share a request code, and FLAG_UPDATE_CURRENT
            // replaces their extras with this intent's. Distinct ids keep separate pending
            // intents.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(actionId, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);

            int id = actionId;
            // A later push with the same actionId replaces this notification instead of adding a
            // second one.
            mNotificationManager.notify(id, builder.build());

            // A custom broadcast is sent after every posted notification, using the action name
            // from ActivityUnits.buildCustomIntentAction.
            context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "notifications_broadcast")));
        }
    }

    /**
     * Accepts exactly the four action types that processDataNotification maps to a mode. Any other
     * type returns false.
     */
    public static boolean isDataNotification(int actionType) {
        return actionType == ActionModel.ActionType.ACTION_LOAD_URL.get() || actionType == ActionModel.ActionType.ACTION_PLAY_VIDEO.get() || actionType == ActionModel.ActionType.ACTION_SHOW_IMAGE.get() || actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get();
    }

    /**
     * Lets checked exceptions from the DAO queries escape without a throws clause. The method
     * returns null for an unhandled type, or when the queried item is missing or not visible.
     */
    @SneakyThrows
    public static Intent buildContentIntent(Context context, String title, int detailsActionType, String detailsActionValue) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

        Set<Integer> categories = new HashSet<>();
        Cursor cursor = null;
        Intent contentIntent = null;
        // Stays -1 only for type 22, whose value is a URL and never parsed.
        int id = -1;

        // type 22 carries a URL instead of a numeric id
        if (detailsActionType != 22) {
            // A non-numeric value throws NumberFormatException here, before any query runs.
            id = Integer.valueOf(detailsActionValue);
            // The one-element set is passed as the filter set to the list queries below. A first
            // row in the result is taken to mean the item can be shown.
            categories.add(id);
        }

        try {
            switch (detailsActionType) {
                case 1:
                    ProgramModel programModel = dbHelper.getProgramsDAO().queryForId(id);
                    if (programModel != null && programModel.isVisible()) {
                        contentIntent = new Intent(context, ProgramDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 2:
                    cursor = dbHelper
                            .getPreparedQueries()
                            .getExhibitors(Global.currentLanguage, 0, false, categories, null, false, "_id");
                    // Only whether a first row exists is checked; nothing is read from the cursor.
                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, ExhibitorDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 5:
                    cursor = dbHelper.getPreparedQueries()
                            .getNews(
                                    5,
                                    0,
                                    false,
                                    true,
                                    ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled"),
                                    Global.currentLanguage,
                                    categories,
                                    null,
                                    "_id"
                            );

                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, NewsDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 9:
                    cursor = dbHelper.getPreparedQueries()
                            .getAuctions(
                                    Global.currentLanguage,
                                    categories,
                                    null,
                                    null,
                                    "A._id"
                            );
                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, AuctionDetails.class)
                                .putExtra("id", id);
                    }
                    break;
                case 13:
                    cursor = dbHelper.getPreparedQueries()
                            .getNovelties(Global.currentLanguage, false, null, categories, null, null, "_id");
                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, NoveltyDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 19:
                    ContentPageModel pageModel = dbHelper.getContentPagesDAO().queryForId(id);
                    if (pageModel != null && pageModel.isVisible()) {
                        contentIntent = new Intent(context, ContentPageActivity.class)
                                .putExtra("id", id)
                                .putExtra("title", title);
                    }
                    break;
                // Returns directly, but the finally block still runs and releases the helper. An
                // empty value yields null rather than a web view with no URL.
                case 22:
                    if (TextUtils.isEmpty(detailsActionValue)) {
                        return null;
                    }
                    contentIntent = new Intent(context, WebViewActivity.class)
                            .putExtra("url", detailsActionValue)
                            .putExtra("title", title);
                    return contentIntent;
                case 39:
                    cursor = dbHelper.getPreparedQueries()
                            .getPolls(Global.currentLanguage, id, -1, -1, null, false, false, false, 0, "_id");
                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, PollActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                // The current user id is passed to the timeline query along with the filter set.
                case 66:
                    int userId = UsersUtils.getCurrentUserId();
                    cursor = dbHelper
                            .getPreparedQueries()
                            .getTimeLineMessages(userId, false, false, categories, null, 0, TimeLineCursorAdapter.COLUMNS);

                    // On a hit, the event id is read from the first row. With no row the plain
                    // timeline list opens instead, so this type never yields null.
                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, TimeLineMessageDetailsActivity.class)
                                .putExtra("id", id)
                                .putExtra("event_id", cursor.getInt(cursor.getColumnIndex("eventId")));
                    } else {
                        contentIntent = new Intent(context, TimeLineActivity.class);
                    }
                    break;
                // The id goes in the second id slot of getPolls rather than the first used by type
                // 39, and is passed on as "seriesId".
                case 69:
                    cursor = dbHelper.getPreparedQueries()
                            .getPolls(Global.currentLanguage, -1, id, -1, null, false, false, false, 0, "_id");
                    if (cursor.moveToFirst()) {
                        contentIntent = new Intent(context, PollsActivity.class)
                                .putExtra("seriesId", id);
                    }
                    break;
            }
        } finally {
            // At most one cursor is opened, since a single case runs. It is closed here on every
            // path, including exceptions.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return contentIntent;
    }

    /**
     * The video branch casts context to BaseActivity, so callers showing MODE_VIDEO must pass a
     * BaseActivity. Any mode other than the four codes does nothing.
     */
    public static void showInfo(Context context, int mode, String titleStr, String url, int pageId, DialogInterface.OnCancelListener cancelListener) {
        switch (mode) {
            case MODE_IMAGE:
                // The dialog is constructed and not kept here.
                new ImageDialog(context, url, 0, cancelListener, false, false, false, null, 0);
                break;
            case MODE_VIDEO: {
                String videoUrl = getYouTubeId(Uri.parse(url));
                int i = videoUrl.indexOf('?');
                if (i >= 0) {
                    videoUrl = videoUrl.substring(0, i);
                }
                Intent video = new Intent(context, VideoActivity.class)
                        .putExtra("identifier", videoUrl);
                ((BaseActivity) context).startActivityForResult(video, 0);
                break;
            }
            case MODE_WEB: {
                Intent intWeb = new Intent(context, WebViewActivity.class)
                        .putExtra("url", url)
                        .putExtra("title", titleStr);

                context.startActivity(intWeb);
                break;
            }
            case MODE_CONTENT_PAGE:
                // Content pages are opened through ActivityUnits by page id, not from the title
                // passed in.
                ActivityUnits.showContentPageById(context, pageId, null);
                break;
        }
    }

    private static String getYouTubeId(Uri uri) {
        String id = uri.getQueryParameter("v");
        if (id == null) {
            String[] parts = uri.toString().split("/");
            id = parts[parts.length - 1];
        }
        return id;
    }
}
