/*
 * Shows a registration form for a new user, or a profile editor when the "update" extra is true.
 * onCreate reads module settings and field editability through a database helper and wires every
 * field to one shared focus listener and one text watcher. In update mode, updateFields fills the
 * form from intent extras. A picture comes from the gallery or the camera through permission
 * requests, startActivityForResult and onActivityResult, with photoFileUri as the shared state
 * that survives recreation. The register button leads to sendData, which validates through
 * checkFields, builds a RegistrationData with the saved tags and runs RegisterUserTask, finishing
 * with RESULT_OK on success.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.RegistrationData;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.RegisterUserTask;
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
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity
{
	/**
	 * Intent extra keys that updateFields reads; ARG_URI is also the saved-state key under which
	 * photoFileUri survives recreation.
	 */
	public static final String ARG_EMAIL =			"email";
	public static final String ARG_FIRST_NAME =		"first_name";
	public static final String ARG_LAST_NAME =		"last_name";
	public static final String ARG_INSERTION =		"insertion";
	public static final String ARG_COMPANY =		"company";
	public static final String ARG_POSITION =		"position";
	public static final String ARG_IMAGE_ID =		"imageId";
	public static final String ARG_LOGO_ID =		"logo_id";
	public static final String ARG_URI =			"uri";
	public static final String ARG_ADDRESS =		"address";
	public static final String ARG_PHONE =			"phone";
	public static final String ARG_WEBSITE =		"website";
	public static final String ARG_SECTOR =			"sector";
	public static final String ARG_EXPERTISE =		"expertise";
	public static final String ARG_ABOUT =			"about";
	public static final String ARG_HIDDEN =			"hidden";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int ACTION_CAPTURE_IMAGE = 3;
	public static final int ACTION_GALLERY_IMAGE = 4;
	public static final int ACTION_SELECT_TAGS = 5;

	/**
	 * Prefix, suffix and Pictures subfolder that startCameraIntent uses for the file the camera
	 * app writes into.
	 */
	public static final String JPEG_FILE_PREFIX = "IMG_";
	public static final String JPEG_FILE_SUFFIX = ".jpg";
	public static final String FOLDER_NAME = "CameraSample";

	/**
	 * The gallery load still in progress, kept so that a newer gallery pick can cancel it before
	 * starting its own.
	 */
	private GetResizedBitmapFromUri mGetImageTask = null;

	private ImageView image;

	private TextInputEditText etCompany, etPosition, etEmail, etPassword, etPasswordConfirm;
	private TextInputEditText etFirstName;
	private TextInputEditText etLastName;
	private TextInputEditText etInsertion;
	private Button btRegister;

	/**
	 * Set from the "update" extra; when true the email and password fields are hidden and
	 * checkFields skips their rules.
	 */
	private boolean updateMode;
	private boolean usersEnabled;
	private boolean tagsEnabled;

	/**
	 * Read once in onCreate; in update mode they lock or unlock the name, company and position
	 * fields and decide whether an empty name counts as an error.
	 */
	private boolean firstNameEditable;
	private boolean insertionEditable;
	private boolean lastNameEditable;
	private boolean companyEditable;
	private boolean positionEditable;
	/**
	 * Set whenever the picture is replaced or cleared, and forwarded to RegistrationData so the
	 * upload knows whether the image changed.
	 */
	private boolean imageChanged = false;

	private LayoutInflater inflater;
	private InputMethodManager inputMethodManager;

	private int currentUserId;
	private int interactiveColor;

	private CheckBox showMeInList;
	private String address;
	private String phone;
	private String website;
	private String sector;
	private String expertise;
	private String about;
	private int imageId;

	/**
	 * photoFileUri is the current picture: a scheme-less absolute path after a camera capture, a
	 * content URI from the gallery, or a file URI of the stored logo, and null means no picture.
	 * oldPhotoFileUri is the value restored when a camera capture is cancelled.
	 */
	private Uri photoFileUri;
	private Uri oldPhotoFileUri;

	private ViewGroup tagsContainer;

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The camera app can cause this activity to be recreated, so the capture path is saved
		// here; without it onActivityResult would have no file to decode.
		outState.putParcelable(ARG_URI, photoFileUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restored before updateFields runs, so a capture taken before recreation is shown instead
		// of the stored logo.
		if(savedInstanceState != null)
			photoFileUri = savedInstanceState.getParcelable(ARG_URI);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inflater = LayoutInflater.from(this);
		inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Each flag is looked up by its field key; in register mode every field stays editable
		// regardless.
		firstNameEditable = UsersUtils.isUserFieldEditable(this, "firstname");
		insertionEditable = UsersUtils.isUserFieldEditable(this, "insertion");
		lastNameEditable = UsersUtils.isUserFieldEditable(this, "lastname");
		companyEditable = UsersUtils.isUserFieldEditable(this, "company");
		positionEditable = UsersUtils.isUserFieldEditable(this, "position");
		String contentTitle = getIntent().getStringExtra("title");

		String modulenameUsers;
		// The helper is acquired here and released in the finally block; updateTags and sendData
		// repeat the same pattern.
		SQLiteDataHelper helper = getHelperInternal(this);
		try
		{
			// 62 is the users module, 64 the profile module
			usersEnabled = helper.getPreparedQueries().isModuleEnabled(62) || helper.getPreparedQueries().isContentListContains(62);
			// A "title" extra overrides the profile module's title.
			setTitle(TextUtils.isEmpty(contentTitle) ? LFUtils.getTitle(64, helper) : contentTitle);
			// The lowercased users-module title is placed into the checkbox label further down.
			modulenameUsers = LFUtils.getTitle(62, helper).toLowerCase();
			tagsEnabled = ConfigUnits.getBoolean(helper, "userProfileTagsEnabled");
			currentUserId = UsersUtils.getCurrentUserId();
			interactiveColor = LFUtils.getInteractiveColor(helper);
		}
		finally
		{
			if(helper != null)
				releaseHelperInternal();
		}

		// Must be read before the mode branch below and before any checkFields call, because both
		// depend on it.
		updateMode = getIntent().getBooleanExtra("update", false);
		tagsContainer = (ViewGroup)findViewById(R.id.tags_container);
		etFirstName = (TextInputEditText)findViewById(R.id.first_name);
		etInsertion = (TextInputEditText)findViewById(R.id.insertion);
		etLastName = (TextInputEditText)findViewById(R.id.last_name);
		etCompany = (TextInputEditText)findViewById(R.id.company);
		etPosition = (TextInputEditText)findViewById(R.id.position);
		etEmail = (TextInputEditText)findViewById(R.id.email);
		etPassword = (TextInputEditText)findViewById(R.id.password);
		etPasswordConfirm = (TextInputEditText)findViewById(R.id.password_confirm);

		((TextInputLayout)etFirstName.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etInsertion.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etLastName.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etCompany.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etPosition.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etEmail.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etPassword.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout)etPasswordConfirm.getParent().getParent()).setHintAnimationEnabled(false);

		// Applies the interactive colour to each field. Each field's TextInputLayout is its
		// grandparent, which the casts throughout this class rely on.
		ViewUtils.initEditText(etFirstName, interactiveColor);
		ViewUtils.initEditText(etInsertion, interactiveColor);
		ViewUtils.initEditText(etLastName, interactiveColor);
		ViewUtils.initEditText(etCompany, interactiveColor);
		ViewUtils.initEditText(etPosition, interactiveColor);
		ViewUtils.initEditText(etEmail, interactiveColor);
		ViewUtils.initEditText(etPassword, interactiveColor);
		ViewUtils.initEditText(etPasswordConfirm, interactiveColor);

		// The focus listener validates a field when it loses focus; the text watcher clears that
		// field's error while the user types.
		etFirstName.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etFirstName.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etInsertion.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etLastName.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etCompany.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etPosition.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etEmail.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etPassword.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etPasswordConfirm.setOnFocusChangeListener(fieldOnFocusChangeListener);

		etFirstName.addTextChangedListener(fieldTextWatcher);
		etInsertion.addTextChangedListener(fieldTextWatcher);
		etLastName.addTextChangedListener(fieldTextWatcher);
		etCompany.addTextChangedListener(fieldTextWatcher);
		etPosition.addTextChangedListener(fieldTextWatcher);
		etEmail.addTextChangedListener(fieldTextWatcher);
		etPassword.addTextChangedListener(fieldTextWatcher);
		etPasswordConfirm.addTextChangedListener(fieldTextWatcher);

		showMeInList = (CheckBox)findViewById(R.id.show_me_in_list);
		showMeInList.setText(getString(R.string.user_visible, modulenameUsers));
		ViewUtils.initCheckBox(showMeInList, interactiveColor);

		image = (ImageView)findViewById(R.id.image);
		btRegister = (Button)findViewById(R.id.btnRegisterOk);
		btRegister.setTransformationMethod(null);
		btRegister.setTypeface(Typeface.DEFAULT);
		btRegister.setTextColor(getResources().getColor(R.color.black));
		btRegister.setOnClickListener(onClickListener);
		// The image title is shown only in update mode.
		if(!updateMode)
			findViewById(R.id.image_title).setVisibility(View.GONE);

		// updateFields must run here, after the views are found and the editability flags are set,
		// because it writes into those views. updateTags(false) builds the groups with no saved
		// selection.
		if(updateMode)
		{
			etFirstName.setEnabled(firstNameEditable);
			etLastName.setEnabled(lastNameEditable);
			etInsertion.setEnabled(insertionEditable);
			etPosition.setEnabled(positionEditable);
			etCompany.setEnabled(companyEditable);
			etFirstName.setFocusable(firstNameEditable);
			etLastName.setFocusable(lastNameEditable);
			etInsertion.setFocusable(insertionEditable);
			etPosition.setFocusable(positionEditable);
			etCompany.setFocusable(companyEditable);
			updateFields();
			etEmail.setVisibility(View.GONE);
			etPassword.setVisibility(View.GONE);
			etPasswordConfirm.setVisibility(View.GONE);
			btRegister.setText(R.string.save_changes);
			updateTags(false);
			showMeInList.setVisibility(usersEnabled ? View.VISIBLE : View.GONE);
		}
		else
		{
			// In register mode the visibility checkbox is hidden, so its current checked state is
			// what sendData sends as hidden.
			showMeInList.setEnabled(true);
			showMeInList.setVisibility(View.GONE);
		}

		image.setOnClickListener(imageClickListener);
		findViewById(R.id.select_image).setOnClickListener(imageClickListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each request code resumes the action that asked for permission once the first result is
		// granted, and a denial simply ends there. Camera and storage are requested one at a time
		// under REQUEST_PERMISSION, so each grant re-enters startCameraIntent, which then asks for
		// the next missing permission.
		switch(requestCode)
		{
			// camera permission request
			case REQUEST_PERMISSION:
			{
				if(grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED)
				{
					startCameraIntent();
				}
				break;
			}
			// gallery permission request
			case REQUEST_STORAGE_PERMISSION:
			{
				if(grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED)
				{
					startGalleryIntent();
				}
				break;
			}

			default: break;
		}
	}

	/**
	 * Rebuilds the tag groups from scratch. With isReloading, for example after returning from tag
	 * selection, the preselected set comes from the tags saved under key 1001; otherwise null is
	 * passed. A shadow view is appended only when at least one group was created. The groups are
	 * still built when tags are disabled; the container is then just hidden.
	 */
	private void updateTags(boolean isReloading)
	{
		tagsContainer.removeAllViews();
		SQLiteDataHelper helper = getHelperInternal(this);
		HashSet<Integer> tags;
		try
		{
			tags = isReloading ? helper.getPreparedQueries().getSavedTags(1001) : null;
			ViewUtils.createItemTagGroups(this, 62, currentUserId, true, tags, inflater, tagsContainer, true);
			if(tagsContainer.getChildCount() > 0)
				tagsContainer.addView(inflater.inflate(R.layout.details_shadow_full, tagsContainer, false));
		}
		finally
		{
			if(helper != null)
				releaseHelperInternal();
		}

		if (!tagsEnabled)
			tagsContainer.setVisibility(View.GONE);
	}

	/**
	 * Builds the picker menu each time it opens. Gallery is always first, Camera is second only
	 * when the device has a camera, and Clear comes last only when a picture is set.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			final boolean imageNotEmpty = photoFileUri != null;

			final String items1 = getString(R.string.logo_gallery_string);
			final String items2 = hasCamera ? getString(R.string.logo_camera_string) : "";
			final String items3 = imageNotEmpty ? getString(R.string.logo_clear_string) : "";
			// Size trace: camera and picture give 3, camera only gives 2, picture only gives 2,
			// neither gives 1.
			String[] items = new String[hasCamera ? imageNotEmpty ? 3 : 2 : imageNotEmpty ? 2 : 1];
			items[0] = items1;
			if(hasCamera)
			{
				items[1] = items2;
				if(imageNotEmpty)
					items[2] = items3;
			}
			else if(imageNotEmpty)
				items[1] = items3;

			AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
			builder.setTitle(R.string.logo_source_select_text);
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, final int which)
				{
					// Indexes follow the array built above. For example, with no camera but a
					// picture, the items are [gallery, clear], so index 1 clears instead of
					// opening the camera.
					switch(which)
					{
						case 0:
							startGalleryIntent();
							break;
						case 1:
							if(hasCamera)
								startCameraIntent();
							else if(imageNotEmpty)
								clearLogo();
							break;
						case 2:
							clearLogo();
							break;
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		}
	};

	/**
	 * One watcher serves all eight fields, so it finds the edited field by comparing the Editable
	 * instance with each field's own Editable.
	 */
	private TextWatcher fieldTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			if(s == etFirstName.getEditableText())
				((TextInputLayout)etFirstName.getParent().getParent()).setErrorEnabled(false);
			else if(s == etInsertion.getEditableText())
				((TextInputLayout)etInsertion.getParent().getParent()).setErrorEnabled(false);
			else if(s == etLastName.getEditableText())
				((TextInputLayout)etLastName.getParent().getParent()).setErrorEnabled(false);
			else if(s == etCompany.getEditableText())
				((TextInputLayout)etCompany.getParent().getParent()).setErrorEnabled(false);
			else if(s == etPosition.getEditableText())
				((TextInputLayout)etPosition.getParent().getParent()).setErrorEnabled(false);
			else if(s == etEmail.getEditableText())
				((TextInputLayout)etEmail.getParent().getParent()).setErrorEnabled(false);
			else if(s == etPassword.getEditableText())
				((TextInputLayout)etPassword.getParent().getParent()).setErrorEnabled(false);
			else if(s == etPasswordConfirm.getEditableText())
				((TextInputLayout)etPasswordConfirm.getParent().getParent()).setErrorEnabled(false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};

	/**
	 * Only non-empty fields are checked on blur, so moving past an empty field does not flag it;
	 * sendData later checks every field.
	 */
	private View.OnFocusChangeListener fieldOnFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			if(!hasFocus)
			{
				EditText et = (EditText)view;
				if(!TextUtils.isEmpty(et.getText().toString()))
					checkFields(et, false);
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btnRegisterOk:
					// Without a network the data is not sent and the form stays as it is.
					if(!Network.isNetworkAvailable(RegisterActivity.this))
					{
						CancelableSnackBar.make(getView(), RegisterActivity.this, R.string.network_unavailable, 0).show();
						return;
					}
					// Always sends the RAW type, with the mode decided in onCreate.
					sendData(RegistrationData.Type.RAW, updateMode);
					break;
				default: break;
			}
		}
	};

	/**
	 * Copies the extras into the form. Empty or missing strings leave the field untouched. The
	 * address, phone, website, sector, expertise, about and image id values are kept in fields
	 * only so that sendData can pass them on unchanged. For the picture, a restored capture URI is
	 * decoded first, and when there is none or it fails to decode, the stored logo is used
	 * instead.
	 */
	private void updateFields()
	{
		boolean clearLogo = false;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			String company = bundle.getString(ARG_COMPANY);
			String position = bundle.getString(ARG_POSITION);
			String email = bundle.getString(ARG_EMAIL);
			String firstName = bundle.getString(ARG_FIRST_NAME);
			String lastName = bundle.getString(ARG_LAST_NAME);
			String insertion = bundle.getString(ARG_INSERTION);
			address = bundle.getString(ARG_ADDRESS);
			phone = bundle.getString(ARG_PHONE);
			website = bundle.getString(ARG_WEBSITE);
			sector = bundle.getString(ARG_SECTOR);
			expertise = bundle.getString(ARG_EXPERTISE);
			about = bundle.getString(ARG_ABOUT);
			imageId = bundle.getInt(ARG_IMAGE_ID);
			// -1 is the marker for "no logo extra", which the check below relies on.
			int logoId = bundle.getInt(ARG_LOGO_ID, -1);

			if (!TextUtils.isEmpty(firstName))
				etFirstName.setText(firstName);
			if (!TextUtils.isEmpty(insertion))
				etInsertion.setText(insertion);
			if (!TextUtils.isEmpty(lastName))
				etLastName.setText(lastName);
			if (!TextUtils.isEmpty(company))
				etCompany.setText(company);
			if (!TextUtils.isEmpty(position))
				etPosition.setText(position);
			if (!TextUtils.isEmpty(email))
				etEmail.setText(email);

			if (photoFileUri != null)
			{
				try
				{
					File sourceFile = new File(photoFileUri.getPath());
					// Scaled to 400 by 400 bounds, then rotated according to its orientation data.
					ImageUtils.ScaledImage result = ImageUtils.getScaledImage(sourceFile, 400, 400);
					Bitmap bitmap = ImageUtils.getBitmapInCorrectOrientation(this, result.getScaledBitmap(), photoFileUri);
					image.setImageBitmap(bitmap);
					image.setVisibility(View.VISIBLE);
					imageChanged = true;
				}
				catch(Exception ex)
				{
					clearLogo = true;
					ex.printStackTrace();
				}
			}
			else
				clearLogo = true;
			// && binds tighter than ||, so this reads as (fallback needed and a logo id given) or
			// (the image has a drawable whose bitmap is null).
			if (clearLogo && logoId > -1 || image.getDrawable() != null && ((BitmapDrawable)image.getDrawable()).getBitmap() == null)
			{
				try
				{
					// The logo is used only when its file exists. Both URIs point to it, so a
					// later cancelled capture restores the logo.
					File sourceFile = ImageUtils.getImageFile(logoId);
					if (sourceFile.exists())
					{
						photoFileUri = Uri.fromFile(sourceFile);
						oldPhotoFileUri = photoFileUri;
						AsyncImageLoader.displayImage(image, logoId);
						image.setVisibility(View.VISIBLE);
					}
				}
				catch(NumberFormatException ex)
				{
					ex.printStackTrace();
				}
			}
			// Checked means visible in the list; a missing hidden extra reads as false, so the box
			// starts checked.
			showMeInList.setChecked(!bundle.getBoolean(ARG_HIDDEN));
		}
	}

	/**
	 * Validates every field with messages, builds the request and starts the task; nothing is sent
	 * when validation fails.
	 */
	private void sendData(RegistrationData.Type type, boolean isUpdate)
	{
		if (!checkFields(null, true))
			return;

		// Trace: "Anna", "de", "Vries" gives "Anna de Vries"; "Anna", "", "Vries" gives "Anna
		// Vries"; "Anna" alone gives "Anna". With an insertion but an empty last name, the result
		// ends in a space.
		StringBuilder fullName = new StringBuilder();
		String lastName = etLastName.getText().toString();
		String insertion = etInsertion.getText().toString();

		fullName.append(etFirstName.getText().toString());

		if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(lastName))
			fullName.append(' ');

		if (!TextUtils.isEmpty(insertion))
		{
			fullName.append(insertion);
			fullName.append(' ');
		}

		fullName.append(lastName);

		RegistrationData data = new RegistrationData(fullName.toString());


		data.setCompany(etCompany.getText().toString());
		data.setPosition(etPosition.getText().toString());
		data.setEmail(etEmail.getText().toString());
		data.setType(type);
		data.setLogoUri(photoFileUri);

		data.setFirstName(etFirstName.getText().toString());
		data.setLastName(etLastName.getText().toString());
		data.setNameInsertion(etInsertion.getText().toString());
		data.setTitle("");
		data.setAddress(address);
		data.setPhone(phone);
		data.setWebSite(website);
		data.setSector(sector);
		data.setExpertise(expertise);
		data.setAbout(about);
		data.setPassword(etPassword.getText().toString());
		data.setHidden(!showMeInList.isChecked());
		data.setImageId(imageId);
		data.setImageChanged(imageChanged);

		SQLiteDataHelper helper = getHelperInternal(this);
		try
		{
			// Reads the same saved-tag key 1001 that updateTags reloads after tag selection.
			data.setTagsIds(helper.getPreparedQueries().getSavedTags(1001));
		}
		finally
		{
			if(helper != null)
				releaseHelperInternal();
		}

		// On success the result is set to RESULT_OK and the screen closes; on failure the form
		// stays open so it can be edited again.
		RegisterUserTask registerUserTask = new RegisterUserTask(this, data, true)
		{
			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if(result)
				{
					setResult(RESULT_OK);
					finish();
				}
			}
		};
		registerUserTask.setUpdate(isUpdate);
		registerUserTask.execute();
	}

	/**
	 * With et null, every field is checked, as on submit; otherwise only the field whose id
	 * matches et is checked, as on blur. Through the valid and validForm guards, usually only the
	 * first failing rule shows its error, and showMessage also focuses that field and opens the
	 * keyboard. The picture-file check at the end runs on every call. The return value is true
	 * when nothing failed.
	 */
	private boolean checkFields(EditText et, boolean showMessage)
	{
		boolean valid = true;

		if(!updateMode)
		{
			//e-mail
			boolean validForm = true;
			if(et == null || et.getId() == etEmail.getId())
			{
				// Email must be 1 to 100 characters long.
				if(etEmail.getText().length() == 0 || etEmail.getText().length() > 100)
				{
					validForm = false;
					showError(etEmail, R.string.email_invalid_length, showMessage);
				}
				// The format is checked only for non-empty text, so an empty field shows only the
				// length error.
				boolean showFormatError = etEmail.getText().length() > 0;
				if(showFormatError && !ViewUtils.RFC_2822_PATTERN.matcher(etEmail.getText()).matches())
				{
					if(validForm)
						showError(etEmail, R.string.email_invalid_format, showMessage);
					showFormatError = false;
					validForm = false;
				}
				if(validForm)
					((TextInputLayout)etEmail.getParent().getParent()).setErrorEnabled(false);
			}
			//password
			if(et == null || et.getId() == etPassword.getId())
			{
				// Password rules, checked in order: at least 8 characters, a capital, a small
				// letter, a digit, and only letters or digits. Character.isLetterOrDigit also
				// accepts non-ASCII letters. For example, "Passw0rd" passes, while "passw0rd"
				// fails only the capital rule and "abc" shows only the length error.
				String password = etPassword.getText().toString();
				if(password.length() < 8)
				{
					if(validForm)
						showError(etPassword, R.string.error_at_list_8_symbols, showMessage);
					validForm = false;
					valid = false;
				}
				Pattern validCapitals = ViewUtils.CAPITAL_LETTERS_PATTERN;
				if(!validCapitals.matcher(password).find())
				{
					if(validForm)
						showError(etPassword, R.string.error_1_capital_letter, showMessage);
					validForm = false;
					valid = false;
				}
				Pattern validLitters = ViewUtils.SMALL_LETTERS_PATTERN;
				if(!validLitters.matcher(password).find())
				{
					if(validForm)
						showError(etPassword, R.string.error_1_small_letter, showMessage);
					validForm = false;
					valid = false;
				}
				Pattern validDigits = ViewUtils.DIGITS_PATTERN;
				if(!validDigits.matcher(password).find())
				{
					if(validForm)
						showError(etPassword, R.string.error_1_digit, showMessage);
					validForm = false;
					valid = false;
				}
				for(int i = 0; i < password.length(); i++)
					if(!Character.isLetterOrDigit(password.charAt(i)))
					{
						if(validForm)
							showError(etPassword, R.string.error_only_digit_or_letters, showMessage);
						validForm = false;
						valid = false;
						break;
					}
				if(valid)
					((TextInputLayout)etPassword.getParent().getParent()).setErrorEnabled(false);
			}
			//password_confirm
			valid = validForm;
			if(et == null || et.getId() == etPasswordConfirm.getId())
			{
				if(!etPassword.getText().toString().equals(etPasswordConfirm.getText().toString()))
				{
					if(valid)
						showError(etPasswordConfirm, R.string.passwords_are_different, showMessage);
					valid = false;
				}
				else
					((TextInputLayout)etPasswordConfirm.getParent().getParent()).setErrorEnabled(false);
			}
		}

		//first_name
		if(et == null || et.getId() == etFirstName.getId())
		{
			// Precedence makes this (editable and empty) or (longer than 50): an empty name is an
			// error only when editable, which is always the case in register mode, while the
			// 50-character limit applies in every mode.
			if((!updateMode || updateMode && firstNameEditable) && etFirstName.getText().length() == 0 || etFirstName.getText().length() > 50)
			{
				if(valid)
					showError(etFirstName, R.string.invalid_field_first_name, showMessage);
				valid = false;
			}
			else
				((TextInputLayout)etFirstName.getParent().getParent()).setErrorEnabled(false);
		}

		//insertion

		if(et == null || et.getId() == etInsertion.getId())
		{
			// Insertion may be empty; it is an error only when editable and longer than 10
			// characters.
			if(!(!updateMode || updateMode && insertionEditable) || etInsertion.getText().length() <= 10)
				((TextInputLayout)etInsertion.getParent().getParent()).setErrorEnabled(false);
			else
			{
				if(valid)
					showError(etInsertion, R.string.invalid_field_insertion, showMessage);
				valid = false;
			}
		}

		//last_name
		if(et == null || et.getId() == etLastName.getId())
		{
			if((!updateMode || updateMode && lastNameEditable) && etLastName.getText().length() == 0 || etLastName.getText().length() > 50)
			{
				if(valid)
					showError(etLastName, R.string.invalid_field_last_name, showMessage);
				valid = false;
			}
			else
				((TextInputLayout)etLastName.getParent().getParent()).setErrorEnabled(false);
		}

		//company
		if(et == null || et.getId() == etCompany.getId())
		{
			// Company and position are optional, with limits of 200 and 100 characters.
			if(etCompany.getText().length() > 200)
			{
				if(valid)
					showError(etCompany, R.string.invalid_field_company, showMessage);
				valid = false;
			}
			else
				((TextInputLayout)etCompany.getParent().getParent()).setErrorEnabled(false);
		}

		//position
		if(et == null || et.getId() == etPosition.getId())
		{
			if(etPosition.getText().length() > 100)
			{
				if(valid)
					showError(etPosition, R.string.invalid_field_position, showMessage);
				valid = false;
			}
			else
				((TextInputLayout)etPosition.getParent().getParent()).setErrorEnabled(false);
		}
		// A picture path whose file no longer exists is cleared with a message and fails
		// validation. Content URIs from the gallery are not file paths, so they skip the existence
		// check.
		if(photoFileUri != null)
		{
			File sourceFile = new File(photoFileUri.getPath());
			if(!ContentResolver.SCHEME_CONTENT.equals(photoFileUri.getScheme()) && !sourceFile.exists())
			{
				clearLogo();
				showToast(R.string.error_sending_logo);
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Sets the error on the field's TextInputLayout; only with showMessage does it also move focus
	 * there and request the soft keyboard.
	 */
	private void showError(EditText et, int messageId, boolean showMessage)
	{
		((TextInputLayout)et.getParent().getParent()).setError(getString(messageId));
		if(showMessage)
		{
			et.requestFocus();
			inputMethodManager.showSoftInput(et, 0);
		}
	}

	/**
	 * Without storage permission it asks for it and returns; a grant comes back through
	 * onRequestPermissionsResult, which calls this method again.
	 */
	private void startGalleryIntent()
	{
		if(PermissionChecker.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_STORAGE_PERMISSION);
			return;
		}
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, ACTION_GALLERY_IMAGE);
	}

	/**
	 * Creates a file in Pictures/CameraSample and asks the camera app to write into it. It returns
	 * early to request any missing permission, camera first, and needs external storage to be
	 * mounted.
	 */
	private void startCameraIntent()
	{
		boolean hasStrorage = PackageManager.PERMISSION_GRANTED ==
				PermissionChecker.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean hasCamera = PackageManager.PERMISSION_GRANTED ==
				PermissionChecker.checkSelfPermission(this,
						Manifest.permission.CAMERA);
		if(!hasCamera)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					REQUEST_PERMISSION);
			return;
		}
		if(!hasStrorage)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_PERMISSION);
			return;
		}
		File imagesFolder;
		File imageFile;
		String mCurrentPhotoPath = null;
		// createTempFile adds random digits after the prefix, giving a name like
		// IMG_<timestamp>_<digits>.jpg.
		String timeStamp = DateUtils.REGISTER.format(new Date());
		String fileName = JPEG_FILE_PREFIX + timeStamp + "_";

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);

			// mkdirs returns false when the folder already exists, so exists() tells that case
			// apart from a real failure.
			if(!imagesFolder.mkdirs() && !imagesFolder.exists())
			{
				showToast(R.string.error_unknown);
				return;
			}

			try
			{
				imageFile = File.createTempFile(fileName, JPEG_FILE_SUFFIX, imagesFolder);
				mCurrentPhotoPath = imageFile.getAbsolutePath();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				showToast(R.string.error_unknown);
				return;
			}

			Intent galleryAddPic = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			Uri photoURI;
			// The camera app receives a FileProvider content URI, whose authority must match the
			// app's provider declaration, while photoFileUri keeps the plain path that new
			// File(getPath()) later reads.
			photoURI = FileProvider.getUriForFile(this, "com.zalsano.emerceupdate2voice.provider", imageFile);
			galleryAddPic.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

			// photoFileUri is overwritten before launching, which is why a cancelled capture
			// restores oldPhotoFileUri.
			photoFileUri = Uri.parse(mCurrentPhotoPath);
			startActivityForResult(galleryAddPic, ACTION_CAPTURE_IMAGE);
		}
		else
			showToast(R.string.error_sdcard);
	}

	/**
	 * Clearing also counts as a change, so the upload is told the picture was removed.
	 */
	private void clearLogo()
	{
		image.setImageBitmap(null);
		image.setVisibility(View.GONE);
		photoFileUri = null;
		imageChanged = true;
	}

	/**
	 * A successful capture decodes the file at 400 by 400 bounds and corrects its orientation; a
	 * cancelled one restores the previous URI. A gallery pick is resized off the main thread, and
	 * a null URI shows a message. Returning from tag selection reloads the tags with their saved
	 * selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case ACTION_CAPTURE_IMAGE:
				if(resultCode == RESULT_OK)
				{
					imageChanged = true;
					File sourceFile = new File(photoFileUri.getPath());
					ImageUtils.ScaledImage result = ImageUtils.getScaledImage(sourceFile, 400, 400);
					Bitmap bitmap = ImageUtils.getBitmapInCorrectOrientation(this, result.getScaledBitmap(), photoFileUri);
					image.setImageBitmap(bitmap);
					image.setVisibility(View.VISIBLE);
				}
				else
					photoFileUri = oldPhotoFileUri;
				break;
			case ACTION_GALLERY_IMAGE:
				if(resultCode == RESULT_OK)
				{
					Uri selectedImage = data.getData();
					if(selectedImage == null)
					{
						CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, -1).show();
						break;
					}
					if(mGetImageTask != null)
						mGetImageTask.cancel(true);
					mGetImageTask = new GetResizedBitmapFromUri(this, 400, selectedImage);
					mGetImageTask.execute();
				}
				break;
			case ACTION_SELECT_TAGS:
				updateTags(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Posts the snackbar to the UI thread, so callers need not be on it.
	 */
	private void showToast(final int message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CancelableSnackBar.make(getView(), RegisterActivity.this, message, -1).show();
			}
		});
	}

	/**
	 * Loads and resizes a gallery image in the background to a 400 maximum width. On success
	 * doInBackground updates photoFileUri, oldPhotoFileUri and imageChanged, and onPostExecute
	 * shows the bitmap with its orientation corrected; on failure the picture is cleared. The
	 * progress dialog is non-cancelable and is dismissed at the end.
	 */
	private class GetResizedBitmapFromUri extends AsyncTask <Void, Void, Boolean>
	{
		private Context context;
		private CustomProgressDialog progress;
		private int maxWidth;
		private Uri uri;
		private Bitmap bt = null;
		public GetResizedBitmapFromUri(Context context, int maxWidth, Uri uri)
		{
			this.context = context;
			this.maxWidth = maxWidth;
			this.uri = uri;
			this.progress = new CustomProgressDialog(this.context);
			this.progress.setCancelable(false);
		}
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Bitmap tmpBt = null;

			// bt is passed in as the current bitmap, which is null on the first run.
			if((tmpBt = ImageUtils.getResizedBitmapFromUri(context, uri, bt, maxWidth)) == null)
			{
				return false;
			}
			else
			{
				bt = tmpBt;
				photoFileUri = uri;
				oldPhotoFileUri = photoFileUri;
				imageChanged = true;
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled load goes through cancel(), which drops the bitmap and clears the
			// picture.
			if(isCancelled())
			{
				cancel();
				return;
			}

			if(result)
			{
				image.setImageBitmap(ImageUtils.getBitmapInCorrectOrientation(context, bt, uri));
				image.setVisibility(View.VISIBLE);
			}
			else
				clearLogo();

			progress.dismiss();
		}

		@Override
		protected void onCancelled()
		{
			cancel();
		}

		/**
		 * Shared by onCancelled and onPostExecute; it releases the bitmap, clears the picture and
		 * dismisses the progress dialog.
		 */
		protected void cancel()
		{
			super.onCancelled();
			bt = null;
			clearLogo();
			progress.dismiss();
		}
	}

	/**
	 * Layout resource handed to BaseActivity for this screen.
	 */
	@Override
	public int getContentViewId()
	{
		return R.layout.register;
	}

	@Override
	public boolean isCrossNavigationProhibited()
	{
		return true;
	}

	@Override
	public boolean isDiffUpdateProhibited()
	{
		return true;
	}
}
