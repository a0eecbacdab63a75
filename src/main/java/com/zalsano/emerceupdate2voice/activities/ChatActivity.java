/*
 * Runs a one-to-one chat with the user whose id arrives in the intent, showing messages through a
 * cursor over locally stored chats. GetChatsTask pulls messages from the server, and update()
 * swaps in a fresh cursor and scrolls to the newest row. Fetches happen on pull-to-refresh, after
 * each message is sent, and in a Handler loop that runs every 8 seconds between onResume and
 * onPause. The title bar shows the partner's name and, if they have an image, a cropped logo sized
 * to fit the action bar. A database helper is acquired and released around each local read.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.ChatCursorAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.GetChatsTask;
import com.zalsano.emerceupdate2voice.tasks.SendChatTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;

public class ChatActivity extends BaseActivity {

    public static final int REQUEST_CHAT = 1701;
    public static final String ARG_USER_ID = "user_id";

    /**
     * Delay in milliseconds between the start of one polling run and the next.
     */
    private final int interval = 8000;
    private Handler handler;

    private ListView list;
    private EditText edit;
    private ImageView send;
    private ChatCursorAdapter adapter;
    private int subscriberId;
    private int interactiveColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        String argTitle = getIntent().getStringExtra("title");
        // Defaults to 0 when the extra is absent. The id drives the chat query, the send task, the
        // adapter and the title lookup.
        subscriberId = getIntent().getIntExtra(ARG_USER_ID, 0);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(argTitle) ? LFUtils.getTitle(63, helper) : argTitle);

            handler = new Handler();

            list = (ListView) findViewById(android.R.id.list);
            // Rows stack from the bottom so the newest message sits last, and the normal
            // transcript mode scrolls to new rows only when the list is already at the bottom.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            list.setStackFromBottom(true);

            final SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
            refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light,
                    R.color.holo_blue_light, R.color.holo_orange_light);
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    new GetChatsTask(ChatActivity.this, false) {

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);

                            // The header and list are re-read only after a successful fetch; the
                            // spinner is cleared either way.
                            if (result) {
                                getUserData();
                                ChatActivity.this.update();
                            }
                            refresh.setRefreshing(false);
                        }

                        @Override
                        protected void onCancelled() {
                            refresh.setRefreshing(false);
                        }
                    }.execute();

                    // Clears the spinner after 3 seconds even if the fetch is still running, so
                    // the indicator stays no longer than that.
                    refresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh.setRefreshing(false);
                        }
                    }, 3000);

                }
            });

            send = (ImageView) findViewById(R.id.send);


            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!Network.isNetworkAvailable(ChatActivity.this)) {
                        CancelableSnackBar.make(getView(), ChatActivity.this, R.string.network_unavailable, 0).show();
                    } else {

                        // Blank or whitespace-only input is ignored, but the untrimmed text is
                        // what gets sent.
                        if (TextUtils.isEmpty(edit.getText().toString().trim())) {
                            return;
                        }

                        updateProgressBarVisibility(true);
                        // After a successful send, a second fetch pulls the conversation so the
                        // new message appears in the local list. The input is cleared only on
                        // success, so text from a failed send stays for a retry.
                        new SendChatTask(ChatActivity.this, edit.getText().toString(), subscriberId) {

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                updateProgressBarVisibility(false);
                                if (result) {
                                    updateProgressBarVisibility(true);
                                    new GetChatsTask(ChatActivity.this, false) {
                                        @Override
                                        protected void onPostExecute(final Boolean result) {
                                            super.onPostExecute(result);
                                            updateProgressBarVisibility(false);
                                            if (result) {
                                                getUserData();
                                                ChatActivity.this.update();
                                            }
                                        }
                                    }.execute();


                                    edit.setText("");
                                }
                            }
                        }.execute();
                    }
                }
            });
            // The adapter receives the partner id, the accent colour and the "eventsTimeZone"
            // setting read while the helper is held.
            interactiveColor = LFUtils.getInteractiveColor(helper);
            adapter = new ChatCursorAdapter(this, subscriberId, interactiveColor,
                    ConfigUnits.getString(helper, "eventsTimeZone"), getCursor());
            list.setAdapter(adapter);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The send listener above reads this field only when clicked, and by then it is assigned.
        edit = (EditText) findViewById(R.id.message);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int count2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int count2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send icon is tinted with the accent colour while the input has non-blank
                // text and black otherwise. mutate() keeps the tint from spreading to other
                // drawables that share the same resource state.
                int color = s.toString().trim().length() > 0 ? interactiveColor : getResources()
                        .getColor(R.color.black);
                Drawable drawable = send.getDrawable().mutate();
                DrawableCompat.setTint(drawable, color);
            }
        });
        // Setting empty text fires afterTextChanged once, which gives the send icon its initial
        // black tint.
        edit.setText("");
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // When the keyboard is accepting text, tapping the input jumps the list to the
                // last message, so the latest message stays in view above the keyboard.
                if (inputMethodManager.isAcceptingText() && list != null && list.getCount() != 0) {
                    list.setSelection(list.getCount() - 1);
                }
            }
        });
        // Fills the header and list from local data before any network fetch finishes.
        getUserData();
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one poll at once; each run schedules the next one.
        startRepeatingTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // changeCursor(null) closes the current cursor, so no open cursor outlives the screen.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public int getContentViewId() {
        return R.layout.chat;
    }

    @Override
    public boolean hideKeyboard() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    public void update() {
        // A fetch that finishes after onDestroy must not reopen a cursor nobody closes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed()) {
            return;
        }
        // changeCursor closes the previous cursor. Posting the scroll defers it until the list has
        // taken in the new rows, so the count includes them.
        adapter.changeCursor(getCursor());
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(list.getCount() - 1);
            }
        });
    }

    /**
     * Each run starts a fetch and schedules the next run 8 seconds later without waiting for that
     * fetch, so a slow fetch can overlap the next run.
     */
    private Runnable statusChecker  = new Runnable() {
        @Override
        public void run() {
            updateProgressBarVisibility(true);
            new GetChatsTask(ChatActivity.this, false) {

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        ChatActivity.this.update();
                    }
                    updateProgressBarVisibility(false);
                }
            }.execute();
            // Re-posting itself keeps the loop alive until stopRepeatingTask removes the pending
            // run.
            handler.postDelayed(statusChecker, interval);
        }
    };

    private void getUserData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        MMUserModel user;
        try {
            // The model is read before the helper is released. A null result, when the partner is
            // not stored locally, leaves the title and logo unchanged.
            user = helper.getMMUserDAO().queryForId(subscriberId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        if (user != null) {
            int imageId = user.getImageId();
            // The two leading spaces separate the name from the logo shown beside it.
            setTitle("  " + user.getCurrentName(true));
            if (imageId != -1) {
                try {
                    TypedValue typedValue = new TypedValue();
                    // If the action bar height cannot be resolved, no logo is set.
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                        int height = TypedValue.complexToDimensionPixelSize(typedValue.data,
                                getResources().getDisplayMetrics());
                        // Example: with an action bar height of 168 px and base_margin_half of 12
                        // px, the logo is decoded at 168 - 24 = 144 px.
                        int margin = 2 * (int) getResources().getDimension(R.dimen.base_margin_half);
                        height -= margin;
                        Bitmap bitmap = ImageUtils.getResizeBitmapFromUrl(
                                ImageUtils.getImageFile(imageId).getAbsolutePath(), height);
                        ActionBar actionBar = getSupportActionBar();

                        if (actionBar != null) {
                            actionBar.setHomeButtonEnabled(true);
                            actionBar.setDisplayShowHomeEnabled(true);
                            actionBar.setDisplayUseLogoEnabled(true);
                            Drawable d = new BitmapDrawable(getResources(), ImageUtils.getCroppedBitmap(bitmap));
                            actionBar.setLogo(d);
                            actionBar.setDisplayShowTitleEnabled(true);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The returned cursor goes to the adapter, which closes it when the next changeCursor
            // call replaces it.
            return helper.getPreparedQueries().getChats(UsersUtils.getCurrentUserId(), subscriberId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    void startRepeatingTask() {
        statusChecker.run();
    }

    void stopRepeatingTask() {
        if (handler != null) {
            // Removes only the pending run; a fetch already started still completes and may call
            // update(), which the destroyed check there guards.
            handler.removeCallbacks(statusChecker);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // When the base class reports a changed result, both the partner's header and the message
        // list are re-read.
        getUserData();
        update();
    }

}
