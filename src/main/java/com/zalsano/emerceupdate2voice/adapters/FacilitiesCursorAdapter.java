/*
 * Binds cursor rows of facility items into list rows that show a title and an optional logo.
 * newView inflates a row once and caches its title and image views in a holder stored as the row's
 * tag. bindView then reads the item_title and item_logo columns on every rebind, and it starts an
 * asynchronous logo load only when the logo differs from the one already requested for that
 * recycled row.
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

public class FacilitiesCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;

	public FacilitiesCursorAdapter(Context context, Cursor c) {
		// The true flag makes the adapter requery automatically when the cursor's content changes.
		super(context, c, true);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.facilities_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int titleIndex = cursor.getColumnIndex("item_title");
		int logoIndex = cursor.getColumnIndex("item_logo");
		holder.title.setText(cursor.getString(titleIndex));

		int logo = cursor.getInt(logoIndex);
		// Logo ids 0 and -1 both mean no image. The image tag holds the id last requested, so
		// rebinding a row to the same logo skips reloading it.
		if (logo != 0 && logo != -1) {
			if (holder.image.getTag() != null && ((Integer) holder.image.getTag()) == logo) {
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.VISIBLE);
				// Clearing the bitmap first keeps a recycled row from showing the previous item's
				// logo while the new one loads.
				holder.image.setImageBitmap(null);
				AsyncImageLoader.displayImage(holder.image, logo);
				holder.image.setTag(logo);
			}
		} else {
			holder.image.setImageBitmap(null);
			// INVISIBLE keeps the image's space in the layout. The null tag forces a fresh load if
			// this row later gets a real logo.
			holder.image.setVisibility(View.INVISIBLE);
			holder.image.setTag(null);
		}
	}

	private class ViewHolder {
		public TextView title;
		ImageView image;
	}

}
