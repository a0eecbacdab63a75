/*
 * Shows the video items of an album from a cursor, one row each with a title and an image fetched
 * asynchronously by image id, using the same row layout as the album list. newView caches the
 * row's title and image views in a ViewHolder, and bindView fills them from the title and image
 * columns. An image id of 0 or -1 leaves the image view invisible.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;

/**
 *
 *
 * CursorAdapter for showing video items inside album
 *
 *
 */
public class VideoGalleryItemAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public VideoGalleryItemAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.album_list_row, viewGroup, false);

        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        int index_image = cursor.getColumnIndex("image");
        final int idImage = cursor.getInt(index_image);

        // If the recycled image view's tag already equals this id, the shown bitmap is kept.
        // Otherwise it is cleared before the async load so a previous item's image is not shown
        // meanwhile, and the tag records the id being loaded. Clearing the tag when there is no
        // image forces a reload when the view is next reused for a row that has one.
        if (idImage != 0 && idImage != -1) {
            if (holder.image.getTag() != null && (Integer) holder.image.getTag() == idImage) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(holder.image, idImage);
                holder.image.setTag(idImage);
            }
        } else {
            holder.image.setImageBitmap(null);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setTag(null);
        }

    }

    public class ViewHolder {

        public TextView title;
        public ImageView image;
    }
}
