/*
 * Shows one row of tappable stars per rating criterion for an item and action type, and stores
 * each tap in the local database at once. It sends all ratings with an optional message only once
 * every row has a saved score. onCreate reads the item id, action type and title from the extras
 * and builds the rows through setData. setData and the star listener both go through setRating,
 * which writes or reads the saved score and tints that row's stars. Each database access borrows
 * the helper with getHelperInternal and returns it with releaseHelperInternal in a finally block.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.tasks.SendRatingsTask;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.HashSet;

public class RatingsActivity extends BaseActivity {
	public static final String ARG_ACTION_TYPE = "action_type";
	// Offset added to a star's 1-based index to build its view tag
	private int starsTagAdditional = 1000000;

	/**
	 * Ids of the rating rows currently shown. setData fills it, and the send handler checks it so
	 * that every row must have a saved score before sending.
	 */
	private HashSet<Integer> ratingsIds = new HashSet<>();

	private ViewGroup itemsContainer;
	private ViewGroup stickyContainer;
	private EditText editText;
	private String title;
	private int itemId;
	private int actionType;
	/**
	 * Tint for selected stars, read from the database in onCreate; unselected stars use
	 * ratingInActiveColor.
	 */
	private int interactiveColor;
	private int ratingInActiveColor;

	private LayoutInflater inflater;

	/**
	 * Shared by every star and the send button, and dispatches on view id. A star's parent row
	 * carries the rating id as its tag, and the star's own tag minus starsTagAdditional gives its
	 * 1-based position, so tapping the star tagged 1000003 saves a score of 3.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SQLiteDataHelper sqliteDataHelper = getHelperInternal(RatingsActivity.this);
			try {
				switch (v.getId()) {
					case R.id.star:
						setRating((Integer) ((View) v.getParent()).getTag(),
								(Integer) v.getTag() - starsTagAdditional);
						break;
					case R.id.send:
						// With no rows there is nothing to send; the return still runs the finally
						// block that releases the helper.
						if (ratingsIds.isEmpty()) {
							return;
						}

						// A saved score of 0 counts as not rated, so sending is refused without
						// any message until every row has been tapped.
						boolean allSaved = true;
						for (int ratingsId : ratingsIds) {
							int savedRating = sqliteDataHelper.getPreparedQueries().getSavedRating(ratingsId, itemId, actionType);
							if (savedRating == 0) {
								allSaved = false;
								break;
							}
						}
						if (allSaved) {
							// The task gets the typed message and all row ids. The screen closes
							// with RESULT_OK only when the task reports success; otherwise it
							// stays open for another try.
							new SendRatingsTask(RatingsActivity.this, itemId, actionType, editText.getText().toString(), ratingsIds) {
								@Override
								protected void onPostExecute(Boolean success) {
									super.onPostExecute(success);
									if (success) {
										setResult(RESULT_OK);
										finish();
									}
								}
							}.execute();
						}

						break;
				}
			} finally {
				if (sqliteDataHelper != null) {
					releaseHelperInternal();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A missing int extra reads as 0.
		final Bundle extras = getIntent().getExtras();
		itemId = extras.getInt("id");
		actionType = extras.getInt(ARG_ACTION_TYPE);
		title = extras.getString("title");

		final SQLiteDataHelper sqliteDataHelper = getHelperInternal(this);
		try {
			setTitle(R.string.rating_title);
			interactiveColor = LFUtils.getInteractiveColor(sqliteDataHelper);
		} finally {
			if (sqliteDataHelper != null) {
				releaseHelperInternal();
			}
		}

		itemsContainer = (ViewGroup) findViewById(R.id.items_container);
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
		editText = (EditText) findViewById(R.id.edit_text);

		final TextView ratingTitle = (TextView) findViewById(R.id.rating_item_title);
		ratingTitle.setText(title);

		final String description = LabelsModel.getLabel(sqliteDataHelper, "Rating_Description");
		if (!TextUtils.isEmpty(description)) {
			final TextView ratingDescription = (TextView) findViewById(R.id.rating_description);
			ratingDescription.setText(description);
			ratingDescription.setVisibility(View.VISIBLE);
		}

		inflater = LayoutInflater.from(this);
		ratingInActiveColor = getResources().getColor(R.color.favorite_inactive);

		setData();
	}

	/**
	 * Rebuilds the whole screen from the database. It clears both containers and the id set, then
	 * adds one white block per rating row with a bold title above its stars. Small dividers
	 * separate the rows and big ones frame the list, and the send button is added again at the
	 * end.
	 */
	private void setData() {
		itemsContainer.removeAllViews();
		stickyContainer.removeAllViews();
		ratingsIds = new HashSet<>();
		final SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			final String[] columns = new String[3];
			columns[0] = "starsCount";
			columns[1] = "title";
			columns[2] = "R._id";
			cursor = sqLiteDataHelper.getPreparedQueries()
					.getRatings(Global.currentLanguage, itemId, actionType, columns);
			if (cursor.moveToFirst()) {
				addDivider(true);

				final int count = cursor.getCount();
				// The largest star count over all rows sizes every star, so rows with fewer stars
				// use the same square size. For example, a 1080 px window, a 40 px margin and 5
				// stars give (1080 - 40) / 5 = 208 px squares.
				final int starsCount = sqLiteDataHelper.getPreparedQueries()
						.getMaxRatingStarsCount(Global.currentLanguage, itemId, actionType);
				final int margin = (int) getResources().getDimension(R.dimen.base_margin);
				final int pading = (int) getResources().getDimension(R.dimen.base_margin_half);
				final int size = ((int) ImageUtils.getXWindowSize(this) - margin) / starsCount;
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
				for (int i = 0; i < count; i++) {
					final int ratingId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					ratingsIds.add(ratingId);

					final LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
					linearLayout.setOrientation(LinearLayout.VERTICAL);

					final LinearLayout stars = new LinearLayout(this);
					stars.setOrientation(LinearLayout.HORIZONTAL);
					stars.setPadding(pading, pading, pading, margin);
					// This rating id tag lets setRating and the star listener find the row.
					stars.setTag(ratingId);

					for (int j = 0; j < cursor.getInt(cursor.getColumnIndex("starsCount")); j++) {
						final ImageView ratingImage = new ImageView(this);
						ratingImage.setImageResource(R.drawable.star);
						// Tags run 1000001, 1000002 and so on, so the listener can recover the
						// 1-based position by subtracting the offset.
						ratingImage.setTag(starsTagAdditional + (j + 1));
						ratingImage.setOnClickListener(onClickListener);
						ratingImage.setId(R.id.star);
						ratingImage.setPadding(pading, 0, pading, pading);
						stars.addView(ratingImage, layoutParams);
					}

					final TextView title = new TextView(this);
					title.setTypeface(null, Typeface.BOLD);
					title.setText(cursor.getString(cursor.getColumnIndex("title")));
					title.setPadding(margin, margin, margin, pading);
					title.setTextColor(getResources().getColor(R.color.black));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.default_text_size));

					linearLayout.addView(title);
					linearLayout.addView(stars);

					itemsContainer.addView(linearLayout);
					// Rating 0 means read the saved score, so ratings given earlier reappear
					// tinted.
					setRating(ratingId, 0);

					if (i != count - 1) {
						addDivider(false);
					}

					// The message box is shared by all rows and is prefilled from the message
					// saved with the first row; the cursor is then placed at the end of the text.
					if (i == 0) {
						editText.setText(sqLiteDataHelper.getPreparedQueries()
								.getSavedRatingMessage(ratingId, itemId, actionType));
						if (!TextUtils.isEmpty(editText.getText())) {
							editText.setSelection(editText.getText().length());
						}
					}

					cursor.moveToNext();
				}
				addDivider(true);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (sqLiteDataHelper != null) {
				releaseHelperInternal();
			}
		}

		// This runs after the finally block, so the button appears even when there are no rows;
		// sending then does nothing.
		createSend();
	}

	/**
	 * A non-zero rating is saved for this row, item and action type. Zero instead loads the stored
	 * score, and a stored 0 leaves every star inactive. Stars whose index is below the score get
	 * the interactive tint, so a score of 3 on five stars colours the first three.
	 */
	private void setRating(final int ratingId, int rating) {
		final SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
		try {
			if (rating == 0) {
				rating = sqLiteDataHelper.getPreparedQueries().getSavedRating(ratingId, itemId, actionType);
			} else {
				sqLiteDataHelper.getPreparedQueries().saveRating(ratingId, itemId, actionType, rating, false, null);
			}

			final ViewGroup stars = (ViewGroup) itemsContainer.findViewWithTag(ratingId);
			for (int i = 0, count = stars.getChildCount(); i < count; i++) {
				final ImageView view = (ImageView) stars.getChildAt(i);
				// mutate() gives each star its own drawable state, so tinting one star does not
				// tint other stars that share the same resource.
				DrawableCompat.setTint(view.getDrawable().mutate(), rating > i ? interactiveColor : ratingInActiveColor);
			}
			itemsContainer.requestLayout();
		} finally {
			if (sqLiteDataHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	private void createSend() {
		final Button button = new Button(this);
		button.setTransformationMethod(null);
		button.setTypeface(Typeface.DEFAULT);

		button.setText(R.string.rating_dialog_send);
		button.setTextColor(getResources().getColor(R.color.black));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

		button.setBackgroundResource(R.drawable.button);
		button.setId(R.id.send);
		button.setOnClickListener(onClickListener);

		stickyContainer.addView(button);
	}

	/**
	 * Big dividers frame the list and small ones separate rows. Each divider is inflated with the
	 * container as parent for its layout params but is not attached until addView.
	 */
	private void addDivider(boolean isBig) {
		itemsContainer.addView(inflater.inflate(
				isBig ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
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
