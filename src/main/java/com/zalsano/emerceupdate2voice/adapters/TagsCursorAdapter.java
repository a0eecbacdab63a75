/*
 * Binds rows of a tag cursor into checkable list rows, where each checkbox shows whether the tag
 * is stored as saved for this adapter's action type and event id. newView inflates one of two
 * layouts and caches its widgets in a ViewHolder. bindView takes the title and id from the cursor
 * and asks the database for the checked state. clickOnItem flips the stored state, re-reads it
 * into the checkbox and notifies an optional listener. Each database read or write gets the
 * ORMLite helper and releases it in a finally block.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TagsCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Together with the tag id, actionType and eventId form the key for every saved-state lookup
     * and write.
     */
    private int actionType;
    private int eventId;
    private boolean newTypeOfTags;
    private TagsListener listener;

    private int interactiveColor;
    /**
     * Set to false in the constructor; bindView tints and shows the colour circle only when this
     * is true.
     */
    private boolean colorVisible;

    public TagsCursorAdapter(Context context, Cursor cursor, int actionType, int eventId, boolean newTypeOfTags
            , int interactiveColor) {
        // Passing true asks the cursor adapter to requery automatically when the cursor's content
        // changes.
        super(context, cursor, true);
        this.context = context;
        this.actionType = actionType;
        this.eventId = eventId;
        inflater = LayoutInflater.from(context);
        this.newTypeOfTags = newTypeOfTags;
        this.interactiveColor = interactiveColor;
        this.colorVisible = false;
    }



    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view adds the row itself.
        View v = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        v.setTag(viewHolder);
        viewHolder.tag = (TextView) v.findViewById(R.id.title);
        viewHolder.checker = (CheckBox) v.findViewById(R.id.check);
        viewHolder.color = v.findViewById(R.id.circle);

        // The checkbox is styled once per inflated view, so recycled rows keep that styling
        // without doing it again on each bind.
        ViewUtils.initCheckBox(viewHolder.checker, interactiveColor);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        // Columns are looked up by name on every bind, so the cursor must contain
        // localizedTagsTitle and _id; a missing column gives index -1.
        int titleId = cursor.getColumnIndex("localizedTagsTitle");
        int id = cursor.getColumnIndex("_id");

        ViewHolder holder = (ViewHolder) v.getTag();

        holder.tag.setText(cursor.getString(titleId));
        // The checked state comes from the database, not the cursor, so each bind runs at least
        // one query.
        holder.checker.setChecked(isSaved(cursor.getInt(id)));

        if (colorVisible) {
            // Color.parseColor throws IllegalArgumentException on an unparseable string, and the
            // circle's background must be a GradientDrawable for this cast.
            holder.color.setVisibility(View.VISIBLE);
            ((GradientDrawable) holder.color.getBackground()).setColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("color"))));
        }

    }

    private class ViewHolder {
        private TextView tag;
        private CheckBox checker;
        private View color;
    }

    /**
     * id is the tag's _id. The checkbox is set from a fresh read, so it shows what storage holds
     * after the write: a tag that was unsaved becomes saved and checked.
     */
    public void clickOnItem(View v, int id) {
        setIsSaved(id, !isSaved(id));
        ((CheckBox) v.findViewById(R.id.check)).setChecked(isSaved(id));
        if (listener != null) listener.onChanged();
    }

    public void setListener(final TagsListener listener) {
        this.listener = listener;
    }

    private boolean isSaved(int id) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // action type 27 also counts tags saved under action type 1003
            if(actionType == 27) {
                return helper.getPreparedQueries().isTagSaved(id, actionType, eventId) ||
                        helper.getPreparedQueries().isTagSaved(id, 1003, eventId);
            }

            return helper.getPreparedQueries().isTagSaved(id, actionType, eventId);
        } finally {
            // Each getHelper is paired with a releaseHelper, even when the query throws.
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    private void setIsSaved(int id, boolean isChecked) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            helper.getPreparedQueries().saveTag(id, actionType, eventId, isChecked);
            // Writes under action type 27 are mirrored under 1003, so both saved entries stay in
            // step with the combined read in isSaved.
            if(actionType == 27) {
                helper.getPreparedQueries().saveTag(id, 1003, eventId, isChecked);
            }
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    public interface TagsListener {
        void onChanged();
    }
}
