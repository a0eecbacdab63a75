/*
 * Shows team rows with a title, an optional photo and a tinted favorite star, and lets the user
 * toggle the favorite with a request to a backend. The constructor requires the context to
 * implement UpdateFragmentListener and reads the active and inactive tint colours once. A tap on
 * the star goes through checkAndSendFavorite, which checks the network and the external login,
 * showing a login dialog first if needed. It then reaches sendFavoriteToBackend, which flips the
 * Teams favorite flag in the database at once and runs SendTeamLikeTask; on the result it either
 * retints the star and refreshes fragments or writes the old flag back. Between bind and click,
 * the star view's id carries the team's _id and its tag carries the row's ViewHolder.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.SendTeamLikeTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TeamsCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Both tint colours are computed once in the constructor; bindView picks one by whether the
     * favorite column is greater than zero.
     */
    private int favoriteActive;
    private int favoriteInactive;
    private UpdateFragmentListener updateFragmentListener;

    public interface UpdateFragmentListener {
        void updateFragments();
    }
    private class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView image;
        ImageView favorite;
    }

    public TeamsCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Failing here, at construction, keeps the later cast and the updateFragments call from
        // failing in the middle of a favorite toggle.
        if(!(context instanceof UpdateFragmentListener)){
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        updateFragmentListener = (UpdateFragmentListener)context;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false,helper, context);
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.teams_list_row, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) v.findViewById(R.id.title);
        viewHolder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        viewHolder.image = (ImageView) v.findViewById(R.id.image);
        viewHolder.favorite = (ImageView) v.findViewById(R.id.favorite);
        // One listener is attached per inflated view; the team is identified at click time from
        // the view's id, so recycled rows report their current team.
        viewHolder.favorite.setOnClickListener(onClickListener);

        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();

        int id = cursor.getColumnIndex("_id");
        int idTitle = cursor.getColumnIndex("title");
        int idIsFav = cursor.getColumnIndex("favorite");
        int rightItemId = cursor.getColumnIndex("right_item_id");

        holder.title.setText(cursor.getString(idTitle));

        // The holder is stored on the star so the task callback can get back to it from the
        // clicked view, and the id is replaced by the team's _id for sendFavoriteToBackend.
        holder.favorite.setTag(holder);
        holder.favorite.setId(cursor.getInt(id));

        // mutate() gives this row its own drawable state, so tinting one star does not change
        // stars in other rows that share the same drawable.
        Drawable favoriteDrawable = holder.favorite.getDrawable().mutate();
        DrawableCompat.setTint(favoriteDrawable, (cursor.getInt(idIsFav) > 0) ? favoriteActive : favoriteInactive);

        int photoId = cursor.getInt(rightItemId);

        // A photo id of 0 or -1 means no photo: the image is cleared and hidden with INVISIBLE,
        // which keeps its layout space, and the tag is reset so a later real photo is loaded.
        if (photoId == 0 || photoId == -1) {
            holder.image.setImageBitmap(null);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setTag(null);
        } else {
            // The image tag holds the last photo id requested for this view. When a recycled row
            // is rebound to photo 42 and the tag is already 42, it is only made visible; if the
            // tag is 7, the old bitmap is cleared and 42 is loaded.
            if (holder.image.getTag() != null && (int) holder.image.getTag() == photoId) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                // Clearing first stops a recycled view from showing the previous row's photo while
                // the new one loads.
                holder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(holder.image, photoId);
                holder.image.setTag(photoId);

            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkAndSendFavorite(v);
        }
    };

    /**
     * Without a network a snackbar is shown and nothing changes. If the externallyLoggedIn setting
     * is false, a login dialog is shown; success sets the flag and sends the favorite, and cancel
     * does nothing. The context must be a BaseActivity for the dialog to be shown.
     */
    private void checkAndSendFavorite(final View v) {
        if(!Network.isNetworkAvailable(context)){
            CancelableSnackBar.make(null, context, R.string.no_connection, -1).show();
        } else {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                if (!Settings.get().getBoolean("externallyLoggedIn")) {
                    ExternalLoginDialogFragment fragment = new ExternalLoginDialogFragment();
                    fragment.setListener(new LoginInterface() {
                        @Override
                        public void onSuccess(int userId) {
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            sendFavoriteToBackend(v);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    fragment.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
                } else {
                    sendFavoriteToBackend(v);
                }
            } finally {
                if (helper != null) OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The flag is flipped in the database before the request is sent. Example: favorite is false,
     * so true is written at once; a true result then tints the star active, writes true again and
     * refreshes fragments, while a false result writes false back.
     */
    private void sendFavoriteToBackend(final View v) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            final int id = v.getId();
            final boolean favorite = helper.getPreparedQueries().isFavorite(id, "Teams", "favorite");
            helper.getPreparedQueries().setFavorite(id, "Teams", "favorite", !favorite);
            new SendTeamLikeTask(context){
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The callback gets its own helper instead of using the outer one, which the
                    // outer finally block releases.
                    SQLiteDataHelper helper = OpenHelperManager.getHelper(TeamsCursorAdapter.this.context, SQLiteDataHelper.class);
                    try {
                        if (result) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            Drawable favoriteDrawable = holder.favorite.getDrawable().mutate();
                            DrawableCompat.setTint(favoriteDrawable, !favorite ? favoriteActive : favoriteInactive);
                            helper.getPreparedQueries().setFavorite(id, "Teams", "favorite", !favorite);
                            updateFragmentListener.updateFragments();
                        } else {
                            // request failed: restore the previous state
                            helper.getPreparedQueries().setFavorite(id, "Teams", "favorite", favorite);
                        }
                    } finally {
                        if (helper != null) OpenHelperManager.releaseHelper();
                    }
                }
            }.execute();
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

}
