/*
 * bindView decides for each row whether a message is incoming by comparing author_id with the
 * subscriber id given to the constructor, and takes gravity, bubble colour and text colours from
 * that one flag. The grey colour and the corner radius are read once from resources in the
 * constructor. A new GradientDrawable is built on every bind, so rows never share a mutable
 * background.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.utils.DateUtils;

/**
 * Chat messages (MMChatModel rows) as bubbles: the partner's messages on the left in grey, the
 * current user's on the right in the interactive colour, each with its time in the events time
 * zone.
 */
public class ChatCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    /**
     * The chat partner's id; messages it authored count as incoming.
     */
    private int subscriberId;
    /**
     * Fill of the user's own bubbles and link colour inside incoming ones.
     */
    private int interactiveColor;
    private int incomingColor;
    private float radius;
    private String timeZone;

    public ChatCursorAdapter(Context context, int subscriberId, int interactiveColor, String timeZone, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.subscriberId = subscriberId;
        this.interactiveColor = interactiveColor;
        this.timeZone = timeZone;
        incomingColor = context.getResources().getColor(R.color.widget_chat_incoming);
        radius = context.getResources().getDimension(R.dimen.widget_bubble_radius);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.chat_message_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.message = (TextView) view.findViewById(R.id.message);
        holder.date = (TextView) view.findViewById(R.id.date);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Example: with subscriberId 12, author_id 12 gives a grey bubble on the left with black
        // text; author_id 5 gives a coloured bubble on the right with white text.
        boolean incoming = cursor.getInt(cursor.getColumnIndex("author_id")) == subscriberId;
        ((LinearLayout) view).setGravity(incoming ? Gravity.LEFT : Gravity.RIGHT);

        // A shared instance would let a colour set on one row show on every row using it.
        GradientDrawable bubble = new GradientDrawable();
        bubble.setCornerRadius(radius);
        bubble.setColor(incoming ? incomingColor : interactiveColor);
        // View.setBackground exists only from API 16.
        holder.message.setBackground(bubble);
        holder.message.setTextColor(incoming ? Color.BLACK : Color.WHITE);
        // Links in incoming bubbles take the interactive colour; in outgoing bubbles they stay
        // white like the text.
        holder.message.setLinkTextColor(incoming ? interactiveColor : Color.WHITE);
        holder.message.setText(cursor.getString(cursor.getColumnIndex("text")));
        holder.date.setText(DateUtils.getTimeLineDate(context, timeZone, cursor.getLong(cursor.getColumnIndex("created")),
                true, Global.currentLanguage));
    }

    private class ViewHolder {
        TextView message;
        TextView date;
    }
}
