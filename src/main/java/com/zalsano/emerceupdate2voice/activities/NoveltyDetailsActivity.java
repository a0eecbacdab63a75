/*
 * Shows the details screen for one novelty whose id arrives as the intent extra "id". onCreate
 * reads the title and sharing setting, then starts InitDataTask. That task runs initData off the
 * main thread to load the model, tags and location text into fields. If the screen was not left
 * meanwhile, it calls setData on the main thread to build the views. One shared click listener
 * handles favorites (written through the novelties DAO), locations (floor map or a location
 * picker), more info, the description toggle and sharing. Back press reports whether favorite or
 * visited state changed. A flagged child result re-checks that the novelty still exists and then
 * either reloads or finishes as removed.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NoveltyDetailsActivity extends DetailsYouTubeActivity {
    /**
     * Request code for SelectLocationActivity; onActivityResult matches it and opens the floor map
     * for the id the user picked.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP = 1854;

    /**
     * One listener serves every button on the screen and dispatches on view id, so each button
     * must carry the matching id when it is built in setData and its helpers.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorite_add:
                    // The write and the button swap run on the main thread; the view stays
                    // disabled until both are done.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    // The whole model row is written back, so the in-memory model must be the
                    // loaded one; the buttons exist only after setData, which runs after the model
                    // is loaded.
                    SQLiteDataHelper helper = getHelperInternal(NoveltyDetailsActivity.this);
                    try {
                        helper.getNoveltiesDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }

                    // Hides the add button and shows the remove button, because the model now
                    // reports favorite.
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;


                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false);
                    helper = getHelperInternal(NoveltyDetailsActivity.this);
                    try {
                        helper.getNoveltiesDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }

                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;

                case R.id.locations:
                    // Does nothing when every row is fictive, for example three ids all flagged
                    // fictive; in that case the row is also drawn in the non-interactive color.
                    if (locationIDs.size() != fictiveLocations) {
                        ArrayList<Integer> locationList = new ArrayList<>(locationIDs.size());
                        locationList.addAll(locationIDs);

                        // Exactly one real location opens its map directly; notFictiveLocation is
                        // then that location's id. For example, ids {4, 7} with 7 fictive opens 4.
                        if ((locationIDs.size() - fictiveLocations) == 1) {
                            ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, notFictiveLocation);

                        } else if (locationList.size() == 1) {
                            ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, locationList.get(0));

                        } else if (locationList.size() > 1) {
                            // With several candidates, the user picks one; the list passed also
                            // includes fictive ids, and the choice comes back through
                            // onActivityResult.
                            startActivityForResult(
                                    new Intent(NoveltyDetailsActivity.this, SelectLocationActivity.class)
                                            .putIntegerArrayListExtra("location_ids", locationList),
                                    REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP);

                        }
                    }
                    break;

                case R.id.more_info:
                    // moreInfo is the model's link, opened in the web view under the novelty
                    // title.
                    startActivityForResult(new Intent(NoveltyDetailsActivity.this, WebViewActivity.class)
                    .putExtra("url", moreInfo).putExtra("title", title), 0);
                    break;

                case R.id.full_description_arrow:
                    // Switches between a five-line collapsed view and unlimited lines;
                    // fullInfoOpen keeps the state so the runnable in setData can restore it after
                    // a reload.
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                    }

                    fullInfoOpen = !fullInfoOpen;
                    break;

                case R.id.share:
                    // The share payload carries title, full text and image, and the more-info link
                    // goes in as the PDF URL.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, null, null, model.getImage());
                    objectToShare.setPdfUrl(moreInfo);

                    startActivityForResult(new Intent(NoveltyDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare).putExtra("quickshare", true).putExtra("mode", ShareActivity.SHARE_NOVELTY),
                            0);
                    break;
            }
        }
    };
    /**
     * Novelty id read from the intent in initData; it keys the tags, relations and the existence
     * check in onPerformDiffUpdatedResult.
     */
    private int id;
    private NoveltiesModel model;
    private TextView titleView;
    private boolean shareEnabled;
    /**
     * Favorite state captured at load time, compared with the current state on back press.
     */
    private boolean isFavoriteFromStart;
    private ImageView image;
    private int interactiveColor;
    private ImageView fullDescriptionArrow;
    private TextView fullInfoView;
    private SpannableStringBuilder tags;
    /**
     * Distinct location ids filled by generateLocations, which clears the set on every load.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private LayoutInflater inflater;
    private Button favoriteAdd;
    private Button favoriteRemove;
    /**
     * Newline-separated location text shown in the locations row; empty when the novelty has no
     * locations.
     */
    private String locations;
    private String moreInfo;
    private String youtube;
    private String fullInfo;
    private String title;
    /**
     * Number of cursor rows flagged fictive; when it equals locationIDs.size(), no real location
     * exists and the row is not clickable.
     */
    private int fictiveLocations;
    /**
     * Id of the last non-fictive row read; it is used only when exactly one non-fictive location
     * exists.
     */
    private int notFictiveLocation;
    private InitDataTask initDataTask;
    /**
     * Checked in onPostExecute; a back press clears it so a load that finishes later does not
     * render.
     */
    private boolean initDataRun;
    /**
     * Whether the description is expanded; it is not reset by a reload, only when the text no
     * longer needs collapsing.
     */
    private boolean fullInfoOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty intent title replaces the title looked up through LFUtils.getTitle.
        String newTitle = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(
                    TextUtils.isEmpty(newTitle) ?
                            LFUtils.getTitle(13, helper) : newTitle);
            // Read once here; createShareAndFavorites adds the share button and its separator only
            // when it is true.
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);

        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // Only the arrow gets the listener here, because the other buttons are created later in
        // setData.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // Set before the task starts so its onPostExecute renders unless the screen is left first.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            // Only the render is suppressed; the background load itself keeps running.
            initDataRun = false;
        }

        // Skipped when no model has been assigned yet, so leaving during the load sets no result.
        if (model != null) {
            Intent data = getResultIntent();
            if (data == null) { data = new Intent(); }
            // True when the favorite flag differs from its start value or the row is marked
            // visited. Removing and re-adding a favorite gives false unless visited.
            data.putExtra("favorite_is_changed", (isFavoriteFromStart != model.isFavorite()) || model.isVisited());
            setResult(REQUEST_DETAILS, data);
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The buttons are null until the first setData, so the first resume skips this; later
        // resumes reload the row to pick up changes made on other screens.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(NoveltyDetailsActivity.this);
            try {
                // Replaces the model with the current row; a null result leaves the buttons as
                // they were.
                model = helper.getNoveltiesDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs on the task's background thread and only fills fields; setData does all the view work.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            id = getIntent().getExtras().getInt("id");
            // A novelty seen here counts as visited.
            if (ConfigUnits.getBoolean(helper, "isVisitedNoveltyFunctionalityEnabled")) {
                // Runs before queryForId so the loaded model already reports visited, which
                // onBackPressed then passes back.
                helper.getNoveltiesDAO().updateRaw("UPDATE Novelties SET visited = 1 WHERE _id = ?", String.valueOf(id));
            }
            model = helper.getNoveltiesDAO().queryForId(id);

            // Assumes the row exists; the start value is refreshed on every reload.
            isFavoriteFromStart = model.isFavorite();

            interactiveColor = LFUtils.getInteractiveColor(helper);

            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage,
                    id, 13, false);

            fullInfo = model.getFullInfo();
            moreInfo = model.getLink();
            title = model.getTitle();
            youtube = model.getYoutube();

            // Must come after the model is assigned, because generateLocations queries by
            // model.getId().
            locations = generateLocations();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        // Clearing both containers first keeps a reload after a diff update from adding every row
        // twice.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // An image id of 0 means the novelty has no image.
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        if (model.getRange() != null) {
            ((TextView) findViewById(R.id.range_text)).setText(model.getRange().getTitle());
            AsyncImageLoader.displayImage((ImageView) findViewById(R.id.range_icon),
                    model.getRange().getImage());
            ((View) findViewById(R.id.range_text).getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) findViewById(R.id.range_text).getParent()).setVisibility(View.GONE);
        }

        // Sets unlimited lines, hides the text as INVISIBLE so it still takes part in layout, then
        // the posted runnable reads the real line count after layout. More than five lines
        // collapses it and shows the down arrow, or the up arrow if it was expanded before the
        // reload.
        if (isVisible(fullInfo)) {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageResource(R.drawable.arrow_down_black);
                        fullDescriptionArrow.setVisibility(View.VISIBLE);

                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageResource(R.drawable.arrow_up_black);
                        }
                    } else {
                        // Only acts when an arrow was left visible by an earlier pass, and resets
                        // the expanded state because short text cannot collapse.
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                    }

                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });

            fullInfoView.setVisibility(View.INVISIBLE);

            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // Three relation sections are appended to the items container in this fixed order.
        ViewUtils.createItemRelations(this, 0, true, id, 13, 4,
                inflater, itemsContainer);
        ViewUtils.createItemRelations(this, 0, true, id, 13, 1,
                inflater, itemsContainer);
        ViewUtils.createItemRelations(this, 0, true, id, 13, 2,
                inflater, itemsContainer);

        // The divider above the location and tags rows appears only if at least one of them has
        // text.
        if (isVisible(locations) || isVisible(tags))
            addDivider(true);
        // The location row is colored and clickable only when a non-fictive location exists. The
        // inner divider follows it only when a tags row comes next; with tags empty, no inner
        // divider is added.
        initDetailsButton(locations, R.id.locations, (locationIDs.size() != fictiveLocations), R.drawable.map, onClickListener,
                isVisible(tags));
        // Tags are never clickable, and -1 keeps the inflated view's own id.
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        if (isVisible(moreInfo)) {
            addDivider(true);
            createMoreInfo();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // The share and favorites bar is always rebuilt, in the sticky container cleared at the
        // top.
        addDivider(true);
        createShareAndFavorites();
    }

    private void updateFavoritesButtons() {
        // Exactly one of the two buttons is visible, chosen by the model's favorite flag.
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void createShareAndFavorites() {
        // The favorite and share buttons share the width by weight 1, while the separator is a
        // fixed 2 dp with weight 0.
        LinearLayout linearLayout = new LinearLayout(this);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        linearLayout.addView(favoriteAdd, param);
        linearLayout.addView(favoriteRemove, param);

        ImageView separator = new ImageView(this);
        separator.setBackgroundColor(getResources().getColor(R.color.background));

        if (shareEnabled) {
            linearLayout.addView(separator, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2),
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
            linearLayout.addView(ViewUtils.createShareButton(this, onClickListener), param);
        }

        // Needs both buttons created above and a loaded model.
        updateFavoritesButtons();

        stickyContainer.addView(linearLayout);
    }

    /**
     * Makes two passes over one cursor. The first decides whether the rows span more than one
     * floor; the second collects ids, counts fictive rows and builds the text.
     */
    private String generateLocations() {
        StringBuilder locations = new StringBuilder();
        locationIDs.clear();
        fictiveLocations = 0;

        SQLiteDataHelper helper = getHelperInternal(this);

        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries()
                    .getItemLocations(true, 13, Global.currentLanguage,
                            model.getId(), -1, true, false,
                            String.format("ILOC.%s", "title"),
                            String.format("L.%s", "_id"),
                            String.format("L.%s", "fictive"),
                            String.format("LLOC.%s", "localizedLocationTitle"),
                            String.format("FLOC.%s", "localizedFloorTitle"));

            // An empty cursor leaves an empty string, no ids and a zero count, so no location row
            // is shown.
            if (cursor.moveToFirst()) {
                // Floor titles are only prefixed when the locations span more than one floor
                boolean multiFloor = false;

                String lastFloor = "";
                while (true) {
                    String newFloor = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                    // Seeds lastFloor from the first row so the first comparison is never against
                    // the empty start value.
                    if (cursor.getPosition() == 0) {
                        lastFloor = newFloor;
                    }

                    // Stops at the first change. For example, floors A, A, B set multiFloor when
                    // the third row is read.
                    if (!lastFloor.equals(newFloor)) {
                        multiFloor = true;
                        break;
                    }

                    if (cursor.moveToNext()) {
                        lastFloor = newFloor;
                    } else {
                        break;
                    }
                }

                // Rewinds for the second pass over the same rows.
                cursor.moveToFirst();
                while (true) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));

                    locationIDs.add(id);

                    if (cursor.getInt(cursor.getColumnIndex("fictive"))== 1) {
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = id;
                    }

                    // On several floors each line reads "floor, location", for example "F1, Hall
                    // A" then "F2, Hall B"; on one floor only "Hall A".
                    if (multiFloor) {
                        locations.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle"))).append(", ");
                    }
                    locations.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));

                    // Puts a newline between entries and none after the last.
                    if (!cursor.isLast()) {
                        locations.append("\n");
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            // The cursor is closed before the helper is released.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return locations.toString();
    }

    private void createMoreInfo() {
        // One key serves both the font-color lookup and the background-color lookup below.
        int innerModule = 110;
        Button moreInfoView = new DrawableAlignedButton(this);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            moreInfoView.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.download_event), null, null, null);
            moreInfoView.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            moreInfoView.setText(R.string.button_rapport);
            moreInfoView.setTextColor(LFUtils.getFontColor(helper, String.valueOf(innerModule)));
            moreInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            moreInfoView.setBackground(LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(
                    String.valueOf(innerModule), 1)));

            // This id routes clicks to the more_info branch of the shared listener.
            moreInfoView.setId(R.id.more_info);
            moreInfoView.setOnClickListener(onClickListener);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer.addView(moreInfoView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP && resultCode == RESULT_OK) {
            // The picker returns the chosen id under "selected_location_id", with -1 passed when
            // the extra is absent.
            ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this,
                    data.getIntExtra("selected_location_id", -1));
        }

        // Any child result that isResultUpdated or isResultRemoved accepts triggers the existence
        // check and reload.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds nothing for empty text. An id of -1 keeps the inflated view's id, and the divider flag
     * adds a short divider after the row.
     */
    private void initDetailsButton(CharSequence text, int id, boolean clickable, int icon, View.OnClickListener listener, boolean divider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

            ((ImageView) containerView.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = ((TextView) containerView.findViewById(R.id.text));

            textView.setText(text);

            if (id != -1) {
                textView.setId(id);
            }

            if (listener != null) {
                textView.setOnClickListener(listener);
            }

            if (clickable) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            // mutate gives this row its own drawable state, so the tint does not spread to other
            // views using the same resource.
            DrawableCompat.setTint(((ImageView) containerView.findViewById(R.id.icon)).getDrawable().mutate(),
                    clickable ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(containerView);

            if (divider)
                addDivider(false);
        }
    }

    private void addDivider(boolean fullwidth) {
        itemsContainer.addView(inflater.inflate(fullwidth ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Null and empty both count as hidden.
     */
    private boolean isVisible(CharSequence value) {
        return !TextUtils.isEmpty(value);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // The inherited flag is cleared on a SQLite error, so onPostExecute then neither reloads
        // nor finishes.
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean noveltyExists = false;
                // Takes its own helper reference for the background query and releases it in
                // finally.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(NoveltyDetailsActivity.this, SQLiteDataHelper.class);

                Cursor cursor = null;
                try {
                    Set<Integer> ids = new HashSet<>();
                    ids.add(id);
                    // The query is limited to this one id, so any returned row means the novelty
                    // still exists.
                    cursor = helper.getPreparedQueries().getNovelties(Global.currentLanguage, false, null, ids,
                            null, null, "_id");

                    if (cursor.getCount() != 0) {
                        noveltyExists = true;
                    }

                } catch (SQLiteException e) {
                    e.printStackTrace();
                    diffUpdateRun = false;
                } finally {
                    if (helper != null)
                        OpenHelperManager.releaseHelper();

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                return noveltyExists;
            }

            @Override
            protected void onPostExecute(Boolean ifNoveltyExists) {
                super.onPostExecute(ifNoveltyExists);

                // Reloading runs a fresh InitDataTask, whose setData clears and rebuilds the
                // containers; a missing novelty marks the result as removed and closes the screen.
                if (diffUpdateRun) {
                    if (ifNoveltyExists) {
                        initDataTask = null;
                        initDataRun = true;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.novelty_details;
    }

    /**
     * Shows the progress bar before loading and hides it only after rendering; when rendering is
     * skipped, the progress bar stays on.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... pParams) {
            // The flag is set on the main thread before the task starts, so a back press during
            // loading still cancels the render.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // False after a back press, so the loaded data is dropped without touching the views.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
