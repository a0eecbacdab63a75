/*
 * Binds rows from a schedule search cursor to list rows that show a localized date and time range,
 * a title, an optional image and a favorite icon. The constructor requires the hosting context to
 * implement UpdateFragmentListener, and it reads the external-favorites flag and two tint colors
 * once from the database. bindView stores each row's ViewHolder and program _id on its favorite
 * icon. The shared click listener uses them to load the program, flip its favorite flag, retint
 * the icon, save the change and pass the program's start time to the host.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduleSearchCursorAdapter extends CursorAdapter {
	private final static String DATE_PATTERN = "%s | %s - %s";
	private LayoutInflater inflater;
	private Context context;
	private UpdateFragmentListener updateFragmentListener;
	/**
	 * Holds the program loaded by the most recent click; each click overwrites it.
	 */
	private ProgramModel model;
	private boolean isExternalFavoritesEnabled;
	private int favoriteActive;
	private int favoriteInactive;

	/**
	 * Every favorite icon shares this listener. It depends on bindView having set the icon's id to
	 * the program's _id and its tag to the row's ViewHolder.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				model = dbHelper.getProgramsDAO().queryForId(v.getId());
				// General programs have no favorite state, and bindView hides their icon, so a
				// click on one changes nothing.
				if (!model.isGeneral()) {
					boolean fav = model.isFavorite();

					ViewHolder holder = (ViewHolder) v.getTag();
					Drawable d = holder.favorite.getDrawable().mutate();
					// The tint follows the old flag: a program that was a favorite gets the
					// inactive color, and then the flag is inverted and saved.
					DrawableCompat.setTint(d, fav ? favoriteInactive : favoriteActive);
					model.setFavorite(!fav);
					dbHelper.getProgramsDAO().update(model);

					updateFragmentListener.updateSearchFragment(model.getStartTime());
				}
			} finally {
				// Each getHelper is paired with releaseHelper so that the OpenHelperManager
				// reference count stays balanced.
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	public ScheduleSearchCursorAdapter(Context context, Cursor c) {
		// Passing true turns on CursorAdapter's auto-requery, so the list reloads when the
		// cursor's content changes.
		super(context, c, true);

		inflater = LayoutInflater.from(context);
		this.context = context;
		// Fails fast with IllegalArgumentException before any database work if the host cannot
		// receive favorite updates.
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			// Read only once, so later changes to this setting or to the favorite colors do not
			// reach an adapter that already exists.
			isExternalFavoritesEnabled = ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled");
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		final View v = inflater.inflate(R.layout.schedule_search_list_row, viewGroup, false);

		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		// The date goes into the view with id title and the program title into sub_title, which is
		// the reverse of what the ids suggest.
		holder.date = (TextView) v.findViewById(R.id.title);
		holder.title = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (ImageView) v.findViewById(R.id.favorite);

		holder.favorite.setOnClickListener(onClickListener);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Column indexes are looked up by name on every bind; getColumnIndex returns -1 for a
		// column the cursor lacks.
		final int columnTitle = cursor.getColumnIndex("localizedProgramsTitle");
		final int columnStartTime = cursor.getColumnIndex("startTime");
		final int columnEndTime = cursor.getColumnIndex("endTime");
		final int columnId = cursor.getColumnIndex("_id");
		final int columnFavorite = cursor.getColumnIndex("favorite");
		final int columnGeneral = cursor.getColumnIndex("general");
		final int columnImage = cursor.getColumnIndex("image");
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(cursor.getString(columnTitle));
		String startTime = cursor.getString(columnStartTime);
		String endTime = cursor.getString(columnEndTime);
		// If parsing or formatting fails, the date line is cleared instead of failing the whole
		// bind.
		try {
			Date start = DateUtils.parseSqlDate(startTime);
			Date end = DateUtils.parseSqlDate(endTime);
            // Uses the app's current language for the month name, and the result is lowercased, so
            // the pattern gives day, full month name and year in that language.
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage));
            String formattedDate = format.format(start).toLowerCase();
            String formattedStart = DateUtils.format(context, DateUtils.Type.SCHEDULE, start, false, null, Global.currentLanguage);
            String formattedEnd = DateUtils.format(context, DateUtils.Type.SCHEDULE, end, false, null, Global.currentLanguage);
			holder.date.setText(String.format(DATE_PATTERN, formattedDate, formattedStart, formattedEnd));
		} catch (Exception e) {
			e.printStackTrace();
			holder.date.setText(null);
		}
		int id = cursor.getInt(columnId);
		int general = cursor.getInt(columnGeneral);
		// The icon is hidden for general programs, and also for all programs when external
		// favorites are enabled.
		if (general > 0) {
			holder.favorite.setVisibility(View.GONE);
		} else {
			if (isExternalFavoritesEnabled) {
				holder.favorite.setVisibility(View.GONE);
			} else {
				holder.favorite.setVisibility(View.VISIBLE);
				// The listener relies on this tag and id to find the holder and the program.
				holder.favorite.setTag(holder);
				holder.favorite.setId(id);
				// mutate() gives this row its own drawable state, so the tint does not spread to
				// other rows that share the icon.
				Drawable d = holder.favorite.getDrawable().mutate();
				int colorId = cursor.getInt(columnFavorite);
				DrawableCompat.setTint(d, colorId > 0 ? favoriteActive : favoriteInactive);
			}
		}

		int imageId = cursor.getInt(columnImage);
		// An image id of 0 or -1 means there is no image. INVISIBLE keeps the row's layout, and
		// the null tag forces a load if the row is later bound to a real image.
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
	}

	/**
	 * Caches the row's child views; newView stores it as the row's tag.
	 */
	private class ViewHolder {
		TextView date;
		TextView title;
		ImageView image;
		ImageView favorite;
	}

	/**
	 * Implemented by the hosting context, which is told the start time of each program whose
	 * favorite flag was toggled.
	 */
	public interface UpdateFragmentListener {
		void updateSearchFragment(Date date);
	}
}
