/*
 * Shows tourist info as an expandable list. The groups are categories from the cursor given to the
 * constructor, and the children of each group come from a cursor that ChildrenCursorListener
 * supplies for that group's row. Group headers show a localized title, a logo and an arrow whose
 * enabled state follows expansion, on a background in the category bar color. Child rows look like
 * those of the flat tourist list and toggle favorites the same way: they save through the DAO and
 * then call updateExpandableFragments on the hosting context, which must implement
 * UpdateFragmentListener. All three colors are read once in the constructor.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristExpandableAdapter extends CursorTreeAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ChildrenCursorListener listener;
    private UpdateFragmentListener updateFragmentListener;
    private TouristInfoModel model;
    private int  favoriteActive, favoriteInactive,categoryBarColor;
    /**
     * The star's view id is the child's _id and its tag is the child holder, both set in
     * bindChildView. The listener loads that item, flips the tint and the flag together, saves the
     * item and asks the host to refresh.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                model = dataHelper.getTouristDAO().queryForId(v.getId());
                boolean isFavorite = model.isFavorite();
                DrawableCompat.setTint(((ChildHolder) v.getTag()).favorite.getDrawable().mutate(), isFavorite ? favoriteInactive : favoriteActive);
                model.setFavorite(!isFavorite);
                dataHelper.getTouristDAO().update(model);
                updateFragmentListener.updateExpandableFragments();
            } finally {
                if (dataHelper != null) OpenHelperManager.releaseHelper();
            }
        }
    };

    public interface UpdateFragmentListener {
        void updateExpandableFragments();
    }

    /**
     * Supplies the children for a group. It receives the group cursor positioned on that group's
     * row.
     */
    public interface ChildrenCursorListener {
        Cursor getChildrenCursor(Cursor cursor);
    }

    public TouristExpandableAdapter(Context context, Cursor cursor, ChildrenCursorListener listener) {
        // Auto-requery is on, so the group cursor is requeried when its content changes.
        super(cursor, context, true);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
        // Any context that does not implement UpdateFragmentListener is rejected here, so the
        // click listener always has a refresh target.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dataHelper,context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dataHelper,context);
            categoryBarColor = LFUtils.getCategoryBarColor(dataHelper);
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // With no listener, null is returned, so the group gets no children cursor.
        if (listener != null) return listener.getChildrenCursor(groupCursor);
        return null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = inflater.inflate(R.layout.tourist_list_header, parent, false);
        ParentHolder holder = new ParentHolder();
        view.setTag(holder);
        holder.title = (TextView)view.findViewById(R.id.title);
        holder.arrow = (ImageView)view.findViewById(R.id.arrow);
        holder.image = (ImageView)view.findViewById(R.id.image);
        // The bar color is applied when the header is created, because it is the same for every
        // group.
        view.setBackgroundColor(categoryBarColor);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        int titleIndex = cursor.getColumnIndex("localizedCategoryTitle");
        int imageIndex = cursor.getColumnIndex("category_logo");
        ParentHolder holder = (ParentHolder) view.getTag();
        String title = cursor.getString(titleIndex);
        holder.title.setText(title);
        // The arrow's enabled state mirrors whether the group is expanded. It is set on every bind
        // because headers are reused.
        holder.arrow.setEnabled(isExpanded);

        int imageId = cursor.getInt(imageIndex);
        // Both 0 and -1 mean no logo. The image is cleared and hidden but keeps its space, and its
        // tag is dropped so that the next real id loads again.
        if(imageId == 0 || imageId == -1) {
            holder.image.setImageBitmap(null);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setTag(null);
        } else {

            // A reused header already tagged with this logo id skips reloading. Otherwise the
            // stale bitmap is cleared before the asynchronous load starts, and the new id is
            // tagged.
            if (holder.image.getTag() != null && (int)holder.image.getTag() == imageId) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(holder.image, imageId);
                holder.image.setTag(imageId);
            }
        }
    }

    private class ParentHolder {
        TextView title;
        ImageView arrow, image;
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // Child rows reuse the flat list's row layout. The star's listener is attached once, here,
        // rather than on each bind.
        View view = inflater.inflate(R.layout.tourist_list_row, parent, false);
        ChildHolder viewHolder = new ChildHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.image = (ImageView) view.findViewById(R.id.image);
        viewHolder.status = (ImageView) view.findViewById(R.id.status);
        viewHolder.favorite = (ImageView) view.findViewById(R.id.favorite);
        viewHolder.favorite.setOnClickListener(onClickListener);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder viewHolder = (ChildHolder) view.getTag();
        int titleIndex = cursor.getColumnIndex("item_title");
        int imageIndex = cursor.getColumnIndex("item_logo");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        viewHolder.title.setText(cursor.getString(titleIndex));
        viewHolder.favorite.setTag(viewHolder);
        // Replacing the star's id with the item's _id gives the click listener its DAO key.
        viewHolder.favorite.setId(cursor.getInt(idIndex));
        // mutate keeps the tint on this star's drawable instead of on every drawable that shares
        // it. A favorite value above 0 means active.
        DrawableCompat.setTint(viewHolder.favorite.getDrawable().mutate(), cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
        int imageId = cursor.getInt(imageIndex);
        // As for headers, 0 and -1 mean no logo. A reused row tagged with the same id skips
        // reloading; otherwise the stale bitmap is cleared before the asynchronous load.
        if (imageId == 0 || imageId == -1) {
            viewHolder.image.setImageBitmap(null);
            viewHolder.image.setVisibility(View.INVISIBLE);
            viewHolder.image.setTag(null);
        } else {
            if (viewHolder.image.getTag() != null && (int) viewHolder.image.getTag() == imageId)
                viewHolder.image.setVisibility(View.VISIBLE);
            else {
                viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(viewHolder.image, imageId);
                viewHolder.image.setTag(imageId);
            }
        }
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        // A non-zero status picks the level of the badge's background drawable. A status of 0
        // hides the badge.
        if (status != 0) {
            viewHolder.status.getBackground().setLevel(status);
            viewHolder.status.setVisibility(View.VISIBLE);
        } else {
            viewHolder.status.setVisibility(View.GONE);
        }
    }

    private class ChildHolder {
        TextView title;
        ImageView image, status, favorite;
    }
}
