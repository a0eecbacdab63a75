/*
 * Shows one qualification's title, description and image, read from the database for the "id"
 * extra. InitDataTask runs initData on a background thread, which stores the queried values in
 * fields. Its onPostExecute then calls setData on the main thread to fill the views from those
 * fields. A result that reports an update or removal calls onPerformDiffUpdatedResult, which
 * starts a fresh task. Tapping the image opens a zoom dialog.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ZoomInImageDialog;

import java.util.HashSet;
import java.util.Set;

public class QualificationsDetailsActivity extends BaseActivity {
    private ImageView image;
    private LinearLayout header;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView, fullInfoView;
    private int interactiveTextColor;
    private String title, fullInfo;
    /**
     * Starts at 0 and keeps its previous value when the query finds no row, as do title and
     * fullInfo.
     */
    private int imageId;
    private int id;
    /**
     * Set by doInBackground; onPostExecute fills the views only when it is true.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helperInternal = getHelperInternal(QualificationsDetailsActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.image:
                        // -1 means no image, so there is nothing to zoom into.
                        if (imageId != -1) {
                            new ZoomInImageDialog(QualificationsDetailsActivity.this, imageId, image, null);
                        }
                        break;
                }
            } finally {
                if (helperInternal != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    @Override
    public int getTopImageHeightForAbAnimation() {
        // The header's current height is what the action bar animation uses as the top image
        // height.
        return header.getHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.setDetailsHeaderImage(QualificationsDetailsActivity.this, findViewById(R.id.header), 0);
        setTitle(R.string.module_qualifications);

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        image.setOnClickListener(onClickListener);
        // The header is the title view's parent, cast to LinearLayout; its height is reported at
        // getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);

        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isUpdated = isResultUpdated(data);
        boolean isRemoved = isResultRemoved(data);
        // Reload only when the returned data flags an update or a removal.
        if (isUpdated || isRemoved) {
            onPerformDiffUpdatedResult();
        }
    }

    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(QualificationsDetailsActivity.this);
        Cursor cursor = null;
        try {
            interactiveTextColor = LFUtils.getInteractiveColor(helper);

            Intent intent = getIntent();
            // A missing extra defaults to 0.
            id = intent.getIntExtra("id", 0);
            Set<Integer> ids = new HashSet<>();
            ids.add(id);
            // A one-element id set; only the first row returned is read.
            cursor = helper.getPreparedQueries().getQualifications(Global.currentLanguage, ids, null, "_id", "title", "description",
                    "right_item_id");
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("title"));
                fullInfo = cursor.getString(cursor.getColumnIndex("description"));
                imageId = cursor.getInt(cursor.getColumnIndex("right_item_id"));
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

    private boolean isVisible(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence);
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Set on the background thread before initData runs; onPostExecute checks it on the
            // main thread.
            initDataRun = true;
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }

        }
    }

    private void setData() {
        ViewUtils.setDetailsHeaderImage(QualificationsDetailsActivity.this, findViewById(R.id.header), 0);

        // Both containers are cleared so a reload does not keep views from an earlier run.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            // An empty title hides the title view. A later reload with a title sets the text and
            // makes the view visible again.
            titleView.setVisibility(View.GONE);
        }

        if (isVisible(fullInfo)) {
            fullInfoView.setText(fullInfo);
            // URLs in the description become links, coloured with the interactive colour read in
            // initData.
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveTextColor);
            ((View)fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
            fullInfoView.setVisibility(View.VISIBLE);
        } else {
            fullInfoView.setVisibility(View.GONE);
        }

        // The image is loaded asynchronously by its id.
        AsyncImageLoader.displayImage(image, imageId);

        updateActionBarAlpha();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Each call starts a new task; a task that is already running is not cancelled and still
        // runs its onPostExecute.
        initDataTask = null;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.qualifications_details;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

}
