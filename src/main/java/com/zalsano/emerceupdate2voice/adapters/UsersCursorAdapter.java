/*
 * Binds each row of a user cursor to a row view showing photo, name, position and company.
 * Depending on the constructor flags, the row also shows a rating, chat and invite icons, or a
 * favorite star. newView inflates the row and caches its child views in a ViewHolder, and bindView
 * fills them from the current cursor row. Clicking the invite icon opens SendInviteActivity for
 * the user id stored in the icon's tag. Clicking the star flips that user's favorite flag in the
 * database and asks the hosting context, which must implement UpdateFragmentListener, to refresh
 * its lists.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.SendInviteActivity;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class UsersCursorAdapter extends CursorAdapter {

    /**
     * Column names matching the lookups in bindView, which reads every one of them except about by
     * name, so a cursor bound to this adapter needs those columns.
     */
    public static final String COLUMNS[] = new String[]
            {"_id",
                    "full_name",
                    "first_name",
                    "last_name",
                    "name_insertion",
                    "position",
                    "company",
                    "image",
                    "rating",
                    "favorite",
                    "about"
            };
    /**
     * Star tint colors for favorite and non-favorite users, read once in the constructor and
     * reused by bindView and the star click listener.
     */
    private int favoriteActive;
    private int favoriteInactive;
    /**
     * UpdateFragmentListener to refresh the lists after the attendee's favorite state has changed
     */
    private UpdateFragmentListener updateFragmentListener;

    public interface UpdateFragmentListener {
        void updateFragments();
    }

    /**
     * Caches the row's child views once in newView so bindView can skip findViewById on each
     * recycled row.
     */
    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView score;
        ImageView image;
        ImageView chat;
        ImageView invite;
        ImageView favorite;
    }

    private LayoutInflater mInflater;
    private Context context;
    private boolean scoreEnabled;
    private boolean inviteEnabled; // state of Invite service for Invite component, true means Invite is enabled
    /**
     * Id of the signed-in user. The value -1 hides chat and invite on every row, and the row
     * matching this id never shows chat, invite, score or star.
     */
    private int mCurrentUser;

    private View.OnClickListener mChatClickListener;

    /**
     * Format string from resources that receives the row's integer rating in bindView.
     */
    private String scorePattern;

    /**
     * whether the list shows the favorite star instead of the chat and invite icons
     */
    private boolean showFavorites;


    /**
     * Throws IllegalArgumentException unless the context implements UpdateFragmentListener,
     * because the star click listener reports changes through it. The database helper is held only
     * long enough to read both star colors, and it is released in finally even if a color lookup
     * throws.
     */
    public UsersCursorAdapter(final Context context, Cursor c, int currentUser, View.OnClickListener chatClickListener, boolean inviteEnabled, boolean scoreEnabled, boolean showFavorites) {
        super(context, c, true);

        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        updateFragmentListener = (UpdateFragmentListener) context;


        this.showFavorites = showFavorites;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mCurrentUser = currentUser;
        mChatClickListener = chatClickListener;
        this.inviteEnabled = inviteEnabled;
        this.scoreEnabled = scoreEnabled;
        scorePattern = context.getString(R.string.invite_score);

        final SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // get the favorite star colors
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so the parent list adds the row itself.
        View view = mInflater.inflate(R.layout.user_row, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.title = (TextView) view.findViewById(R.id.title);
        vh.subTitle = (TextView) view.findViewById(R.id.sub_title);
        vh.score = (TextView) view.findViewById(R.id.score);
        vh.image = (ImageView) view.findViewById(R.id.image);
        vh.chat = (ImageView) view.findViewById(R.id.user_new_chat);
        vh.invite = (ImageView) view.findViewById(R.id.invite);
        // Both listeners are shared by every row, and each learns which user was clicked from the
        // tag or id that bindView sets on the icon.
        vh.invite.setOnClickListener(inviteClickListener);
        vh.favorite = (ImageView) view.findViewById(R.id.favorite);
        vh.favorite.setOnClickListener(favoriteClickListener);
        view.setTag(vh);
        return view;
    }

    /**
     * when the user clicks on the invite icon of a user row
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // The invite icon's tag holds the user id set in bindView. startActivityForResult
                // is used only when the context is an Activity, because a plain Context can only
                // start the activity.
                Intent intent = new Intent(context, SendInviteActivity.class).putExtra("invitedId", (Integer) view.getTag());
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 0);
                } else {
                    context.startActivity(intent);
                }
            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    };


    /**
     * when the user clicks on the star icon (favorite/un favorite) on right part of the user row (from users list)
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // bindView stores the user id as the star view's id, so that id serves as the
                // primary key for this lookup.
                MMUserModel userFavorite = helper.getMMUserDAO().queryForId(v.getId());
                boolean is_favorite = userFavorite.isFavorite();
                // The star's tag is its own ViewHolder, set in bindView. The drawable is mutated
                // before tinting so the color change does not spread to other rows sharing the
                // same drawable state, and the tint shows the new state, the opposite of
                // is_favorite.
                final Drawable star = ((ViewHolder) v.getTag()).favorite.getDrawable();
                DrawableCompat.setTint(star.mutate(), !is_favorite ? favoriteActive : favoriteInactive);

                // The database row is written after the tint, and then the listener refreshes the
                // lists so any favorites list reflects the change.
                userFavorite.setFavorite(!is_favorite);
                helper.getMMUserDAO().update(userFavorite);
                updateFragmentListener.updateFragments();
            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }

        }
    };


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        final int index_id = cursor.getColumnIndex("_id");
        final int index_position = cursor.getColumnIndex("position");
        final int index_company = cursor.getColumnIndex("company");
        final int index_image = cursor.getColumnIndex("image");
        final int index_rating = cursor.getColumnIndex("rating");
        final int index_favorite = cursor.getColumnIndex("favorite");

        final int idImage = cursor.getInt(index_image);


        // 0 and -1 both mean no photo. When the recycled view's tag already equals this image id,
        // the loaded bitmap is kept. Otherwise the old bitmap is cleared before the async load so
        // another user's photo is not shown meanwhile, and the tag records which image is loading.
        if (idImage != 0 && idImage != -1) {
            if (vh.image.getTag() != null && (Integer) vh.image.getTag() == idImage) {
                vh.image.setVisibility(View.VISIBLE);
            } else {
                vh.image.setVisibility(View.VISIBLE);
                vh.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(vh.image, idImage);
                vh.image.setTag(idImage);
            }
        } else {
            // INVISIBLE keeps the photo's space in the layout. Clearing the tag forces a fresh
            // load if this view later gets a row with an image.
            vh.image.setImageBitmap(null);
            vh.image.setVisibility(View.INVISIBLE);
            vh.image.setTag(null);
        }


        final String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        final String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        final String nameInsert = cursor.getString(cursor.getColumnIndex("name_insertion"));
        // Without a last name the stored full name is shown. Otherwise the title is built as last
        // name, comma, insertion, first name: last L, insertion de and first F give "L, de F",
        // while last L alone gives "L".
        if (TextUtils.isEmpty(lastName)) {
            vh.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            final StringBuilder name = new StringBuilder();
            name.append(lastName);
            if (!TextUtils.isEmpty(nameInsert) || !TextUtils.isEmpty(firstName))
                name.append(", ");
            if (!TextUtils.isEmpty(nameInsert)) {
                name.append(nameInsert);
                name.append(' ');
            }
            if (!TextUtils.isEmpty(firstName))
                name.append(firstName);
            vh.title.setText(name.toString());
        }

        // Joins position and company with a comma, so position Dev and company X give "Dev, X".
        // When both are empty the subtitle is hidden with GONE.
        final StringBuilder sub_title = new StringBuilder();
        final String position = cursor.getString(index_position);
        if (!TextUtils.isEmpty(position))
            sub_title.append(position);
        final String company = cursor.getString(index_company);
        if (!TextUtils.isEmpty(company)) {
            sub_title.append(sub_title.length() == 0 ? "" : ", ");
            sub_title.append(company);
        }
        if (TextUtils.isEmpty(sub_title.toString())) {
            vh.subTitle.setVisibility(View.GONE);
        } else {
            vh.subTitle.setText(sub_title);
            vh.subTitle.setVisibility(View.VISIBLE);
        }

        // chat and invite are only offered for other users than the current one
        if (mCurrentUser != -1 && cursor.getInt(index_id) != mCurrentUser) {
            // The chat listener comes from the caller and reads the user id from the icon's tag.
            // In favorites mode chat and invite are tagged but not set visible here.
            vh.chat.setOnClickListener(mChatClickListener);
            vh.chat.setTag(cursor.getInt(index_id));
            if (!showFavorites)
                vh.chat.setVisibility(View.VISIBLE);
            if (inviteEnabled) {
                vh.invite.setTag(cursor.getInt(index_id));
                if (!showFavorites)
                    vh.invite.setVisibility(View.VISIBLE);
            } else {
                vh.invite.setVisibility(View.GONE);
            }
        } else {
            vh.chat.setVisibility(View.GONE);
            vh.invite.setVisibility(View.GONE);
            // The score is hidden here for the current user, and when scoreEnabled is set the
            // block below decides its visibility again.
            vh.score.setVisibility(View.GONE);
        }
        if (scoreEnabled) {
            vh.score.setText(String.format(scorePattern, cursor.getInt(index_rating)));
            // The score shows on every row whose id differs from mCurrentUser, which is every row
            // when mCurrentUser is -1.
            vh.score.setVisibility(cursor.getInt(index_id) != mCurrentUser ? View.VISIBLE : View.GONE);
        }

        // check if the list showing favorites , else mean we show all attendees
        if (showFavorites) {
            // The star's tag holds the ViewHolder and its view id holds the user id, and
            // favoriteClickListener reads both. A favorite column value above zero selects the
            // active color.
            vh.favorite.setTag(vh);
            vh.favorite.setId(cursor.getInt(index_id));
            DrawableCompat.setTint(vh.favorite.getDrawable().mutate(), (cursor.getInt(index_favorite)) > 0 ? favoriteActive : favoriteInactive);
            vh.favorite.setVisibility(cursor.getInt(index_id) != mCurrentUser ? View.VISIBLE : View.GONE);
        }
    }

}
