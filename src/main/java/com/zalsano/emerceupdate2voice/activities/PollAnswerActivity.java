/*
 * Shows one poll answer: its title, an optional image and an HTML description rendered in a
 * WebView. onCreate sets the screen title and configures the WebView, then starts InitDataTask,
 * which loads the answer by the "id" extra off the main thread. onPostExecute either fills the
 * views or marks the result as removed and finishes. The fields initDataRun and mInitDataTask
 * together ensure that only the most recent task applies its result, and only if back has not been
 * pressed. A diff update restarts the load with a new task.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PollAnswerActivity extends BaseActivity {

    public static final String ANSWER_ID = "id";

    private TextView vTitle;
    private WebView vDescription;

    private int mAnswerId;
    private InitDataTask mInitDataTask;
    private PollAnswerModel model;
    /**
     * True while a pending load's result should still be applied; it is cleared after a successful
     * apply or when back is pressed.
     */
    private boolean initDataRun;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is missing.
        mAnswerId = extras.getInt(ANSWER_ID);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String intentTitle = extras.getString("title");
            String title = TextUtils.isEmpty(intentTitle) ?
                    LFUtils.getTitle(39, dbHelper) : intentTitle;
            setTitle(title);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        vTitle = (TextView) findViewById(R.id.title);
        initWebView();
        initDataRun = true;
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    private void setData() {
        // With an empty description nothing is filled in at all, including the title and the
        // image.
        if (TextUtils.isEmpty(model.getDescription())) {
            return;
        }

        // An image id of 0 means the answer has no image, so the loader is skipped.
        if (model.getImageId() != 0) {
            AsyncImageLoader.displayImage((ImageView) findViewById(R.id.image), model.getImageId());
        }
        vTitle.setText(model.getTitle());

        // Uses the external storage directory as the file base URL, so relative references in the
        // HTML resolve against it.
        vDescription.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(),
                model.getDescription(), "text/html", "utf-8", null);
        // Shows or hides the description's parent container according to the description text.
        ViewUtils.setVisible((View) vDescription.getParent(), model.getDescription());
        ViewUtils.setVisible(vTitle, model.getTitle());

    }

    private void initWebView() {
        vDescription = (WebView) findViewById(R.id.description);
        // convert the default text size from pixels to points
        float pixel = getResources().getDimension(R.dimen.default_text_size);
        int dipsPerInch = 72;
        // Density times 160 gives the screen's dots per inch. For example, a 32 px dimension at
        // density 2 gives 320 dpi, and 32 * 72 / 320 = 7.2, which truncates to 7.
        float dpi = getResources().getDisplayMetrics().density * 160;
        int DEFAULT_FONT_SIZE = (int) (pixel * dipsPerInch / dpi);
        WebSettings settings = vDescription.getSettings();
        // Continuing the example, 7 / 0.41 is about 17.07, which truncates to a default font size
        // of 17.
        settings.setDefaultFontSize((int) (DEFAULT_FONT_SIZE / 0.41));
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(false);
        vDescription.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else if (url.startsWith("tel:")) {
                    ActivityUnits.makeCall(PollAnswerActivity.this, url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still-pending task skip its onPostExecute work.
        if (mInitDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Replacing the task means an older task fails the identity check in onPostExecute.
        mInitDataTask = null;
        initDataRun = true;
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The flag is set on the main thread before the task starts; onPostExecute acts only
            // while it is still true.
            SQLiteDataHelper database =
                    OpenHelperManager.getHelper(PollAnswerActivity.this, SQLiteDataHelper.class);
            try {
                model = database.getPollAnswerDao().queryForId(mAnswerId);
                // Succeeds only if the answer exists and is linked to a poll.
                return !(model == null || model.getPoll() == null);
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (initDataRun && this == mInitDataTask) {
                if (result) {
                    setData();
                    // Cleared after applying the data; a later diff update sets it again before
                    // starting a new task.
                    initDataRun = false;
                } else {
                    setResultRemoved();
                    finish();
                }
            }
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.poll_answer_activity;
    }
}
