/*
 * Shows a list of tweets fetched from the URL in the fragment arguments and refreshes it on a
 * timer. newInstance stores the URL. When the network is up, onCreateView starts a main-thread
 * Runnable that launches GetTwitterTask and then schedules itself again after the configured
 * interval. The Runnable only fetches once onActivityCreated has set isActivityCreated and built
 * the adapter over the shared twitterList. GetTwitterTask replaces that list in place when its
 * parsed result arrives. onDestroyView clears the flag and removes pending callbacks so that
 * polling stops with the view.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.TwitterAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TwitterModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFeedFragment extends BaseFragment {
	/**
	 * Backing list of the adapter. It is never reassigned, only cleared and refilled in
	 * onPostExecute, so the adapter keeps pointing at the same object.
	 */
	private ArrayList<TwitterModel> twitterList = new ArrayList<>();
	private TwitterAdapter adapter;
	private Handler mUiHandler;
	private Runnable mGetTweetsRunnable;

	/**
	 * Gates both the polling and the UI updates in onPostExecute. It is true only between
	 * onActivityCreated and onDestroyView, so a task that finishes after the view is gone leaves
	 * the views alone.
	 */
	private boolean isActivityCreated;
	private int hashTagColor;

	private View emptyText;
	private ProgressBar progress;
	private ListView tweetsListView;
	private TextView hashTagView;
	private String hashTag;

	private static final String ARG_TWITTER_URL = "URL";

	/**
	 * The URL goes into the arguments Bundle so it survives fragment recreation. The polling
	 * Runnable reads it back with getArguments on every run.
	 */
	public static TwitterFeedFragment newInstance(String url) {
		TwitterFeedFragment twitterFeedFragment = new TwitterFeedFragment();

		Bundle args = new Bundle();
		args.putString(ARG_TWITTER_URL, url);

		twitterFeedFragment.setArguments(args);
		return twitterFeedFragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The helper is released in the finally block whether inflation succeeds or throws.
		SQLiteDataHelper h = getHelperInternal();

		try {
			View v = inflater.inflate(R.layout.twitter_feed, container, false);

			progress = (ProgressBar) v.findViewById(R.id.progress);
			progress.
					getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(h), PorterDuff.Mode.MULTIPLY);
			emptyText = v.findViewById(R.id.empty_view);
			tweetsListView = (ListView) v.findViewById(R.id.tweets_list_view);
			hashTagView = (TextView) v.findViewById(R.id.hash_tag);
			hashTag = ConfigUnits.getString(h, "hashTag");

			// Without a network the user sees a snackbar and the progress bar is hidden. No
			// polling is scheduled for this view, and hashTagColor stays 0.
			if (!Network.isNetworkAvailable(activity)) {
				CancelableSnackBar.make(getRootView(), activity, getString(R.string.network_unavailable),
						Snackbar.LENGTH_LONG).show();
				progress.setVisibility(View.GONE);
			} else {
				hashTagColor = h.getPreparedQueries().getLFColor(String.valueOf(107), 5);
				mUiHandler = new Handler(Looper.getMainLooper());

				// Polls the feed periodically; waits briefly until the activity is created
				mGetTweetsRunnable = new Runnable() {
					@Override
					public void run() {
						if (isActivityCreated) {
							new GetTwitterTask(getArguments().getString(ARG_TWITTER_URL), hashTagColor).execute();
							// The configured interval is in seconds and is converted to
							// milliseconds. For example, 30 becomes 30000 ms before the next
							// fetch.
							mUiHandler.postDelayed(this, ConfigUnits.getInt(h, "twitterUpdateInterval") * 1000);
						} else {
							// The activity is not created yet, so the Runnable checks again in 10
							// ms instead of fetching into views that have no adapter.
							mUiHandler.postDelayed(this, 10);
						}
					}
				};
				// Posting rather than calling run directly makes the first check happen after
				// onCreateView has returned.
				mUiHandler.post(mGetTweetsRunnable);
			}
			return v;
		} finally {
			if (h != null) {
				releaseHelperInternal();
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isActivityCreated = true;
		// The adapter is created here. onPostExecute only touches it while isActivityCreated is
		// true, so it is non-null there.
		adapter = new TwitterAdapter(twitterList, getActivity());
		tweetsListView.setAdapter(adapter);
		hashTagView.setText(hashTag);
		ViewUtils.setVisible(hashTagView, hashTag);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isActivityCreated = false;
		if (mUiHandler != null) {
			// Removing the callback stops any further rescheduling. A task already running still
			// completes, but its onPostExecute skips the UI because the flag is now false.
			mUiHandler.removeCallbacks(mGetTweetsRunnable);
			mUiHandler = null;
		}
		mGetTweetsRunnable = null;
	}

	/**
	 * Fetches and parses the tweets JSON off the main thread. It returns null on any network or
	 * parse failure and an empty list when there is no URL.
	 */
	public class GetTwitterTask extends BaseAsyncTask<ArrayList<TwitterModel>> {

		private String tweetUrl;
		private int hashTagColor;

		private GetTwitterTask(String url, int color) {
			tweetUrl = url;
			hashTagColor = color;
		}

		@Override
		protected ArrayList<TwitterModel> doInBackground(Void... params) {
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Accept", "json");
			headers.put("EO-Event-Code", "YOUR_EVENT_CODE");
			ArrayList<TwitterModel> twitterList = new ArrayList<>();
			// A null or empty URL skips the request, and the empty list makes onPostExecute show
			// the empty view.
			if (!TextUtils.isEmpty(tweetUrl)) {
				try {
					NetworkRequest request = new NetworkRequest(tweetUrl, null, NetworkRequest.Method.GET, headers);
					String json = Network.doRequest(request).readResponse();

					final JSONObject jObj = new JSONObject(json);
					JSONArray jsonArray = jObj.getJSONArray("tweets");
					// A JSONException on any element, for example an entry that is not an object,
					// aborts the whole fetch with null rather than skipping that tweet.
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							TwitterModel tweet = parseJsonTweet(jsonArray.getJSONObject(i));
							tweet.getPreparedMessage();
							twitterList.add(tweet);
						} catch (JSONException e) {
							e.printStackTrace();
							return null;
						}
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
			return twitterList;
		}

		/**
		 * optString returns an empty string for missing keys, so none of these fields are set to
		 * null.
		 */
		public TwitterModel parseJsonTweet(JSONObject json) {
			TwitterModel tweet = new TwitterModel(hashTagColor);
			tweet.setAgo(json.optString("createdate"));
			tweet.setAtUsername(json.optString("user_name"));
			tweet.setMessage(json.optString("message_text"));
			tweet.setStatusId("620887434776211456");
			tweet.setUsername(json.optString("display_name"));
			tweet.setPictureUrl(json.optString("profile_img"));

			return tweet;
		}

		@Override
		protected void onPostExecute(ArrayList<TwitterModel> result) {
			// Results that arrive after onDestroyView are dropped.
			if (isActivityCreated) {
				progress.setVisibility(View.INVISIBLE);
				// On failure the previous tweets stay in the list. Only the error snackbar and the
				// empty view are added.
				if (result == null) {
					CancelableSnackBar.make(getRootView(), getActivity(), getString(R.string.error_fetch),
							Snackbar.LENGTH_SHORT).show();
					emptyText.setVisibility(View.VISIBLE);
					return;
				}

				// An empty result clears any tweets shown earlier before the empty view appears.
				if (result.isEmpty()) {
					twitterList.clear();
					adapter.notifyDataSetChanged();
					emptyText.setVisibility(View.VISIBLE);
				} else {
					emptyText.setVisibility(View.INVISIBLE);
					twitterList.clear();
					twitterList.addAll(result);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
