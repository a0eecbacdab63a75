/*
 * Shows one user's rating suggestions in a swipeable pager, lets the user like or dislike each
 * one, and commits the rated ones. onActivityCreated reads two settings and calls setDataAsync.
 * That method runs a labels task, whose result starts proceedToSelectData, whose result reaches
 * populatePagerData, which builds an intro page, one page per suggestion and a closing commit
 * page. The like and dislike buttons save the choice in the background and move to the next page.
 * The commit button commits every ready suggestion, reloads, starts an upload and reports to the
 * host activity. The two task fields and readyForDataLoading together allow only one load chain at
 * a time, and only while the view exists.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.ViewPagerAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserRatingsTask;
import com.zalsano.emerceupdate2voice.tasks.UploadSuggestAndSwipeTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.CircularImageView;
import com.zalsano.emerceupdate2voice.widgets.vpi.CirclePageIndicator;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestAndSwipeFragment extends BaseFragment {

	/**
	 * These argument keys are also reused as keys in the saved instance state.
	 */
	private static final String ARG_USER_ID = "user_id";
	private static final String ARG_N_SUGGESTIONS_TO_SHOW = "n_suggestions";

	private View vContent;
	private View vUpdateProgress;
	private View vNoSuggestions;
	private ViewGroup vContentContainer;
	private ViewPager vPager;
	private CirclePageIndicator vPgIndicator;
	private ViewGroup vLikeDislikeContainer;
	private View vBtnLike;
	private View vBtnDislike;
	private View vBtnCommit;

	private Map<String, LabelsModel> mLocalizedLabels;
	private FetchMMUserRatingsTask mSelectDataTask;
	private AsyncTaskCompat<Void, Void, Map<String, LabelsModel>> mSelectLabelsTAsk;

	private int argUserId;
	private int argMaxItemsToShow;
	/**
	 * Counts the pagers built with suggestion pages, and survives state saving. It decides whether
	 * a new pager opens on the intro page or jumps to the first suggestion.
	 */
	private int numDataLoadingsSinceStart;
	private boolean scoreEnabled;
	/**
	 * Stays black until onActivityCreated reads the action bar color from the database.
	 */
	private int indicatorColor = Color.BLACK;
	/**
	 * True only between onActivityCreated and onDestroyView; setDataAsync does nothing outside
	 * that window.
	 */
	private boolean readyForDataLoading = false;

	/**
	 * Built lazily by getPageBackground and then kept for the fragment's lifetime.
	 */
	private Drawable mSuggestPageBackground;

	/**
	 * The host activity, set in onAttach and told the outcome of each commit.
	 */
	private OnCommitSuggestionsListener mExtCommitListener;

	public SuggestAndSwipeFragment() {
	}

	/**
	 * Stores both values in the arguments Bundle, so they are still available after the system
	 * recreates the fragment.
	 */
	public static SuggestAndSwipeFragment newInstance(int userId, int numSuggestionsToShow) {
		SuggestAndSwipeFragment fragment = new SuggestAndSwipeFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_USER_ID, userId);
		args.putInt(ARG_N_SUGGESTIONS_TO_SHOW, numSuggestionsToShow);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so a host without the listener never reaches the commit callbacks.
		if (!(activity instanceof OnCommitSuggestionsListener))
			throw new IllegalStateException("A host activity must implement OnCommitSuggestionsListener interface");
		mExtCommitListener = (OnCommitSuggestionsListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start the values come from the arguments, and the suggestion count defaults
		// to 5. On recreation they come from the saved state, including the load counter, so a
		// restored fragment skips the intro page on its next load.
		if (savedInstanceState == null) {
			argUserId = getArguments().getInt(ARG_USER_ID);
			argMaxItemsToShow = getArguments().getInt(ARG_N_SUGGESTIONS_TO_SHOW, 5);
			numDataLoadingsSinceStart = 0;
		} else {
			argUserId = savedInstanceState.getInt(ARG_USER_ID);
			argMaxItemsToShow = savedInstanceState.getInt(ARG_N_SUGGESTIONS_TO_SHOW, 5);
			numDataLoadingsSinceStart = savedInstanceState.getInt("numDataLoadingsSinceStart", 0);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is inflated once and kept in fields. When it already exists, it is removed
		// from the given container and returned again, without a second inflation.
		if (vContent == null) {
			vContent = inflater.inflate(R.layout.fragment_suggest_and_swipe, container, false);
			vUpdateProgress = vContent.findViewById(R.id.progress);
			vNoSuggestions = vContent.findViewById(R.id.no_data);
			vContentContainer = (ViewGroup) vContent.findViewById(R.id.content_container);
			vPager = (ViewPager) vContent.findViewById(R.id.pager);
			vPgIndicator = (CirclePageIndicator) vContent.findViewById(R.id.pager_indicator);
			vLikeDislikeContainer = (ViewGroup) vContent.findViewById(R.id.like_dislike_container);
			vBtnLike = vContent.findViewById(R.id.btn_like);
			vBtnDislike = vContent.findViewById(R.id.btn_dislike);
			vBtnCommit = vContent.findViewById(R.id.btn_commit);
			// Stays disabled until populatePagerData or onPageSelected decides whether anything
			// can be committed.
			vBtnCommit.setEnabled(false);
		} else {
			container.removeView(vContent);
		}

		return vContent;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_USER_ID, argUserId);
		outState.putInt(ARG_N_SUGGESTIONS_TO_SHOW, argMaxItemsToShow);
		outState.putInt("numDataLoadingsSinceStart", numDataLoadingsSinceStart);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Public way to reload. The same guards as setDataAsync apply, so a call while a load runs, or
	 * before the activity is created, is ignored.
	 */
	public void update() {
		setDataAsync();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set before the settings are read, so the setDataAsync call below passes its
		// guard. Both settings are read once per created activity, with a helper from BaseFragment
		// that is released in finally.
		readyForDataLoading = true;
		SQLiteDataHelper helper = getHelperInternal();
		try {
			scoreEnabled = ConfigUnits.getBoolean(helper, "scoreEnabled");
			indicatorColor = LFUtils.getActionBarColor(helper);
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}
		setDataAsync();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the flag and cancels any pending task, so neither onPostExecute touches views
		// that are gone. Cancelling routes the tasks to onCancelled, which nulls their fields too.
		readyForDataLoading = false;
		if (mSelectDataTask != null) {
			mSelectDataTask.cancel(true);
			mSelectDataTask = null;
		}

		if (mSelectLabelsTAsk != null) {
			mSelectLabelsTAsk.cancel(true);
			mSelectLabelsTAsk = null;
		}
	}

	private void setDataAsync() {
		// Returns while either task is still pending, so only one chain of labels, data and pager
		// runs at a time.
		if (mSelectLabelsTAsk != null || mSelectDataTask != null || !readyForDataLoading)
			return;

		vContentContainer.setVisibility(View.GONE);
		vNoSuggestions.setVisibility(View.GONE);
		vUpdateProgress.setVisibility(View.VISIBLE);

		mSelectLabelsTAsk = new AsyncTaskCompat<Void, Void, Map<String, LabelsModel>>() {
			@Override
			protected Map<String, LabelsModel> doInBackground(Void... voids) {
				// Runs off the UI thread. One IN query fetches the five label rows, which are
				// keyed by their label key. On any exception the trace is printed and the map
				// comes back partly filled or empty, and pages then keep their layout's default
				// text.
				Map<String, LabelsModel> retMap = new HashMap<>(4);
				SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
				try {
					List<String> keys = Arrays.asList(
							"SuggestSwipe_Intro1",
							"SuggestSwipe_Green",
							"SuggestSwipe_Red",
							"SuggestSwipe_Intro2",
							"SuggestSwipe_Submit");
					final List<LabelsModel> labels = helper.getLabelsDao().queryBuilder().where().in("key", keys).query();
					for (LabelsModel label : labels) {
						if (label != null)
							retMap.put(label.getKey(), label);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (helper != null)
						OpenHelperManager.releaseHelper();
				}
				return retMap;
			}

			@Override
			protected void onPostExecute(Map<String, LabelsModel> strings) {
				// The data task is created before this field is cleared, so setDataAsync never
				// sees both task fields null in the middle of a chain.
				mLocalizedLabels = strings;
				proceedToSelectData();
				mSelectLabelsTAsk = null;
			}

			@Override
			protected void onCancelled(Map<String, LabelsModel> strings) {
				mSelectLabelsTAsk = null;
			}
		};
		mSelectLabelsTAsk.safeExecute();
	}

	private void proceedToSelectData() {
		// The result map is read under the keys "suggestions" and "n_commit_ready"; the Integer
		// count is unboxed when passed to populatePagerData.
		mSelectDataTask = new FetchMMUserRatingsTask(getActivity(), argMaxItemsToShow, false, true) {
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				//noinspection unchecked
				populatePagerData((List<MMUserRatingsModel>) result.get("suggestions"), (Integer) result.get("n_commit_ready"));
				mSelectDataTask = null;
			}

			@Override
			protected void onCancelled(Map<String, Object> result) {
				super.onCancelled(result);
				mSelectDataTask = null;
			}
		};
		mSelectDataTask.safeExecute();
	}

	/**
	 * Only entries with a non-null other user count as suggestions. The code then picks one of
	 * three layouts: an empty state, a single commit page, or the full page set. Example: 4
	 * entries with 3 other users give 5 pages, the intro at 0, suggestions at 1 to 3 and the
	 * commit page at 4.
	 */
	private void populatePagerData(List<MMUserRatingsModel> data, int numCommitReady) {
		vUpdateProgress.setVisibility(View.GONE);
		int numSuggestions = 0;
		for (MMUserRatingsModel el : data) {
			if (el.getOtherUserId() != null)
				numSuggestions++;
		}
		// Nothing new to rate and nothing waiting to commit, so only the empty view is shown.
		if (numSuggestions == 0 && numCommitReady == 0) {
			vNoSuggestions.setVisibility(View.VISIBLE);
			vContentContainer.setVisibility(View.GONE);
		} else if (numSuggestions == 0 && numCommitReady > 0) {
			vNoSuggestions.setVisibility(View.GONE);
			vContentContainer.setVisibility(View.VISIBLE);
			SuggestPageModel[] pages = new SuggestPageModel[1];
			pages[0] = new SuggestPageModel(SuggesterPageType.PAGE_COMMIT, null);
			SuggesterAdapter adapter = new SuggesterAdapter(getActivity(), pages.length, mLocalizedLabels, pages);
			vPager.setAdapter(adapter);
			vPgIndicator.setVisibility(View.INVISIBLE);
			vLikeDislikeContainer.setVisibility(View.INVISIBLE);
			vBtnCommit.setVisibility(View.VISIBLE);
			vBtnCommit.setEnabled(true);

			vBtnCommit.setOnClickListener(mCommitClickListener);
		} else {
			// Only this branch counts as a data loading for the intro-versus-jump decision below.
			numDataLoadingsSinceStart++;
			vNoSuggestions.setVisibility(View.GONE);
			vContentContainer.setVisibility(View.VISIBLE);
			SuggestPageModel[] pages = new SuggestPageModel[numSuggestions + 2];
			pages[0] = new SuggestPageModel(SuggesterPageType.PAGE_INTRO, null);
			pages[pages.length - 1] = new SuggestPageModel(SuggesterPageType.PAGE_COMMIT, null);
			// Pre-increment fills positions 1 through numSuggestions, between the intro and commit
			// pages set just above.
			int i = 0;
			for (MMUserRatingsModel el : data) {
				if (el.getOtherUserId() != null) {
					pages[++i] = new SuggestPageModel(SuggesterPageType.PAGE_DATA, el);
				}
			}
			SuggesterAdapter adapter = new SuggesterAdapter(getActivity(), pages.length, mLocalizedLabels, pages);
			// Only this branch gives pages a background, and only data pages apply it.
			adapter.setPageBackground(getPageBackground());
			vPager.setAdapter(adapter);
			vPager.addOnPageChangeListener(pagerListener);

			vPgIndicator.setVisibility(View.VISIBLE);
			vPgIndicator.setFillColor(indicatorColor);
			vPgIndicator.setViewPager(vPager);
			// On the first load the pager is already at page 0 with no change event, so the
			// listener is called directly to set the buttons. Later loads scroll to page 1, the
			// first suggestion, and the change event updates the buttons.
			if (numDataLoadingsSinceStart <= 1)
				pagerListener.onPageSelected(0);
			else
				vPager.setCurrentItem(1, true);

			vBtnLike.setOnClickListener(mLikeBtnListener);
			vBtnDislike.setOnClickListener(mDislikeBtnListener);
			vBtnCommit.setOnClickListener(mCommitClickListener);
		}
	}

	/**
	 * Runs on the calling thread, the UI thread when called from onPageSelected. Returns 0 when
	 * the query throws.
	 */
	private int getNumSuggestionsCommitReady(Context context, int userId) {
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			return helper.getPreparedQueries().getNReadyForCommitSuggestions(userId);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
		return 0;
	}

	private View.OnClickListener mCommitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			commitAllReadySuggestionsAsync(argUserId);
		}
	};

	private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Sets which buttons are visible for the selected page type. On a data page the stored
			// status preselects a button, and NOT_CHOSEN leaves both unselected. On the commit
			// page the ready count is read from the database each time it is selected, and the
			// button is enabled only when the count is above zero.
			SuggesterAdapter adapter = (SuggesterAdapter) vPager.getAdapter();
			SuggestPageModel pageData = adapter.getPageData(position);

			switch (pageData.pageType) {
				case PAGE_DATA:
					vLikeDislikeContainer.setVisibility(View.VISIBLE);
					vBtnCommit.setVisibility(View.GONE);
					vBtnLike.setSelected(false);
					vBtnDislike.setSelected(false);

					switch (pageData.suggestion.getLikeStatus()) {
						case LIKED:
							vBtnLike.setSelected(true);
							break;
						case DISLIKED:
							vBtnDislike.setSelected(true);
							break;
					}
					break;
				case PAGE_COMMIT:
					int numCommitReady = getNumSuggestionsCommitReady(getActivity(), argUserId);
					vLikeDislikeContainer.setVisibility(View.INVISIBLE);
					vBtnCommit.setVisibility(View.VISIBLE);
					vBtnCommit.setEnabled(numCommitReady > 0);
					break;
				case PAGE_INTRO:
					vLikeDislikeContainer.setVisibility(View.INVISIBLE);
					vBtnCommit.setVisibility(View.GONE);
					break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private View.OnClickListener mLikeBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			makeChoiceForSuggestion(MMUserRatingsModel.LikeDislikeStatus.LIKED);
		}
	};

	private View.OnClickListener mDislikeBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			makeChoiceForSuggestion(MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
		}
	};

	private void makeChoiceForSuggestion(MMUserRatingsModel.LikeDislikeStatus choice) {
		// NOT_CHOSEN is not a choice and is ignored. Otherwise the status is saved only when it
		// differs from the current one. The pager then moves forward one page in every case,
		// including on intro pages and unchanged choices.
		if (choice == MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN)
			return;
		int currPosition = vPager.getCurrentItem();
		SuggesterAdapter adapter = (SuggesterAdapter) vPager.getAdapter();
		SuggestPageModel pageData = adapter.getPageData(currPosition);
		if (pageData.pageType == SuggesterPageType.PAGE_DATA) {
			MMUserRatingsModel suggestion = pageData.suggestion;
			if (choice != suggestion.getLikeStatus()) {
				suggestion.setLikeStatus(choice);
				if (choice == MMUserRatingsModel.LikeDislikeStatus.LIKED) {
					vBtnLike.setSelected(true);
					vBtnDislike.setSelected(false);
				} else if (choice == MMUserRatingsModel.LikeDislikeStatus.DISLIKED) {
					vBtnLike.setSelected(false);
					vBtnDislike.setSelected(true);
				}
				updateSuggestionLikeStatusAsync(suggestion);
			}
		}
		// ViewPager clamps an index past the last page, so on the last page this leaves the
		// position as it is.
		vPager.setCurrentItem(currPosition + 1);
	}

	private void updateSuggestionLikeStatusAsync(MMUserRatingsModel suggestion) {
		// The task gets three Integers: this user's id, the other user's id, and 1 for liked or 0
		// otherwise. doInBackground turns the flag back into LIKED or DISLIKED. An exception is
		// printed and gives false.
		new AsyncTaskCompat<Integer, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Integer... args) {
				SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
				try {
					MMUserRatingsModel.LikeDislikeStatus likeStatus = args[2] > 0 ? MMUserRatingsModel.LikeDislikeStatus.LIKED : MMUserRatingsModel.LikeDislikeStatus.DISLIKED;
					return helper.getPreparedQueries().updateLikeStatusForSuggestion(args[0], args[1], likeStatus);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (helper != null)
						OpenHelperManager.releaseHelper();
				}
				return false;
			}
		}.safeExecute(suggestion.getThisUserId(),
				suggestion.getOtherUserId().getId(),
				suggestion.getLikeStatus() == MMUserRatingsModel.LikeDislikeStatus.LIKED ? 1 : 0);
	}

	private void commitAllReadySuggestionsAsync(int userId) {
		// Disabled at once so it can't be tapped again while the task runs. Here it is re-enabled
		// only if the task is cancelled; otherwise the reload sets it again.
		vBtnCommit.setEnabled(false);
		new AsyncTaskCompat<Integer, Void, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
				try {
					// Gives the commit count, while -1 marks an exception so onPostExecute can
					// tell failure from zero.
					return helper.getPreparedQueries().commitAllPreparedSuggestion(params[0]);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (helper != null)
						OpenHelperManager.releaseHelper();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer commitCount) {
				// A count of 0 still counts as success. The fragment reloads, starts the upload
				// task and reports the count to the host; a negative count reports a failure
				// instead.
				if (commitCount >= 0) {
					update();
					UploadSuggestAndSwipeTask uploadTask = new UploadSuggestAndSwipeTask(getActivity());
					uploadTask.execute();
					mExtCommitListener.onCommitted(commitCount);
				} else
					mExtCommitListener.onCommitFailed();
			}

			@Override
			protected void onCancelled(Integer commitCount) {
				vBtnCommit.setEnabled(true);
			}
		}.safeExecute(userId);
	}

	/**
	 * Uses the details header image when it has positive intrinsic width and height. Otherwise it
	 * falls back to a solid drawable in the action bar color. The result is cached, so the
	 * database is opened at most once per fragment.
	 */
	private Drawable getPageBackground() {
		if (mSuggestPageBackground == null) {
			SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
			try {
				Drawable header = LFUtils.getDetailsHeaderImage(getActivity(), helper);
				if (header.getIntrinsicHeight() > 0 && header.getIntrinsicWidth() > 0)
					mSuggestPageBackground = header;
				else
					mSuggestPageBackground = new ColorDrawable(LFUtils.getActionBarColor(helper));
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		}
		return mSuggestPageBackground;
	}

	private enum SuggesterPageType {
		PAGE_INTRO, PAGE_DATA, PAGE_COMMIT
	}

	/**
	 * The suggestion is set only for PAGE_DATA pages, and is null for intro and commit pages.
	 */
	private class SuggestPageModel {
		public @NonNull SuggesterPageType pageType;
		public @Nullable
		MMUserRatingsModel suggestion;

		public SuggestPageModel(@NonNull SuggesterPageType pageType, @Nullable MMUserRatingsModel suggestion) {
			this.pageType = pageType;
			this.suggestion = suggestion;
		}
	}

	/**
	 * getItem inflates the layout for a page's type and fills static content such as labels and
	 * icons. setDataToItem binds the suggestion fields on data pages. The labels map must not be
	 * null, because intro and commit pages read it directly.
	 */
	private class SuggesterAdapter extends ViewPagerAdapter {

		private LayoutInflater inflater;
		private Drawable mPageBg;
		private Map<String, LabelsModel> labels;
		private Resources mRes;

		public SuggesterAdapter(Context context, int count, Map<String, LabelsModel> labels, SuggestPageModel... pageData) {
			super(count, pageData);
			this.inflater = LayoutInflater.from(context);
			this.mRes = context.getResources();
			this.labels = labels;
		}

		public void setPageBackground(Drawable pageBg) {
			this.mPageBg = pageBg;
		}

		@Override
		protected View getItem(int position) {
			SuggestPageModel pageData = getPageData(position);
			View item = null;

			switch (pageData.pageType) {
				case PAGE_DATA:
					// The shared user header layout and its inner container are stretched to the
					// full page height. Each of the four rows gets a tinted icon, and its arrow is
					// hidden.
					item = inflater.inflate(R.layout.user_header, getContainer(), false);
					item.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					final View vContainer = item.findViewById(R.id.vertical_stretchable_container);
					vContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					item.setBackground(mPageBg);
					// The holder goes in the view's tag, so setDataToItem can find it again.
					ViewHolder vh = new ViewHolder(item);
					item.setTag(vh);

					ImageView iv = (ImageView) vh.getCompanyContainer().findViewById(R.id.icon);
					iv.setImageResource(R.drawable.company);
					// mutate gives this view its own drawable state, so the tint does not change
					// other users of the same resource.
					Drawable d = iv.getDrawable().mutate();
					DrawableCompat.setTint(d, getResources().getColor(R.color.action_bar_and_top_cel));
					iv = (ImageView) vh.getPositionContainer().findViewById(R.id.icon);
					iv.setImageResource(R.drawable.position_white);
					d = iv.getDrawable().mutate();
					DrawableCompat.setTint(d, getResources().getColor(R.color.action_bar_and_top_cel));
					iv = (ImageView) vh.getSectorContainer().findViewById(R.id.icon);
					iv.setImageResource(R.drawable.sector);
					d = iv.getDrawable().mutate();
					DrawableCompat.setTint(d, getResources().getColor(R.color.action_bar_and_top_cel));
					iv = (ImageView) vh.getExpertiseContainer().findViewById(R.id.icon);
					iv.setImageResource(R.drawable.expertise);
					d = iv.getDrawable().mutate();
					DrawableCompat.setTint(d, getResources().getColor(R.color.action_bar_and_top_cel));

					vh.getCompanyContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
					vh.getPositionContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
					vh.getSectorContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
					vh.getExpertiseContainer().findViewById(R.id.arrow).setVisibility(View.GONE);

					break;
				case PAGE_COMMIT:
					item = inflater.inflate(R.layout.suggest_page_commit, getContainer(), false);
					// The commit page layout's root is itself the TextView.
					if (labels.get("SuggestSwipe_Submit") != null)
						((TextView) item).setText(labels.get("SuggestSwipe_Submit").getTitle());
					break;
				case PAGE_INTRO:
					item = inflater.inflate(R.layout.suggest_page_intro, getContainer(), false);
					// Each intro label has its line breaks turned into br tags before
					// Html.fromHtml, which would otherwise collapse them. CRLF is replaced first
					// so it becomes one break. The regex "\\\\n" matches a literal backslash
					// followed by n. For example, the text a\nb with a literal backslash becomes
					// a<br/>b. A missing label leaves the layout's own text.
					if (labels.get("SuggestSwipe_Intro1") != null)
						((TextView) item.findViewById(R.id.label1)).setText(Html.fromHtml(labels.get("SuggestSwipe_Intro1").getTitle().replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>")));
					if (labels.get("SuggestSwipe_Green") != null) {
						((TextView) item.findViewById(R.id.label2)).setText(Html.fromHtml(labels.get("SuggestSwipe_Green").getTitle().replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>")));
						ImageView label2Icon = (ImageView) item.findViewById(R.id.label2_icon);
						AsyncImageLoader.displayImage(label2Icon, labels.get("SuggestSwipe_Green").getImageId());
					}
					if (labels.get("SuggestSwipe_Red") != null) {
						((TextView) item.findViewById(R.id.label3)).setText(Html.fromHtml(labels.get("SuggestSwipe_Red").getTitle().replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>")));
						ImageView label3Icon = (ImageView) item.findViewById(R.id.label3_icon);
						AsyncImageLoader.displayImage(label3Icon, labels.get("SuggestSwipe_Red").getImageId());
					}
					if (labels.get("SuggestSwipe_Intro2") != null)
						((TextView) item.findViewById(R.id.label4)).setText(Html.fromHtml(labels.get("SuggestSwipe_Intro2").getTitle().replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>")));
					break;
			}

			return item;
		}

		@Override
		protected void setDataToItem(View item, int position) {
			// Only data pages carry per-suggestion data. The score row appears only when
			// scoreEnabled is set. Each of the four detail rows is shown only for non-empty text,
			// and TextUtils.isEmpty treats null as empty.
			SuggestPageModel pageData = getPageData(position);
			if (pageData.pageType == SuggesterPageType.PAGE_DATA) {
				ViewHolder vh = (ViewHolder) item.getTag();
				String address = pageData.suggestion.getOtherUserId().getCurrentName(true);
				vh.getTitle().setText(address);
				AsyncImageLoader.displayImage(vh.getIcon(), pageData.suggestion.getOtherUserId().getImageId());
				vh.getScore().setVisibility(scoreEnabled ? View.VISIBLE : View.GONE);
				vh.getScore().setText(mRes.getString(R.string.suggest_swipe_score, pageData.suggestion.getRating()));
				String company = pageData.suggestion.getOtherUserId().getCompany();
				String position2 = pageData.suggestion.getOtherUserId().getPosition();
				String sector = pageData.suggestion.getOtherUserId().getSector();
				String expertise = pageData.suggestion.getOtherUserId().getExpertise();

				if (!TextUtils.isEmpty(company)) {
					vh.getCompanyContainer().setVisibility(View.VISIBLE);
					vh.getCompany().setText(company);
				} else
					vh.getCompanyContainer().setVisibility(View.GONE);
				if (!TextUtils.isEmpty(position2)) {
					vh.getPositionContainer().setVisibility(View.VISIBLE);
					vh.getPosition().setText(position2);
				} else
					vh.getPositionContainer().setVisibility(View.GONE);
				if (!TextUtils.isEmpty(sector)) {
					vh.getSectorContainer().setVisibility(View.VISIBLE);
					vh.getSector().setText(sector);
				} else
					vh.getSectorContainer().setVisibility(View.GONE);
				if (!TextUtils.isEmpty(expertise)) {
					vh.getExpertiseContainer().setVisibility(View.VISIBLE);
					vh.getExpertise().setText(expertise);
				} else
					vh.getExpertiseContainer().setVisibility(View.GONE);
			}
		}

		/**
		 * The base adapter's attach and detach hooks need no work here.
		 */
		@Override
		protected void pageViewAttached(View item) {
		}

		@Override
		protected void pageViewDetached(View item) {
		}

		/**
		 * Narrows the base adapter's page data to SuggestPageModel, so callers can skip casting.
		 */
		@Override
		public SuggestPageModel getPageData(int position) {
			return (SuggestPageModel) super.getPageData(position);
		}

		/**
		 * Each view is looked up on first access and then cached. The icon's border color and 2dp
		 * width are applied only on that first lookup.
		 */
		private class ViewHolder {
			private View base;
			private TextView title;
			private CircularImageView icon;
			private TextView score;
			private ViewGroup companyContainer;
			private ViewGroup positionContainer;
			private ViewGroup sectorContainer;
			private ViewGroup expertiseContainer;
			private TextView company;
			private TextView position;
			private TextView sector;
			private TextView expertise;

			public ViewHolder(View base) {
				this.base = base;
			}

			public TextView getTitle() {
				if (title == null)
					title = (TextView) base.findViewById(R.id.title);
				return title;
			}

			public CircularImageView getIcon() {
				if (icon == null) {
					icon = (CircularImageView) base.findViewById(R.id.image);
					icon.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
					icon.setBorderWidth(LFUtils.getPixelsFromDp(getActivity(), 2));
				}
				return icon;
			}

			public TextView getScore() {
				if (score == null)
					score = (TextView) base.findViewById(R.id.score);
				return score;
			}

			public ViewGroup getCompanyContainer() {
				if (companyContainer == null)
					companyContainer = (ViewGroup) base.findViewById(R.id.company);
				return companyContainer;
			}

			public TextView getCompany() {
				// All four rows use the same inner R.id.text, so the search is limited to the
				// row's own container.
				if (company == null)
					company = (TextView) getCompanyContainer().findViewById(R.id.text);
				return company;
			}

			public ViewGroup getPositionContainer() {
				if (positionContainer == null)
					positionContainer = (ViewGroup) base.findViewById(R.id.position);
				return positionContainer;
			}

			public TextView getPosition() {
				if (position == null)
					position = (TextView) getPositionContainer().findViewById(R.id.text);
				return position;
			}

			public ViewGroup getSectorContainer() {
				if (sectorContainer == null)
					sectorContainer = (ViewGroup) base.findViewById(R.id.sector);
				return sectorContainer;
			}

			public TextView getSector() {
				if (sector == null)
					sector = (TextView) getSectorContainer().findViewById(R.id.text);
				return sector;
			}

			public ViewGroup getExpertiseContainer() {
				if (expertiseContainer == null)
					expertiseContainer = (ViewGroup) base.findViewById(R.id.expertise);
				return expertiseContainer;
			}

			public TextView getExpertise() {
				if (expertise == null)
					expertise = (TextView) getExpertiseContainer().findViewById(R.id.text);
				return expertise;
			}
		}
	}

	/**
	 * The host activity must implement this. onCommitted receives the count from
	 * commitAllPreparedSuggestion, which can be zero. onCommitFailed is called when that commit
	 * threw.
	 */
	public static interface OnCommitSuggestionsListener {
		public void onCommitted(int numSuggestions);

		public void onCommitFailed();
	}
}
