/*
 * Feeds an expandable list in which each group row is a day from the group cursor and each child
 * row is a program on that day. The group cursor is not given to the constructor, so the list
 * stays empty until a cursor is supplied through the CursorTreeAdapter cursor methods. When a
 * group opens, getChildrenCursor runs a programs query for the group's date. Group rows show that
 * date reformatted. Child rows show the title, the start and end hours, and a speakers line that
 * is fetched once per program id and then kept in a map.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProgramSessionAdapter extends CursorTreeAdapter {

	private LayoutInflater mInflater;
	private SQLiteDataHelper mHelper;
	private final String SPEAKERS_FORMAT;
	/**
	 * Speaker text cached by program _id for the adapter's lifetime; any non-null result,
	 * including an empty string, is kept so that program is queried only once.
	 */
	private final Map<Integer, String> mSpeakers;

	private class ViewHolder {
		TextView title;
		TextView time;
		TextView speakers;
	}

	public ProgramSessionAdapter(Context context) {
		super(null, context);
		mInflater = LayoutInflater.from(context);
		mHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		SPEAKERS_FORMAT = context.getString(R.string.program_speakers) + " %s";
		mSpeakers = new HashMap<>();
	}

	// Get programs for date (group)
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Assumes the first column holds at least ten characters, otherwise substring throws; a
		// value like "2015-03-12 09:00:00" becomes "2015-03-12".
		String date = groupCursor.getString(0).substring(0, 10);
		// The trailing names are the selected columns, which bindChildView later reads by name.
		return mHelper.getPreparedQueries().programsForDay(
				Global.currentLanguage, 0, date, false, true, null, "_id",
				"startTime", "endTime",
				"localizedProgramsTitle");
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return mInflater.inflate(R.layout.list_header, parent, false);
	}

	@Override
	public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.details_sessions_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		holder.time = (TextView) view.findViewById(R.id.date);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.speakers = (TextView) view.findViewById(R.id.speakers);
		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		String date = "";
		try {
			// If parsing fails the header is set to the empty string.
			date = DateUtils.PROGRAMS_TO_DATE.format(DateUtils.parseSqlDate(cursor.getString(0)));
		} catch (ParseException e) {
		}
		((TextView) view).setText(date);
	}

	@Override
	public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String speakers = mSpeakers.get(id);
		if (speakers == null) {
			speakers = mHelper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
			mSpeakers.put(id, speakers);
		}
		// A null or empty speakers string hides the line; the text is still formatted but not
		// shown.
		holder.speakers.setVisibility(TextUtils.isEmpty(speakers) ? View.GONE : View.VISIBLE);
		holder.speakers.setText(String.format(SPEAKERS_FORMAT, speakers));
		String startTime = cursor.getString(cursor.getColumnIndex("startTime"));
		String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
		try {
			Date startDate = DateUtils.parseSqlDate(startTime);
			Date endDate = DateUtils.parseSqlDate(endTime);
			// %1$tH:%1$tM gives the 24-hour hour and minute of the first date, so starts at 9:00
			// and 10:30 produce "09:00 - 10:30"; any failure clears the text.
			holder.time.setText(String.format("%1$tH:%1$tM - %2$tH:%2$tM", startDate, endDate));
		} catch (Exception e) {
			e.printStackTrace();
			holder.time.setText(null);
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are plain positions, not database ids.
		return groupPosition;
	}
}
