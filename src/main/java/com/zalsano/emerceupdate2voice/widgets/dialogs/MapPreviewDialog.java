/*
 * Shows a centred preview card with a title, a description, an optional image and a background
 * tinted with the action bar colour. Tapping the card starts the caller's intent and closes the
 * dialog, while the cancel view only closes it. The constructor stores every value and reads the
 * colour before init calls show(). show() runs onCreate, which fills the views from those fields.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MapPreviewDialog extends ProgressDialog {
	private Intent intent;
	private int imageId;
	private String title, description;
    private int actionBarColor;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks from any other view match neither case and do nothing.
			switch (v.getId()) {
				case R.id.parent:
					getContext().startActivity(intent);
					dismiss();
					break;

				case R.id.cancel:
					dismiss();
					break;
			}
		}
	};

	public MapPreviewDialog(Context context, int theme, int imageId, String title, String description, Intent intent) {
		super(context, theme);
		this.imageId = imageId;
		this.title = title;
		this.description = description;
        this.intent = intent;
        // The database is opened only to read the colour, and the helper is released in the
        // finally block even if the read throws.
        SQLiteDataHelper mDbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            actionBarColor = LFUtils.getActionBarColor(mDbHelper);
        } finally {
            if (mDbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
		// This call must come last: show() inside init builds the content through onCreate, which
		// reads the fields assigned above.
		init(context);
	}

	private void init(Context context) {
		show();
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		float baseMargin = context.getResources().getDimension(R.dimen.base_margin);
		// The context is cast to Activity to size the window width, so this dialog can only be
		// created with an Activity context.
		layoutParams.width = (int) ImageUtils.getXWindowSize((Activity) context);
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_map_preview);
		View.OnClickListener l = onClickListener;
		View parent = findViewById(R.id.parent);
		parent.setOnClickListener(l);
		// The card background must be a layer drawable whose layer with id background is a
		// gradient shape, or these casts fail.
		GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) parent.getBackground())
				.findDrawableByLayerId(R.id.background);
        int color = actionBarColor;
		drawable.setColor(color);
		findViewById(R.id.cancel).setOnClickListener(l);

		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(title);

		textView = (TextView) findViewById(R.id.description);
		textView.setText(description);

		ImageView imageView = (ImageView) findViewById(R.id.image);
		// An image id of 0 means there is no image, and the view is hidden rather than left empty.
		if (imageId != 0) {
			AsyncImageLoader.displayImage(imageView, imageId);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}
}
