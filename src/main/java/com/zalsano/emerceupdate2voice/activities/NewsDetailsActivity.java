/*
 * Shows one news item's details screen. onCreate sets the title and the sharing flag, then starts
 * InitDataTask: initData copies the row for the intent's "id" and several config values into
 * fields in the background, and setData turns those fields into views on the UI thread. setData
 * rebuilds two containers: the scrolling rows (title, image, date, description, source, tags,
 * PDFs, YouTube) and a sticky bar with favorite and share buttons. One shared click listener
 * routes taps by view id. onResume refreshes the favorite state, onBackPressed reports whether it
 * changed, and after a diff update the item is rechecked and either reloaded or the screen closes.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;
import com.zalsano.emerceupdate2voice.sharing.ObjectToShare;
import com.zalsano.emerceupdate2voice.sharing.Twitter;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.DetailsWebView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Most fields are written by initData on a background thread and read by setData and the click
 * listener on the UI thread once the task has finished.
 */
public class NewsDetailsActivity extends DetailsYouTubeActivity {
    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    private ImageView image;
    private View dateView;
    private Button favoriteAdd;
    private Button favoriteRemove;
    private DetailsWebView fullDescriptionWebView;
    private SpannableStringBuilder tags;
    /**
     * Event of the loaded news, passed to updateEventId and reused as a filter in the diff-update
     * recheck.
     */
    private int eventId;
    /**
     * Row key from the intent extra "id"; used for the DAO lookup, the PDF query and the
     * diff-update recheck.
     */
    private int id;
    private NewsModel model;
    private String date;
    private String title;
    private String fullInfo;
    private int interactiveColor;
    /**
     * Cleared by onBackPressed, so a finished task skips filling views that are no longer wanted.
     */
    private boolean initDataRun = false;
    /**
     * Both flags are read only by the diff-update recheck, to decide whether the item must still
     * match a tag filter.
     */
    private boolean fromSearchByTag = false;
    private boolean filterMode;
    private boolean htmlEnabled = true;
    private String youtube;
    /**
     * Favorite state at load time; onBackPressed compares the current state against it.
     */
    private boolean isFavoriteFromStart;
    private boolean shareEnabled;
    private InitDataTask initDataTask = null;
    private String moreInfo;

    /**
     * Each database access in this class gets the helper and releases it in a finally block, so an
     * exception during a query still frees it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A missing or empty "title" extra falls back to the title from LFUtils for the
            // constant 5, the same value passed to the news queries below.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(5, helper) : title);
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
        dateView = findViewById(R.id.date);
        inflater = LayoutInflater.from(this);

        // The task reads the database off the UI thread. Views are only filled in onPostExecute,
        // after initDataRun has been set here, before the task starts.
        initDataRun = true;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    /**
     * The flag is cleared only if a task was ever created; the result extra "favorite_is_changed"
     * is true only when the final state differs from the start, so adding and then removing a
     * favorite reports false.
     */
    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            initDataRun = false;
        }

        if (model != null) {
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(REQUEST_DETAILS, intent);
        }

        super.onBackPressed();
    }

    /**
     * The favorite buttons exist only after setData has built the bar, so an onResume before the
     * first load skips this. Otherwise the row is re-read, so a favorite change made on another
     * screen shows here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                model = helper.getNewsDAO().queryForId(id);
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
     * The flag is set before the task starts and checked on the UI thread. This lets onBackPressed
     * cancel the view update without stopping the query.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }

        /**
         * If the flag was cleared, neither setData nor hiding the progress bar runs.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * Runs on the background thread and only fills fields, never views. The extras are read again
     * on each run, so a reload after a diff update uses the same id and filter flags.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();

            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);

            model = helper.getNewsDAO().queryForId(id);

            eventId = model.getEventId();
            isFavoriteFromStart = model.isFavorite();
            interactiveColor = LFUtils.getInteractiveColor(helper);
            htmlEnabled = ConfigUnits.getBoolean(helper, "newsHtmlDescriptionEnabled");
            // An empty result hides the tags row in setData.
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 5, false);
            fullInfo = model.getFullDescription();
            moreInfo = model.getTwitterLink();
            title = model.getTitle();
            youtube = model.getYoutube();
            // Formatted as day, abbreviated month and year in the current language, then
            // lowercased with every dot removed, so a month abbreviation written with a trailing
            // dot appears without it.
            date = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage)).format(new Date(model.getDate())).toLowerCase().replaceAll("\\.", "");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Clears both containers first, so a reload after a diff update does not duplicate rows. Each
     * optional section adds a full divider only when it has content; the favorite bar always comes
     * last.
     */
    private void setData() {
        updateEventId(eventId);

        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // An image id of 0 means the news has no image, so the view is hidden instead of loaded.
        if (model.getImageId() == 0) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // The date row is always shown, even when the formatted date is empty.
        dateView.setVisibility(View.VISIBLE);
        ((TextView) dateView.findViewById(R.id.text)).setText(date);
        ((ImageView) dateView.findViewById(R.id.icon)).setImageResource(R.drawable.date);

        // The web view is found in the layout rather than added to itemsContainer, so
        // removeAllViews does not remove it.
        if (isVisible(fullInfo)) {
            initWebView();
        }

        if (isVisible(moreInfo)) {
            addDivider(true);
            // The R.id.source id is what makes the shared listener open moreInfo when this row is
            // tapped.
            initDetailsButton(getString(R.string.button_source), R.id.source, true, R.drawable.web, onClickListener, false);
        }

        if (isVisible(tags)) {
            addDivider(true);
            // An id of -1 and a null listener make the tags row static text in the non-interactive
            // color.
            initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
        }

        createPdfs();

        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        addDivider(true);
        createShareAndFavorites();
    }

    /**
     * Both favorite buttons are added, and updateFavoritesButtons hides one. Buttons use weight 1
     * to split the width evenly; when sharing is enabled, a 2 dp separator with weight 0 sits
     * before the share button. The bar goes into stickyContainer.
     */
    private void createShareAndFavorites() {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        linearLayout.addView(favoriteAdd, params);
        linearLayout.addView(favoriteRemove, params);

        ImageView separator = new ImageView(this);
        separator.setBackgroundColor(getResources().getColor(R.color.background));

        if (shareEnabled) {
            linearLayout.addView(separator, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT, 0));
            linearLayout.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }

        updateFavoritesButtons();

        stickyContainer.addView(linearLayout);
    }

    /**
     * Exactly one of the two buttons is visible, matching the model; model and both buttons must
     * already be set.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds nothing when text is empty. An id of -1 keeps the inflated id, isButton picks the
     * interactive color for text, links and icon tint (otherwise details_button_color), and
     * isDivider appends a thin divider.
     */
    private void initDetailsButton(CharSequence text, int id, boolean isButton, int icon, final View.OnClickListener listener, boolean isDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) root.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = (TextView) root.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) {
                textView.setId(id);
            }
            if (listener != null) {
                textView.setOnClickListener(listener);
            }
            if (isButton) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate() gives this icon its own drawable state, so tinting it does not recolor
            // other views that use the same resource.
            Drawable drawable = ((ImageView) root.findViewById(R.id.icon)).getDrawable().mutate();
            DrawableCompat.setTint(drawable,
                    isButton ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(root);
            if (isDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean fullWithShadow) {
        itemsContainer.addView(inflater.inflate(fullWithShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Shows the web view's parent and loads the description with external storage as base URL, so
     * relative file references resolve there.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // Without HTML, line breaks become <br/>: CRLF first, then LF, then a literal backslash-n.
        // For "a\r\nb" this gives "a<br/>b"; replacing LF first would leave a stray "\r".
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(),
                htmlEnabled ?
                        fullInfo :

                        fullInfo.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>")
                , "text/html", "utf-8", null);
    }

    /**
     * The recheck runs in the background. In filter mode the item must still be returned by the
     * tag query, using the checked tags from the intent when opened from a tag search. Then
     * getNews must still return a row for this id. A SQLiteException counts as removed.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // Reload the news if it is still available after the update, otherwise close the screen
        diffUpdateRun = true;
        new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SQLiteDataHelper helper = getHelperInternal(NewsDetailsActivity.this);
                Cursor cursor = null;
                try {
                    Set<Integer> ids = new HashSet<>();
                    ids.add(id);
                    Set<Integer> checkedTagsIds = null;
                    if (fromSearchByTag) {
                        checkedTagsIds = new HashSet<>();
                        // When fromSearchByTag is set, the intent is expected to carry
                        // "checked_tags_ids".
                        checkedTagsIds.addAll(NewsDetailsActivity.this.getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    if (filterMode && helper.getPreparedQueries().tagsByActionType(5, ids, checkedTagsIds, eventId, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }

                    cursor = helper.getPreparedQueries().getNews(5, eventId, false, true, ConfigUnits.getBoolean(helper, "personalNewsEnabled"), Global.currentLanguage, ids, null, "_id");
                    return cursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // The result is applied only while diffUpdateRun is still set.
                if (diffUpdateRun) {
                    if (result) {
                        // A fresh InitDataTask re-reads every field, and its setData rebuilds both
                        // containers.
                        initDataTask = null;
                        initDataRun = true;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // The item no longer qualifies, so the screen reports it as removed and
                        // closes.
                        setResultRemoved();
                        model = null;
                        finish();
                    }
                }
            }
        }.safeExecute();
    }

    /**
     * Runs on the UI thread during setData. One divider goes before the first PDF and one between
     * each pair, none after the last: three rows give divider, pdf, divider, pdf, divider, pdf. An
     * empty cursor adds nothing.
     */
    private void createPdfs() {
        String[] projection = {"_id", "title", "pdfLink"};
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().getPdfs(id, 5, projection);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                addDivider(true);
                for (int i = 0; i < count; i++) {
                    int pdfId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String link = cursor.getString(cursor.getColumnIndex("pdfLink"));
                    createPdfButton(pdfId, title, link);
                    if (i != count - 1) {
                        addDivider(true);
                    }
                    cursor.moveToNext();
                }
            }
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
     * Styles the row from the LF image, font and color entries for item "110". The row stores its
     * id, title and link as tags for the click listener. The indicator shows a spinner while
     * FilesLoader has a task for this PDF; otherwise it shows a downloaded or download icon,
     * depending on whether the file exists.
     */
    private void createPdfButton(int pdfId, String text, String link) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);

        String lfItem = String.valueOf(110);
        Drawable drawable;
        int defaultColor;

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLFImage(lfItem, 22, LFUtils.getScreenDpi(this)));
            root.findViewById(R.id.icon).setBackground(drawable);

            TextView textView = (TextView) root.findViewById(R.id.text);
            textView.setText(text);
            textView.setTextColor(LFUtils.getFontColor(helper, lfItem));

            Drawable normalState = LFUtils.getMaskedSelector(helper.getPreparedQueries().getLFColor(lfItem, 1));
            root.setBackground(normalState);

            defaultColor = LFUtils.getInteractiveColor(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        root.setId(R.id.pdf);

        root.setTag(R.id.id, pdfId);
        root.setTag(R.id.title, text);
        root.setTag(R.id.link, link);

        View loadingFixedStateIndicator = root.findViewById(R.id.fixed_state_indicator);
        ProgressBar loadingProgressStateIndicator = (ProgressBar) root.findViewById(R.id.loading_state_indicator);
        // MULTIPLY tints the spinner with the interactive color.
        loadingProgressStateIndicator.getIndeterminateDrawable().setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        if (FilesLoader.getInstance().isTaskInProgress(pdfId)) {
            loadingFixedStateIndicator.setVisibility(View.GONE);
            loadingProgressStateIndicator.setVisibility(View.VISIBLE);
        } else {
            loadingProgressStateIndicator.setVisibility(View.GONE);
            loadingFixedStateIndicator.setVisibility(View.VISIBLE);
            loadingFixedStateIndicator.setBackgroundResource(FilesUtils.isPdfFileExists(this, pdfId) ? R.drawable.downloaded : R.drawable.download);
        }

        root.setOnClickListener(onClickListener);

        itemsContainer.addView(root);
    }

    /**
     * Shared by the source row, PDF rows, favorite buttons and share button; each is told apart by
     * the view id set when it was created.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pdf:
                    tryToShowPdf((Integer) v.getTag(R.id.id), (String) v.getTag(R.id.title), (String) v.getTag(R.id.link), false);
                    break;
                case R.id.source:
                    ActivityUnits.goToWebSite(NewsDetailsActivity.this, moreInfo);
                    break;
                case R.id.favorite_add:
                    // The button stays disabled while the row is written synchronously on the UI
                    // thread, then the visible button is swapped.
                    v.setEnabled(false);
                    // The second argument passes the current isFavoriteSetFromBackEnd value back
                    // unchanged.
                    model.setFavorite(true, model.isFavoriteSetFromBackEnd());
                    SQLiteDataHelper helper = getHelperInternal(NewsDetailsActivity.this);
                    try {
                        helper.getNewsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false, model.isFavoriteSetFromBackEnd());
                    helper = getHelperInternal(NewsDetailsActivity.this);
                    try {
                        helper.getNewsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.share:
                    // The image URL is attached only when the news has an image id; ShareActivity
                    // is started for a result with request code 0.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, moreInfo, null, model.getImage());
                    objectToShare.setDate(date);
                    if (model.getImageId() != 0) {
                        objectToShare.setImageUrl(model.getImageUrl());
                    }
                    objectToShare.setEntity(ObjectToShare.Entity.NEWS);
                    startActivityForResult(new Intent(NewsDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare)
                            .putExtra("twitter_mode", Twitter.SHARE_NEWS), 0);
                    break;
            }
        }
    };

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.news_details;
    }
}
