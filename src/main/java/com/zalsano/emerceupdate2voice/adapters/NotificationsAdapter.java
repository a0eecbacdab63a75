/*
 * Shows notification rows with a title, a message and an arrow. The title and the message each
 * come from their plain column and fall back to the localized column when that plain value is
 * empty. The caller supplies the link colour used for the message text.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;

public class NotificationsAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private int interactiveColor;

	public NotificationsAdapter(Context context, Cursor cursor, int interactiveColor) {
		super(context, cursor, true);

		this.inflater = LayoutInflater.from(context);
		this.interactiveColor = interactiveColor;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.notifications_list_row, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.message = (TextView) view.findViewById(R.id.sub_title);
		// The link colour is the same for every row, so it is set once per inflated view rather
		// than on every bind.
		viewHolder.message.setLinkTextColor(interactiveColor);
		viewHolder.title = (TextView) view.findViewById(R.id.title);
		viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// INDEXES
		final int titleIndex = cursor.getColumnIndex("title");
		final int localizedTitleIndex = cursor.getColumnIndex("localizedTitle");
		final int messageIndex = cursor.getColumnIndex("message");
		final int localizedMessageIndex = cursor.getColumnIndex("localizedMessage");

		// STRINGS
		final String title = cursor.getString(titleIndex);
		final String localizedTitle = cursor.getString(localizedTitleIndex);
		final String message = cursor.getString(messageIndex);
		final String localizedMessage = cursor.getString(localizedMessageIndex);

		// TextUtils.isEmpty treats null and "" alike, so a null title also falls back to
		// localizedTitle.
		viewHolder.title.setText(TextUtils.isEmpty(title) ? localizedTitle : title);
		viewHolder.message.setText(TextUtils.isEmpty(message) ? localizedMessage : message);

		// IS LINK?
		int contentTypeIndex = cursor.getColumnIndex("content_type");
		// A row counts as a link when "type" has text or when content_type is neither -1 nor 0.
		// For example, an empty type with content_type 3 is a link, while an empty type with
		// content_type 0 is not.
		boolean isLink =
				!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("type"))) ||
				(cursor.getInt(contentTypeIndex) != -1 && cursor.getInt(contentTypeIndex) != 0);

		// GONE rather than INVISIBLE, so rows without a link give the arrow's space back to the
		// text.
		viewHolder.arrow.setVisibility(isLink ? ImageView.VISIBLE : ImageView.GONE);
	}

	public class ViewHolder {

		public TextView title;
		public TextView message;
		public ImageView arrow;
	}
}
