/*
 * Binds speaker cursor rows to list rows that show a composed name, a position and company
 * subtitle, an optional image and a favorite icon. The constructor requires the host to implement
 * UpdateFragmentListener and reads both favorite tint colors once. bindView puts the row's
 * ViewHolder and speaker _id on the favorite icon, and the shared click listener uses them to flip
 * the speaker's favorite flag, retint the icon, save it and call updateFragments on the host.
 * Unlike the schedule adapter, the icon is never hidden.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SpeakersCursorAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Holds the speaker loaded by the most recent click; each click overwrites it.
	 */
	private SpeakerModel model;
	private UpdateFragmentListener updateFragmentListener;
	private int favoriteActive;
	private int favoriteInactive;

	/**
	 * Every favorite icon shares this listener. bindView must first set the icon's id to the
	 * speaker's _id and its tag to the row's ViewHolder.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				model = dbHelper.getSpeakersDAO().queryForId(v.getId());
				boolean fav = model.isFavorite();

				ViewHolder holder = (ViewHolder) v.getTag();
				Drawable d = holder.favorite.getDrawable().mutate();
				// The tint follows the old flag, and then the inverted flag is saved, so a speaker
				// who was a favorite gets the inactive color.
				DrawableCompat.setTint(d, fav ? favoriteInactive : favoriteActive);
				model.setFavorite(!fav);
				dbHelper.getSpeakersDAO().update(model);

				updateFragmentListener.updateFragments();
			} finally {
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	public SpeakersCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Fails fast before any database work if the host cannot be notified of favorite changes.
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if (dbHelper != null) {
				// Releasing the helper in finally keeps the OpenHelperManager reference count
				// balanced even if a color lookup throws.
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		final View v = inflater.inflate(R.layout.speakers_list_row, viewGroup, false);

		ViewHolder holder = new ViewHolder();

		holder.title = (TextView) v.findViewById(R.id.title);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (ImageView) v.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onClickListener);
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final int columnName = cursor.getColumnIndex("localizedSpeakerFirstName");
		final int columnFullName = cursor.getColumnIndex("localizedSpeakerFullName");
		final int columnInsertion = cursor.getColumnIndex("insertion");
		final int columnId = cursor.getColumnIndex("_id");
		final int columnFavorite = cursor.getColumnIndex("favorite");
		final int columnImage = cursor.getColumnIndex("image");
		final int columnCompany = cursor.getColumnIndex("company");
		final int columnPosition = cursor.getColumnIndex("position");

		// The name is built as "<fullName>, <insertion> <firstName>". For example, "Last", "de"
		// and "Ann" give "Last, de Ann", "Last" and "Ann" give "Last, Ann", and "Last" alone stays
		// "Last".
		StringBuilder full_name = new StringBuilder();
		String last_name = cursor.getString(columnFullName);
		full_name.append(last_name);
		String middle_name = cursor.getString(columnInsertion);
		String first_name = cursor.getString(columnName);
		if (!TextUtils.isEmpty(middle_name)) {
			full_name.append(", ");
			full_name.append(middle_name);
			// The space separates the insertion from the first name; with no first name the result
			// ends in this space.
			full_name.append(' ');
		}
		if (!TextUtils.isEmpty(first_name)) {
			// Adds the comma only when the insertion branch has not already added one.
			if (TextUtils.isEmpty(middle_name)) {
				full_name.append(", ");
			}
			full_name.append(first_name);
		}

		holder.title.setText(full_name);

		// The click listener depends on this tag and id to find the holder and the speaker.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(columnId));
		// mutate() keeps this row's tint from spreading to other rows that share the icon
		// drawable.
		Drawable d = holder.favorite.getDrawable().mutate();
		int colorId = cursor.getInt(columnFavorite);
		DrawableCompat.setTint(d, colorId > 0 ? favoriteActive : favoriteInactive);

		int imageId = cursor.getInt(columnImage);
		// 0 and -1 mean there is no image. Otherwise a load starts only when the recycled view's
		// tag shows a different image id than this row needs.
		if (imageId == 0 || imageId == -1) {
			holder.image.setImageBitmap(null);
			holder.image.setVisibility(View.INVISIBLE);
			holder.image.setTag(null);
		} else if (holder.image.getTag() == null || ((int) holder.image.getTag() != imageId)) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(imageId);
		} else {
			holder.image.setVisibility(View.VISIBLE);
		}

		// The subtitle is "<position>, <company>", or whichever of the two is present without the
		// comma; if both are empty, the subtitle is hidden with GONE.
		StringBuilder position = new StringBuilder();
		String positionValue = cursor.getString(columnPosition);
		if (positionValue != null) {
			position.append(positionValue);
		}

		String company = cursor.getString(columnCompany);

		if (!TextUtils.isEmpty(company)) {
			// Adds the comma only when position text is already present.
			position.append(position.length() != 0 ? ", " : "");
			position.append(company);
		}

		if (!TextUtils.isEmpty(position.toString())) {
			holder.subTitle.setText(position);
			holder.subTitle.setVisibility(View.VISIBLE);
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		TextView title;
		TextView subTitle;
		ImageView image;
		ImageView favorite;
	}

	public interface UpdateFragmentListener {
		void updateFragments();
	}
}
