/*
 * Shows events from a cursor as rows with a title, a date and time line, a remote image and a
 * tinted favorite star. Each shown value prefers its e_ column and falls back to the matching c_
 * column when that is null or empty. The constructor reads the event time zone and both favorite
 * tints from the database once, and it requires the context to implement UpdateFragmentListener.
 * Tapping a row opens details or a preview depending on isDownload. Tapping the star toggles the
 * stored favorite flag of public events, then asks the activity to refresh its fragments.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.EventDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.EventPreviewActivity;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Date;

public class EventsCursorAdapter extends CursorAdapter {
	private Context context;
	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	private String timeZone;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private int favoriteActive, favoriteInactive;
	private String title;
	private EventModel model;


	/**
	 * Constructor of adapter
	 */
	public EventsCursorAdapter(Context context, Cursor c, String title) {
		super(context, c, true);
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.title = title;

		// Checked up front so the favorite handler can call updateFragments with no cast or null
		// check.
		if (context instanceof UpdateFragmentListener) updateFragmentListener = (UpdateFragmentListener) context;
		else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}

		SQLiteDataHelper dbHelper = null;
		try {
			dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			// Get event time zone from db
			timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			// The helper is released only if it was obtained, matching the single getHelper call.
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}

		// Images are cached on disk, scaled exactly to the view and decoded as RGB_565, which uses
		// 2 bytes per pixel instead of 4. They are rotated by EXIF data and faded in over 300 ms,
		// and the view is cleared before each load.
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.event_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		view.setOnClickListener(onClickListener);
		holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.favorite = (ImageView) view.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onFavoriteClickListener);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int colEventId = cursor.getColumnIndex("_id");
		int colIsDownload = cursor.getColumnIndex("isDownload");
		int colFavoriteId = cursor.getColumnIndex("favorite");
		int eTitle = cursor.getColumnIndex("e_title");
		int eStart = cursor.getColumnIndex("e_start");
		int eEnd = cursor.getColumnIndex("e_end");
		int eImage = cursor.getColumnIndex("e_image");
		int eCode = cursor.getColumnIndex("e_code");
		int cTitle = cursor.getColumnIndex("c_title");
		int cStart = cursor.getColumnIndex("c_start");
		int cEnd = cursor.getColumnIndex("c_end");
		int cImage = cursor.getColumnIndex("c_image");
		int cCode = cursor.getColumnIndex("c_code");

		ViewHolder holder = (ViewHolder) view.getTag();

		// For example, an e_title of null or "" falls back to c_title.
		holder.title.setText(!TextUtils.isEmpty(cursor.getString(eTitle))
			? cursor.getString(eTitle)
			: cursor.getString(cTitle));

		String start = !TextUtils.isEmpty(cursor.getString(eStart))
			? cursor.getString(eStart)
			: cursor.getString(cStart);

		String end = !TextUtils.isEmpty(cursor.getString(eEnd))
			? cursor.getString(eEnd)
			: cursor.getString(cEnd);

		String image = !TextUtils.isEmpty(cursor.getString(eImage))
			? cursor.getString(eImage)
			: cursor.getString(cImage);

		// With no start value the subtitle is hidden; an end value alone is ignored.
		if (!TextUtils.isEmpty(start)) {
			try {
				Date dateStart = DateUtils.parseSqlDate(start);
				StringBuilder timeBuilder = new StringBuilder();

				// The date part is lowercased with every dot removed, and this exact string is
				// compared with the end date's below.
				String stringStart = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage)
					.format(dateStart).toLowerCase().replaceAll("\\.", "");

				String stringStartTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, dateStart, true,
					timeZone, Global.currentLanguage);

				timeBuilder.append(stringStart).append(", ").append(stringStartTime);

				if (!TextUtils.isEmpty(end)) {
					Date dateEnd = DateUtils.parseSqlDate(end);

					String stringEnd = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage)
						.format(dateEnd).toLowerCase().replaceAll("\\.", "");

					String stringEndTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, dateEnd, true,
						timeZone, Global.currentLanguage);

					// Same-day events read "<date>, <start time> - <end time>". When the two date
					// strings differ, the builder is replaced by "<start date> - <end date>" and
					// both times are dropped.
					timeBuilder.append(" - ").append(stringEndTime);

					if (!stringStart.equals(stringEnd))
						timeBuilder = new StringBuilder().append(stringStart).append(" - ").append(stringEnd);
				}

				holder.subTitle.setText(timeBuilder.toString());
				holder.subTitle.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				holder.subTitle.setVisibility(View.GONE);
			}
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}

		// INVISIBLE keeps the image's space in the layout. The tag is cleared so the next
		// non-empty URL on this recycled view always loads.
		if (TextUtils.isEmpty(image)) {
			holder.image.setImageBitmap(null);
			holder.image.setVisibility(View.INVISIBLE);
			holder.image.setTag(null);
		} else {
			// The tag holds the URL last requested for this view. On a match the rebind neither
			// restarts the load nor replays the fade.
			if (holder.image.getTag() != null && holder.image.getTag().equals(image)) {
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(null);
				imageLoader.displayImage(image, holder.image, options, null);
				holder.image.setTag(image);
			}

		}

		holder.id = cursor.getInt(colEventId);
		holder.code = !TextUtils.isEmpty(cursor.getString(eCode))
			? cursor.getString(eCode)
			: cursor.getString(cCode);
		holder.isDownload = cursor.getInt(colIsDownload) == 1;
		holder.favorite.setTag(holder);
		// The star's view id is overwritten with the event id, which the favorite handler reads
		// back with getId. Its tag gives that handler the holder.
		holder.favorite.setId(cursor.getInt(colEventId));

		// mutate keeps the tint on this row's drawable instead of on state shared by every row.
		DrawableCompat.setTint(holder.favorite.getDrawable().mutate(),
			cursor.getInt(colFavoriteId) > 0 ? favoriteActive : favoriteInactive);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			// Downloaded events open EventDetailsActivity with the adapter's title as an extra.
			// Others open EventPreviewActivity with only the event id.
			Intent intent = holder.isDownload
				? new Intent(context, EventDetailsActivity.class)
					.putExtra("title", title)
					.putExtra("event_id", holder.id)
				: new Intent(context, EventPreviewActivity.class)
					.putExtra("event_id", holder.id);
			context.startActivity(intent);
		}
	};

	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = null;
			try {
				dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				// The event is reloaded, so the toggle starts from the stored favorite flag rather
				// than the cursor's.
				model = dbHelper.getEventsDAO().queryForId(v.getId());

				// The star of a non-public event does nothing: no tint change, no update and no
				// refresh.
				if (model.isPublic()) {
					boolean favorite = model.isFavorite();
					ViewHolder holder = (ViewHolder) v.getTag();
					// The tint changes before the database update, so the row shows the new state
					// without a rebind.
					DrawableCompat.setTint(holder.favorite.getDrawable().mutate(),
						!favorite ? favoriteActive : favoriteInactive);
					model.setFavorite(!favorite);
					dbHelper.getEventsDAO().update(model);
					updateFragmentListener.updateFragments();
				}
			} finally {
				if (dbHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};

	private class ViewHolder {
		TextView title, subTitle;
		ImageView image, favorite;
		String code;
		int id;
		boolean isDownload;
	}

	public interface UpdateFragmentListener {
		void updateFragments();
	}
}
