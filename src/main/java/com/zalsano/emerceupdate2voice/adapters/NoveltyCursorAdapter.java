/*
 * Binds novelty cursor rows to list rows that show a title, an optional thumbnail, a favourite
 * star and an optional status indicator. The constructor reads the star colours and two config
 * flags once, through a helper that it releases straight away. The flags decide whether the status
 * indicator shows, and whether it separates unvisited rows into the next one and the rest. The
 * next row is the one whose n_sequence equals availableNoveltyOrder, which callers set through the
 * setter. A star tap flips the record's favourite flag in the database and asks the host activity
 * to refresh its fragments.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NoveltyCursorAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	private int favoriteActive;
	private int favoriteInactive;
	private boolean visitedVisible;
	private boolean isShowNextNovelty;
	/**
	 * Defaults to 0. The setter does not call notifyDataSetChanged, so rows that are already bound
	 * keep their status level until they are bound again.
	 */
	private int availableNoveltyOrder = 0;
	private NoveltiesModel model;

	public NoveltyCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		if (context instanceof UpdateFragmentListener) {
			this.updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		SQLiteDataHelper sqLiteDataHelper = null;
		try {
			sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			this.favoriteActive = LFUtils.getFavoriteListColor(true, sqLiteDataHelper, context);
			this.favoriteInactive = LFUtils.getFavoriteListColor(false, sqLiteDataHelper, context);
			// Both config values are read once, so any change applies only to adapters built
			// afterwards.
			this.visitedVisible = ConfigUnits.getBoolean(sqLiteDataHelper, "isVisitedNoveltyFunctionalityEnabled");
			this.isShowNextNovelty = ConfigUnits.getBoolean(sqLiteDataHelper, "isShowNextNovelty");
		} finally {
			if (sqLiteDataHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.novelty_list_row, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.title);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.favorite = (ImageView) view.findViewById(R.id.favorite);
		// One listener serves every row; it reads the record id and the holder that bindView puts
		// on the star.
		viewHolder.favorite.setOnClickListener(onClickListener);
		view.setTag(viewHolder);
		viewHolder.status = (ImageView) view.findViewById(R.id.status);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// INDEXES
		final int titleIndex = cursor.getColumnIndex("title");
		final int idIndex = cursor.getColumnIndex("_id");
		final int favoriteIndex = cursor.getColumnIndex("favorite");
		final int imageIndex = cursor.getColumnIndex("image");
		final int visitedIndex = cursor.getColumnIndex("visited");
		final int noveltyOrderIndex = cursor.getColumnIndex("n_sequence");

		viewHolder.title.setText(cursor.getString(titleIndex));
		viewHolder.favorite.setTag(viewHolder);
		// The star's view id is replaced by the record's _id, which the click listener passes to
		// queryForId.
		viewHolder.favorite.setId(cursor.getInt(idIndex));
		boolean isActive = cursor.getInt(favoriteIndex) > 0;
		// mutate() keeps this tint from spreading to other stars that share the drawable's state.
		DrawableCompat.setTint(viewHolder.favorite.getDrawable().mutate(), isActive ? favoriteActive : favoriteInactive);

		final int imageId = cursor.getInt(imageIndex);
		// 0 and -1 both mean there is no image.
		if (imageId != 0 && imageId != -1) {
			// A matching tag means this view already requested this image, so it is not loaded
			// again.
			if (viewHolder.image.getTag() != null && (Integer) viewHolder.image.getTag() == imageId) {
				viewHolder.image.setVisibility(ImageView.VISIBLE);
			} else {
				viewHolder.image.setVisibility(ImageView.VISIBLE);
				// The old bitmap is cleared before the asynchronous load, so a recycled row does
				// not show the previous item's picture while it waits.
				viewHolder.image.setImageBitmap(null);
				AsyncImageLoader.displayImage(viewHolder.image, imageId);
				viewHolder.image.setTag(imageId);
			}
		} else {
			// The bitmap and the tag are cleared together, so that a later bind cannot mistake the
			// stale tag for a loaded image; INVISIBLE keeps the row's layout.
			viewHolder.image.setImageBitmap(null);
			viewHolder.image.setVisibility(ImageView.INVISIBLE);
			viewHolder.image.setTag(null);
		}
		if (visitedVisible) {
			// Visited rows get level 1. An unvisited row whose n_sequence equals
			// availableNoveltyOrder gets 2, and any other unvisited row gets 3. For example, with
			// availableNoveltyOrder 4, an unvisited row with n_sequence 4 gives 2 and one with
			// n_sequence 5 gives 3.
			if (isShowNextNovelty) {
				final int level;
				if (cursor.getInt(visitedIndex) > 0) {
					level = 1;
				} else {
					if (cursor.getInt(noveltyOrderIndex) == availableNoveltyOrder) {
						level = 2;
					} else {
						level = 3;
					}
				}
				// The level goes to the view's background drawable, and that drawable decides how
				// each level looks.
				viewHolder.status.getBackground().setLevel(level);
			} else {
				// Without the next-novelty option there are only two states: 1 for visited and 2
				// for not visited.
				viewHolder.status.getBackground().setLevel(cursor.getInt(visitedIndex) > 0 ? 1 : 2);
			}
			viewHolder.status.setVisibility(ImageView.VISIBLE);
		} else {
			viewHolder.status.setVisibility(ImageView.GONE);
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				model = sqLiteDataHelper.getNoveltiesDAO().queryForId(view.getId());
				boolean isFavorite = model.isFavorite();
				// The star is retinted to the new state before the record is saved.
				DrawableCompat.setTint(((ViewHolder) view.getTag()).favorite.getDrawable().mutate(), !isFavorite ? favoriteActive : favoriteInactive);
				model.setFavorite(!isFavorite);
				sqLiteDataHelper.getNoveltiesDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (sqLiteDataHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	public int getAvailableNoveltyOrder() {
		return availableNoveltyOrder;
	}

	public void setAvailableNoveltyOrder(int availableNoveltyOrder) {
		this.availableNoveltyOrder = availableNoveltyOrder;
	}

	/**
	 * Implemented by the hosting activity; the constructor throws if the context does not
	 * implement it.
	 */
	public interface UpdateFragmentListener {

		public void updateFragments();
	}

	private class ViewHolder {

		TextView title;
		ImageView favorite;
		ImageView image;
		ImageView status;
	}

}
