package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;

import java.util.List;

/**
 * Rows for the items found at one floor-plan location (programs, exhibitors, users …): image and
 * localized title of each model.
 */
public class FloorItemAdapter extends ArrayAdapter<BaseLocalizableModel> {

    private LayoutInflater inflater;

    public FloorItemAdapter(Context context, List<BaseLocalizableModel> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.floor_item_row, parent, false);
        BaseLocalizableModel item = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageBitmap(null);
        int imageId = item.getImageId();
        // Ids 0 and -1 mean no image; the slot keeps its space so the titles line up.
        image.setVisibility(imageId != 0 && imageId != -1 ? View.VISIBLE : View.INVISIBLE);
        AsyncImageLoader.displayImage(image, imageId);
        return view;
    }
}
