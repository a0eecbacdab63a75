/*
 * Lists tourist info items from a cursor, each with a title, a logo, a status badge and a favorite
 * star that can be toggled. newView builds a row and its holder once, and bindView fills the row
 * from the current cursor row and writes the row's _id into the star's view id. A click on the
 * star loads that item through the DAO, flips both the tint and the stored favorite flag, saves
 * the item, and asks the hosting context to refresh. The hosting context must implement
 * UpdateFragmentListener. The favorite colors are read once in the constructor.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristCursorAdapter extends CursorAdapter {
    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private TouristInfoModel model;
    private int  favoriteActive, favoriteInactive;
    /**
     * The star's view id holds the item's _id and its tag holds the row holder, both set in
     * bindView. The tint is flipped before the update so the star changes at once. For example, a
     * favorite item turns to the inactive color and is saved as not favorite.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                model = dataHelper.getTouristDAO().queryForId(v.getId());
                boolean isFavorite = model.isFavorite();
                DrawableCompat.setTint(((ViewHolder) v.getTag()).favorite.getDrawable().mutate(), isFavorite ? favoriteInactive : favoriteActive);
                model.setFavorite(!isFavorite);
                dataHelper.getTouristDAO().update(model);
                updateFragmentListener.updateFragments();
            } finally {
                if (dataHelper != null) OpenHelperManager.releaseHelper();
            }
        }
    };

    public interface UpdateFragmentListener {
        void updateFragments();
    }

    public TouristCursorAdapter(Context context, Cursor cursor) {
        // The third argument turns on auto-requery, so the cursor is requeried when its content
        // changes.
        super(context, cursor, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The context is kept as the refresh target. Any other context is rejected at
        // construction, so a click always has a listener to notify.
        if (context instanceof UpdateFragmentListener)
            updateFragmentListener = (UpdateFragmentListener) context;
        else
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dataHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dataHelper, context);
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.tourist_list_row, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.image = (ImageView) view.findViewById(R.id.image);
        viewHolder.status = (ImageView) view.findViewById(R.id.status);
        viewHolder.favorite = (ImageView) view.findViewById(R.id.favorite);
        viewHolder.favorite.setOnClickListener(onClickListener);
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        int titleIndex = cursor.getColumnIndex("item_title");
        int imageIndex = cursor.getColumnIndex("item_logo");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        viewHolder.title.setText(cursor.getString(titleIndex));
        viewHolder.favorite.setTag(viewHolder);
        // The star's id is replaced by the row's _id, which the click listener uses as the DAO
        // key.
        viewHolder.favorite.setId(cursor.getInt(idIndex));
        // mutate gives this star its own drawable state, so tinting one row does not recolor the
        // other rows that share the resource. A favorite value above 0 means active.
        DrawableCompat.setTint(viewHolder.favorite.getDrawable().mutate(), cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
        int imageId = cursor.getInt(imageIndex);
        // Both 0 and -1 mean no logo. The image is cleared and made invisible, which keeps its
        // space, and the tag is dropped so that a later real id loads again.
        if (imageId == 0 || imageId == -1) {
            viewHolder.image.setImageBitmap(null);
            viewHolder.image.setVisibility(View.INVISIBLE);
            viewHolder.image.setTag(null);
        } else {
            // A reused row that already shows this logo id is left as it is. Otherwise the old
            // bitmap is cleared first, so it does not show while the new one loads, and the id is
            // tagged for the next comparison.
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
        // A non-zero status selects the level of the badge's background drawable. A status of 0
        // hides the badge.
        if (status != 0) {
            viewHolder.status.getBackground().setLevel(status);
            viewHolder.status.setVisibility(View.VISIBLE);
        } else
            viewHolder.status.setVisibility(View.GONE);
    }

    private class ViewHolder {
        TextView title;
        ImageView image, status, favorite;
    }
}
