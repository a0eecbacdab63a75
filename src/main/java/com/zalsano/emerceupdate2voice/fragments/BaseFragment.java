/*
 * Base for the app's fragments: onAttach keeps the host as a BaseActivity, and the other methods
 * use it, so the fragment must be attached first. Helper access goes through ORMLite's
 * reference-counted OpenHelperManager, so each getHelperInternal call must be paired with one
 * releaseHelperInternal. refreshState, consumeBackEvent, onVisible and onInvisible are no-op hooks
 * for subclasses.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class BaseFragment extends Fragment {

	protected BaseActivity activity;

	public static final String ARG_EVENT_ID = "event_id";

	public static final String ARG_MODE = "mode";

	protected void hideKeyboard() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewUtils.hideSoftKeyboard(BaseFragment.this.getActivity());
			}
		});
	}

	public BaseFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host is not a BaseActivity.
		this.activity = ((BaseActivity) activity);
		super.onAttach(activity);
	}

	public void setTitle(String titlte) {
		this.activity.setTitle(titlte);
	}

	public View getRootView() {
		return getView();
	}

	public void refreshState() {

	}

	protected SQLiteDataHelper getHelperInternal() {
		return OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
	}

	protected void releaseHelperInternal() {
		OpenHelperManager.releaseHelper();
	}

	public boolean consumeBackEvent() {
		return false;
	}

	public void onInvisible() {

	}

	public void onVisible() {

	}

}
