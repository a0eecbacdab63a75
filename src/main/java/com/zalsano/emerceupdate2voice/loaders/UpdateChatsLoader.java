/*
 * Runs a two-step refresh. GetChatsTask runs first, then FetchMMUserRatingsTask runs if requested,
 * and finally the completion intent is launched from the caller's activity. The singleton holds
 * the running tasks, the caller's context and an optional progress dialog. isInProgress is true
 * while either task reference is set, and startProcess throws until both are cleared. Cancelling
 * through cancel or the dialog stops both tasks without launching the intent.
 */
package com.zalsano.emerceupdate2voice.loaders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserRatingsTask;
import com.zalsano.emerceupdate2voice.tasks.GetChatsTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

import java.util.Map;

public class UpdateChatsLoader {
	
	/**
	 * Key of an optional string extra on the completion intent; when present, its value is sent to
	 * analytics before the intent is launched.
	 */
	public static final String ARG_ANALYTICS_TITLE = "analytics_title";
	
	private static UpdateChatsLoader instance;
	
	/* *** Fetch instance and create if necessary *** */
	public static UpdateChatsLoader getInstance() {
		if (instance == null) {
			synchronized (UpdateChatsLoader.class) {
				if (instance == null) {
					instance = new UpdateChatsLoader();
				}
			}
		}
		return instance;
	}
	
	private UpdateChatsLoader() {
	}

	private GetChatsTask getChatsTask;
	private FetchMMUserRatingsTask fetchRatingsTask;
	private Context context;
	private boolean needUpdateRatings;
	private CustomProgressDialog dialog;
	private Intent onCompletionIntent;
	
	public boolean isInProgress() {
		return (getChatsTask != null || fetchRatingsTask != null);
	}
	
	public void cancel() {
		if (getChatsTask != null) {
			getChatsTask.cancel(true);
			getChatsTask = null;
		}
		if (fetchRatingsTask != null) {
			fetchRatingsTask.cancel(true);
			fetchRatingsTask = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Precondition: context must be a BaseActivity whenever onCompletionIntent is non-null,
	 * because startIntent casts it to launch the activity.
	 */
	public void startProcess(final Context context, boolean needUpdateRatings, Intent onCompletionIntent, boolean showProgress) {
		if (isInProgress()) {
			throw new IllegalStateException("Previous request is still being processed");
		}
		this.onCompletionIntent = onCompletionIntent;
		this.context = context;
		this.needUpdateRatings = needUpdateRatings;
		
		if (showProgress) {
			startProgress(context);
		}
		
		getChatsTask = new GetChatsTask(context, false) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The second stage starts before getChatsTask is cleared, so isInProgress stays
				// true across the handoff to the ratings task.
				goSecondStage();
				getChatsTask = null;
			}

			@Override
			protected void onCancelled(Boolean result) {
				super.onCancelled(result);
				getChatsTask = null;
				// A cancelled chat fetch skips the ratings stage and the completion intent.
				resetProcessDismissProgress();
			}
			
		};
		getChatsTask.execute();
	}
	
	private void goSecondStage() {
		if (needUpdateRatings) {
			fetchRatingsTask = new FetchMMUserRatingsTask(context, 0, false, false) {
				protected void onPreExecute() {
					super.onPreExecute();
				};
	
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					
					fetchRatingsTask = null;
					// fetchRatingsTask is cleared before launching, so isInProgress is already
					// false when the next activity starts.
					startIntent(onCompletionIntent);
					resetProcessDismissProgress();
				}
	
				@Override
				protected void onCancelled(Map<String, Object> result) {
					super.onCancelled(result);
					fetchRatingsTask = null;
					resetProcessDismissProgress();
				}
				
			};
			fetchRatingsTask.safeExecute();
		} else {
			startIntent(onCompletionIntent);
			resetProcessDismissProgress();
		}
	}
	
	private void startIntent(Intent startIntent) {
		
		if (startIntent == null) {
			return;
		}
		
		String title = startIntent.getStringExtra(ARG_ANALYTICS_TITLE);
		if (title != null) {
			ActivityUnits.sendGoogleAnalytics(context, title);	
		}
		
		((BaseActivity)context).startActivityForResult(startIntent, 0);
	}
	
	private void startProgress(final Context context) {
		dialog = new CustomProgressDialog(context);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Goes through the singleton so cancelling the dialog stops whichever task is
				// running and drops the dialog reference.
				instance.cancel();
			}
		});
	}
	
	private void resetProcessDismissProgress() {
		// Clears the intent so a later callback cannot launch it; task references are cleared by
		// the callers.
		onCompletionIntent = null;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
