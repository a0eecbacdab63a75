/*
 * Binds sponsor rows that show a title and an optional image, and fills a subtitle with the
 * sponsor's locations, which are looked up away from the main thread and cached by sponsor id.
 * When the cache misses, bindView hides the subtitle, tags it with the sponsor id and starts a
 * SmoothLocationResolver thread to run the query. The thread posts the result to the handler,
 * which applies it only if the TextView still carries the same id and then caches it. Later binds
 * of that sponsor read the cache and do no database work.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SponsorsCursorAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Maps sponsor id to a locations string. A null lookup means the value is not resolved yet,
	 * while an empty string means the sponsor has no locations and the subtitle stays hidden.
	 */
	private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<>();

	public SponsorsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		final View v = inflater.inflate(R.layout.sponsors_list_row, viewGroup, false);

		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.locations = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) v.getTag();
		// Columns are read by position, so the cursor's projection must list title, id and image
		// in that order.
		final int columnTitle = 0;
		final int columnId = 1;
		final int columnImage = 2;

		holder.title.setText(cursor.getString(columnTitle));

		int id = cursor.getInt(columnId);
		// The sponsor id on the subtitle lets the handler drop a late result when the row has
		// since been recycled for another sponsor.
		holder.locations.setTag(id);
		int imageId = cursor.getInt(columnImage);
		if ((imageId == 0 || imageId == -1)) {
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
		String locations = locationCache.get(id);
		if (locations != null) {
			if (TextUtils.isEmpty(locations)) {
				holder.locations.setVisibility(View.GONE);
			} else {
				holder.locations.setVisibility(View.VISIBLE);
				holder.locations.setText(locations);
			}
		} else {
			// INVISIBLE, unlike GONE, keeps the row's height steady while the lookup runs.
			holder.locations.setText(null);
			holder.locations.setVisibility(View.INVISIBLE);
			// Each cache miss starts its own thread, so binding the same uncached sponsor again
			// before a result arrives starts another query.
			new SmoothLocationResolver(holder.locations, id).start();
		}
	}

	/**
	 * Runs on the resolver thread and opens and releases its own helper for each lookup.
	 */
	private String getLocations(int id) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			return dbHelper.getPreparedQueries().getItemLocationsList(true, 6, Global.currentLanguage, id, false);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	private class ViewHolder {
		TextView title;
		TextView locations;
		ImageView image;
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
			String locations = SponsorsCursorAdapter.this.getLocations(id);

			// The message's what field carries the sponsor id, which the handler uses as the cache
			// key.
			handler.sendMessage(handler.obtainMessage(id, new Object[] {tv, locations, id}));
		}
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * adapter, so handleMessage runs there and can touch the views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object[] args = (Object[]) msg.obj;
			TextView tv = (TextView) args[0];
			String name = (String) args[1];
			Integer id = (Integer) args[2];

			// A result is applied and cached only when the TextView still shows this sponsor. If
			// the row was rebound, the result is dropped and a later bind queries again.
			if (id.equals(tv.getTag())) {
				if (TextUtils.isEmpty(name)) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(name);
				}
				locationCache.put(msg.what, name);
			}
		}
	};
}
