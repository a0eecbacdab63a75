/*
 * Shows exhibitors from a cursor as rows with a name, a locations line, an image loaded by id and
 * a tinted favorite star. Columns are read by position: 0 name, 1 exhibitor id, 2 favorite flag, 3
 * image id. Locations are looked up on one thread per row and posted back through a Handler. The
 * locations view's tag carries the id it was bound for, so late results for a recycled row are
 * dropped. Tapping the star flips the stored favorite flag and asks the activity to refresh its
 * fragments.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.SparseArrayCompat;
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
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ExhibitorsCursorAdapter extends CursorAdapter {
	private Context context;
	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	private ExhibitorModel model;
	private int favoriteActive, favoriteInactive;

	/**
	 * An empty cached string hides the line. If the lookup returned null, null is stored, which
	 * get cannot tell from a miss, so that id is looked up again on its next bind.
	 */
	private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<>();

	public ExhibitorsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);

		this.context = context;
		inflater = LayoutInflater.from(context);

		if (context instanceof UpdateFragmentListener) updateFragmentListener = (UpdateFragmentListener) context;
		else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}

		SQLiteDataHelper dbHelper = null;
		try {
			dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.exhibitor_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.locations = (TextView) view.findViewById(R.id.sub_title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.favorite = (ImageView) view.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onClickListener);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(0));
		int id = cursor.getInt(1);
		// This tag marks which exhibitor the row now shows, and the handler compares against it.
		holder.locations.setTag(id);
		holder.favorite.setTag(holder);
		holder.favorite.setId(id);

		DrawableCompat.setTint(holder.favorite.getDrawable().mutate(), cursor.getInt(2) > 0 ? favoriteActive : favoriteInactive);
		int imageId = cursor.getInt(3);

		// Ids 0 and -1 both mean no image.
		if (imageId == 0 || imageId == -1) {
			holder.image.setImageBitmap(null);
			holder.image.setVisibility(View.INVISIBLE);
			holder.image.setTag(null);
		} else {
			// The tag holds the image id last requested, so a rebind with the same id skips a
			// reload.
			if (holder.image.getTag() != null && (Integer) holder.image.getTag() == imageId) {
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(null);
				AsyncImageLoader.displayImage(holder.image, imageId);
				holder.image.setTag(imageId);
			}

		}

		String cached = locationCache.get(id);
		if (cached != null) {
			if (TextUtils.isEmpty(cached)) {
				holder.locations.setVisibility(View.GONE);
			} else {
				holder.locations.setVisibility(View.VISIBLE);
				holder.locations.setText(cached);
			}
		} else {
			// While the lookup runs, the line is blank but INVISIBLE, keeping its space.
			holder.locations.setText(null);
			holder.locations.setVisibility(View.INVISIBLE);
			// There is one thread per cache miss. A row rebound quickly can have several lookups
			// in flight, and only the one matching its current tag is applied.
			new SmoothLocationResolver(holder.locations, id).start();
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = null;
			try {
				dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				model = dbHelper.getExhibitorsDAO().queryForId(v.getId());
				// Unlike the events list, the flag is toggled for every exhibitor, starting from
				// the value stored in the database.
				boolean newFavorite = !model.isFavorite();
				ViewHolder holder = (ViewHolder) v.getTag();
				DrawableCompat.setTint(holder.favorite.getDrawable().mutate(),
					newFavorite ? favoriteActive : favoriteInactive);
				model.setFavorite(newFavorite);
				dbHelper.getExhibitorsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (dbHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};

	private class ViewHolder {
		TextView title, locations;
		ImageView image, favorite;
	}

	private class SmoothLocationResolver extends Thread {
		private TextView tv;
		private int id;

		private SmoothLocationResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}

		@Override
		public void run() {
			String result = ExhibitorModel.getLocations(context, id);
			// The boxed id in the array is the value later compared with the TextView's tag;
			// msg.what carries it as the cache key.
			handler.sendMessage(handler.obtainMessage(id, new Object[]{tv, result, id}));
		}
	}

	/**
	 * Created without a Looper argument, so messages run on the thread that constructed the
	 * adapter.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object[] vals = (Object[]) msg.obj;
			TextView tv = (TextView) vals[0];
			String result = (String) vals[1];

			if (vals[2].equals(tv.getTag())) {
				// prevent to set data from previous view
				if (TextUtils.isEmpty(result)) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(result);
				}
				// A result is cached only when applied, so one dropped for a recycled row is
				// fetched again later.
				locationCache.put(msg.what, result);
			}
		}
	};

	public interface UpdateFragmentListener {
		void updateFragments();
	}
}
