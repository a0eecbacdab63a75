/*
 * Shows one timeline message with its author, tags, images, counters, cheering users and
 * reactions, and lets a signed-in user post, edit and delete reactions. onCreate binds the views
 * and fills the message from the local database through updateMessageDetails. setData then starts
 * a network task, and on success that task rebuilds the cheers strip, the reaction list and the
 * message. A new reaction raises, and a deleted one lowers, the shared reactions count both on
 * screen and in the stored message model. Editing a reaction is a mode held in editReaction and
 * editedReactionId: the reaction menu enters it, and cancel, delete or a successful send leaves
 * it. Each database access takes the helper and releases it in a finally block.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.TimeLineCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.TimeLineReactionsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.TimeLineMenuInterface;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ReactionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.DiffUpdateTask;
import com.zalsano.emerceupdate2voice.tasks.GetTimeLineMessageDetailsTask;
import com.zalsano.emerceupdate2voice.tasks.SendTimeLineReactionTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.NotificationsUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class TimeLineMessageDetailsActivity extends BaseActivity {

    /**
     * Intent extra key. When it is true, the soft keyboard is not forced hidden on start, and
     * after the first successful load the reaction field gets focus and the keyboard is shown.
     */
    public static final String START_WRITE_REACTION = "start_write_reaction";

    /**
     * -1 makes updateReactionViewVisibility hide the reaction input row; updateAfterLogin re-reads
     * this value after a login.
     */
    private int currentUserId;
    /**
     * Reference to the latest load task; its onPostExecute acts only while
     * getTimeLineMessageDetailsTaskRun is true.
     */
    private GetTimeLineMessageDetailsTask getTimeLineMessageDetailsTask;
    /**
     * Falls back to -1 when the starting intent has no "id" extra; used both as the query key and
     * as the menu's tag.
     */
    private int messageId;
    private int eventId;
    private ImageView send;
    private ImageView userImage;
    private TextView userTitle;
    private TextView userSubTitle;
    private ImageView menu;
    private TextView message;
    private TextView date;
    private TextView counters;
    private RecyclerView reactionsListView;
    private TimeLineReactionsCursorAdapter timeLineReactionsAdapter;
    private TextView reactionsTitle;
    private EditText reactionText;
    private ScrollView scroll;
    private String countersNoOneLikePattern;
    private String countersLikePattern;
    private String title;
    private ViewGroup itemsContainer;
    private ViewGroup imagesContainer;
    private ViewGroup tagsContainer;
    private LayoutInflater inflater;
    private int interactiveColor;
    /**
     * Reaction count shown by updateCounters; a new (not edited) reaction raises it by one and a
     * delete lowers it by one.
     */
    private int reactions;
    private int baseMarginHalf;
    private int userImageSize;
    /**
     * Non-zero when the message links to content: the message becomes clickable, the menu is
     * hidden and a tap opens the content through showContent.
     */
    private int contentActionType = 0;
    /**
     * Number of cheers read from the message row; together with the cheers flag it picks the
     * counters text.
     */
    private int cheersCount;
    private boolean cheers;
    private String contentData;
    private String timeZone;
    /**
     * Cleared by onBackPressed so a load result arriving afterwards is ignored.
     */
    private boolean getTimeLineMessageDetailsTaskRun = false;
    private ImageView cancelEditReaction;
    /**
     * True while the input field edits an existing reaction; sendReaction then passes
     * editedReactionId instead of -1.
     */
    private boolean editReaction = false;
    private int editedReactionId;
    /**
     * Ids of every cheering user, including those beyond the visible avatars; the more button
     * passes them on in a Bundle.
     */
    private HashSet<Integer> cheersUsersIDs = new HashSet<>();
    /**
     * Author of the message; it is the header avatar's tag and the user checked by
     * onPerformDiffUpdatedResult.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is released in the finally block before updateReactionViewVisibility and
        // setData run; those methods take their own helper when they need one.
        SQLiteDataHelper helper = getHelperInternal(this);
        title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra("event_id", 0);

        try {
            // An empty or missing "title" extra falls back to a title looked up through the
            // helper.
            setTitle(TextUtils.isEmpty(title)
                    ? LFUtils.getTitle(66, helper)
                    : title);
            countersNoOneLikePattern = getString(R.string.timeline_counters_no_one_like);
            countersLikePattern = getString(R.string.timeline_counters_like);
            currentUserId = UsersUtils.getCurrentUserId();
            interactiveColor = LFUtils.getInteractiveColor(helper);
            timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
            // getDimension returns pixels as a float; the cast drops the fraction.
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            userImageSize = (int) getResources().getDimension(R.dimen.smaller_item_logo);
            messageId = getIntent().getIntExtra("id", -1);
            startWriteReactions = getIntent().getBooleanExtra(START_WRITE_REACTION, false);
            // Unless the screen was opened to write a reaction, the keyboard stays hidden so the
            // input field's focus does not pop it up.
            if(!startWriteReactions) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            reactionsTitle = (TextView) findViewById(R.id.reactions_title);
            itemsContainer = (ViewGroup) findViewById(R.id.items_container);
            imagesContainer = (ViewGroup) findViewById(R.id.images_container);
            tagsContainer = (ViewGroup) findViewById(R.id.tags_container);
            reactionsListView = (RecyclerView) findViewById(R.id.reactions_container);
            scroll = (ScrollView) findViewById(R.id.scroll);
            inflater = LayoutInflater.from(this);
            send = (ImageView) findViewById(R.id.send);
            send.setOnClickListener(onClickListener);
            userImage = (ImageView) findViewById(R.id.user_image);
            userImage.setOnClickListener(onClickListener);
            userTitle = (TextView) findViewById(R.id.user_title);
            userSubTitle = (TextView) findViewById(R.id.user_sub_title);
            cancelEditReaction = (ImageView) findViewById(R.id.cancel);
            cancelEditReaction.setOnClickListener(onClickListener);
            message = (TextView) findViewById(R.id.message);
            message.setVisibility(View.VISIBLE);
            message.setLinkTextColor(interactiveColor);
            menu = (ImageView) findViewById(R.id.message_menu);
            menu.setOnClickListener(onClickListener);
            // The menu's tag carries the message id for the shared item menu.
            menu.setTag(messageId);
            date = (TextView) findViewById(R.id.date);
            date.setVisibility(View.VISIBLE);
            counters = (TextView) findViewById(R.id.counters);
            counters.setVisibility(View.VISIBLE);
            reactionText = (EditText) findViewById(R.id.reaction_edit_text);
            reactionText.addTextChangedListener(reactionTextWatcher);

            // Fills the views from the local database right away, so the screen shows data before
            // the network load finishes.
            updateMessageDetails();

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Runs after the try block so the input row matches the login state, then starts the
        // network refresh.
        updateReactionViewVisibility();
        setData();
    }

    @Override
    public int getContentViewId() {
        return R.layout.timeline_message_details_activity;
    }

    @Override
    public boolean hideKeyboard() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the editor or a profile opened with REQUEST_DETAILS re-reads the message
        // so changes show.
        if (requestCode == REQUEST_DETAILS) {
            updateMessageDetails();
        }
        // Any result flagged as updated or removed triggers the diff-update path, which reloads or
        // closes this screen.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a pending load task's onPostExecute return early instead of
        // touching a closing screen.
        if (getTimeLineMessageDetailsTask != null) {
            getTimeLineMessageDetailsTaskRun = false;
        }
        super.onBackPressed();
    }

    /**
     * Picks the counters text. With zero cheers and the cheers flag false, the plain pattern gets
     * only the reaction count; for example, 0 cheers and 3 reactions format the no-one pattern
     * with 3. Every other case formats countersLikePattern with cheersCount then reactions and
     * parses it as HTML. EDITABLE is used so the layout listener can read the text back with
     * getEditableText.
     */
    private void updateCounters() {
        if (cheersCount == 0 && !cheers) {
            counters.setText(String.format(countersNoOneLikePattern, reactions), TextView.BufferType.EDITABLE);
        } else if (cheersCount == 0) {
            counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
        } else {
            if (cheers) {
                counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
            } else {
                counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
            }
        }
        // Each call adds a new one-shot listener that checks the wrapped line count after the next
        // layout pass.
        counters.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Put each counter on its own line when they don't fit on one
                if (counters.getLineCount() > 1) {
                    // Round-trips the text through HTML: each bullet entity followed by a space
                    // becomes a bullet and a line break, and the paragraph tag that toHtml adds is
                    // removed before parsing again.
                    counters.setText(Html.fromHtml(Html.toHtml(counters.getEditableText()).replace("&#8226; ", "\u2022<br>")
                            .replace("<p dir=\"ltr\">", "")), TextView.BufferType.EDITABLE);
                }
                // Removing itself keeps the rewrite to a single layout pass; otherwise the
                // listener would run on every later layout.
                counters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds the "cheers" header and a single row of liker avatars, and refills cheersUsersIDs
     * from the database. It appends to itemsContainer, so setData empties that container first.
     */
    private void createCheers() {
        LinearLayout userImagesContainer = new LinearLayout(this);
        userImagesContainer.setOrientation(LinearLayout.HORIZONTAL);
        userImagesContainer.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        userImagesContainer.setBackgroundColor(getResources().getColor(R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The row gets side margins of two half margins each, on top of its own padding.
        params.setMargins(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
        userImagesContainer.setLayoutParams(params);

        String[] columns = {
                "_id",
                "image"
        };

        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor usersCursor = null;

        try {
            usersCursor = helper.getPreparedQueries().getTimeLineMessageLikes(messageId, columns);
            // Each avatar takes its size plus a half margin on both sides.
            int imageWidth = (userImageSize + (baseMarginHalf * 2));
            // Screen width minus eight half margins (the row's padding and margins), divided by
            // the avatar width. Example: width 1080, half margin 8, size 96 gives imageWidth 112
            // and (1080 - 64) / 112 = 9 avatars per line.
            int maxImagesInLine = ((int) ImageUtils.getXWindowSize(this)
                    - (baseMarginHalf * 8)) / imageWidth;

            // Cleared before the refill so ids from an earlier load do not stay.
            cheersUsersIDs.clear();
            // With no likes, no header, row or divider is added.
            if (usersCursor.moveToFirst()) {

                int count = usersCursor.getCount();
                // When the likes fill the line, one slot goes to the more button. Example: 9 fit
                // and there are 9 likes, so 8 avatars plus the button; with 5 likes, all 5 avatars
                // show and no button.
                boolean needMoreButton = maxImagesInLine <= count;
                int maxVisibleImages = needMoreButton ? maxImagesInLine - 1 : count;

                TextView cheers = (TextView) inflater.inflate(R.layout.details_timeline_header, itemsContainer, false);
                cheers.setText(R.string.timeline_cheers);
                itemsContainer.addView(cheers);

                // All rows are walked so every id is collected, even those past the visible
                // avatars.
                for (int i = 0; i < count; i++) {
                    int id = usersCursor.getInt(usersCursor.getColumnIndex("_id"));
                    cheersUsersIDs.add(id);
                    if(i < maxVisibleImages) {
                        userImagesContainer.addView(createUserImage(id,
                                usersCursor.getInt(usersCursor.getColumnIndex("image"))));
                    }
                    usersCursor.moveToNext();
                }


                if (needMoreButton) {
                    userImagesContainer.addView(createMoreButton());
                }
                itemsContainer.addView(userImagesContainer);
                addDivider(true, itemsContainer);
            }
        } finally {
            // The cursor is closed here because it is read only inside this method.
            if (usersCursor != null && !usersCursor.isClosed()) {
                usersCursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * Builds one round liker avatar. The id R.id.user_image routes taps to the shared listener's
     * profile branch, and the tag holds that user's id.
     */
    private ImageView createUserImage(int id, int image) {
        CircularImageView userImage = new CircularImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userImageSize, userImageSize);
        params.setMargins(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        userImage.setLayoutParams(params);
        userImage.setId(R.id.user_image);
        userImage.setTag(id);
        AsyncImageLoader.displayImage(userImage, image);
        userImage.setOnClickListener(onClickListener);
        return userImage;
    }

    /**
     * The id R.id.more_info routes taps to the branch that opens the full list of cheering users.
     */
    private View createMoreButton() {
        ImageView moreButton = new ImageView(this);
        moreButton.setId(R.id.more_info);
        moreButton.setOnClickListener(onClickListener);
        moreButton.setBackgroundResource(R.drawable.ic_time_line_more);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userImageSize, userImageSize);
        params.setMargins(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        moreButton.setLayoutParams(params);
        return moreButton;
    }

    /**
     * Inflates with attachToRoot false and adds the view itself, so the layout params from the
     * container are kept.
     */
    private void addDivider(boolean padding, ViewGroup container) {
        container.addView(
                inflater.inflate(
                        padding
                                ? R.layout.details_divider_full_with_shadow_and_padding
                                : R.layout.details_divider,
                        container,
                        false
                )
        );
    }

    private void addDividerWithOutMargin(ViewGroup container) {
        container.addView(
                inflater.inflate(
                        R.layout.details_divider_full_with_shadow,
                        container,
                        false
                )
        );
    }

    /**
     * Reads this message's row by putting its single id in a set and fills the header, text, tags,
     * images, menu, names, date and counters.
     */
    private void updateMessageDetails() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor messageCursor = null;

        try {
            Set<Integer> ids = new HashSet<>();
            ids.add(messageId);

            messageCursor = helper.getPreparedQueries().getTimeLineMessages(currentUserId, false, false,
                    ids, null, eventId, TimeLineCursorAdapter.COLUMNS);

            // If no row matches, the views keep what they showed before and the counters are not
            // updated.
            if (messageCursor.moveToFirst()) {

                contentActionType = messageCursor.getInt(messageCursor.getColumnIndex("content_type"));
                contentData = messageCursor.getString(messageCursor.getColumnIndex("content_data"));

                // Emptied first because this method runs again after every load and every return
                // from the editor.
                tagsContainer.removeAllViews();
                ViewUtils.createItemTagGroups(this, 66,
                        messageId, false, null, inflater, tagsContainer, false);
                // The divider below the tags is added only when at least one tag view was created.
                if (tagsContainer.getChildCount() > 0) {
                    addDividerWithOutMargin(tagsContainer);
                }

                userId = messageCursor.getInt(messageCursor.getColumnIndex("user_id"));
                // Only the value 1 counts as flagged.
                boolean isFlagged = messageCursor.getInt(messageCursor.getColumnIndex("is_flaged")) == 1;
                userImage.setTag(userId);
                AsyncImageLoader.displayImage(userImage, messageCursor.getInt(messageCursor.getColumnIndex("image")));
                message.setText(messageCursor.getString(messageCursor.getColumnIndex("message")));
                // Only content-linked messages get the click handler and the truncating layout
                // listener.
                if (contentActionType != 0) {
                    message.setOnClickListener(onClickListener);
                    message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Cut the message to five lines, wrap it in the pattern and grey out the pattern's tail
                            try {
                                String pattern = getString(R.string.timeline_message_pattern);
                                // Pattern length minus two plus eight. Example: a 20-character
                                // pattern gives 26 characters, which are taken off the cut text.
                                int correctSymbolNumber = pattern.length();
                                correctSymbolNumber -= 2;
                                correctSymbolNumber += 8;
                                int greyColor = getResources().getColor(R.color.grey);
                                // getLineEnd(4) is the end of the fifth line, since line numbers
                                // start at zero. Example: an end of 300 with correctSymbolNumber
                                // 26 keeps characters 0 to 273; if the end were 20, nothing would
                                // be subtracted and all 20 are kept.
                                if (message.getLineCount() > 5) {
                                    int indexOfLastLetter = message.getLayout().getLineEnd(4);
                                    message.setText(String.format(pattern,
                                            message.getText().toString().substring(0,
                                                    indexOfLastLetter - (correctSymbolNumber < indexOfLastLetter ? correctSymbolNumber : 0))));
                                } else {
                                    message.setText(String.format(pattern,
                                            message.getText().toString()));
                                }
                                Spannable spanText = new SpannableString(message.getLayout().getText());
                                // Greys the last pattern.length() - 2 characters of the shown
                                // text, through to its end.
                                spanText.setSpan(new ForegroundColorSpan(greyColor), spanText.length() - pattern.length() + 2, spanText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                message.setText(spanText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                ViewUtils.createTimelineImages(this, helper, messageId, imagesContainer);
                // && binds tighter than ||, so the menu is hidden for someone else's flagged
                // message and for any content-linked message.
                menu.setVisibility(userId != currentUserId && isFlagged || contentActionType != 0
                        ? View.GONE : View.VISIBLE);

                String firstName = messageCursor.getString(messageCursor.getColumnIndex("first_name"));
                String lastName = messageCursor.getString(messageCursor.getColumnIndex("last_name"));
                String insertion = messageCursor.getString(messageCursor.getColumnIndex("name_insertion"));
                // With no last name, the stored full name is used. Otherwise first name, insertion
                // and last name are joined with single spaces, and empty parts are skipped.
                // Example: "Anna", "van", "Dijk" give "Anna van Dijk"; an empty first name gives
                // "van Dijk".
                if (TextUtils.isEmpty(lastName)) {
                    userTitle.setText(messageCursor.getString(messageCursor.getColumnIndex("full_name")));
                } else {
                    StringBuilder fullName = new StringBuilder();
                    if (!TextUtils.isEmpty(firstName)) {
                        fullName.append(firstName);
                    }
                    if (!TextUtils.isEmpty(insertion)) {
                        fullName.append(fullName.length() != 0 ? " " : "");
                        fullName.append(insertion);
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        fullName.append(fullName.length() != 0 ? " " : "");
                        fullName.append(lastName);
                    }
                    userTitle.setText(fullName.toString());
                }

                StringBuilder subTitle = new StringBuilder();
                String position = messageCursor.getString(messageCursor.getColumnIndex("position"));
                // The position is appended only when it is present.
                if (!TextUtils.isEmpty(position)) {
                    subTitle.append(position);
                }
                String company = messageCursor.getString(messageCursor.getColumnIndex("company"));
                // The comma is added only when a position is already in the builder, so a company
                // alone shows without a leading separator.
                if (!TextUtils.isEmpty(company)) {
                    subTitle.append(subTitle.length() != 0 ? ", " : "");
                    subTitle.append(company);
                }

                // Hidden entirely when both position and company are empty, so no blank line takes
                // space.
                if (!TextUtils.isEmpty(subTitle.toString())) {
                    userSubTitle.setText(subTitle);
                    userSubTitle.setVisibility(View.VISIBLE);
                } else {
                    userSubTitle.setVisibility(View.GONE);
                }
                // Any value above zero sets the flag that updateCounters uses to pick its pattern.
                cheers = messageCursor.getInt(messageCursor.getColumnIndex("cheers")) > 0;
                date.setText(DateUtils.getTimeLineDate(this, timeZone, messageCursor.getLong(messageCursor.getColumnIndex("postedAt")), true, Global.currentLanguage));
                reactions = messageCursor.getInt(messageCursor.getColumnIndex("reactions"));
                cheersCount = messageCursor.getInt(messageCursor.getColumnIndex("cheers_count"));
                // Runs after reactions, cheersCount and cheers are all set, because updateCounters
                // reads all three.
                updateCounters();
            }
        } finally {
            if (messageCursor != null && !messageCursor.isClosed()) {
                messageCursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Starts a network load of the message details. On success, the views are rebuilt from the
     * database in a fixed order: cheers, reactions, then the message.
     */
    private void setData() {
        getTimeLineMessageDetailsTaskRun = true;
        // Only drops the reference to an earlier task; it does not cancel that task.
        if(getTimeLineMessageDetailsTask != null) {
            getTimeLineMessageDetailsTask = null;
        }
        updateProgressBarVisibility(true);
        getTimeLineMessageDetailsTask = new GetTimeLineMessageDetailsTask(this, false, messageId, eventId){
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // isDestroyed exists only above API level 16; the && binds first, so isFinishing
                // and the run flag are checked on every version.
                if (Build.VERSION.SDK_INT > 16 && isDestroyed()
                        || isFinishing()
                        || !getTimeLineMessageDetailsTaskRun) {
                    return;
                }
                if (success) {

                    // Emptied before createCheers appends its header, row and divider, so repeated
                    // loads do not stack duplicates.
                    itemsContainer.removeAllViews();
                    createCheers();
                    createReactions();
                    // Re-reads the message after the load so counters and text match the refreshed
                    // data.
                    updateMessageDetails();

                    // This happens on every successful load while startWriteReactions is true,
                    // including reloads after login or a diff update.
                    if(startWriteReactions) {
                        reactionText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(reactionText, 0);
                    }

                    updateProgressBarVisibility(false);
                }
            }
        };
        getTimeLineMessageDetailsTask.execute();
    }

    /**
     * Queries the reactions and shows them in the list; the title is hidden when there are none.
     */
    private void createReactions() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The cursor is not closed here; it is handed to the adapter or swapped into it.
            Cursor reactionsCursor = helper.getPreparedQueries().getTimeLineMessageReactions(messageId, TimeLineReactionsCursorAdapter.COLUMNS);
            reactionsTitle.setVisibility(reactionsCursor.getCount() > 0
                    ? View.VISIBLE
                    : View.GONE);
            // The first call creates the adapter and sets up the list; later calls only swap in
            // the fresh cursor.
            if (timeLineReactionsAdapter == null) {
                timeLineReactionsAdapter = new TimeLineReactionsCursorAdapter(this,
                        reactionsCursor, eventId, getIntent().getStringExtra("title"), reactionsMenuInterface, userLoggedInListener);

                reactionsListView.setAdapter(timeLineReactionsAdapter);
                reactionsListView.setLayoutManager(new LinearLayoutManager(this));
                reactionsListView.setHasFixedSize(false);
                timeLineReactionsAdapter.setCurrentUserId(currentUserId);
            } else {
                timeLineReactionsAdapter.swapCursor(reactionsCursor);
            }

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }


    /**
     * Sends the trimmed input as a new reaction, or as a change to the reaction being edited.
     */
    private void sendReaction() {
        String text = reactionText.getText().toString().trim();

        // Text made only of spaces counts as empty and shows an error on the field without
        // sending.
        if (text.length() == 0) {
            reactionText.setError(getString(R.string.error_message_body_empty));
        } else {
            if (Network.isNetworkAvailable(this)) {
                // -1 asks for a new reaction; in edit mode, the edited reaction's id is sent
                // instead.
                new SendTimeLineReactionTask(this, editReaction ? editedReactionId : -1, text, messageId, eventId) {

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if (success) {
                            if (editReaction) {
                                cancelEditReaction.setVisibility(View.GONE);
                            }
                            reactionText.setText("");
                            // Reloads the list from the database after the send succeeds.
                            createReactions();
                            final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
                            // Shifts the app bar's offset far upward and relayouts, then scrolls
                            // the list to its first item.
                            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                            if (behavior != null) {
                                behavior.setTopAndBottomOffset(-5000);
                                appBarLayout.requestLayout();
                            }

                            reactionsListView.scrollToPosition(0);
                            // An edit only leaves edit mode. A new reaction raises the count on
                            // screen and in the stored message model, so a later read of the
                            // database shows the same number.
                            if (editReaction) {
                                editReaction = false;
                            } else {
                                reactions++;
                                updateCounters();
                                SQLiteDataHelper helper = getHelperInternal(TimeLineMessageDetailsActivity.this);
                                try {

                                    TimeLineMessageModel message = helper.getTimeLineMessagesDAO().queryForId(messageId);
                                    message.setReactions(message.getReactions() + 1);
                                    helper.getTimeLineMessagesDAO().createOrUpdate(message);
                                } finally {
                                    if (helper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                            }
                        }
                    }
                }.execute();
            } else {
                // When offline, nothing is sent and the typed text stays in the field.
                CancelableSnackBar.make(getView(), this, R.string.network_unavailable, 0).show();
            }
        }

    }

    /**
     * Sets diffUpdateRun, checks in the background whether the message author still exists, then
     * reloads the screen or closes it with a removed result.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        diffUpdateRun = true;
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // The helper is taken and released around the check on the background thread.
                SQLiteDataHelper helper = getHelperInternal(TimeLineMessageDetailsActivity.this);
                try {
                    return UsersUtils.checkUserExist(TimeLineMessageDetailsActivity.this, userId);
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // If diffUpdateRun was cleared while the check ran, the result is ignored.
                if (!diffUpdateRun) {
                    return;
                }

                if (result) {
                    setData();
                } else {
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
    }

    /**
     * Callbacks from the message's own item menu.
     */
    private TimeLineMenuInterface messageMenuInterface = new TimeLineMenuInterface() {

        @Override
        public void flag() {
            // After flagging, the menu stays visible only when the message is the current user's
            // own.
            menu.setVisibility(userId != currentUserId ? View.GONE : View.VISIBLE);
        }

        @Override
        public void delete(int id) {
            // Leaves the screen once the message is deleted.
            onBackPressed();
        }

        @Override
        public void edit(int id) {
            // Opens the editor with REQUEST_DETAILS, so onActivityResult re-reads the message on
            // return.
            startActivityForResult(new Intent(TimeLineMessageDetailsActivity.this,
                    TimeLineNewMessageActivity.class).putExtra("id", id)
                    .putExtra("event_id", eventId)
                    .putExtra("title", getIntent().getStringExtra("title")), REQUEST_DETAILS);
        }
    };

    /**
     * Callbacks from each reaction's item menu, passed to the reaction adapter.
     */
    private TimeLineMenuInterface reactionsMenuInterface = new TimeLineMenuInterface() {

        @Override
        public void flag() {
            // A flagged reaction may change what is listed, so the list is reloaded.
            createReactions();
        }

        @Override
        public void delete(int id) {
            // Deleting the reaction that is being edited first runs the cancel handler, which
            // clears the field and leaves edit mode.
            if (editReaction && editedReactionId == id) {
                cancelEditReaction.performClick();
            }
            // Lowers the count on screen and in the stored message model, like the send path does
            // for a new reaction.
            reactions--;
            updateCounters();
            createReactions();
            SQLiteDataHelper helper = getHelperInternal(TimeLineMessageDetailsActivity.this);
            try {

                TimeLineMessageModel message = helper.getTimeLineMessagesDAO().queryForId(messageId);
                message.setReactions(message.getReactions() - 1);
                helper.getTimeLineMessagesDAO().createOrUpdate(message);
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }

        // Loads the reaction into the input field and enters edit mode; if the reaction is not
        // found, nothing changes.
        @Override
        public void edit(int id) {
            SQLiteDataHelper helper = getHelperInternal(TimeLineMessageDetailsActivity.this);
            try {
                ReactionModel model = helper.getReactionsDAO().queryForId(id);
                if (model != null) {
                    reactionText.setText(model.getMessage());
                    // Posted so the cursor moves to the end after setText has been applied.
                    reactionText.post(new Runnable() {
                        @Override
                        public void run() {
                            reactionText.setSelection(reactionText.getText().toString().length());
                        }
                    });
                    editReaction = true;
                    reactionText.requestFocus();
                    ((InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(reactionText, 0);
                    editedReactionId = id;
                    cancelEditReaction.setVisibility(View.VISIBLE);
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    private TextWatcher reactionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears the empty-text error as soon as the user types.
            reactionText.setError(null);
            // mutate keeps the tint from changing other views that share the same drawable; the
            // icon takes the interactive color when there is text and black when the field is
            // empty.
            DrawableCompat.setTint(send.getDrawable().mutate(), s.length() > 0 ? interactiveColor : getResources().getColor(R.color.black));
        }
    };

    /**
     * One listener for every clickable view, dispatched by view id. Liker avatars share
     * R.id.user_image with the header avatar and differ only by their tag.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send:
                    sendReaction();
                    break;
                case R.id.user_image:
                    // The user id comes from the tapped view's tag: the author for the header
                    // image, or a liker for a row avatar.
                    Intent intent = new Intent(TimeLineMessageDetailsActivity.this, UserProfileActivity.class)
                            .putExtra("event_id", eventId)
                            .putExtra("user_id", ((Integer) v.getTag()).intValue())
                            .putExtra("current_user_from_list", true)
                            .putExtra("title", getIntent().getStringExtra("title"));
                    // On API 16 and up, the avatar is shared with the profile screen through a
                    // scene transition named "image".
                    if (Build.VERSION.SDK_INT >= 16) {
                        ((BaseActivity) v.getContext())
                                .startActivityForResult(intent, REQUEST_DETAILS,
                                        ActivityOptionsCompat.makeSceneTransitionAnimation((BaseActivity) v.getContext(), v, "image")
                                                .toBundle());
                    } else {
                        ((BaseActivity) v.getContext()).startActivityForResult(intent, REQUEST_DETAILS);
                    }
                    break;
                case R.id.message_menu:
                    UsersUtils.showTimeLineItemMenu(TimeLineMessageDetailsActivity.this, v, true,
                            messageMenuInterface, userLoggedInListener, eventId);
                    break;
                // Leaves edit mode without sending and clears the field.
                case R.id.cancel:
                    reactionText.setText("");
                    editReaction = false;
                    cancelEditReaction.setVisibility(View.GONE);
                    break;
                case R.id.more_info:
                    Bundle args = new Bundle();
                    // Passes every collected liker id, not only the visible ones.
                    args.putSerializable("ids", cheersUsersIDs);
                    ActivityUnits.goToModuleByActionType(62, TimeLineMessageDetailsActivity.this,
                            title, args);
                    break;
                case R.id.message:
                    // Checked again because the click listener stays on the message after it is
                    // first set.
                    if (contentActionType != 0) {
                        // true allows one diff update and retry when no content intent can be
                        // built.
                        showContent(true);
                    }
                    break;
            }
        }
    };

    /**
     * Given to the item menu and the reaction adapter; after a login it refreshes the
     * user-dependent state.
     */
    private UpdateInterface userLoggedInListener = new UpdateInterface() {
        @Override
        public void update() {
            updateAfterLogin();
        }
    };
    private boolean startWriteReactions;

    /**
     * Re-reads the current user, updates the adapter, reloads the data and shows or hides the
     * input row.
     */
    private void updateAfterLogin() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            currentUserId = UsersUtils.getCurrentUserId();
            if (timeLineReactionsAdapter != null) {
                timeLineReactionsAdapter.setCurrentUserId(currentUserId);
            }
            setData();
            updateReactionViewVisibility();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * The whole parent row of the input is shown only when a user is signed in, meaning the id is
     * not -1.
     */
    private void updateReactionViewVisibility() {
        ((View) reactionText.getParent()).setVisibility(currentUserId != -1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the content linked to the message. If no intent can be built and callUpdate is true
     * with no diff update running, it runs one and then calls itself once with callUpdate false.
     * Otherwise it shows an alert with a stored label, or with a built-in string when the label is
     * empty.
     */
    private void showContent(final boolean callUpdate) {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (contentActionType != 0) {
                Intent intent = NotificationsUnits.buildContentIntent(this, title, contentActionType,
                        contentData);
                if (intent != null) {
                    // Request code 0 skips the REQUEST_DETAILS re-read, but updated or removed
                    // results are still handled in onActivityResult.
                    startActivityForResult(intent, 0);
                } else {
                    if (callUpdate && !DiffUpdateTask.isUpdateRun) {
                        final CustomProgressDialog dialog = new CustomProgressDialog(TimeLineMessageDetailsActivity.this);
                        dialog.setCancelable(false);
                        // The progress dialog is made non-cancelable and is dismissed when the
                        // update finishes.
                        new DiffUpdateTask(TimeLineMessageDetailsActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, null, false) {
                            @Override
                            protected void onPostExecute(UpdateResult updateResult) {
                                super.onPostExecute(updateResult);
                                dialog.dismiss();
                                // false stops a second update, so a tap leads to at most one
                                // update and then content or the alert.
                                showContent(false);
                            }
                        }.execute();
                    } else {
                        String strErr = LabelsModel.getLabel(helper, "deep_linking_notification_no_data");
                        if (TextUtils.isEmpty(strErr)) {
                            strErr = getString(R.string.nothing_to_show);
                        }
                        new AlertDialog.Builder(TimeLineMessageDetailsActivity.this)
                                .setMessage(strErr)
                                .setCancelable(true)
                                .setPositiveButton(R.string.button_yes, null)
                                .create()
                                .show();
                    }
                }
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }
}
