/*
 * Lets the user create or edit one bucket entry: title, description, due date, a star priority
 * from 1 to 5, a status from a seek bar, a private flag and an optional image. onCreate builds the
 * views and fills them from the stored BucketModel when an "id" extra is passed, and from state
 * saved across recreation. The click listeners then update the shared fields priority,
 * dueCalendar, isDueSelected, imageUri and imageChanged. The create button reads those fields to
 * build a new BucketModel and hands it to SendBucketGoalTask. Images come from the camera or the
 * gallery, each through a permission request and an activity result; gallery images are also
 * resized by a background task.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.BucketModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.CheckAndDownloadImageTask;
import com.zalsano.emerceupdate2voice.tasks.SendBucketGoalTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Screen with bucket details - title, description, due date, priority, status and image.
 */
public class BucketDetailsActivity extends BaseActivity {

	/**
	 * Bundle keys under which onSaveInstanceState stores the due date, image URI and priority, so
	 * that onCreate can restore them after recreation.
	 */
	public static final String ARG_DATE = "date";
	public static final String ARG_URI = "uri";
	public static final String ARG_PRIORITY = "priority";

	private EditText title;
	private EditText description;
	private TextView dueView;
	private CheckBox privateItemView;
	private TextView statusView;
	private SeekBar setStatusView;

	private Button create;
	private InputMethodManager inputMethodManager;
	private LinearLayout priorityContainer;

	private int priorityActiveColor;
	private int priorityInActiveColor;

	/**
	 * Id of the logged-in user, sent with the bucket; a -1 from UsersUtils is stored as 0.
	 */
	private int currentUserId;
	/**
	 * Id of the bucket being edited, taken from the "id" extra, or -1 for a new one; it is passed
	 * to SendBucketGoalTask in both cases.
	 */
	private int id;

	/**
	 * Set in onCreate from config; when true, checkFields rejects a bucket whose due date was
	 * never picked.
	 */
	private boolean dueRequired;
	private boolean privateVisible;

	/**
	 * clickDoneDue is set when the user opens the date picker and cleared by the picker's cancel
	 * button, so onDueDateSetListener only applies dates chosen through that dialog. isDueSelected
	 * decides whether saving sends dueCalendar's time or a null due date.
	 */
	private boolean clickDoneDue = false;
	private boolean isDueSelected = false;

	/**
	 * Null until a date is restored, loaded from the model, or the picker is opened.
	 */
	private Calendar dueCalendar;
	private String statusPattern;

	private ImageView image;
	private TextView imageTitle;
	private TextView selectImageView;
	/**
	 * The gallery resize task currently running; a new gallery pick cancels it before starting
	 * another.
	 */
	private GetResizedBitmapFromUri mGetImageTask;
	/**
	 * imageUri points at the local image to upload, or is null when there is none. imageChanged
	 * tells SendBucketGoalTask whether an image was picked, taken or cleared on this screen.
	 */
	private Uri imageUri;
	private boolean imageChanged = false;

	/**
	 * Number of stars selected, from 1 to 5; 0 means none chosen, which checkFields rejects.
	 */
	private int priority = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ARG_URI, imageUri);
		outState.putInt(ARG_PRIORITY, priority);
		// The date is saved only when one was selected; on restore, onCreate treats any saved
		// date as a selected one.
		if (isDueSelected && dueCalendar != null) {
			outState.putSerializable(ARG_DATE, dueCalendar.getTime());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGetImageTask = null;
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable(ARG_URI);
			priority = savedInstanceState.getInt(ARG_PRIORITY);
			// The restored date is copied into a new Calendar after adding the raw offset of the
			// UTC zone.
			Date date = (Date) savedInstanceState.getSerializable(ARG_DATE);
			if (date != null) {
				dueCalendar = Calendar.getInstance();
				dueCalendar.setTime(new Date(date.getTime()
						+ TimeZone.getTimeZone(
								TimeZone.getTimeZone("UTC").getID())
								.getRawOffset()));
			}
		}
		// Keeps the keyboard hidden when the screen opens; showError opens it on purpose for the
		// title field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		priorityInActiveColor = getResources().getColor(
				R.color.favorite_inactive);

		statusPattern = getString(R.string.bucket_status);
		title = (EditText) findViewById(R.id.title);
		title.addTextChangedListener(fieldTextWatcher);
		description = (EditText) findViewById(R.id.description);
		dueView = (TextView) findViewById(R.id.due_date);
		dueView.setOnClickListener(onSelectDueClickListener);
		findViewById(R.id.select_due_date).setOnClickListener(onSelectDueClickListener);

		statusView = (TextView) findViewById(R.id.status);
		setStatusView = (SeekBar) findViewById(R.id.set_status);
		setStatusView.setOnSeekBarChangeListener(statusListener);

		priorityContainer = (LinearLayout) findViewById(R.id.priority_container);
		createPriorityView();

		privateItemView = (CheckBox) findViewById(R.id.private_item);

		create = (Button) findViewById(R.id.create);
		create.setOnClickListener(onCreateClickListener);

		image = (ImageView) findViewById(R.id.image);
		image.setOnClickListener(imageClickListener);
		selectImageView = (TextView) findViewById(R.id.select_image);
		selectImageView.setOnClickListener(imageClickListener);
		imageTitle = (TextView) findViewById(R.id.image_title);

		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			priorityActiveColor = LFUtils.getInteractiveColor(helper);
			setStatusView
					.getProgressDrawable()
					.setColorFilter(priorityActiveColor,
							PorterDuff.Mode.MULTIPLY);
			setStatusView.getThumb().setColorFilter(priorityActiveColor,
					PorterDuff.Mode.SRC_IN);
			ViewUtils.initCheckBox(privateItemView, priorityActiveColor);
			dueRequired = ConfigUnits.getBoolean(helper, "isBucketDueRequired");
			privateVisible = ConfigUnits.getBoolean(helper, "isBucketPrivateEnabled");

			String titleToSet = getIntent().getStringExtra("title");
			if (TextUtils.isEmpty(titleToSet)) {
				titleToSet = LFUtils.getTitle(65, helper);
			}
			setTitle(titleToSet);
			// UsersUtils reports -1 when it has no user; that case is stored as user 0.
			currentUserId = UsersUtils.getCurrentUserId();
			if (currentUserId == -1) {
				currentUserId = 0;
			}
			id = getIntent().getIntExtra("id", -1);
			String tz = ConfigUnits.getString(helper, "eventsTimeZone");

			// Edit mode: the button reads "save changes" and the fields are filled from the stored
			// model, if it still exists.
			if (id != -1) {
				create.setText(R.string.save_changes);
				BucketModel model = helper.getBucketsDAO().queryForId(id);
				if (model != null) {
					title.setText(model.getTitle());
					// The listener is called directly so the status label is filled even when
					// setProgress reports no change, for example when the stored status equals the
					// bar's current progress of 0.
					statusListener.onProgressChanged(setStatusView, model.getStatus(), true);
					setStatusView.setProgress(model.getStatus());
					privateItemView.setChecked(model.isPrivate());
					description.setText(model.getDescription());
					// A non-zero priority restored from saved state takes precedence over the
					// stored one, so a star change made before rotation survives.
					if (priority == 0) {
						setPriority(model.getPriority());
					} else {
						setPriority(priority);
					}
					// An edited bucket starts with isDueSelected true when a date was restored or
					// the model has one. If the model has no due date, dueCalendar holds the
					// current time only as the picker's starting date.
					isDueSelected = dueCalendar != null || model.getDueDate() != null;
					if (dueCalendar != null) {
						dueView.setText(DateUtils.BUCKET_DISPLAY
								.format(dueCalendar.getTime()));
					} else {
						dueCalendar = Calendar.getInstance();
						if (model.getDueDate() != null) {
							dueCalendar
									.setTime(new Date(model
											.getDueDate()
											.getTime()
											+ TimeZone
													.getTimeZone(
															TimeZone.getTimeZone(
																	"UTC")
																	.getID())
													.getRawOffset()));
							// The label is formatted in the events time zone read from config,
							// while dueCalendar holds the shifted time that the picker starts
							// from.
							dueView.setText(DateUtils.getBucketWithTimeZone(tz).format(model.getDueDate()));

						}
					}
					// Records whether a restored local image was shown; if one was, the server
					// download below does not run.
					boolean isImageVisible = false;
					if (imageUri != null) {
						try {
							ImageUtils.ScaledImage scaledImage = ImageUtils
									.getScaledImage(new File(imageUri.getPath()), 150, 150);
							image.setImageBitmap(ImageUtils
									.getBitmapInCorrectOrientation(this, scaledImage.getScaledBitmap(), imageUri));
							updateImageTitle(true);
							setImageVisibility(true);
							imageChanged = true;
							isImageVisible = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Download the stored image when no local one was restored
					final int imageId = model.getImageId();
					// Because && binds tighter than ||, the download runs in two cases: no
					// restored image is shown and the model has a non-zero image id, or the view
					// holds a drawable whose bitmap is null.
					if (!isImageVisible && imageId != 0
							|| image.getDrawable() != null
							&& ((BitmapDrawable) image.getDrawable()).getBitmap() == null) {
						new CheckAndDownloadImageTask(this, imageId, model
								.getImageUrl()) {
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								// On success, the downloaded file becomes imageUri, so the image
								// menu then offers the clear option.
								if (result) {
									try {
										File imageFile = ImageUtils.getImageFile(imageId);
										if (imageFile.exists()) {
											BucketDetailsActivity.this.imageUri = Uri.fromFile(imageFile);
											AsyncImageLoader.displayImage(BucketDetailsActivity.this.image, imageId);
											updateImageTitle(true);
											setImageVisibility(true);
										}
									} catch (NumberFormatException nfe) {
										nfe.printStackTrace();
									}
								}
							}
						}.execute();
					}
				}
			} else {
				// New bucket: the status label starts at 0.
				statusListener.onProgressChanged(setStatusView, 0, true);
				if (dueCalendar != null) {
					isDueSelected = true;
					dueView.setText(DateUtils.BUCKET_DISPLAY.format(dueCalendar.getTime()));
				}
				// Applies the restored priority, or 0 (no stars lit) on a first launch.
				setPriority(priority);
				if (imageUri != null) {
					try {
						ImageUtils.ScaledImage scaledImage = ImageUtils
								.getScaledImage(new File(imageUri.getPath()), 150, 150);
						image.setImageBitmap(ImageUtils
								.getBitmapInCorrectOrientation(this, scaledImage.getScaledBitmap(), imageUri));
						updateImageTitle(true);
						setImageVisibility(true);
						imageChanged = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A drawable without a bitmap means the restored file could not be shown, so
					// the image is cleared.
					if (image.getDrawable() != null &&
							((BitmapDrawable) image.getDrawable()).getBitmap() == null) {
						imageChanged = false;
						clearLogo();
					}
				}
			}
			((View) privateItemView.getParent())
					.setVisibility(privateVisible ? View.VISIBLE : View.GONE);
		} finally {
			// The helper is released even if loading throws.
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String listPermissionsNeeded[], int[] grantResults) {
		// 2018 is the camera request code and 2019 the gallery one, as used by startCameraIntent
		// and startGalleryIntent. A grant calls the same method again, which then checks for the
		// next missing permission; a denial does nothing.
		switch (requestCode) {
			case REQUEST_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCameraIntent();
				}
			}
			break;

			case REQUEST_STORAGE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGalleryIntent();
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 3 is the camera result. The photo was written to the file whose path
		// startCameraIntent stored in imageUri; if the capture is cancelled, that path and the
		// changed flag are reset.
		case 3:
			if (resultCode == RESULT_OK) {
				ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(new File(imageUri.getPath()), 150, 150);
				image.setImageBitmap(ImageUtils
						.getBitmapInCorrectOrientation(this, scaledImage.getScaledBitmap(), imageUri));
				updateImageTitle(true);
				setImageVisibility(true);
			} else {
				imageUri = null;
				imageChanged = false;
			}
			break;

		// Code 4 is the gallery pick. The chosen URI is decoded off the main thread by
		// GetResizedBitmapFromUri with a maximum width of 600, and any earlier decode is cancelled
		// first.
		case 4:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri == null) {
					CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, -1).show();
				} else {
					if (mGetImageTask != null) {
						mGetImageTask.cancel(true);
					}
					mGetImageTask = new GetResizedBitmapFromUri(this,
							600, uri);
					mGetImageTask.execute();
				}
			}
			break;
		}
	}

	/**
	 * Saves the form. It requires a network first, then valid fields, then builds a BucketModel
	 * from the widgets. The model is sent with id (-1 for a new bucket), imageUri and
	 * imageChanged, and the screen closes only when the task reports success.
	 */
	private View.OnClickListener onCreateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Network.isNetworkAvailable(BucketDetailsActivity.this)) {
				CancelableSnackBar.make(getView(), BucketDetailsActivity.this,
							R.string.network_unavailable, 0).show();
				return;
			}
			if (checkFields()) {
				SQLiteDataHelper helper = getHelperInternal(BucketDetailsActivity.this);
				try {
					BucketModel bucket = new BucketModel();
					int status = setStatusView.getProgress();
					bucket.setTitle(title.getText().toString());
					bucket.setStatus(status);
					bucket.setIsPrivate(privateItemView.isChecked());
					bucket.setDescription(description.getText().toString());
					// A null due date is sent when the user never picked one.
					bucket.setDueDate(isDueSelected ? dueCalendar.getTime() : null);
					bucket.setPriority(priority);
					bucket.setUserId(currentUserId);

					new SendBucketGoalTask(BucketDetailsActivity.this, bucket, id, imageUri, imageChanged) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (result) {
								onBackPressed();
							}
						}
					}.execute();
				} finally {
					if (helper != null) {
						releaseHelperInternal();
					}
				}
			}
		}
	};

	private View.OnClickListener onSelectDueClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The picker opens at the existing due date, or at today when none has been set.
			if (dueCalendar == null) dueCalendar = Calendar.getInstance();
			clickDoneDue = true;
			DatePickerDialog dialog = new DatePickerDialog(BucketDetailsActivity.this,
					onDueDateSetListener, dueCalendar.get(Calendar.YEAR),
					dueCalendar.get(Calendar.MONTH),
					dueCalendar.get(Calendar.DAY_OF_MONTH));
			// A custom cancel button is added on KitKat and later; clicking it clears
			// clickDoneDue, so a date-set callback that arrives after cancelling is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickDoneDue = false;
							}
						});
			}
			dialog.show();
		}
	};

	private DatePickerDialog.OnDateSetListener onDueDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (clickDoneDue) {
				isDueSelected = true;
				// Only the year, month and day change; dueCalendar keeps its time of day.
				dueCalendar.set(year, monthOfYear, dayOfMonth);
				dueView.setText(DateUtils.BUCKET_DISPLAY.format(dueCalendar
						.getTime()));
			}
		}
	};

	/**
	 * Checks run in the order title, due date, priority, and the first failure shows its error and
	 * stops. For example, an empty title reports only the title error even when no priority is
	 * set.
	 */
	private boolean checkFields() {
		if (TextUtils.isEmpty(title.getText().toString())) {
			showError(title, R.string.error_title_required);
			return false;
		}
		if (dueRequired && !isDueSelected) {
			showError(R.string.error_due_required);
			return false;
		}
		if (priority == 0) {
			showError(R.string.error_priority_required);
			return false;
		}
		return true;
	}

	private void showError(int messageId) {
		CancelableSnackBar.make(getView(), this, messageId, 0).show();
	}

	/**
	 * Puts the error on the field, focuses it and opens the keyboard, which the window otherwise
	 * keeps hidden.
	 */
	private void showError(EditText editText, int resStringResourceId) {
		editText.setError(getString(resStringResourceId));
		editText.requestFocus();
		inputMethodManager.showSoftInput(editText, 0);
	}

	private SeekBar.OnSeekBarChangeListener statusListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// statusPattern is a format string from resources, filled with the progress value.
			statusView.setText(String.format(statusPattern, progress));
		}
	};

	private TextWatcher fieldTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The title's error is removed as soon as the user edits its text.
			if (s == title.getEditableText()) {
				title.setError(null);
			}
		}
	};

	private View.OnClickListener mOnStarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each star's tag holds its priority, from 1 to 5, as set in createPriorityView.
			int priority = (Integer) v.getTag();
			setPriority(priority);
		}
	};

	/**
	 * Adds five 48dp stars, tagging the star at index i with i + 1 so that clicks map to
	 * priorities 1 to 5.
	 */
	private void createPriorityView() {
		int params = LFUtils.getPixelsFromDp(this, 48);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params, params);
		for (int i = 0; i < 5; i++) {
			ImageView star = new ImageView(this);
			star.setImageResource(R.drawable.star);
			int priority = i + 1;
			star.setTag(priority);
			star.setOnClickListener(mOnStarClickListener);
			priorityContainer.addView(star, layoutParams);
		}
	}

	/**
	 * Stars whose index is below priority get the active color and the rest the inactive one; for
	 * example, priority 3 lights indices 0, 1 and 2. mutate keeps each star's tint from spreading
	 * to other stars that share the same drawable resource.
	 */
	private void setPriority(int priority) {
		this.priority = priority;
		int childCount = priorityContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ImageView star = (ImageView) priorityContainer.getChildAt(i);
			int color = priority > i ? priorityActiveColor : priorityInActiveColor;
			Drawable starDrawable = star.getDrawable().mutate();
			DrawableCompat.setTint(starDrawable, color);
		}
		priorityContainer.requestLayout();
	}

	/**
	 * Requests storage permission with code 2019 if it is missing, and onRequestPermissionsResult
	 * calls back here on a grant. Otherwise it opens the image picker with result code 4.
	 */
	private void startGalleryIntent() {
		int result = PermissionChecker
				.checkSelfPermission(BucketDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(BucketDetailsActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_STORAGE_PERMISSION);
		} else {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					4);
		}
	}

	/**
	 * Camera permission is asked for first, then storage, both with code 2018. Each grant returns
	 * here, so it can take two round trips before the camera opens.
	 */
	private void startCameraIntent() {
		boolean cameraPermissionGranted = PermissionChecker
				.checkSelfPermission(BucketDetailsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean writePermissionGranted = PermissionChecker
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (!cameraPermissionGranted) {
			ActivityCompat.requestPermissions(BucketDetailsActivity.this,
					new String[]{Manifest.permission.CAMERA},
					REQUEST_PERMISSION);
			return;
		}
		if (!writePermissionGranted) {
			ActivityCompat.requestPermissions(BucketDetailsActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_PERMISSION);
			return;
		}

		String timeTitle = "IMG_" + DateUtils.REGISTER.format(new Date()) + "_";
		String path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraSample");
			// mkdirs returns false when the directory already exists, so only a directory that is
			// still missing counts as an error.
			if (!dir.mkdirs()) {
				if (!dir.exists()) {
					showToast(R.string.error_unknown);
					return;
				}
			}

			File file = null;
			try {
				// createTempFile adds a unique part to the timestamped prefix, so repeated
				// captures do not overwrite each other.
				file = File.createTempFile(timeTitle, ".jpg", dir);
				path = file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.error_unknown);
				return;
			}

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera receives a FileProvider content URI, while imageUri keeps the plain file
			// path so that case 3 of onActivityResult can open it as a File.
			cameraIntent
					.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
							FileProvider.getUriForFile(this, "com.zalsano.emerceupdate2voice.provider", file));

			imageUri = Uri.parse(path);
			// Both are set before launching the camera; a cancelled capture resets them in
			// onActivityResult.
			imageChanged = true;
			startActivityForResult(cameraIntent, 3);

		} else {
			showToast(R.string.error_sdcard);
		}
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final boolean isCameraAvailable = getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			final boolean isImageNotEmpty = imageUri != null;

			final String gallery = getString(R.string.logo_gallery_string);
			final String camera = getString(R.string.logo_camera_string);
			final String clear = getString(R.string.logo_clear_string);

			// Gallery is always at index 0, camera at index 1 when the device has one, and clear
			// comes last when an image exists. For example, no camera plus an image gives
			// [gallery, clear], so which 1 means clear, as handled in case 1 below.
			int numberOfOptions = isCameraAvailable ? 2 : 1;
			numberOfOptions = isImageNotEmpty ? numberOfOptions + 1
					: numberOfOptions;
			String options[] = new String[numberOfOptions];
			options[0] = gallery;
			if (isCameraAvailable) {
				options[1] = camera;
				if (isImageNotEmpty) {
					options[2] = clear;
				}
			} else {
				if (isImageNotEmpty) {
					options[1] = clear;
				}
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					BucketDetailsActivity.this);
			alertDialog.setTitle(R.string.logo_source_select_text);
			alertDialog.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							startGalleryIntent();
							break;

						case 1:
							if (isCameraAvailable) {
								startCameraIntent();
							} else if (isImageNotEmpty) {
								clearLogo();
							}
							break;

						case 2:
							clearLogo();
							break;
					}
				}
			});
			alertDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	};

	/**
	 * Removes the shown image and marks it as changed, so that saving clears the stored image as
	 * well.
	 */
	private void clearLogo() {
		image.setImageBitmap(null);
		updateImageTitle(false);
		setImageVisibility(false);
		imageUri = null;
		imageChanged = true;
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	private void showToast(final int messgaeId) {
		BucketDetailsActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CancelableSnackBar.make(getView(), BucketDetailsActivity.this,
						messgaeId, -1).show();
			}
		});
	}

	/**
	 * Decodes a gallery image resized to maxWidth in the background. On success, doInBackground
	 * keeps the bitmap, and onPostExecute sets the activity's imageUri and imageChanged and shows
	 * the bitmap in its correct orientation. On failure or cancellation, the image is cleared.
	 */
	private class GetResizedBitmapFromUri extends AsyncTask<Void, Void, Boolean> {

		private Bitmap bt;
		private int maxWidth;
		private Uri uri;
		private Context context;
		private CustomProgressDialog progress;

		public GetResizedBitmapFromUri(Context context,
				int maxWidth, Uri uri) {
			bt = null;
			this.context = context;
			this.maxWidth = maxWidth;
			this.uri = uri;
			progress = new CustomProgressDialog(this.context);
			progress.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Bitmap bitmap = ImageUtils.getResizedBitmapFromUri(
					context, uri, bt, maxWidth);
			if (bitmap == null) {
				return false;
			} else {
				bt = bitmap;
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task clears the image instead of showing the result.
			if (isCancelled()) {
				cancel();
			} else {
				if (result) {
					imageUri = uri;
					imageChanged = true;
					image.setImageBitmap(ImageUtils
							.getBitmapInCorrectOrientation(context, bt, uri));
					updateImageTitle(true);
					setImageVisibility(true);
				} else {
					clearLogo();
				}
			}
			progress.dismiss();
		}

		@Override
		protected void onCancelled() {
			cancel();
		}

		protected void cancel() {
			super.onCancelled();
			bt = null;
			clearLogo();
			progress.dismiss();
		}
	}

	private void updateImageTitle(boolean hasImage) {
		imageTitle.setText(R.string.bucket_image_change);
	}

	/**
	 * Shows either the image or the select-image prompt, never both.
	 */
	private void setImageVisibility(boolean makeImageVisible) {
		image.setVisibility(makeImageVisible ? View.VISIBLE : View.GONE);
		selectImageView.setVisibility(makeImageVisible ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getContentViewId() {
		return R.layout.bucket_details_activity;
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}
}
