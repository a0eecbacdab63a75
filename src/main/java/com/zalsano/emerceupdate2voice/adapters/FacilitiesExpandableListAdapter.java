/*
 * Shows facility categories as expandable groups whose children are facility items. Group rows
 * come from the parent cursor passed in. Each group's child cursor is fetched on demand from the
 * ChildrenCursorListener, which receives the group cursor positioned on that group. Group column
 * indexes and the header colour are resolved once in the constructor, so every group cursor must
 * carry the parent cursor's columns. Child rows are bound the same way as FacilitiesCursorAdapter
 * rows, with the image tag tracking the logo already requested.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FacilitiesExpandableListAdapter extends CursorTreeAdapter {

    public enum Mode {
        FACILITIES
    }

    private Mode mode;
    private LayoutInflater inflater;
    private ChildrenCursorListener listener;
    /**
     * Indexes into the group cursor, looked up by column name once at construction. Each is -1 if
     * the column is absent.
     */
    private final int categoryTitleIndex;
    private final int categoryLogoIndex;
    /**
     * Background colour applied to every group header, read from the database once at
     * construction.
     */
    private final int categoryBarColor;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public FacilitiesExpandableListAdapter(Context context, Cursor parentCursor, ChildrenCursorListener listener, Mode mode) {
        super(parentCursor, context, true);
        this.mode = mode;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        categoryTitleIndex = parentCursor.getColumnIndex("localizedCategoryTitle");
        categoryLogoIndex = parentCursor.getColumnIndex("category_logo");
        // The helper is obtained only to read the colour. It is released in the finally block so
        // it is returned even if reading the colour throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            categoryBarColor = LFUtils.getCategoryBarColor(helper);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Without a listener this returns null, which CursorTreeAdapter treats as a group with no
        // children.
        if (listener != null) {
            return listener.getChildrenCursor(groupCursor);
        }
        return null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = inflater.inflate(R.layout.facilities_header, parent, false);
        ParentHolder holder = new ParentHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
        // The colour is constant for the adapter's lifetime, so it is set once when the header is
        // created rather than on every bind.
        view.setBackgroundColor(categoryBarColor);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ParentHolder holder = (ParentHolder) view.getTag();
        String categoryTitle = cursor.getString(categoryTitleIndex);
        holder.title.setText(categoryTitle);
        // The arrow is enabled only while its group is expanded, so its state follows every expand
        // and collapse.
        holder.arrow.setEnabled(isExpanded);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = inflater.inflate(R.layout.facilities_list_row, parent, false);
        ChildHolder holder = new ChildHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder holder = (ChildHolder) view.getTag();
        int titleIndex = cursor.getColumnIndex("item_title");
        int logoIndex = cursor.getColumnIndex("item_logo");
        holder.title.setText(cursor.getString(titleIndex));

        int logo = cursor.getInt(logoIndex);
        // Logo ids 0 and -1 mean no image. A recycled row whose tag already equals this logo keeps
        // its bitmap. Otherwise the bitmap is cleared before the asynchronous load, so the old
        // logo never shows under a new title.
        if (logo != 0 && logo != -1) {
            if (holder.image.getTag() != null && ((Integer) holder.image.getTag()) == logo) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(holder.image, logo);
                holder.image.setTag(logo);
            }
        } else {
            holder.image.setImageBitmap(null);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setTag(null);
        }
    }

    private class ParentHolder {
        TextView title;
        ImageView arrow;
    }

    private class ChildHolder {
        public TextView title;
        ImageView image;
    }

    /**
     * Supplies the child cursor for one group. It is handed the group cursor positioned on that
     * group and returns the rows to show beneath it.
     */
    public interface ChildrenCursorListener {
        Cursor getChildrenCursor(Cursor groupCursor);
    }

}
