/*
 * Shows the reactions of a timeline item in a RecyclerView, one row per cursor row, built from the
 * columns named in COLUMNS. The constructor reads the link color and the event time zone once.
 * onCreateViewHolder inflates a single row layout, and onBindViewHolder hands the cursor to
 * ViewHolder.setData, which fills the name, subtitle, message, avatar and date. setData stores the
 * user id and the reaction id as view tags. One shared click listener uses the clicked view's id
 * either to open the item menu or to start the profile screen for the tagged user. Until
 * setCurrentUserId is called, the current user id is 0.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.TimeLineMenuInterface;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TimeLineReactionsCursorAdapter extends CursorRecyclerViewAdapter {
    /**
     * Projection for the query behind the cursor. The reaction's id keeps the name _id, while the
     * user's id is aliased to userId, so setData can read the two by distinct names.
     */
    public static final String[] COLUMNS = {"T._id", "U._id AS userId", "full_name", "first_name", "last_name",
            "name_insertion", "position", "company", "image", "message", "postedAt", "is_flaged"};
    /**
     * One listener is shared by every row's avatar and menu button. It branches on the clicked
     * view's layout id, so a new clickable view needs its own case here.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each getHelper is paired with releaseHelper in the finally block, which keeps
            // OrmLite's helper use count balanced even when showing the menu or starting the
            // activity throws.
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                switch (v.getId()) {
                    case R.id.reaction_menu:
                        UsersUtils.showTimeLineItemMenu(context, v, false, reactionsMenuInterface, userLoggedInListener, eventId);
                        break;
                    case R.id.user_image:
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("event_id", eventId);
                        // The user id comes from the avatar's tag, set in setData on every bind.
                        // Unboxing a null tag would throw.
                        intent.putExtra("user_id", (int) v.getTag());
                        intent.putExtra("current_user_from_list", true);
                        intent.putExtra("title", title);
                        // From Jelly Bean on, the avatar is passed as the shared element named
                        // "image" for the transition. Both branches cast the view's context to
                        // BaseActivity, so the list must live in one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            ((BaseActivity) v.getContext()).startActivityForResult(intent, BaseActivity.REQUEST_DETAILS, ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(((BaseActivity) v.getContext()), v, "image").toBundle());
                        else
                            ((BaseActivity) v.getContext()).startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
                        break;
                }
            } finally {
                if (dataHelper != null) OpenHelperManager.releaseHelper();
            }
        }
    };

    private Context context;
    /**
     * currentUserId stays 0 until setCurrentUserId is called. setData compares each row's user id
     * with it.
     */
    private int interactiveColor, currentUserId, eventId;
    private String title;
    private TimeLineMenuInterface reactionsMenuInterface;
    private UpdateInterface userLoggedInListener;
    /**
     * The event time zone is read from the config once and used to format every row's date.
     */
    private String timeZone;

    public TimeLineReactionsCursorAdapter(Context context, Cursor cursor, int eventId, String title, TimeLineMenuInterface reactionsMenuInterface, UpdateInterface userLoggedInListener) {
        super(cursor);
        this.context = context;
        this.title = title;
        this.reactionsMenuInterface = reactionsMenuInterface;
        this.userLoggedInListener = userLoggedInListener;
        this.eventId = eventId;
        // The color and the time zone are read once here, so later config changes reach the rows
        // only through a new adapter.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            interactiveColor = LFUtils.getInteractiveColor(dataHelper);
            timeZone = ConfigUnits.getString(dataHelper, "eventsTimeZone");
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.timeline_reaction, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ViewHolder holder = (ViewHolder) viewHolder;
        cursor.moveToPosition(cursor.getPosition());
        holder.setData(cursor);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage, menu;
        TextView messageView, date, userTitle, userSubTitle;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            userImage = (ImageView) itemView.findViewById(R.id.user_image);
            userTitle = (TextView) itemView.findViewById(R.id.user_title);
            userSubTitle = (TextView) itemView.findViewById(R.id.user_sub_title);
            date = (TextView) itemView.findViewById(R.id.date);
            menu = (ImageView) itemView.findViewById(R.id.reaction_menu);
            divider = itemView.findViewById(R.id.divider);
            messageView = (TextView) itemView.findViewById(R.id.message);
            // The listeners and the link color are set once per holder, not on each bind, because
            // they do not depend on the row.
            userImage.setOnClickListener(onClickListener);
            menu.setOnClickListener(onClickListener);
            messageView.setLinkTextColor(interactiveColor);
        }

        public void setData(Cursor cursor) {
            int reactionId = cursor.getInt(cursor.getColumnIndex("_id"));
            int userId = cursor.getInt(cursor.getColumnIndex("userId"));
            String fullName = cursor.getString(cursor.getColumnIndex("full_name"));
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String nameInsertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
            String position = cursor.getString(cursor.getColumnIndex("position"));
            String company = cursor.getString(cursor.getColumnIndex("company"));
            int imageId = cursor.getInt(cursor.getColumnIndex("image"));
            String reactionMessage = cursor.getString(cursor.getColumnIndex("message"));
            long postedAt = cursor.getLong(cursor.getColumnIndex("postedAt"));
            int isFlagged = cursor.getInt(cursor.getColumnIndex("is_flaged"));
            // Only the value 1 counts as flagged. Any other value, including 0, is treated as not
            // flagged.
            boolean flaged = isFlagged == 1;
            // The avatar carries the user id so the click listener can open that user's profile.
            // It is reset on every bind because holders are reused across rows.
            userImage.setTag(userId);
            AsyncImageLoader.displayImage(userImage, imageId);
            date.setVisibility(View.VISIBLE);
            menu.setTag(reactionId);
            // The menu shows for the current user's own reactions and for any reaction that is not
            // flagged. For example, a flagged reaction by user 7 while currentUserId is 3 hides
            // the menu.
            menu.setVisibility((userId == currentUserId || !flaged) ? View.VISIBLE : View.GONE);
            messageView.setText(reactionMessage);
            // With no last name, full_name is shown as it stands. Otherwise the name is first
            // name, then the insertion and last name, each after a space, e.g. "Jan" + "van" +
            // "Dijk" gives "Jan van Dijk". A missing first name is left out.
            if (TextUtils.isEmpty(lastName))
                userTitle.setText(fullName);
            else {
                StringBuilder stringBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(firstName))
                    stringBuilder.append(firstName);
                if (!TextUtils.isEmpty(nameInsertion))
                    stringBuilder.append(stringBuilder.length() != 0 ? " " : "").append(nameInsertion);
                if (!TextUtils.isEmpty(lastName))
                    stringBuilder.append(stringBuilder.length() != 0 ? " " : "").append(lastName);
                userTitle.setText(stringBuilder.toString());
            }
            // Position and company are joined with ", " only when both are present, e.g. "CEO,
            // Acme". A missing position is left out.
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(position))
                stringBuilder.append(position);
            if (!TextUtils.isEmpty(company))
                stringBuilder.append(stringBuilder.length() != 0 ? ", " : "").append(company);
            // When both position and company are empty, the subtitle row is hidden rather than
            // shown blank.
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                userSubTitle.setText(stringBuilder);
                userSubTitle.setVisibility(View.VISIBLE);
            } else userSubTitle.setVisibility(View.GONE);
            date.setText(DateUtils.getTimeLineDate(context, timeZone, postedAt, true, Global.currentLanguage));
            // The last row hides its divider. isLast is checked on the cursor that is still at
            // this row's position.
            divider.setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The value is read at bind time, so rows bound before this call keep their menu visibility
     * until they are bound again.
     */
    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }
}
