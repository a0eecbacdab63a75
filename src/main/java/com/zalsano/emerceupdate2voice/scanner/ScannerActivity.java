/*
 * Screen that scans QR codes with a ZXingScannerView and returns the decoded text to its caller as
 * RESULT_OK under SCAN_RESULT_KEY. Decoded results go to ScannerPresentor, which calls back
 * setScannedResult and then close. The camera runs only while the activity is resumed and the
 * preview is not paused. The flags activityResumed, previewPaused and cameraResumed track this so
 * starts and stops are never repeated. Flash, auto-focus and camera id survive recreation through
 * the saved state bundle and are changed from the options menu.
 */
package com.zalsano.emerceupdate2voice.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.google.zxing.BarcodeFormat;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends BaseActivity implements ScannerActivityView,
		CameraSelectorDialogFragment.CameraSelectorDialogListener  {

	private static final String FLASH_STATE = "FLASH_STATE";
	private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
	private static final String CAMERA_ID = "CAMERA_ID";
	private ZXingScannerView scannerView;
	private boolean mFlash;
	private boolean mAutoFocus;
	/**
	 * Passed to startCamera until a camera is chosen; the camera selector matches no row for it
	 * and checks index 0.
	 */
	private int mCameraId = -1;
	private ScannerPresentor presentor;
	public static String SCAN_RESULT_KEY = "scan_result_key";
	private boolean activityResumed = false;
	private boolean cameraResumed = false;

	@Override
	public int getContentViewId() {
		return R.layout.activity_scanner;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void pausePreview() {
		// Set before stopping so that a later onResume does not restart the camera while the
		// preview is paused, such as while the camera selector is open.
		previewPaused = true;
		stopCameraIfResumed();
	}

	@Override
	public void resumePreview() {
		previewPaused = false;
		startCameraIfAllowed();
	}

	private void stopCameraIfResumed() {
		if(cameraResumed) {
			scannerView.stopCamera();
			cameraResumed = false;
		}
	}

	private void startCameraIfAllowed() {
		// cameraResumed prevents a second start, and the other two conditions keep the camera off
		// while the activity is paused or the preview is paused.
		if(!cameraResumed && activityResumed && !previewPaused) {
			scannerView.startCamera(mCameraId);
			cameraResumed = true;
		}
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public void onCreate(@Nullable Bundle state) {
		super.onCreate(state);
		scannerView = (ZXingScannerView) findViewById(R.id.scanner_view);
		restoreFromSavedState(state);
		setTitle(getIntent().getStringExtra("title"));
		presentor = new ScannerPresentor(this);
		presentor.initializeView();
		// Only QR codes are decoded; each decoded result reaches the presenter through
		// handleResult.
		scannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));
		scannerView.setResultHandler(presentor);
	}

	@Override
	public void onResume() {
		super.onResume();
		activityResumed = true;
		startCameraIfAllowed();
		// Reapplied on every resume, after the camera start attempt.
		scannerView.setFlash(mFlash);
		scannerView.setAutoFocus(mAutoFocus);
	}

	@Override
	public void onPause() {
		super.onPause();
		activityResumed = false;
		stopCameraIfResumed();
		// Closes any dialogs shown under the scan_results and format_selector tags; closeDialog
		// does nothing when no fragment has the tag.
		closeMessageDialog();
		closeFormatsDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release marks the presenter released and clears its view reference, so a result arriving
		// afterwards is not delivered to this activity.
		presentor.release();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(FLASH_STATE, mFlash);
		state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
		state.putInt(CAMERA_ID, mCameraId);
	}

	private void restoreFromSavedState(@Nullable Bundle state) {
		if(state != null) {
			mFlash = state.getBoolean(FLASH_STATE, false);
			// Defaults used on first launch or when a key is absent: flash off, auto-focus on,
			// camera id -1.
			mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
			mCameraId = state.getInt(CAMERA_ID, -1);
		} else {
			mFlash = false;
			mAutoFocus = true;
			mCameraId = -1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// Titles show the state at menu creation; onOptionsItemSelected updates them on each
		// toggle.
		if(mFlash) {
			menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
		} else {
			menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
		}
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);

		if(mAutoFocus) {
			menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
		} else {
			menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
		}
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);

		menuItem = menu.add(0, R.id.menu_camera_selector, 0, R.string.select_camera);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_flash:
				mFlash = !mFlash;
				if(mFlash) {
					item.setTitle(R.string.flash_on);
				} else {
					item.setTitle(R.string.flash_off);
				}
				scannerView.setFlash(mFlash);
				return true;
			case R.id.menu_auto_focus:
				mAutoFocus = !mAutoFocus;
				if(mAutoFocus) {
					item.setTitle(R.string.auto_focus_on);
				} else {
					item.setTitle(R.string.auto_focus_off);
				}
				scannerView.setAutoFocus(mAutoFocus);
				return true;
			case R.id.menu_camera_selector:
				// The preview is paused before the selector is shown; onCameraSelected, fired by
				// its OK button, resumes it.
				pausePreview();
				CameraSelectorDialogFragment dialog = CameraSelectorDialogFragment.newInstance(this, mCameraId);
				dialog.show(getSupportFragmentManager(), "camera_selector");
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static final String FORMAT_SELECTOR = "format_selector";

	private static final String SCAN_RESULTS = "scan_results";

	private boolean previewPaused;

	public void closeMessageDialog() {
		closeDialog(SCAN_RESULTS);
	}

	public void closeFormatsDialog() {
		closeDialog(FORMAT_SELECTOR);
	}

	public void closeDialog(String dialogName) {
		DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogName);
		if(fragment != null) {
			fragment.dismiss();
		}
	}

	@Override
	public void onCameraSelected(int cameraId) {
		mCameraId = cameraId;
		resumePreview();
		// Flash and auto-focus are reapplied after the camera restarts with the new id.
		scannerView.setFlash(mFlash);
		scannerView.setAutoFocus(mAutoFocus);
	}

	@Override
	public void setScannedResult(String result) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(SCAN_RESULT_KEY, result);
		// Only sets the result; the caller receives it once close finishes the activity.
		setResult(Activity.RESULT_OK,returnIntent);
	}

	@Override
	public void close() {
		finish();
	}
}
