package com.zalsano.emerceupdate2voice.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor: one item per row, ids from the "_id" column. Subclasses bind
 * a holder to the cursor already moved to the row.
 */
public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        this.cursor = cursor;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        cursor.moveToPosition(position);
        onBindViewHolder(viewHolder, cursor);
    }

    /**
     * Shows the rows of the new cursor and closes the old one.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }
}
