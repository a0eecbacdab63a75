/*
 * Binds schedule program rows to list rows showing the title, time and location, speakers, a
 * favourite star and a meeting-invitation state. Column indexes are resolved once from the
 * constructor's cursor, so any later cursor must have the same column layout. For uncached rows,
 * bindView starts a thread to look up speakers or location. That thread posts a message to a
 * Handler created with the adapter. The handler writes the text only if the TextView's tag still
 * equals the row id, then caches it by id so later binds skip the lookup. Tapping the star toggles
 * the favourite in the database and notifies the hosting context, which must implement
 * UpdateFragmentListener.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.InvitationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ScheduleCursorAdapter extends CursorAdapter {

    /**
     * Indexes from the constructor's cursor; getColumnIndex returns -1 for a column the cursor
     * lacks.
     */
    private final int titleIndex;
    private final int startDateIndex;
    private final int endDateIndex;
    private final int idIndex;
    private final int favoriteIndex;
    /**
     * Holds the index of "usedForMeetings"; a positive value there marks a meeting row, which
     * hides the star and shows the invitation state.
     */
    private final int userForMeetings;
    private final int generalIndex;
    private final int stateIndex;

    /**
     * Missing entry (null) means not yet resolved; an empty string means resolved with no
     * speakers, which hides the line.
     */
    private final SparseArrayCompat<String> speakersCache = new SparseArrayCompat<>();
    /**
     * Holds the finished subtitle, either the time alone or "time, location".
     */
    private final SparseArrayCompat<String> subTitleCache = new SparseArrayCompat<>();

    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private ProgramModel model;
    private Context context;

    /**
     * When true the star is hidden on every row.
     */
    private boolean isExternalFavoritesEnabled;
    private int favoriteActive;
    private int favoriteInactive;

    private int invitationUnknownColor;
    private int invitationAcceptedColor;
    private int invitationDeclinedColor;

    private String invitationUnknownText;
    private String invitationAcceptedText;
    private String invitationDeclinedText;

    /**
     * bindView sets the star's id to the program id and its tag to the row's ViewHolder, so the
     * click loads that program directly.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                model = helper.getProgramsDAO().queryForId(v.getId());
                // General programs are never toggled, so their tint and stored value stay as they
                // are.
                if (!model.isGeneral()) {
                    boolean isFavorite = model.isFavorite();
                    // The tint is chosen from the value before toggling, so a favourite turns to
                    // the inactive colour. mutate() gives this drawable its own state so other
                    // rows sharing it are not tinted.
                    DrawableCompat.setTint(
                            ((ViewHolder) v.getTag()).favorite.getDrawable().mutate(),
                            isFavorite ? favoriteInactive : favoriteActive);
                    model.setFavorite(!isFavorite);
                    helper.getProgramsDAO().update(model);
                    updateFragmentListener.updateListFragments(model.getStartTime());
                }
            } finally {
                // Pairs each getHelper with releaseHelper even when the query or update throws.
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Message.what is the program id; obj is {TextView, speakers, boxed id}.
     */
    private final Handler speakersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] objects = (Object[]) msg.obj;

            TextView tv = (TextView) objects[0];

            // Rows are recycled. If the TextView was rebound to another program while the thread
            // ran, the tags differ and the result is dropped without being cached.
            if (objects[2].equals(tv.getTag())) {
                String speakers = (String) objects[1];

                if (TextUtils.isEmpty(speakers)) {
                    tv.setVisibility(View.GONE);
                    tv.setText(null);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(speakers);
                }
                speakersCache.put(msg.what, speakers);
            }
        }
    };

    /**
     * Same message layout and tag check as speakersHandler, applied to the time/location line.
     */
    private final Handler subTitleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] objects = (Object[]) msg.obj;
            TextView tv = (TextView) objects[0];
            if (objects[2].equals(tv.getTag())) {
                String text = (String) objects[1];
                tv.setText(text);
                subTitleCache.put(msg.what, text);
            }
        }
    };

    public ScheduleCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;

        // c must be non-null here; its column layout fixes the indexes for the adapter's lifetime.
        titleIndex = c.getColumnIndex("localizedProgramsTitle");
        startDateIndex = c.getColumnIndex("startTime");
        endDateIndex = c.getColumnIndex("endTime");
        idIndex = c.getColumnIndex("_id");
        favoriteIndex = c.getColumnIndex("favorite");
        userForMeetings = c.getColumnIndex("usedForMeetings");
        generalIndex = c.getColumnIndex("general");
        stateIndex = c.getColumnIndex("meeting_state");

        // Runs after the indexes are read; a context without the interface makes the constructor
        // throw IllegalArgumentException.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // These settings are read once, so later configuration changes only take effect in a new
        // adapter.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(helper, "externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        invitationUnknownColor = context.getResources().getColor(R.color.invitation_pending);
        invitationAcceptedColor = context.getResources().getColor(R.color.invitation_accepted);
        invitationDeclinedColor = context.getResources().getColor(R.color.invitation_declined);

        invitationUnknownText = context.getString(R.string.invitation_pending);
        invitationAcceptedText = context.getString(R.string.invitation_accepted);
        invitationDeclinedText = context.getString(R.string.invitation_declined);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.schedule_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
        holder.subTitle2 = (TextView) view.findViewById(R.id.sub_title_2);
        holder.state = (TextView) view.findViewById(R.id.sub_title_3);
        holder.favorite = (ImageView) view.findViewById(R.id.favorite);
        // One listener serves every star; the row identity travels through the view id and tag.
        holder.favorite.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(titleIndex));

        String startDate = cursor.getString(startDateIndex);
        String endDate = cursor.getString(endDateIndex);
        int id = cursor.getInt(idIndex);
        // General or meeting rows never show a star, whatever the external-favourites setting.
        if (cursor.getInt(generalIndex) > 0 || cursor.getInt(userForMeetings) > 0) {
            holder.favorite.setVisibility(View.GONE);
        } else {
            if (isExternalFavoritesEnabled) {
                holder.favorite.setVisibility(View.GONE);
            } else {
                holder.favorite.setVisibility(View.VISIBLE);
                holder.favorite.setTag(holder);
                holder.favorite.setId(id);
                DrawableCompat.setTint(
                        holder.favorite.getDrawable().mutate(),
                        cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
            }
        }
        // The tag is set before the cache check so a pending handler message for the row's earlier
        // id is rejected.
        holder.subTitle2.setTag(id);

        String speakers = speakersCache.get(id);
        if (speakers != null) {
            if (TextUtils.isEmpty(speakers)) {
                holder.subTitle2.setVisibility(View.GONE);
                holder.subTitle2.setText(null);
            } else {
                holder.subTitle2.setVisibility(View.VISIBLE);
                holder.subTitle2.setText(speakers);
            }
        } else {
            // A new thread is started on each uncached bind; until its message arrives the
            // recycled TextView keeps its previous text.
            new SmoothSpeakerResolver(holder.subTitle2, id).start();
        }

        String time = subTitleCache.get(id);
        holder.subTitle.setTag(id);
        if (time != null) {
            holder.subTitle.setText(time);
        } else {
            // If parsing throws, the resolver still runs with whatever was appended, possibly an
            // empty string.
            StringBuilder builder = new StringBuilder();
            try {
                Date start = DateUtils.parseSqlDate(startDate);
                Date end = DateUtils.parseSqlDate(endDate);
                // Both ends use the SCHEDULE format in the current language and are joined as
                // "start - end".
                builder.append(DateUtils.format(context, DateUtils.Type.SCHEDULE, start,
                        false, null, Global.currentLanguage))
                        .append(" - ")
                        .append(DateUtils.format(context, DateUtils.Type.SCHEDULE, end,
                                false, null, Global.currentLanguage));
            } catch (Exception e) {
                e.printStackTrace();
            }
            new SmoothSubTitleResolver(holder.subTitle, id, builder.toString()).start();
        }

        if (cursor.getInt(userForMeetings) > 0) {
            // Enum valueOf throws for a null value or a string that matches no constant.
            InvitationModel.State state = InvitationModel.State.valueOf(cursor.getString(stateIndex));

            // Any constant other than these three leaves the previous text and colour but still
            // makes the view visible.
            switch (state) {
                case UNKNOWN:
                    holder.state.setText(invitationUnknownText);
                    holder.state.setTextColor(invitationUnknownColor);
                    break;
                case ACCEPTED:
                    holder.state.setText(invitationAcceptedText);
                    holder.state.setTextColor(invitationAcceptedColor);
                    break;
                case DECLINED:
                    holder.state.setText(invitationDeclinedText);
                    holder.state.setTextColor(invitationDeclinedColor);
                    break;
            }
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Called on a resolver thread; each call takes and releases its own helper reference.
     */
    private String getSpeakers(int id) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Like getSpeakers, this runs on a resolver thread and pairs getHelper with releaseHelper.
     */
    private String getLocation(int id) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return helper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Adds the location to the precomputed time text off the UI thread. A null or empty location
     * leaves the time alone; otherwise the result is "time, location".
     */
    private class SmoothSubTitleResolver extends Thread {
        private TextView tv;
        private int id;
        private String time;

        private SmoothSubTitleResolver(TextView tv, int id, String time) {
            this.tv = tv;
            this.id = id;
            this.time = time;
        }

        @Override
        public void run() {
            String location = getLocation(id);

            // The id goes both in Message.what, which is the cache key, and in obj, where it is
            // compared with the tag.
            subTitleHandler.sendMessage(subTitleHandler.obtainMessage(id, new Object[] {
                    tv, TextUtils.isEmpty(location) ? time : String.format("%s, %s", time, location), id }));
        }
    }

    /**
     * Fetches the speakers list off the UI thread and hands it, null or empty included, to
     * speakersHandler.
     */
    private class SmoothSpeakerResolver extends Thread {

        private TextView tv;
        private int id;

        private SmoothSpeakerResolver(TextView tv, int id) {
            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {
            speakersHandler.sendMessage(speakersHandler.obtainMessage(id, new Object[] {
                    tv, getSpeakers(id), id }));
        }
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView subTitle2;
        TextView state;
        ImageView favorite;
    }

    /**
     * Called after a favourite toggle with that program's start time.
     */
    public interface UpdateFragmentListener {
        void updateListFragments(Date date);
    }
}
