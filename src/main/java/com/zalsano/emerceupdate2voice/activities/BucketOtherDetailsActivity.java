/*
 * Builds a read-only details screen for one bucket item entirely in code and places it in the top
 * content container. onCreate loads the BucketModel named by the "id" extra. It stacks the image,
 * title, description, due date, a five-star priority row, status percentage and achieved date into
 * a vertical LinearLayout inside a ScrollView, with dividers between groups. Dates are formatted
 * in the time zone stored under "eventsTimeZone". The owner's user id is kept so that, after a
 * child screen reports a change, a background check can close this screen as removed when that
 * user no longer exists.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.BucketModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.CheckAndDownloadImageTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.AdjustableImageView;

public class BucketOtherDetailsActivity extends BaseActivity {

    private LinearLayout itemsContainer;
    private LayoutInflater inflater;
    /**
     * A colour value, not a resource id, used to tint the filled priority stars.
     */
    private int interactiveColor;
    private int id;
    private int baseMargin;
    private ScrollView scrollView;
    /**
     * Owner of the shown item. It stays -1 when no id was passed or the item was not found, and -1
     * makes the later owner check fail.
     */
    private int userId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(BucketOtherDetailsActivity.this);
        scrollView = new ScrollView(this);

        SQLiteDataHelper helperInternal = getHelperInternal(this);
        try {
            interactiveColor = LFUtils.getInteractiveColor(helperInternal);
            String title = getIntent().getStringExtra("title");
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(65, helperInternal) : title);

            id = getIntent().getIntExtra("id", -1);
            // Without an id nothing is built and the screen stays empty; the finally block still
            // releases the helper.
            if (id == -1) {
                return;
            }
            final BucketModel item = helperInternal.getBucketsDAO().queryForId(id);
            userId = item != null ? item.getUserId() : -1;
            if (item != null) {
                itemsContainer = new LinearLayout(this);
                itemsContainer.setOrientation(LinearLayout.VERTICAL);
                scrollView.setBackgroundColor(getResources().getColor(R.color.background));
                scrollView.addView(itemsContainer);

                baseMargin = (int) getResources().getDimension(R.dimen.base_margin);
                final String description = item.getDescription();

                //image
                final int imageId = item.getImageId();
                // An image id of 0 means no image view is added. Otherwise the view is added now,
                // keeping its slot at the top, and is filled only once the download task reports
                // the image is available.
                if (imageId != 0) {
                    final AdjustableImageView image = new AdjustableImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                            .WRAP_CONTENT));
                    itemsContainer.addView(image);
                    new CheckAndDownloadImageTask(this, imageId, item.getImageUrl()) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                AsyncImageLoader.displayImage(image, imageId);
                            }
                        }
                    }.execute();
                }

                //title
                final TextView title1 = new TextView(this);
                title1.setText(item.getTitle());
                title1.setTextColor(getResources().getColor(R.color.black));
                title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.details_title));
                title1.setBackgroundColor(getResources().getColor(R.color.white));
                // Bottom padding doubles when no description follows. For example, with a 16px
                // base margin the title gets 16px below it if a description follows and 32px if
                // not.
                title1.setPadding(baseMargin, baseMargin * 2, baseMargin, (isVisible(description) ? 1 : 2) * baseMargin);
                itemsContainer.addView(title1);

                //description
                if (isVisible(description)) {
                    final TextView descriptionTv = new TextView(this);
                    descriptionTv.setText(description);
                    descriptionTv.setTextColor(getResources().getColor(R.color.black));
                    descriptionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                    descriptionTv.setBackgroundColor(getResources().getColor(R.color.white));
                    descriptionTv.setPadding(baseMargin, baseMargin, baseMargin, baseMargin);
                    itemsContainer.addView(descriptionTv);
                }
                // Full-width shadowed dividers close a group; plain dividers separate rows within
                // a group.
                addDivider(true);

                // The due-date row is skipped when no date is set, while a missing achieved date
                // still shows "N/A".
                if (item.getDueDate() != null) {
                    initDetailsButton(
                            DateUtils.getBucketWithTimeZone(ConfigUnits.getString(helperInternal, "eventsTimeZone"))
                                    .format(item.getDueDate()), R.drawable.date, true);
                }

                initPriority(item.getPriority());
                addDivider(false);

                // Status is shown as a percentage, so 40 becomes "40%"; the doubled %% in the
                // format yields a literal percent sign.
                initDetailsButton(String.format("%s%%", item.getStatus()), R.drawable.status, true);
                initDetailsButton((item.getAchievedDate() == null ? "N/A" : DateUtils.getBucketWithTimeZone(ConfigUnits.getString
                        (helperInternal, "eventsTimeZone")).format(item.getAchievedDate())), R.drawable.complete, true);
                addDivider(true);

                // The ScrollView is attached only after all rows are built, and only when the item
                // exists.
                ViewGroup contentContainer = (ViewGroup) findViewById(R.id.top_content_container);
                contentContainer.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                        .LayoutParams.MATCH_PARENT));
            } else {
                // A missing item leaves nothing to show, so the screen backs out.
                onBackPressed();
            }
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any update or removal reported by a child screen triggers the owner check.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rows with empty text are skipped entirely, including their divider. The icon drawable is
     * mutated before tinting so the tint does not spread to other views that share the same
     * drawable resource.
     */
    private void initDetailsButton(String text, int imageRsId, boolean addDevider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) container.findViewById(R.id.icon)).setImageResource(imageRsId);
            TextView textView = (TextView) container.findViewById(R.id.text);
            textView.setText(text);
            textView.setTextColor(getResources().getColor(R.color.details_button_color));
            Drawable icon = ((ImageView) container.findViewById(R.id.icon)).getDrawable().mutate();
            DrawableCompat.setTint(icon, getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(container);
            if (addDevider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean fullWithShadow) {
        itemsContainer.addView(inflater.inflate(fullWithShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider,
                itemsContainer, false));
    }

    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Draws the priority icon followed by five 24dp stars. Star i takes the interactive colour
     * when priority > i, so priority 3 fills stars 0 to 2 and leaves two in the inactive colour.
     * Values above 5 fill all five stars; 0 or below fills none.
     */
    private void initPriority(int priority) {
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.white));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                .WRAP_CONTENT);
        params.setMargins(baseMargin, baseMargin, baseMargin, baseMargin);
        icon.setLayoutParams(params);
        icon.setBackgroundResource(R.drawable.priority);
        layout.addView(icon);

        int selectedRsId = interactiveColor;
        int defaultRsId = getResources().getColor(R.color.favorite_inactive);
        int size = LFUtils.getPixelsFromDp(this, 24);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(size, size);
        params1.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; i < 5; i++) {
            final int color = priority > i ? selectedRsId : defaultRsId;
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.star);
            // Mutated so each star keeps its own tint rather than sharing one drawable state
            // across all five.
            Drawable drawable = image.getDrawable().mutate();
            DrawableCompat.setTint(drawable, color);
            layout.addView(image, params1);
        }
        itemsContainer.addView(layout);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread; a userId of -1 short-circuits to false without
                // querying, so an unknown owner counts as missing.
                return (userId != -1) && UsersUtils.checkUserExist(BucketOtherDetailsActivity.this, userId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // A false result means the owning user is gone, so the item is reported removed to
                // the caller and the screen closes.
                if (!aBoolean) {
                    BucketOtherDetailsActivity.this.setResultRemoved();
                    BucketOtherDetailsActivity.this.finish();
                }
            }
        }.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
