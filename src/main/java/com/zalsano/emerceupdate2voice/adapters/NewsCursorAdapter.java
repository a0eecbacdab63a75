/*
 * Binds rows of a news cursor to list rows that show a formatted date, a title, an optional
 * thumbnail and a favourite star tinted by the row's favourite flag. The constructor requires the
 * context to implement UpdateFragmentListener. It reads both star colours once, through a database
 * helper that it acquires and then releases. newView builds each row and its ViewHolder, and
 * bindView refills that holder from the cursor's current position. Tapping a star loads the news
 * record by the id stored on the star view, flips its favourite flag, saves it and asks the
 * listener to refresh the fragments.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsCursorAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	private int favoriteActive;
	private int favoriteInactive;
	/**
	 * Holds the record most recently loaded by a star tap; only the click listener assigns it.
	 */
	private NewsModel model;

	public NewsCursorAdapter(Context context, Cursor c) {
		// Passing true for autoRequery makes the adapter requery its cursor when the cursor
		// reports a content change.
		super(context, c, true);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		// Construction fails with IllegalArgumentException unless the context itself implements
		// the interface, so an application context cannot be used here.
		if (context instanceof UpdateFragmentListener) {
			this.updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		// The helper starts as null so that the finally block releases it only when getHelper
		// succeeded, keeping each getHelper paired with exactly one releaseHelper.
		SQLiteDataHelper sqLiteDataHelper = null;
		try {
			sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			// Both colours are cached for the adapter's lifetime, so a changed colour setting
			// shows only in a newly built adapter.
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
		View view = inflater.inflate(R.layout.news_list_row, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		view.setTag(viewHolder);

		viewHolder.title = (TextView) view.findViewById(R.id.title);
		viewHolder.date = (TextView) view.findViewById(R.id.sub_title);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.favorite = (ImageView) view.findViewById(R.id.favorite);
		// A single listener serves every row; it finds the row through the tag and id that
		// bindView sets on the star.
		viewHolder.favorite.setOnClickListener(onClickListener);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int indexTitle = cursor.getColumnIndex("localizedNewsTitle");
		int indexDate = cursor.getColumnIndex("date_column");
		int indexImage = cursor.getColumnIndex("image");
		int indexId = cursor.getColumnIndex("_id");
		int indexFavorite = cursor.getColumnIndex("favorite");

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// The date column is read as epoch milliseconds and formatted in the current language,
		// then lower-cased with all dots removed, so an abbreviated month such as "Jan." shows as
		// "jan".
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage));
		viewHolder.date.setText(sdf.format(new Date(cursor.getLong(indexDate))).toLowerCase().replaceAll("\\.", ""));
		viewHolder.title.setText(cursor.getString(indexTitle));

		int imageId = cursor.getInt(indexImage);
		// Both 0 and -1 mean the row has no image.
		if (imageId != 0 && imageId != -1) {
			// The image tag records which image id the view last requested, so a recycled row that
			// is bound again to the same image skips the reload.
			if (viewHolder.image.getTag() != null && (Integer) viewHolder.image.getTag() == imageId) {
				viewHolder.image.setVisibility(ImageView.VISIBLE);
			} else {
				viewHolder.image.setVisibility(ImageView.VISIBLE);
				AsyncImageLoader.displayImage(viewHolder.image, imageId);
				viewHolder.image.setTag(imageId);
			}
		} else {
			// Clearing the bitmap and the tag stops a recycled row from showing the previous
			// item's picture, and it keeps a later id from matching a stale tag. INVISIBLE keeps
			// the image's layout space.
			viewHolder.image.setImageBitmap(null);
			viewHolder.image.setVisibility(ImageView.INVISIBLE);
			viewHolder.image.setTag(null);
		}

		// The star carries its ViewHolder as its tag and the database _id as its view id; the
		// click listener reads both.
		viewHolder.favorite.setTag(viewHolder);
		viewHolder.favorite.setId(cursor.getInt(indexId));
		boolean isActive = cursor.getInt(indexFavorite) > 0;
		// mutate() gives this row its own drawable state, so tinting one star does not tint every
		// star that shares the same resource.
		DrawableCompat.setTint(viewHolder.favorite.getDrawable().mutate(), isActive ? favoriteActive : favoriteInactive);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Every tap acquires its own helper, and the finally block releases it even if the
			// query or the update throws.
			SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				model = sqLiteDataHelper.getNewsDAO().queryForId(view.getId());
				boolean isFavorite = model.isFavorite();
				// The star is retinted to the new state right away, before the database write.
				DrawableCompat.setTint(((ViewHolder) view.getTag()).favorite.getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
				// The back-end flag is passed through unchanged; only the favourite value flips.
				model.setFavorite(!isFavorite, model.isFavoriteSetFromBackEnd());
				sqLiteDataHelper.getNewsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (sqLiteDataHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	/**
	 * Implemented by the hosting activity and called after each favourite toggle is saved.
	 */
	public interface UpdateFragmentListener {

		public void updateFragments();
	}

	private class ViewHolder {

		private TextView title;
		private TextView date;
		private ImageView image;
		ImageView favorite;
	}

}
