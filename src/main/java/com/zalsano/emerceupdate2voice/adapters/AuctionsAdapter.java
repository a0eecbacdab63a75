/*
 * Rows are inflated per recycled view with their child views cached in a ViewHolder tag, and
 * bindView fills them by column name from the cursor. The adapter is built with autoRequery set to
 * true. Logos load asynchronously by image id through AsyncImageLoader.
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
 * Auction rows: title, description and the logo of the exhibitor or, failing that, the facility
 * that holds the auction. Reads the columns AuctionsListActivity selects.
 */
public class AuctionsAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public AuctionsAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.auction_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.description = (TextView) view.findViewById(R.id.sub_title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedAuctionTitle")));
        String description = cursor.getString(cursor.getColumnIndex("localizedAuctionDescription"));
        holder.description.setText(description);
        // A null or empty description is hidden with GONE, so the title takes its space.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);

        // Ids 0 and -1 mean no image; the exhibitor logo wins over the facility logo.
        int image = cursor.getInt(cursor.getColumnIndex("exhibitorImage"));
        if (image == 0 || image == -1) {
            // Example: exhibitorImage 0 and facilityImage 57 shows image 57; if both are 0 or -1
            // the image is hidden.
            image = cursor.getInt(cursor.getColumnIndex("facilityImage"));
        }
        // Cleared first so a recycled row does not keep the previous row's logo while the new one
        // loads.
        holder.image.setImageBitmap(null);
        if (image != 0 && image != -1) {
            holder.image.setVisibility(View.VISIBLE);
            AsyncImageLoader.displayImage(holder.image, image);
        } else {
            // INVISIBLE keeps the image's space in the row layout.
            holder.image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Child views looked up once in newView and reused on every bind.
     */
    private class ViewHolder {
        TextView title;
        TextView description;
        ImageView image;
    }
}
