/*
 * Lets the user rate one program with one to ten stars and send the rating with an optional
 * comment. onCreate reads the "id" and "title" extras, the interactive colour and a description
 * label. setData builds ten star views that are sized square to share the width after layout, and
 * tints them through setRating from the program's stored rating. Tapping a star changes the rating
 * field. The Send button starts SendScheduleRatingTask only for a rating above 0; on success it
 * writes the rating to the stored program, sets RESULT_OK and finishes. The rating field is shared
 * by the click handler, setRating and the send callback.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.tasks.SendScheduleRatingTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class RatingActivity extends BaseActivity {
    public static final String ARG_ACTION_TYPE = "action_type";

    private int itemId;
    private int interactiveColor;
    private int ratingInActiveColor;
    /**
     * 0 means no star is selected; Send does nothing until it is between 1 and 10.
     */
    private int rating = 0;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private String title;
    private EditText editText;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helperInternal = getHelperInternal(RatingActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.send:
                        // A rating of 0, with no star tapped and none stored, makes Send ignore
                        // the tap.
                        if (rating > 0) {
                            new SendScheduleRatingTask(RatingActivity.this, rating, itemId, editText.getText().toString()) {
                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    if (success) {
                                        // This helper comes from OpenHelperManager, not
                                        // getHelperInternal, and is released through it in the
                                        // finally block.
                                        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                        try {
                                            // The program is looked up by itemId and given the
                                            // rating field as it stands when the task finishes.
                                            ProgramModel program = helper.getProgramsDAO().queryForId(RatingActivity.this.itemId);
                                            program.setRating(RatingActivity.this.rating);
                                            helper.getProgramsDAO().update(program);
                                            // RESULT_OK tells the caller that the program's rating
                                            // was saved.
                                            setResult(RESULT_OK);
                                            finish();
                                        } finally {
                                            if (helper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                    }
                                }
                            }.execute();
                        }
                        break;
                    case R.id.star:
                        // A star's tag is its 1-based position, set in setData, so tapping the
                        // fourth star gives rating 4.
                        int currentRating = (Integer) v.getTag();
                        setRating(currentRating);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden on entry even though the screen has a comment field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle args = getIntent().getExtras();
        int id = args.getInt("id");
        // itemId is the program key used both to load the stored rating and to save the new one.
        itemId = id;
        title = args.getString("title");

        SQLiteDataHelper helperInternal = getHelperInternal(RatingActivity.this);
        String ratingDescription;
        try {
            setTitle(R.string.rating_title);
            interactiveColor = LFUtils.getInteractiveColor(helperInternal);
            ratingDescription = LabelsModel.getLabel(helperInternal, "Rating_Description");
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        itemsContainer.setBackgroundColor(getResources().getColor(R.color.white));
        // The items container must be a LinearLayout; it is made horizontal so the stars form one
        // row, with base_margin padding on both sides.
        LinearLayout container = (LinearLayout) itemsContainer;
        container.setOrientation(LinearLayout.HORIZONTAL);
        final int paddingHor = (int) getResources().getDimension(R.dimen.base_margin);
        container.setPadding(paddingHor, 0, paddingHor, 0);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        editText = (EditText) findViewById(R.id.edit_text);

        TextView titleView = (TextView) findViewById(R.id.rating_item_title);
        titleView.setText(title);
        // The description view is filled and shown only for a non-empty label; otherwise the
        // layout's own setting for it is kept.
        if (!TextUtils.isEmpty(ratingDescription)) {
            TextView descTextView = (TextView) findViewById(R.id.rating_description);
            descTextView.setText(ratingDescription);
            descTextView.setVisibility(View.VISIBLE);
        }
        ratingInActiveColor = getResources().getColor(R.color.favorite_inactive);
        setData();
    }

    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        SQLiteDataHelper helperInternal = getHelperInternal(RatingActivity.this);
        try {
            // The program is loaded here only to read its stored rating for setRating below.
            ProgramModel programModel = helperInternal.getProgramsDAO().queryForId(itemId);
            ViewTreeObserver viewObserver = itemsContainer.getViewTreeObserver();
            // The listener stays registered and runs on every layout pass of the window.
            viewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int itemsCount = itemsContainer.getChildCount();
                    if (itemsCount > 0) {
                        // Each star gets the inner width divided by the star count, e.g. 1000 px
                        // minus 2x40 px padding = 920 / 10 = 92 px square; the integer division
                        // drops any remainder.
                        int containerWidth = itemsContainer.getWidth() - itemsContainer.getPaddingLeft() -
                                itemsContainer.getPaddingRight();
                        int perItemWidth = containerWidth / itemsCount;
                        boolean changed = false;
                        for (int i = 0; i < itemsCount; i++) {
                            View child = itemsContainer.getChildAt(i);
                            ViewGroup.LayoutParams params = child.getLayoutParams();
                            // Only width is compared, because height is always set to the same
                            // value.
                            changed |= params.width != perItemWidth;
                            params.width = perItemWidth;
                            params.height = perItemWidth;
                        }
                        // A new layout only when a size changed, else every layout would ask for the next.
                        if (changed) {
                            itemsContainer.requestLayout();
                        }
                    }
                }
            });
            // One weight-1 params object is shared by all stars; the layout listener later
            // overwrites its width and height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // All ten stars share the id R.id.star, so the click handler routes them by id and
            // tells them apart by their tags 1 to 10.
            for (int i = 0; i < 10; i++) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.star);
                imageView.setTag(i + 1);
                imageView.setOnClickListener(onClickListener);
                imageView.setId(R.id.star);
                itemsContainer.addView(imageView, params);
            }
            // Called after the stars are added, because setRating tints the container's existing
            // children.
            setRating(programModel.getRating());
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
        // The Send button goes into the sticky container, which was cleared at the start of this
        // method.
        createSend();
    }

    private void setRating(int rating) {
        this.rating = rating;
        int itemsCount = itemsContainer.getChildCount();
        for (int i = 0; i < itemsCount; i++) {
            ImageView child = (ImageView) itemsContainer.getChildAt(i);
            // mutate keeps one star's tint from spreading to the others that were loaded from the
            // same resource.
            Drawable starDrawable = child.getDrawable().mutate();
            // A star at 0-based index i is active when rating > i, so rating 3 colours the first
            // three stars.
            DrawableCompat.setTint(starDrawable, rating > i ? interactiveColor : ratingInActiveColor);
        }
        itemsContainer.requestLayout();
    }

    private void createSend() {
        Button button = new Button(RatingActivity.this);
        // Clearing the transformation method shows the label as written, without a theme's
        // all-caps transformation.
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT);
        button.setText(R.string.rating_dialog_send);
        int textColor = getResources().getColor(R.color.black);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setBackgroundResource(R.drawable.button);
        button.setId(R.id.send);
        button.setOnClickListener(onClickListener);
        stickyContainer.addView(button);
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.ratings_activity;
    }
}
