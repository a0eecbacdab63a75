/*
 * Hosts a location picker fragment and returns the chosen id to the caller. A pick finishes with
 * RESULT_OK and the id under LOCATION_ID_RESULT, while going back or leaving the screen finishes
 * with RESULT_CANCELED; both outcomes start from the inherited result intent.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.SelectLocationFragment;

public class SelectLocationActivity extends BaseActivity implements SelectLocationFragment.LocationSelectionListener {

	public static final String LOCATION_IDS = "location_ids";
	public static final String LOCATION_ID_RESULT = "selected_location_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.header_stands);
		final SelectLocationFragment fragment = new SelectLocationFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, getResultIntent());
		super.onBackPressed();
	}

	/**
	 * Leaving the screen without finishing it, for example by switching apps, also cancels and
	 * closes it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (!isFinishing()) {
			setResult(RESULT_CANCELED, getResultIntent());
			finish();
		}
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public void onLocationSelected(final int id) {
		// The inherited result intent may be null, so a fresh intent is used in that case.
		Intent intent = getResultIntent();
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra(LOCATION_ID_RESULT, id);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
	}

	/**
	 * After a data update, the fragment in the container is told to refresh.
	 */
	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
		if (fragment != null && fragment instanceof BaseFragment) {
			((SelectLocationFragment) fragment).update();
		}
	}

}
