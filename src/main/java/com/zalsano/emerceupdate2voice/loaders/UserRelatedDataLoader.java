/*
 * Refreshes user-related data by running a fixed chain of background tasks one after another:
 * invitations, public events, ratings, matches, users, two notification fetches and teams. Each
 * stage starts the next from its task's onPostExecute. Stages whose feature is off, or that need a
 * user id, pass straight to the next. Feature flags are read once from the database in
 * startLoading, and the busy flag stops a second call from starting a parallel chain until finish
 * clears it. When diffUpdateSuccess is set, a progress notification is posted and advanced at each
 * stage, then switched to a completion message.
 */
package com.zalsano.emerceupdate2voice.loaders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserMatchesTask;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserRatingsTask;
import com.zalsano.emerceupdate2voice.tasks.GetInvitationsTask;
import com.zalsano.emerceupdate2voice.tasks.GetNotificationsTask;
import com.zalsano.emerceupdate2voice.tasks.GetPublicEventsTask;
import com.zalsano.emerceupdate2voice.tasks.GetTeamsTask;
import com.zalsano.emerceupdate2voice.tasks.GetUsersTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Map;

public class UserRelatedDataLoader {
	private static UserRelatedDataLoader instance;

	public static UserRelatedDataLoader getInstance() {
		if (instance == null) {
			synchronized (UserRelatedDataLoader.class) {
				if (instance == null) {
					instance = new UserRelatedDataLoader();
				}
			}
		}
		return instance;
	}

	private UserRelatedDataLoader() {
	}

	private Context context;
	/**
	 * True from startLoading until finish, so calls in between return without starting another
	 * chain.
	 */
	private boolean busy;
	
	private boolean invitationsEnabled;
	private boolean eventsEnabled;
	private boolean suggestAndSwipeEnabled;
	private boolean teamsEnabled;
	private int currentUserId;
	
	private volatile NotificationManager manager;
	private volatile NotificationCompat.Builder builder;
	private boolean diffUpdateSuccess;
	
	public void startLoading(Context context, boolean diffUpdateSuccess) {
		// Stored before the busy check, so a call made while a chain runs still changes whether
		// the remaining stages update the notification and whether stage 2 fetches events.
		this.diffUpdateSuccess = diffUpdateSuccess;
		
		if (busy) {
			return;
		}
		busy = true;
		this.context = context;
		
		// Only the flag reads need the helper; it is released in finally before any task runs,
		// even if a read throws.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			invitationsEnabled = ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled");
			currentUserId = UsersUtils.getCurrentUserId();
			// Each feature counts as enabled when its module is enabled or its id is in the
			// content list.
			eventsEnabled = helper.getPreparedQueries().isModuleEnabled(27) || 
					helper.getPreparedQueries().isContentListContains(27);
			teamsEnabled = helper.getPreparedQueries().isModuleEnabled(76) || 
					helper.getPreparedQueries().isContentListContains(76);
			suggestAndSwipeEnabled = helper.getPreparedQueries().isModuleEnabled(55) || 
					helper.getPreparedQueries().isContentListContains(55);
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		if (diffUpdateSuccess) {
			showNotification();
		}
		
		goStage1();
	}
	
	/**
	 * Stages 0 to 7 advance the progress bar, and stage 8 shows the completion message. Updates
	 * are skipped until the background thread in showNotification has posted its notification
	 * and then set builder and manager, so early stages may post nothing.
	 */
	private void updateNotification(int stage) {
		if (!diffUpdateSuccess || builder == null || manager == null) {
			return;
		}
		if (stage == 8) {
			String finishMessage = context.getString(R.string.update_complete);
			builder.setProgress(0, 0, false)
			.setContentText(finishMessage)
			.setContentTitle(context.getString(R.string.app_name))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(finishMessage));
			Intent resultIntent = new Intent();
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(2020, PendingIntent.FLAG_UPDATE_CURRENT);

	        builder.setContentIntent(resultPendingIntent);
			// Uses the same tag and id as the other notify calls, so each update replaces the one
			// notification instead of adding another.
			manager.notify(String.valueOf("pSSXv7ZNVVOHzPW2"), 2020, builder.build());
		} else {
			// Maps stages 0 to 7 onto the last 30 percent of the bar, after the 70 set at first
			// post; for stage 3, 3 / 7.0 * 30.0 is about 12.86, cast to 12, giving 82, and stage 7
			// gives 100.
			builder.setProgress(100, 70 + (int)(stage / 7.0 * 30.0), false);
			manager.notify(String.valueOf("pSSXv7ZNVVOHzPW2"), 2020, builder.build());
		}
	}
	
	private void showNotification() {
		// The notification is built on a separate thread, and goStage1 starts without waiting for
		// it. The thread works on its own references and hands builder and manager to the stages
		// only once the notification is complete and posted.
		final Context context = this.context;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String message = context.getString(R.string.diff_in_progress);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel notificationChannel = new NotificationChannel(
							context.getString(R.string.default_notification_channel_id), "Name", NotificationManager.IMPORTANCE_DEFAULT);
					manager.createNotificationChannel(notificationChannel);
					builder = new NotificationCompat.Builder(context, notificationChannel.getId());
				} else {
					builder = new NotificationCompat.Builder(context);
				}
				builder.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(context.getString(R.string.diff_updating, context.getString(R.string.app_name)))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setContentText(message)
						.setAutoCancel(true);
				builder.setProgress(100, 70, false);
				
				manager.notify(String.valueOf("pSSXv7ZNVVOHzPW2"),
						2020, builder.build());
				UserRelatedDataLoader.this.manager = manager;
				UserRelatedDataLoader.this.builder = builder;
			}
		}).start();
	}
	
	private void goStage1() {
		updateNotification(0);
		// Invitations are fetched only when enabled and getCurrentUserId did not return -1; on
		// success the INVITATION_NOTIFICATION broadcast is sent before stage 2 begins.
		if (invitationsEnabled && currentUserId != -1) {
			new GetInvitationsTask(context) {

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "INVITATION_NOTIFICATION")));
					goStage2();
				}

				@Override
				protected void onCancelled(Void result) {
					super.onCancelled(result);
					// A cancelled task at any stage jumps to prepareToFinish, skipping the
					// remaining stages but still posting the completion message and broadcasts.
					prepareToFinish();
				}
			}.execute();
		} else {
			goStage2();
		}
	}
	
	private void goStage2() {
		updateNotification(1);
		// Public events are fetched only after a successful diff update, unlike the other stages.
		if (eventsEnabled && diffUpdateSuccess) {
			new GetPublicEventsTask(context) {

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					goStage3();
				}

				@Override
				protected void onCancelled(Boolean result) {
					super.onCancelled(result);
					prepareToFinish();
				}
			}.execute();
		} else {
			goStage3();
		}
	}
	
	private void goStage3() {
		updateNotification(2);
		// Stages 3 and 4 share the suggestAndSwipeEnabled flag: ratings are fetched first, then
		// matches.
		if (suggestAndSwipeEnabled) {
			new FetchMMUserRatingsTask(context, 0, false, false) {

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					goStage4();
				}

				@Override
				protected void onCancelled(Map<String, Object> result) {
					super.onCancelled(result);
					prepareToFinish();
				}
			}.safeExecute();
		} else {
			goStage4();
		}
	}
	
	private void goStage4() {
		updateNotification(3);
		if (suggestAndSwipeEnabled) {
			new FetchMMUserMatchesTask(context) {

				@Override
				protected void onPostExecute(List<Integer> result) {
					super.onPostExecute(result);
					goStage5();
				}

				@Override
				protected void onCancelled() {
					prepareToFinish();
				}

			}.safeExecute();
		} else {
			goStage5();
		}
	}
	
	private void goStage5() {
		updateNotification(4);
		// Users and the first notifications fetch run unconditionally.
		new GetUsersTask(context, false) {

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				goStage6();
			}

			@Override
			protected void onCancelled() {
				prepareToFinish();
			}
		}.execute();
	}

	private void goStage6() {
		updateNotification(5);
		new GetNotificationsTask(context, false, false, null) {

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				goStage7();
			}

			@Override
			protected void onCancelled() {
				prepareToFinish();
			}
		}.execute();
	}
	
	private void goStage7() {
		updateNotification(6);
		if (currentUserId != -1) {
			// This fetch differs from stage 6 only in its third argument and runs only when
			// getCurrentUserId returned something other than -1.
			new GetNotificationsTask(context, false, true, null) {

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					goStage8();
				}

				@Override
				protected void onCancelled() {
					prepareToFinish();
				}
			}.execute();
		} else {
			goStage8();
		}
	}

	private void goStage8() {
		updateNotification(7);
		if (teamsEnabled) {
			new GetTeamsTask(context, false) {

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Both outcomes of the last task end the chain the same way.
					prepareToFinish();
				}

				@Override
				protected void onCancelled() {
					prepareToFinish();
				}
			}.execute();
		} else {
			prepareToFinish();
		}
	}
	
	private void prepareToFinish() {
		updateNotification(8);

		// Both broadcasts are sent whether the chain completed or was cancelled.
		context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "MATCHED_USERS_NOTIFICATION")));
		context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "action_diff_update")));
		
		finish();
	}
	
	private void finish() {
		// Dropping the context and clearing busy lets the next startLoading begin a fresh chain;
		// builder and manager are not reset and carry over to that chain.
		context = null;
		busy = false;
	}
}
