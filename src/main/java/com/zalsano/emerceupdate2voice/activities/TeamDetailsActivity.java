/*
 * Shows one team's details: a background task reads the team row whose id comes in the launching
 * intent, then fills the title, round image, optional HTML description, related items and a sticky
 * bar of favorite buttons. Loading runs through InitDataTask, which calls initData off the main
 * thread and setData on it, passing results through fields such as title, fullInfo and imageId. A
 * favorite tap writes the flag to the local database and sends it to the backend, after an
 * external login if one is needed, and undoes the write if the send fails. On back, the result
 * tells the caller whether the favorite state now differs from the first load.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.SendTeamLikeTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ZoomInImageDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class TeamDetailsActivity extends BaseActivity {

    /**
     * Columns requested from the teams query; initData reads title, description, favorite and
     * right_item_id back by name, so every name it reads must stay in this list.
     */
    private final String[] COLUMNS = new String[]{
            "_id",
            "favorite",
            "title",
            "description",
            "right_item_id"
    };

    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView;
    private CircularImageView image;
    private DetailsWebView fullDescriptionWebView;

    private LayoutInflater inflater;

    private LinearLayout header;
    private Button favoriteAdd, favoriteRemove;

    /**
     * Written by initData on the background thread and read by setData on the main thread once the
     * task has finished.
     */
    private String title, fullInfo;
    /**
     * id comes from the intent extra and is 0 when absent; imageId is both displayed and passed to
     * the zoom dialog; interactiveColor is handed to the description web view.
     */
    private int id, imageId, interactiveColor;

    /**
     * isFavoriteFromStart holds the favorite flag seen by the first load that found a row;
     * favoriteBaselineTaken stops later reloads from overwriting it, so onBackPressed compares
     * against the state the screen opened with.
     */
    private boolean isFavoriteFromStart, favoriteBaselineTaken;

    private InitDataTask initDataTask = null;
    /**
     * initDataRun gates onPostExecute: it is set when a load starts and cleared on back.
     * initDataFailed is set by initData when the query throws, and then setData is skipped and the
     * views keep what they had.
     */
    private boolean initDataRun = false;
    private boolean initDataFailed = false;

    /**
     * Shared by the image and both favorite buttons built in createFavorites; it dispatches on
     * view id, and any other id does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SQLiteDataHelper helper = getHelperInternal(TeamDetailsActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.favorite_add:
                        checkAndSendFavorite(true);
                        break;
                    case R.id.favorite_remove:
                        checkAndSendFavorite(false);
                        break;
                    case R.id.image:
                        // The zoom dialog opens for any imageId except -1 and is built against the
                        // on-screen image view.
                        if (imageId != -1) {
                            new ZoomInImageDialog(TeamDetailsActivity.this, imageId, image, null);
                        }
                        break;

                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.team_details;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Reports the height of the title's parent layout, which onCreate assigns to header.
        return header.getHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.setDetailsHeaderImage(TeamDetailsActivity.this, findViewById(R.id.header), 0);

        // The title extra is used when present; when it is null or empty, LFUtils.getTitle
        // supplies one from the database, and setTitle runs once in either case.
        String title = getIntent().getStringExtra("title");

        boolean set = false;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(76, helper);
                setTitle(title);
                set = true;
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        if (!set) {
            setTitle(title);
        }

        // items_container takes the relations and the divider, and sticky_container takes the
        // favorites bar; setData empties both first, so a reload replaces their contents instead
        // of adding to them.
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        image.setOnClickListener(onClickListener);
        // header is the title's parent, so the layout must keep the title as a direct child of a
        // LinearLayout or this cast fails.
        header = (LinearLayout) titleView.getParent();

        inflater = LayoutInflater.from(this);

        // The views above must be found before the load starts, because onPostExecute fills them.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen that reports an update or removal makes this screen reload its team data.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Starts a fresh load under a new task; the favorite baseline from the first load is kept.
        initDataTask = null;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing initDataRun makes a load that is still running skip its view updates when it
        // finishes.
        if (initDataTask != null) {
            initDataRun = false;
        }

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            // The caller's list refreshes when this is true: the flag compares the favorite state
            // read at the first load with the state in the database now, so toggling twice and
            // back reports no change.
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != isFavorite());
            // TeamsActivity checks both requestCode and resultCode against REQUEST_DETAILS before
            // it reads favorite_is_changed.
            setResult(REQUEST_DETAILS, intent);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons exist only after the first setData; once they do, every resume refreshes
        // them from the database.
        if (favoriteAdd != null && favoriteRemove != null) {
            updateFavoritesButtons();
        }
    }


    /**
     * One load: onPreExecute shows progress and resets the flags on the main thread, initData runs
     * in the background, then setData runs and progress is hidden.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
            initDataRun = true;
            initDataFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set in onPreExecute and cleared by onBackPressed, so a load that finishes after
            // the user pressed back does not fill views or hide the progress bar.
            if (initDataRun) {
                if (!initDataFailed) {
                    setData();
                }
                updateProgressBarVisibility(false);
            }
        }

    }

    /**
     * Reads the row for the intent's id through a one-element id set in Global.currentLanguage.
     * When no row matches, the fields keep their earlier values and setData still runs with them.
     * Any exception marks the load as failed, and the cursor and helper are released in every
     * case.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            id = getIntent().getIntExtra("id", 0);

            Set<Integer> ids = new HashSet<>();
            ids.add(id);

            cursor = helper.getPreparedQueries().getTeams(Global.currentLanguage, false, ids, null, COLUMNS);
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("title"));
                fullInfo = cursor.getString(cursor.getColumnIndex("description"));
                // The baseline is taken on the first load only, not reset by a reload.
                if (!favoriteBaselineTaken) {
                    // The column holds an integer; only 1 counts as favorite, so 0 or any other
                    // value reads as not favorite.
                    isFavoriteFromStart = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
                    favoriteBaselineTaken = true;
                }
                interactiveColor = LFUtils.getInteractiveColor(helper);
                imageId = cursor.getInt(cursor.getColumnIndex("right_item_id"));
            }
        } catch (Exception e) {
            initDataFailed = true;
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Rebuilds every data-driven view on the main thread: relations first, then the shadowed
     * divider under them, then the favorites bar in the sticky area, and the action bar alpha
     * last, after the content has changed.
     */
    private void setData() {
        ViewUtils.setDetailsHeaderImage(TeamDetailsActivity.this, findViewById(R.id.header), 0);

        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        // A null or empty title hides the title view.
        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, imageId);
        // The description's parent is made visible only when there is HTML to load.
        if (isVisible(fullInfo)) {
            initWebView();
        }
        ViewUtils.createItemRelations(this, 0, true, id, 76, 62, inflater, itemsContainer);
        addDivider(true);
        createFavorites();

        updateActionBarAlpha();
    }

    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Queries the favorite column of the Teams table for this id; every call hits the database,
     * unlike the cached isFavoriteFromStart.
     */
    private boolean isFavorite() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().isFavorite(id, "Teams", "favorite");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Shows the add button when the team is not a favorite and the remove button when it is;
     * createFavorites must have built both buttons first.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the sticky bar: both buttons have equal weight in one row, and the bar's background
     * comes from getLFColor for the favorites detail module.
     */
    private void createFavorites() {
        LinearLayout favoritesContainer = new LinearLayout(this);

        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        favoritesContainer.addView(favoriteAdd, buttonsParams);
        favoritesContainer.addView(favoriteRemove, buttonsParams);

        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            favoritesContainer.setBackgroundColor(helper.getPreparedQueries().getLFColor(String.valueOf(LFModel.MODULE_DET_FAV), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Visibility is set before the bar is attached, so only the button that matches the
        // current state appears at first.
        updateFavoritesButtons();
        stickyContainer.addView(favoritesContainer);
    }

    /**
     * Entry point for both favorite buttons. Without a network, a snackbar shows and nothing is
     * written. Without the externallyLoggedIn setting, the login dialog runs first and the send
     * happens only when it succeeds; the flag is then stored so later taps skip the dialog.
     * Cancelling leaves everything as it was.
     */
    private void checkAndSendFavorite(final boolean isFav) {
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.no_connection, -1).show();
            return;
        }

        // Each OpenHelperManager.getHelper is paired with releaseHelper in a finally block, which
        // keeps the shared helper's use count balanced.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                ExternalLoginDialogFragment externalLoginDialogFragment = new ExternalLoginDialogFragment();
                externalLoginDialogFragment.setListener(new LoginInterface() {

                    @Override
                    public void onSuccess(int resultCode) {
                        Settings.get().putBoolean("externallyLoggedIn", true);
                        sendFavoriteToBackend(isFav);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                externalLoginDialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
            } else {
                sendFavoriteToBackend(isFav);
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Writes the new flag locally before the network call, then sends it with SendTeamLikeTask. On
     * success the buttons are refreshed from the database. On failure the opposite value is
     * written back; for example, an add (true) is reverted to false. The buttons were not
     * refreshed after the first write, so they already match the restored state.
     */
    private void sendFavoriteToBackend(final boolean isFav) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            helper.getPreparedQueries().setFavorite(id, "Teams", "favorite", isFav);

            new SendTeamLikeTask(this) {
                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                    if (isSuccess) {
                        updateFavoritesButtons();
                    } else {
                        // Roll back the local change when the backend rejected it
                        SQLiteDataHelper helper = OpenHelperManager.getHelper(TeamDetailsActivity.this, SQLiteDataHelper.class);
                        try {
                            helper.getPreparedQueries().setFavorite(TeamDetailsActivity.this.id, "Teams", "favorite", !isFav);
                        } finally {
                            if (helper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                }
            }.execute();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Appends a divider to itemsContainer; true picks the full-width layout with a shadow.
     * Inflating with attachToRoot false applies the container's layout params, and addView does
     * the attaching.
     */
    private void addDivider(boolean shadow) {
        itemsContainer.addView(inflater.inflate(
                shadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider,
                itemsContainer, false));
    }

    /**
     * True for text that is neither null nor empty; decides whether the title and the description
     * get content.
     */
    private boolean isVisible(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence);
    }
}
