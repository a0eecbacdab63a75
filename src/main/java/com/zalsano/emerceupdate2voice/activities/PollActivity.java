/*
 * Shows one poll, lets the user pick an answer and send a vote, then replaces the poll text with
 * its thanks text. onCreate finds the poll by the intent's "id" extra, or else takes the first
 * poll stored for "event_id". It then wires the vote button and calls setData. setData starts a
 * CheckIfVotedTask, and its result chooses between the thanks view, the voting list, or an error
 * snack bar followed by leaving the screen. When returned data reports an update or removal,
 * onPerformDiffUpdatedResult reloads pollModel in the background and then either redraws it or
 * marks the result removed and finishes.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.PollAnswersAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.tasks.CheckIfVotedTask;
import com.zalsano.emerceupdate2voice.tasks.SendVoteTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PollActivity extends BaseActivity {

	private TextView vTitle;
	private TextView vDescription;
	private ListView vAnswers;
	private Button vVote;
	private PollAnswersAdapter mAnswersAdapter;
	/**
	 * Defaults to 0 when the extra is absent, and is only consulted when no "id" extra was passed.
	 */
	private int eventId;
	private PollModel pollModel;
	private int currentUserId;
	private String title;
	/**
	 * Holds the task started by the latest setData call; each call replaces it with a new task.
	 */
	private CheckIfVotedTask checkIfVotedTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			currentUserId = UsersUtils.getCurrentUserId();
			eventId = getIntent().getIntExtra("event_id", 0);
			// -1 marks that no specific poll id was passed, which selects the event-based lookup
			// below.
			int id = getIntent().getIntExtra("id", -1);
			if (id != -1) {
				pollModel = dbHelper.getPollDao().queryForId(id);
			} else {
				List<PollModel> list = dbHelper.getPollDao().queryForEq(
						"eventId", eventId);
				if (list == null || list.size() == 0) {
					// When the event has no polls, pollModel stays null, so the setData call at
					// the end of onCreate returns at its null check.
					onBackPressed();
				} else {
					pollModel = list.get(0);
				}
			}
			String intentTitle = getIntent().getStringExtra("title");
			// An empty or missing "title" extra falls back to a title looked up through LFUtils
			// with the open helper.
			title = TextUtils.isEmpty(intentTitle) ? LFUtils.getTitle(
					39, dbHelper) : intentTitle;
			setTitle(title);

			int interactiveColor = LFUtils.getInteractiveColor(dbHelper);

			vTitle = (TextView) findViewById(R.id.poll_title);
			vDescription = (TextView) findViewById(R.id.poll_description);
			vDescription.setLinkTextColor(interactiveColor);
			vAnswers = (ListView) findViewById(R.id.poll_answers);
			vVote = (Button) findViewById(R.id.poll_vote);
			vVote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any position outside 0 to count-1 means there is no usable selection, so the
					// click does nothing.
					int selectedPosition = mAnswersAdapter.getCheckedPosition();
					if (selectedPosition <= -1
							|| selectedPosition >= mAnswersAdapter.getCount()) {
						return;
					}
					final int answerID = ((PollAnswerModel) mAnswersAdapter
							.getItem(selectedPosition)).getId();

					new SendVoteTask(PollActivity.this, currentUserId,
							pollModel.getId(), answerID) {
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);

							// Both a null and a false result count as failure and only show the
							// connection error.
							if (result != null && result) {
								// Takes its own helper, and the finally block pairs it with
								// exactly one releaseHelper call.
								SQLiteDataHelper dbHelper = OpenHelperManager
										.getHelper(PollActivity.this,
												SQLiteDataHelper.class);
								try {
									PollAnswerModel pollAnswerModel = dbHelper
											.getPollAnswerDao().queryForId(
													answerID);
									// Marks the chosen answer as checked in the local database, so
									// stored state records the vote.
									pollAnswerModel.setChecked(true);
									dbHelper.getPollAnswerDao().update(
											pollAnswerModel);

									vTitle.setText(pollModel.getThanksTitle());
									vDescription.setText(pollModel
											.getThanksDescription());
									ViewUtils.setVisible(vTitle,
											pollModel.getThanksTitle());
									ViewUtils.setVisible(vDescription,
											pollModel.getThanksDescription());

									// Hiding the list and the button leaves no way to vote a
									// second time from this screen.
									vAnswers.setVisibility(View.GONE);
									vVote.setVisibility(View.GONE);
								} finally {
									if (dbHelper != null) {
										OpenHelperManager.releaseHelper();
									}
								}
							} else {
								CancelableSnackBar.make(getView(),
										PollActivity.this,
										R.string.error_connection_failed,
										-1).show();
							}
						}
					}.execute();
				}
			});
		} finally {
			// The helper is released before setData runs; setData's task callback acquires its
			// own.
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
		setData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both an update and a removal trigger the same reload, which then decides whether the
		// poll still exists.
		if (isResultUpdated(data) || isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.regular_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new AsyncTaskCompat<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				SQLiteDataHelper dbHelper = getHelperInternal(PollActivity.this);
				try {
					int id = getIntent().getIntExtra("id", -1);
					if (id != -1) {
						pollModel = dbHelper.getPollDao().queryForId(id);
						// A missing or invisible poll returns false, which closes the screen as
						// removed.
						if (pollModel == null || !pollModel.isVisible()) {
							return false;
						}
					} else {
						// As in onCreate, this fallback reads the polls of this event and uses
						// the first one.
						List<PollModel> list = dbHelper.getPollDao()
								.queryForEq("eventId", eventId);
						// No poll for the event or an invisible first poll marks the result as
						// removed and closes the screen.
						if (list.size() == 0 || !list.get(0).isVisible()) {
							return false;
						}
						pollModel = list.get(0);
					}

					return true;
				} finally {
					if (dbHelper != null) {
						releaseHelperInternal();
					}
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// On true the reloaded pollModel is redrawn; on false the caller is told the poll
				// was removed and the screen closes.
				if (result) {
					setData();
				} else {
					setResultRemoved();
					finish();
				}
			}
		}.safeExecute();
	}

	private void setData() {
		// Guards against no poll having been found, because every step below dereferences
		// pollModel.
		if (pollModel == null) {
			return;
		}

		vTitle.setText(pollModel.getTitle());
		vDescription.setText(pollModel.getDescription());
		ViewUtils.setVisible(vTitle, pollModel.getTitle());
		ViewUtils.setVisible(vDescription, pollModel.getDescription());

		if (checkIfVotedTask != null) {
			checkIfVotedTask = null;
		}
		checkIfVotedTask = new CheckIfVotedTask(PollActivity.this,
				currentUserId, pollModel.getId()) {
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				SQLiteDataHelper dbHelper = getHelperInternal(PollActivity.this);
				try {
					List<PollAnswerModel> answers = new ArrayList<>();
					// Loads this poll's answers and sorts them by BY_ORDER_COMPARATOR before
					// dropping invisible ones, so the visible answers keep that order.
					List<PollAnswerModel> list = dbHelper.getPollAnswerDao()
							.queryBuilder().where().eq("poll",pollModel.getId()).query();
					Collections.sort(list, PollAnswerModel.BY_ORDER_COMPARATOR);
					for (PollAnswerModel model : list) {
						if (model.isVisible()) {
							answers.add(model);
						}
					}
					mAnswersAdapter = new PollAnswersAdapter(PollActivity.this,
							answers, title);

					// The check has three outcomes: null means the request failed, true means the
					// user already voted, and false means the user has not voted yet.
					if (result == null) {
						CancelableSnackBar.make(getView(), PollActivity.this,
								R.string.error_connection_failed,
								-1).show();
						// Waits 2000 ms after showing the error before going back; any exception
						// thrown by onBackPressed is printed rather than propagated.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								try {
									onBackPressed();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 2000);
					} else if (result) {
						vTitle.setText(pollModel.getThanksTitle());
						vDescription.setText(pollModel.getThanksDescription());
						ViewUtils.setVisible(vTitle,
								pollModel.getThanksTitle());
						ViewUtils.setVisible(vDescription,
								pollModel.getThanksDescription());
						vAnswers.setVisibility(View.GONE);
						vVote.setVisibility(View.GONE);
					} else {
						vAnswers.setVisibility(View.VISIBLE);
						vAnswers.setAdapter(mAnswersAdapter);
						vVote.setVisibility(View.VISIBLE);
						String timeZoneId = ConfigUnits.getString(dbHelper,
								"eventsTimeZone");
						// Voting is enabled only while the current time, in the configured
						// "eventsTimeZone", is after the poll's start date and before its end
						// date. Otherwise the answers stay visible but disabled, and the button is
						// not clickable.
						boolean enable = !result
								&& DateUtils.after(timeZoneId,
										pollModel.getStartDate(), false)
								&& DateUtils.before(timeZoneId,
										pollModel.getEndDate(), false);
						mAnswersAdapter.setEnabled(enable);
						vVote.setClickable(enable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dbHelper != null) {
						releaseHelperInternal();
					}
				}
			}
		};
		checkIfVotedTask.execute();
	}

	@Override
	public int getContentViewId() {
		return R.layout.poll_activity;
	}

}
