/*
 * Binds participant cursor rows to list rows that show a composed name, an optional company line,
 * an optional thumbnail and a favourite star. The constructor requires the context to implement
 * UpdateFragmentListener and caches both star colours, read through a database helper that it
 * acquires and releases. bindView rebuilds the name and refreshes every view in the recycled row's
 * holder. Tapping the star flips the participant's favourite flag in the database and then calls
 * updateFragments on the host.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ParticipantModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ParticipantsCursorAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	private int favoriteActive;
	private int favoriteInactive;
	/**
	 * Holds the participant that the most recent star tap loaded; only the click listener writes
	 * it.
	 */
	private ParticipantModel model;

	public ParticipantsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		// Only a context that implements the interface is accepted, otherwise an
		// IllegalArgumentException is thrown.
		if (context instanceof UpdateFragmentListener) {
			this.updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		// Starting from null means releaseHelper runs only after a successful getHelper, which
		// keeps acquire and release balanced.
		SQLiteDataHelper sqLiteDataHelper = null;
		try {
			sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			this.favoriteActive = LFUtils.getFavoriteListColor(true, sqLiteDataHelper, context);
			this.favoriteInactive = LFUtils.getFavoriteListColor(false, sqLiteDataHelper, context);
		} finally {
			if (sqLiteDataHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.participant_list_row, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.title);
		viewHolder.subTitle = (TextView) view.findViewById(R.id.sub_title);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.favorite = (ImageView) view.findViewById(R.id.favorite);
		// The listener is attached once per inflated row, and bindView keeps its tag and id
		// current.
		viewHolder.favorite.setOnClickListener(onClickListener);
		view.setTag(viewHolder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// INDEXES
		final int firstNameIndex = cursor.getColumnIndex("localizedParticipantFirstName");
		final int lastNameIndex = cursor.getColumnIndex("localizedParticipantFullName");
		final int insertionIndex = cursor.getColumnIndex("insertion");
		final int idIndex = cursor.getColumnIndex("_id");
		final int favoriteIndex = cursor.getColumnIndex("favorite");
		final int imageIndex = cursor.getColumnIndex("image");
		final int companyIndex = cursor.getColumnIndex("company");

		// The title is built as the full-name column, a comma and a space, the insertion followed
		// by a space when present, and then the first name. With values X, Y and Z this gives "X,
		// Y Z", and without an insertion it gives "X, Z".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(cursor.getString(lastNameIndex));
		stringBuilder.append(", ");
		String insertion = cursor.getString(insertionIndex);
		// TextUtils.isEmpty covers both null and "", so neither adds a stray space.
		if (!TextUtils.isEmpty(insertion)) {
			stringBuilder.append(insertion).append(' ');
		}
		stringBuilder.append(cursor.getString(firstNameIndex));

		viewHolder.title.setText(stringBuilder);
		viewHolder.favorite.setTag(viewHolder);
		// The row's _id is stored as the star's view id, so the click listener can load the
		// matching participant.
		viewHolder.favorite.setId(cursor.getInt(idIndex));
		boolean isActive = cursor.getInt(favoriteIndex) > 0;
		// mutate() gives this star its own drawable state before tinting, so other rows keep their
		// own colours.
		DrawableCompat.setTint(viewHolder.favorite.getDrawable().mutate(), isActive ? favoriteActive : favoriteInactive);

		final int imageId = cursor.getInt(imageIndex);
		// 0 and -1 both mean there is no image, so the placeholder path below is used.
		if (imageId != 0 && imageId != -1) {
			// The tag holds the image id this view last requested, so rebinding the same
			// participant skips a second load.
			if (viewHolder.image.getTag() != null && (Integer) viewHolder.image.getTag() == imageId) {
				viewHolder.image.setVisibility(ImageView.VISIBLE);
			} else {
				viewHolder.image.setVisibility(ImageView.VISIBLE);
				// The previous bitmap is cleared first, so a recycled row never shows another
				// participant's picture while the new one loads.
				viewHolder.image.setImageBitmap(null);
				AsyncImageLoader.displayImage(viewHolder.image, imageId);
				viewHolder.image.setTag(imageId);
			}
		} else {
			// The tag is cleared too, so a later image id is not compared against a stale value.
			viewHolder.image.setImageBitmap(null);
			viewHolder.image.setVisibility(ImageView.INVISIBLE);
			viewHolder.image.setTag(null);
		}

		String company = cursor.getString(companyIndex);
		// With no company the subtitle is hidden with GONE and its old text is left in place,
		// which is harmless because it is not visible.
		if (!TextUtils.isEmpty(company)) {
			viewHolder.subTitle.setText(company);
			viewHolder.subTitle.setVisibility(TextView.VISIBLE);
		} else {
			viewHolder.subTitle.setVisibility(TextView.GONE);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// queryForId uses the id that bindView stored on the star view.
				model = sqLiteDataHelper.getParticipantsDAO().queryForId(view.getId());
				boolean isFavorite = model.isFavorite();
				// The tint is flipped before the database update, so the tap shows without waiting
				// for the refresh.
				DrawableCompat.setTint(((ViewHolder) view.getTag()).favorite.getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
				model.setFavorite(!isFavorite);
				sqLiteDataHelper.getParticipantsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (sqLiteDataHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	public interface UpdateFragmentListener {

		public void updateFragments();
	}

	private class ViewHolder {

		TextView title;
		TextView subTitle;
		ImageView favorite;
		ImageView image;
	}

}
