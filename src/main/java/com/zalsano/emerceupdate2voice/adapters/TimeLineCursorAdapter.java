/*
 * Binds timeline rows from a cursor into list items that show the author, message, images, date
 * and cheer and reaction counts, and handles taps on those items. newView inflates a row once and
 * caches its child views in a ViewHolder. bindView fills them from the current cursor row and
 * stores user or message ids as view tags, which the shared click listener reads back. Cheer,
 * uncheer and reaction taps first check the external login flag in Settings; if it is missing, a
 * login dialog runs, the timeline is fetched again, and the action then continues. After a cheer
 * succeeds, the local message record is toggled and the hosting activity, which must implement
 * UpdateFragmentListener, is asked to refresh.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.TimeLineMessageDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.TimeLineNewMessageActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.interfaces.TimeLineMenuInterface;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.GetTimeLineMessagesTask;
import com.zalsano.emerceupdate2voice.tasks.SendTimeLineCheersTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TimeLineCursorAdapter extends CursorAdapter {
    /**
     * bindView reads columns by bare names such as "_id", "content_type", "image" and
     * "cheers_count", so any cursor given to this adapter must expose them under those names; the
     * table prefixes here play no part in those lookups.
     */
    public static final String[] COLUMNS = new String[]{
            "T._id",                    //timeline id
            "user_id",
            "message",
            "cheers",
            "postedAt",
            "cheers_count",
            "cheers_count",
            "reactions",
            "is_flaged",
            "T.content_data",
            "T.content_type",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "position",
            "company",
            "U.image",
            "eventId"
    };
    private LayoutInflater inflater;

    /**
     * Format string with one placeholder for the shortened message; bindView colors its last
     * length-minus-two characters grey.
     */
    private final String messagePattern;
    private final String countersNoOneLikePattern;
    private final String countersLikePattern;
    private int greyColor;
    /**
     * Number of characters cut from the end of the fifth line before the pattern is applied: the
     * pattern's length minus two for its placeholder, plus eight more.
     */
    private int moreLength;

    private String cheersText;
    private String unCheersText;
    private String timeZone;
    private int interactiveColor;
    /**
     * eventId and title are added to every Intent this adapter starts.
     */
    private int eventId;
    private String title;
    private Context context;
    private UpdateInterface userLoggedInListener;
    private UpdateFragmentListener updateFragmentListener;
    /**
     * Menu callbacks handed to UsersUtils.showTimeLineItemMenu. Flagging asks the host to refresh
     * including the timeline, deleting asks for a refresh with false, and editing opens the
     * compose screen for the existing message id.
     */
    private TimeLineMenuInterface menuInterface = new TimeLineMenuInterface() {
        @Override
        public void flag() {
            updateFragmentListener.updateFragments(true);
        }

        @Override
        public void delete(int id) {
            updateFragmentListener.updateFragments(false);
        }

        @Override
        public void edit(int id) {
            context.startActivity(new Intent(context, TimeLineNewMessageActivity.class)
                    .putExtra("id", id)
                    .putExtra("event_id", eventId)
                    .putExtra("title", title));
        }
    };

    /**
     * One listener serves every clickable child. It branches on view id and reads the id that
     * bindView stored in the view's tag: the author's user id for the image, and the message id
     * for the other views.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user_image:
                    Intent intent = new Intent(context, UserProfileActivity.class)
                            .putExtra("event_id", eventId)
                            .putExtra("user_id", (int) v.getTag())
                            .putExtra("current_user_from_list", true)
                            .putExtra("title", title);
                    // The startActivity overload that takes an options bundle needs API 16, so
                    // older devices get a plain start; the transition path casts context to
                    // BaseActivity.
                    if (Build.VERSION.SDK_INT >= 16) {
                        context.startActivity(intent,
                                ActivityOptionsCompat.makeSceneTransitionAnimation(((BaseActivity) context), v, "image").toBundle());
                    } else {
                        context.startActivity(intent);
                    }
                    break;
                case R.id.cheers:
                    cheersClick((int) v.getTag(), true);
                    break;
                case R.id.uncheers:
                    cheersClick((int) v.getTag(), false);
                    break;
                case R.id.reaction:
                    // The helper taken here is released in finally, so ORMLite's helper reference
                    // count stays balanced even if showing the dialog or starting the activity
                    // throws.
                    SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    try {
                        // Writing a reaction requires the external login flag. Without it a login
                        // dialog is shown; on success the flag is saved, the event's timeline
                        // messages are fetched again, the caller's listener is told, and only then
                        // does the detail screen open with the reaction editor requested.
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {

                            ExternalLoginDialogFragment frag = new ExternalLoginDialogFragment();
                            frag.setListener(new LoginInterface() {
                                @Override
                                public void onSuccess(int userId) {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    new GetTimeLineMessagesTask(context, true, false, eventId) {
                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            super.onPostExecute(aBoolean);
                                            if (userLoggedInListener != null) {
                                                userLoggedInListener.update();
                                            }
                                            // The message id is read from the reaction button's
                                            // tag when the fetch finishes, not when the button was
                                            // clicked.
                                            context.startActivity(new Intent(context, TimeLineMessageDetailsActivity.class)
                                                    .putExtra("id", (int) v.getTag())
                                                    .putExtra("event_id", eventId)
                                                    .putExtra("title", title)
                                                    .putExtra("start_write_reaction", true));
                                        }
                                    }.execute();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            frag.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            context.startActivity(new Intent(context, TimeLineMessageDetailsActivity.class)
                                    .putExtra("id", (int) v.getTag())
                                    .putExtra("event_id", eventId)
                                    .putExtra("title", title)
                                    .putExtra("start_write_reaction", true));
                        }
                    } finally {
                        if (dataHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                    break;
                // Tapping the message text opens its details without requesting the reaction
                // editor.
                case R.id.message:
                    context.startActivity(new Intent(context, TimeLineMessageDetailsActivity.class)
                            .putExtra("id", (int) v.getTag())
                            .putExtra("event_id", eventId)
                            .putExtra("title", title));
                    break;
                case R.id.message_menu:
                    // The menu's actions come back through menuInterface above.
                    UsersUtils.showTimeLineItemMenu(context, v, true, menuInterface, userLoggedInListener, eventId);
                    break;
            }
        }
    };

    public TimeLineCursorAdapter(Context context, Cursor c, String title, UpdateInterface listener, int eventId) {
        // The third argument true turns on CursorAdapter's auto-requery.
        super(context, c, true);
        // Refreshes after a flag, delete or cheer go through the host, so construction fails with
        // IllegalArgumentException when context does not implement UpdateFragmentListener.
        if(!(context instanceof UpdateFragmentListener)) {
            throw new  IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        this.updateFragmentListener = (UpdateFragmentListener)context;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;
        userLoggedInListener = listener;
        this.eventId = eventId;
        messagePattern = context.getString(R.string.timeline_message_pattern);
        countersNoOneLikePattern = context.getString(R.string.timeline_counters_no_one_like);
        countersLikePattern = context.getString(R.string.timeline_counters_like);
        greyColor = context.getResources().getColor(R.color.grey);
        // Example: a pattern of 12 characters gives 12 - 2 + 8 = 18 characters trimmed before the
        // pattern text is added.
        moreLength = messagePattern.length() - 2 + 8;

        // The time zone, link color and the two button labels are read once here and reused for
        // every row, so later changes to them in the database appear only in a new adapter.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
            interactiveColor = LFUtils.getInteractiveColor(helper);
            cheersText = LabelsModel.getLabel(helper, "Timeline_Cheers");
            unCheersText = LabelsModel.getLabel(helper, "Timeline_Uncheers");
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without attaching it to the parent; the holder stored as its tag
        // lets bindView reuse the found views on recycled rows.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.timeline_item, parent, false);
        // Keeps the row's buttons and text views from taking focus away from the list row itself.
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ViewHolder holder = new ViewHolder();

        //user
        holder.userImage = (ImageView) view.findViewById(R.id.user_image);
        holder.imagesContainer = (ViewGroup) view.findViewById(R.id.images_container);
        holder.userImage.setOnClickListener(onClickListener);
        holder.userTitle = (TextView) view.findViewById(R.id.user_title);
        holder.userSubTitle = (TextView) view.findViewById(R.id.user_sub_title);

        //top
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.date.setVisibility(View.VISIBLE);
        holder.menu = (ImageView) view.findViewById(R.id.message_menu);
        holder.menu.setOnClickListener(onClickListener);

        //middle
        holder.message = (TextView) view.findViewById(R.id.message);
        holder.message.setVisibility(View.VISIBLE);
        // The five-line limit matches the truncation check that bindView runs after layout.
        holder.message.setMaxLines(5);
        holder.message.setLinkTextColor(interactiveColor);
        holder.message.setOnClickListener(onClickListener);

        //bottom
        holder.counters = (TextView) view.findViewById(R.id.counters);
        holder.counters.setVisibility(View.VISIBLE);

        holder.cheers = (Button) view.findViewById(R.id.cheers);
        holder.cheers.setOnClickListener(onClickListener);
        holder.cheers.setText(cheersText);
        holder.unCheers = (Button) view.findViewById(R.id.uncheers);
        holder.unCheers.setOnClickListener(onClickListener);
        holder.unCheers.setText(unCheersText);
        holder.reaction = (Button) view.findViewById(R.id.reaction);
        holder.reaction.setOnClickListener(onClickListener);
        ((ViewGroup) holder.reaction.getParent()).setVisibility(View.VISIBLE);
        // The reaction button's container and this divider are made visible once per row; bindView
        // never hides them.
        view.findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Message id, author id, content type and flag state come from the current row; the
        // message id goes into the tags of the message, reaction, cheer, uncheer and menu views.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
        final int contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
        final boolean isFlaged = cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1;

        //user
        holder.userImage.setTag(userId);
        final int image = cursor.getInt(cursor.getColumnIndex("image"));
        // The image id last loaded is kept under R.id.id, so a recycled row that shows the same
        // picture is not reloaded. A different or missing id clears the old bitmap first, so the
        // previous author's picture does not stay visible while the new one loads.
        if ((holder.userImage.getTag(R.id.id) == null) || ((int) holder.userImage.getTag(R.id.id) != image)) {
            holder.userImage.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.userImage, image);
            holder.userImage.setTag(R.id.id, image);
        }

        //middle
        holder.reaction.setTag(id);
        holder.message.setTag(id);
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")),
                TextView.BufferType.SPANNABLE);
        // The line count exists only after layout, so truncation runs in a posted task once the
        // TextView has laid out the new text.
        holder.message.post(new Runnable() {
            @Override
            public void run() {
                if (holder.message.getLineCount() > 5) {
                    try {
                        // Example: if the fifth line ends at offset 200 and moreLength is 18, the
                        // first 182 characters are kept and formatted into the pattern; when
                        // moreLength is at least the offset, such as an offset of 15, all 15
                        // characters are kept.
                        int start = holder.message.getLayout().getLineEnd(4);
                        holder.message.setText(String.format(messagePattern,
                                holder.message.getText().toString().substring(0, start -
                                        (moreLength >= start ? 0 : moreLength))));
                        // The grey span covers the last messagePattern.length() - 2 characters of
                        // the laid-out text, which is the pattern's own text when its placeholder
                        // comes first.
                        Spannable str = (Spannable) holder.message.getLayout().getText();
                        str.setSpan(new ForegroundColorSpan(greyColor), str.length() -
                                messagePattern.length() + 2, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        holder.message.setText(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //images
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        // createTimelineImages uses the helper while it runs, and the helper is released in
        // finally.
        try {
            ViewUtils.createTimelineImages(context, dataHelper, id, holder.imagesContainer);
            // The menu shows only for content type 0, and only when the post is the current user's
            // or is not flagged; another user's flagged post hides it, while the user's own
            // flagged post keeps it.
            holder.menu.setVisibility((userId == UsersUtils.getCurrentUserId() || !isFlaged) && contentType == 0 ?
                    View.VISIBLE : View.GONE);
            holder.menu.setTag(id);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        //user title
        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
        // Without a last name, the stored full name is shown unchanged. Otherwise first name,
        // insertion and last name are joined with single spaces and empty parts are skipped, so
        // "A", "de", "B" give "A de B", and a missing first name gives "de B".
        if (TextUtils.isEmpty(lastName)) {
            holder.userTitle.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(firstName)) {
                builder.append(firstName);
            }
            if (!TextUtils.isEmpty(insertion)) {
                builder.append(builder.length() != 0 ? " " : "");
                builder.append(insertion);
            }
            if (!TextUtils.isEmpty(lastName)) {
                builder.append(builder.length() != 0 ? " " : "");
                builder.append(lastName);
            }
            holder.userTitle.setText(builder.toString());
        }

        //user sub title
        StringBuilder builder = new StringBuilder();
        String position = cursor.getString(cursor.getColumnIndex("position"));
        String company = cursor.getString(cursor.getColumnIndex("company"));
        // An empty or null position is skipped, so the subtitle holds only the company or is
        // hidden.
        if (!TextUtils.isEmpty(position)) {
            builder.append(position);
        }
        if (!TextUtils.isEmpty(company)) {
            builder.append(builder.length() != 0 ? ", " : "");
            builder.append(company);
        }
        // Example: position "P" and company "C" give "P, C"; company "C" alone gives "C".
        if (!TextUtils.isEmpty(builder.toString())) {
            holder.userSubTitle.setText(builder);
            holder.userSubTitle.setVisibility(View.VISIBLE);
        } else {
            holder.userSubTitle.setVisibility(View.GONE);
        }

        //counters
        final boolean isCheers = cursor.getInt(cursor.getColumnIndex("cheers")) > 0;
        holder.cheers.setTag(id);
        holder.unCheers.setTag(id);
        // A positive cheers column means the current user has already cheered, so only the uncheer
        // button shows; otherwise only the cheer button shows.
        holder.cheers.setVisibility(isCheers ? View.GONE : View.VISIBLE);
        holder.unCheers.setVisibility(isCheers ? View.VISIBLE : View.GONE);
        holder.reaction.setVisibility(View.VISIBLE);
        holder.date.setText(DateUtils.getTimeLineDate(context, timeZone, cursor.getLong(cursor.
                getColumnIndex("postedAt")), true, Global.currentLanguage));
        int reactions = cursor.getInt(cursor.getColumnIndex("reactions"));
        int cheers = cursor.getInt(cursor.getColumnIndex("cheers_count"));
        // With zero cheers and no cheer from the user, the plain pattern gets only the reaction
        // count. Every other case formats the like pattern with the cheer and reaction counts and
        // parses it as HTML. EDITABLE buffers let the layout listener below read getEditableText.
        if (cheers == 0 && !isCheers) {
            holder.counters.setText(String.format(countersNoOneLikePattern, reactions), TextView.BufferType.EDITABLE);
        } else if (cheers == 0) {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern, cheers, reactions)),
                    TextView.BufferType.EDITABLE);
        } else if (isCheers) {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern, cheers, reactions)),
                    TextView.BufferType.EDITABLE);
        } else {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern, cheers, reactions)),
                    TextView.BufferType.EDITABLE);
        }
        holder.counters.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, on the first layout after binding, then removes itself. When the
                // counters wrap, the bullet separator is turned into a line break so each counter
                // sits on its own line. This depends on Html.toHtml emitting "&#8226; " and a "<p
                // dir=\"ltr\">" wrapper for the editable text; if the pattern's separator changes,
                // the replace silently does nothing.
                if (holder.counters.getLineCount() > 1) {
                    holder.counters.setText(Html.fromHtml(Html.toHtml(holder.counters.getEditableText())
                            .replace("&#8226; ", "\u2022<br>").replace("<p dir=\"ltr\">", "")), TextView.BufferType.EDITABLE);
                }
                holder.counters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Sends a cheer (cheers true) or an uncheer for the message id. Without the external login
     * flag it shows a login dialog; on success it saves the flag, fetches the event's timeline
     * again, asks the host to refresh and calls itself again, which then takes the logged-in
     * branch. When logged in and online it sends the request through SendTimeLineCheersTask; when
     * offline it shows a network snackbar.
     */
    private void cheersClick(final int id, final boolean cheers) {
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            if (!Settings.get().getBoolean("externallyLoggedIn")) {

                ExternalLoginDialogFragment frag = new ExternalLoginDialogFragment();
                frag.setListener(new LoginInterface() {
                    @Override
                    public void onSuccess(int userId) {
                        Settings.get().putBoolean("externallyLoggedIn", true);
                        new GetTimeLineMessagesTask(context, true, false, eventId) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                if (updateFragmentListener != null) {
                                    updateFragmentListener.updateFragments(true);
                                }
                                cheersClick(id, cheers);
                            }
                        }.execute();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                frag.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
            } else {
                if (Network.isNetworkAvailable(context)) {
                    final CustomProgressDialog progress = new CustomProgressDialog(context);
                    // The user cannot cancel the dialog; onPostExecute dismisses it whatever the
                    // result.
                    progress.setCancelable(false);
                    new SendTimeLineCheersTask(context, id, cheers) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            progress.dismiss();
                            if (aBoolean) {
                                // The outer helper has already been released by the time the task
                                // finishes, so a fresh helper is taken here. On success the stored
                                // record is toggled according to its own state, not the cheers
                                // argument: a cheered message with count 3 becomes uncheered with
                                // 2, and an uncheered one with 3 becomes cheered with 4. The host
                                // is then asked to reload including the timeline.
                                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(TimeLineCursorAdapter.this.context,
                                        SQLiteDataHelper.class);
                                try {
                                    TimeLineMessageModel model = dataHelper.getTimeLineMessagesDAO().queryForId(id);
                                    boolean isCheers = model.isCheers();
                                    int cheersCount = model.getCheersCount();
                                    if (isCheers) {
                                        cheersCount--;
                                    } else {
                                        cheersCount++;
                                    }
                                    model.setCheersCount(cheersCount);
                                    model.setCheers(!isCheers);
                                    dataHelper.getTimeLineMessagesDAO().update(model);
                                    updateFragmentListener.updateFragments(true);
                                } finally {
                                    if (dataHelper != null) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                            }
                        }
                    }.execute();
                } else {
                    CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
                }
            }
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Child views found once in newView and kept as the row's tag, so bindView does not search for
     * them again.
     */
    static class ViewHolder {
        ImageView userImage;
        TextView message;
        ViewGroup imagesContainer;
        TextView counters;
        Button cheers;
        Button unCheers;
        Button reaction;
        TextView userTitle;
        TextView userSubTitle;
        TextView date;
        ImageView menu;
    }

    /**
     * Implemented by the hosting activity; withTimeLine is true after a flag or cheer change and
     * false after a delete.
     */
    public interface UpdateFragmentListener{
        void updateFragments(boolean withTimeLine);
    }
}
