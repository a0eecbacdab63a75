/*
 * Static helpers for the signed-in user's account, timeline moderation and the bucket list, each
 * backed by the shared ORMLite SQLite helper and the app-wide Settings store. Every method that
 * needs the database takes the helper from OpenHelperManager and hands it back in a finally block,
 * so acquire and release stay paired even on early returns. The current user id in Settings, where
 * -1 means nobody is signed in, ties the methods together: deleteCurrentUserData resets it, and
 * the menu and bucket methods compare it with item owners. Server changes run in asynchronous
 * tasks, and the local database is changed only after the task reports success.
 */
package com.zalsano.emerceupdate2voice.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.interfaces.TimeLineMenuInterface;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.models.mainmodels.BucketModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserMatchesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MyContent;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ReactionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.DeleteBucketListItemTask;
import com.zalsano.emerceupdate2voice.tasks.DeleteTimeLineItemTask;
import com.zalsano.emerceupdate2voice.tasks.GetTimeLineMessagesTask;
import com.zalsano.emerceupdate2voice.tasks.SendTimeLineFlagTask;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no state of its own, so every call reads fresh values from Settings and the database.
 */
public class UsersUtils {

    /**
     * Field keys passed to isUserFieldEditable, which looks for them as text inside the configured
     * editable-fields string.
     */
    public static final String KEY_USER_FIRST_NAME_EDITABLE = "firstname";
    public static final String KEY_USER_INSERTION_EDITABLE = "insertion";
    public static final String KEY_USER_LAST_NAME_EDITABLE = "lastname";
    public static final String KEY_USER_COMPANY_EDITABLE = "company";
    public static final String KEY_USER_POSITION_EDITABLE = "position";

    /**
     * Returns -1 when no id was ever stored or after deleteCurrentUserData has reset it; callers
     * use -1 to mean no signed-in user.
     */
    public static int getCurrentUserId() {
        return Settings.get().getInt("current_user_id", -1);
    }

    /**
     * Looks up the single id through the networking-users prepared query and reports whether it
     * returned at least one row; a user missing from the local table gives false even if the id is
     * valid on the server.
     */
    public static boolean checkUserExist(Context context, int user_id) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor c = null;
        try {
            Set<Integer> ids = new HashSet<>(); // the query takes a set of user ids
            ids.add(user_id);
            SQLiteDataHelper.PreparedQueries preparedQueries = helper.getPreparedQueries();
            c = preparedQueries.getNetworkingUsers(-1, false, true, ids, null, null, null, null, null, null, true,
                    false, false, "_id");
            // Only the row count matters here, so no column is read from the cursor.
            if (c.getCount() == 0) {
                return false;
            } else {
                return true;
            }
        } finally {
            // The helper is released before the cursor is closed; both run on every path,
            // including the early returns above.
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Logs the user out locally by clearing session keys in Settings and then deleting or
     * resetting that user's rows, so the next user starts clean. All steps share one try block, so
     * an exception stops the remaining steps after printing its stack trace. Settings changes made
     * before the failure stay in place.
     */
    public static void deleteCurrentUserData(Context context, int currentUserId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The session values (token, login flags, chat and timeline timestamps, gallery) are
            // cleared first, so the app treats the user as logged out even if a later database
            // step fails.
            Settings settings = Settings.get();
            settings.putString("jwt", null);
            settings.putBoolean("externallyLoggedIn", false);
            settings.putBoolean("loggedInToApp", false);
            settings.putString("chats_timestamp", null);
            settings.putString("time_line_check_timestamp", null);
            settings.putString("user_gallery", null);

            // Each downloaded event has its own timeline timestamp key, made by appending the
            // event code to the base key; for code "ABC" the key is
            // "time_line_check_timestampABC".
            List<EventModel> eventsList = helper.getEventsDAO().queryBuilder().where().
                    in("isDownload", true).query();
            for (int i = 0; i < eventsList.size(); i++) {
                settings.putString("time_line_check_timestamp" + "" + eventsList.get(i).getCode(), null);
            }

            settings.putString("user_token", null);
            settings.putBoolean("user_attach_in_beacon_device", true);
            // The more-info option is switched off in place rather than deleted, so the program
            // rows themselves survive the logout.
            List<ProgramModel> programsWithMoreInfoOn = helper.getProgramsDAO().queryBuilder().where().in("moreInfoOptionON", true).query();
            for (int i = 0; i < programsWithMoreInfoOn.size(); i++) {
                ProgramModel programModel = programsWithMoreInfoOn.get(i);
                programModel.setMoreInfoOptionOn(false);
                helper.getProgramsDAO().createOrUpdate(programModel);
            }

            Settings.get().putInt("current_user_id", -1); // reset current user's id in config
            Settings.get().putInt("current_user_qr_id", -1); // reset current user's qr code in config
            Settings.get().putString("current_user_qr_url_id", null); // reset current user's qr code in config
            // The unread count and last chat id are stored as the string "0", not removed, so
            // later reads find a numeric value.
            ConfigUnits.saveToConfig(helper, "unreadChats", "0",
                    true);
            ConfigUnits.saveToConfig(helper, "lastChatId", "0",
                    true);
            helper.deleteNotificationsForUser();
            // delete all chats
            helper.getMessageChatDAO().deleteBuilder().delete();
            // delete all ratings
            DeleteBuilder<MMUserRatingsModel, String> ratingsDeleteBuilder = helper.getMMUserRatingsDAO().deleteBuilder();
            // Ratings and matches are deleted only for the given user id, while chats,
            // invitations, meetings, timeline messages and reactions further down are wiped for
            // everyone.
            ratingsDeleteBuilder.where().eq("this_user", currentUserId);
            ratingsDeleteBuilder.delete();
            // delete all matches
            DeleteBuilder<MMUserMatchesModel, String> matchesDeleteBuilder = helper.getMMUserMatchesDAO().deleteBuilder();
            matchesDeleteBuilder.where().eq("this_user", currentUserId);
            matchesDeleteBuilder.delete();
            // delete all invitations
            helper.getInvitationsDao().deleteBuilder().delete();
            // delete all meetings
            helper.getMeetingsDao().deleteBuilder().delete();
            // delete virtual programs, which was generated from meetings
            DeleteBuilder<ProgramModel, Integer> programsDeleteBuilder = helper.getProgramsDAO().deleteBuilder();
            // Only programs flagged usedForMeetings are removed, so regular programs stay in the
            // database.
            programsDeleteBuilder.where().eq("usedForMeetings", true);
            programsDeleteBuilder.delete();
            // if we have external favorites, clear all favorite programs
            if (ConfigUnits.getBoolean(helper, "externalFavoritesEnabled")) {
                // Favorites are cleared only when the config enables external favorites; otherwise
                // local favorites are kept across users.
                RuntimeExceptionDao<ProgramModel, Integer> programsDAO = helper.getProgramsDAO();
                List<ProgramModel> favoritePrograms = programsDAO.queryBuilder().where().eq("favorite", true).query();
                for (int i = 0; i < favoritePrograms.size(); i++) {
                    ProgramModel element = favoritePrograms.get(i);
                    element.setFavorite(false);
                    programsDAO.createOrUpdate(element);
                }
            }
            RuntimeExceptionDao<MyContent, Integer> myContentDAO = helper.getMyContentDAO();
            List<MyContent> myContents = myContentDAO.queryBuilder().where().eq("isMy", true).query();
            for (int i = 0; i < myContents.size(); i++) {
                MyContent myContent = myContents.get(i);
                myContent.setMy(false);
                // The stored PDF for a content item is keyed by its id plus 1000000, so id 42 maps
                // to 1000042; the file is deleted only if it exists.
                if (FilesUtils.isPdfFileExists(context, 1000000 + myContent.getId())) {
                    FilesUtils.deletePdfFile(context, 1000000 + myContent.getId());
                }
                // The content row is saved with isMy set to false instead of being deleted.
                myContentDAO.createOrUpdate(myContent);
            }
            helper.releaseAllPolls();
            // now delete the user's buckets
            DeleteBuilder<BucketModel, Integer> bucketsDeleteBuilder = helper.getBucketsDAO().deleteBuilder();
            // Buckets are removed by user_id only, so buckets stored under a user token rather
            // than an id are not touched here.
            bucketsDeleteBuilder.where().eq("user_id", currentUserId);
            bucketsDeleteBuilder.delete();

            // delete all time line messages and reactions
            helper.getTimeLineMessagesDAO().deleteBuilder().delete();
            helper.getReactionsDAO().deleteBuilder().delete();

            // reset the user notification timestamp
            ConfigUnits.saveToConfig(helper, "user_notification_timestamp", null, true);
        } catch (Exception e) {
            // Exceptions are swallowed after logging, so callers get no signal that the cleanup
            // was partial.
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }


    /**
     * method for checking if a user is editable a filed firstName, lastName, company, position , insertion
     */
    public static boolean isUserFieldEditable(Context context, String field) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // A field counts as editable when its key appears anywhere in the configured string;
            // with "firstname,lastname", asking for "lastname" returns true and "company" returns
            // false. An empty or missing config makes every field read-only.
            String EDITABLE_FIELDS = ConfigUnits.getString(helper, "networkingEditableFields");
            if (!TextUtils.isEmpty(EDITABLE_FIELDS) && EDITABLE_FIELDS.contains(field)) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Shows the overflow menu for a timeline message (message true) or a reaction (message false).
     * Which entries appear depends on ownership and the flag state of the local row. Each entry
     * then runs its own flow: flag after an optional external login, edit through the listener, or
     * delete on the server and then locally.
     */
    public static void showTimeLineItemMenu(final Context context, View v, final boolean message, final TimeLineMenuInterface listener, final UpdateInterface updateInterface, final int eventId) {
        // The anchor view must carry the item id as an Integer tag; any other tag type makes this
        // cast fail.
        final int itemId = (int) v.getTag();
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        int userId = 0;
        boolean sendFlag = false;
        int currentUserId = 0;
        try {
            currentUserId = getCurrentUserId();
            // The same id is looked up in the messages table or the reactions table depending on
            // the message flag, so the caller must pass the kind that matches the tag.
            if (message) {
                TimeLineMessageModel messageModel = helper.getTimeLineMessagesDAO().queryForId(itemId);
                if (messageModel != null) {
                    sendFlag = !messageModel.isFlagged();
                    userId = messageModel.getUserId();
                } else {
                    // If the local row is gone, no menu is shown; the finally block still releases
                    // the helper.
                    return;
                }
            } else {
                ReactionModel reactionModel = helper.getReactionsDAO().queryForId(itemId);
                if (reactionModel != null) {
                    sendFlag = !reactionModel.isFlagged();
                    userId = reactionModel.getUserId();
                } else {
                    return;
                }
            }

        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // show popup menu and fill it accordingly
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.timeline_item_menu, popup.getMenu());
        // Flagging is offered only for another user's item that is not yet flagged, while edit and
        // delete are offered only for the user's own items. With current user 7, an item by 7
        // shows options 2 and 3, and an unflagged item by 9 shows only option 1.
        popup.getMenu().findItem(R.id.action_menu_option_1).setVisible((sendFlag && currentUserId != userId) ? true : false);
        popup.getMenu().findItem(R.id.action_menu_option_2).setVisible((currentUserId == userId) ? true : false);
        popup.getMenu().findItem(R.id.action_menu_option_3).setVisible((currentUserId == userId) ? true : false);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_menu_option_1:
                        // This helper is taken and released but not queried in this branch.
                        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            // Flagging requires an external login; without one, the login dialog
                            // runs first and flagging happens only after it succeeds, while
                            // cancelling does nothing.
                            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                                final ExternalLoginDialogFragment externalLoginDialogFragment = new ExternalLoginDialogFragment();
                                externalLoginDialogFragment.setListener(new LoginInterface() {
                                    @Override
                                    public void onSuccess(int user_id) {
                                        Settings.get().putBoolean("externallyLoggedIn", true);
                                        // force getting timeline messages
                                        GetTimeLineMessagesTask getTimeLineMessagesTask = new GetTimeLineMessagesTask(context, true, false, eventId) {
                                            @Override
                                            protected void onPostExecute(Boolean success) {
                                                super.onPostExecute(success);
                                                if (updateInterface != null) {
                                                    updateInterface.update();
                                                }
                                                flagTimeLineMessage(context, itemId, message, listener);
                                            }
                                        };
                                        getTimeLineMessagesTask.execute();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                // The context must be a BaseActivity to reach its fragment
                                // manager; any other context type makes this cast fail.
                                externalLoginDialogFragment.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");

                            } else {
                                // An already logged-in user flags straight away, with no refresh.
                                flagTimeLineMessage(context, itemId, message, listener);
                            }

                        } finally {
                            if (helper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        break;
                    case R.id.action_menu_option_2:
                        // Editing needs the network; offline, only a snackbar appears and the
                        // listener is not called.
                        if (Network.isNetworkAvailable(context)) {
                            if (listener != null) {
                                listener.edit(itemId);
                            }
                        } else {
                            CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
                        }

                        break;
                    case R.id.action_menu_option_3:
                        if (Network.isNetworkAvailable(context)) {
                            // The server delete runs first; the local row is removed only once the
                            // task reports success, so a failed request leaves the item visible.
                            new DeleteTimeLineItemTask(context, itemId, message) {
                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);

                                    // The row is deleted by _id from whichever table matches the
                                    // message flag captured when the menu was opened.
                                    if (success) {
                                        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                        try {
                                            // now remove the local time line item
                                            if (message) {
                                                DeleteBuilder<TimeLineMessageModel, Integer> deleteBuilder = helper.getTimeLineMessagesDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            } else {
                                                DeleteBuilder<ReactionModel, Integer> deleteBuilder = helper.getReactionsDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            }

                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (helper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                        // The listener is told about the delete even if the local
                                        // delete threw, because the catch only logs.
                                        if (listener != null) {
                                            listener.delete(itemId);
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
                        }
                        break;
                }

                // Returning true marks every click as handled, including ids that match no case.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sends a flag for the item to the server and, only on success, marks the local message or
     * reaction as flagged and tells the listener, so the local state never runs ahead of the back
     * end.
     */
    private static void flagTimeLineMessage(final Context context, final int itemId, final boolean message, final TimeLineMenuInterface listener) {
        if (Network.isNetworkAvailable(context)) {

            // The true argument always requests setting the flag; this path never unflags.
            SendTimeLineFlagTask sendTimeLineFlagTask = new SendTimeLineFlagTask(context, itemId, true, message) {
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    if (success) {
                        // the flag is set in back-end, so we must update it locally
                        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            if (message) {
                                TimeLineMessageModel messageModel = helper.getTimeLineMessagesDAO().queryForId(itemId);
                                if (messageModel != null) {
                                    messageModel.setFlagged(true);
                                    helper.getTimeLineMessagesDAO().createOrUpdate(messageModel);
                                } else {
                                    // If the local row has vanished since the request, the method
                                    // returns without calling listener.flag, though the helper is
                                    // still released in finally.
                                    return;
                                }
                            } else {
                                ReactionModel reactionModel = helper.getReactionsDAO().queryForId(itemId);
                                if (reactionModel != null) {
                                    reactionModel.setFlagged(true);
                                    helper.getReactionsDAO().createOrUpdate(reactionModel);
                                } else {
                                    return;
                                }
                            }

                        } finally {
                            if (helper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        // now update the ui
                        if (listener != null) {
                            listener.flag();
                        }

                    }

                }
            };
            sendTimeLineFlagTask.execute();
        } else {
            // Offline, nothing is sent and the user sees the network-unavailable snackbar.
            CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
        }

    }


    /**
     * This method deletes bucket from buckets list
     */
    public static void deleteBucketListItem(final Context context, final int goalId, final UpdateInterface updateInterface) {
        // Read once before the dialog opens and captured by the task, so a logout while the dialog
        // is showing does not change which owner is used.
        int currentUserId;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            currentUserId = getCurrentUserId();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // The dialog cannot be dismissed by back or outside taps; the cancel button only closes
        // it, and only the positive button starts the delete.
        new AlertDialog.Builder(context).setTitle(R.string.event_remove_dialog_title).
                setNegativeButton(R.string.cancel, null).setCancelable(false).setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // create task to delete the bucket list item on the backend
                        new DeleteBucketListItemTask(context, goalId, currentUserId) {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                super.onPostExecute(success);
                                // delete from local db
                                if (success && updateInterface != null) {
                                    SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                    try {
                                        DeleteBuilder<BucketModel, Integer> deleteBuilder = helper.getBucketsDAO().deleteBuilder();
                                        // The row must match the goal id and its owner: the user
                                        // id when someone is signed in, otherwise the device's
                                        // user token, for example goal 5 with user 12 deletes only
                                        // where _id is 5 and user_id is 12.
                                        if (currentUserId != -1) {
                                            deleteBuilder.where().in("_id", goalId).and().in("user_id", currentUserId);
                                        } else {
                                            deleteBuilder.where().in("_id", goalId).and().in("userToken", getUserToken());
                                        }
                                        deleteBuilder.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (helper != null) {
                                            OpenHelperManager.releaseHelper();
                                        }
                                    }
                                    updateInterface.update();
                                }
                            }
                        }.execute();
                    }
                }).show();
    }

    /**
     * Returns the device-level token used to own data when nobody is signed in, generating a
     * random UUID on first use and saving it so later calls return the same value.
     */
    public static String getUserToken() {
        String userToken = Settings.get().getString("user_token");
        if (TextUtils.isEmpty(userToken)) {
            // Because deleteCurrentUserData clears the stored token, the first call after a logout
            // makes and saves a new UUID, so items tied to the old token no longer match.
            userToken = UUID.randomUUID().toString();
            Settings.get().putString("user_token", userToken);
        }
        return userToken;
    }

}
