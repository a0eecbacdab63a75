/*
 * Shows one poll at a time from the local database and lets the user pick an answer and vote.
 * onCreate reads the intent extras, labels and views, then starts loader 0. The loader first
 * queries with showFuture false and later with it true. onLoadFinished takes the first row and,
 * when online, asks the server whether the user already voted before filling the answer list. A
 * vote marks the answer checked, sends it or queues it as not sent, marks the poll voted and
 * restarts the loader. currentPollId, showFuture and mAnswersAdapter are shared between the loader
 * callbacks and the vote listener.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.PollAnswersAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.CheckIfVotedTask;
import com.zalsano.emerceupdate2voice.tasks.SendVoteTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PollsActivity extends BaseActivity {

    /**
     * Intent extra key for the series; when it is absent, -1 reaches the poll query.
     */
    public static final String ARG_SERIES_ID = "seriesId";

    private ListView vAnswers;
    private TextView vTitle;
    private TextView vDescription;
    private Button vVote;

    private String title;
    private String thanksTitle;
    private String thanksDescription;

    private PollAnswersAdapter mAnswersAdapter;

    /**
     * Read once in onCreate and sent with both the vote task and the voted check.
     */
    private int currentUserId;
    /**
     * Once set to true, nothing in this class sets it back, so later restarts keep querying in
     * that mode.
     */
    private boolean showFuture = false;
    /**
     * -1 means no poll is on screen, and the vote listener returns early on it.
     */
    private int currentPollId = -1;
    private int eventId;
    private int seriesId;

    @Override
    public int getContentViewId() {
        return R.layout.poll_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each getHelperInternal in this class is paired with releaseHelperInternal in a finally
        // block, so the helper is released even when a view lookup or label read throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            currentUserId = UsersUtils.getCurrentUserId();

            String sourceTitle = getIntent().getStringExtra("title");
            eventId = getIntent().getIntExtra("event_id", 0);

            seriesId = getIntent().getIntExtra(ARG_SERIES_ID, -1);

            // A missing or empty "title" extra falls back to the title from LFUtils for 39.
            title = TextUtils.isEmpty(sourceTitle) ? LFUtils.getTitle(39, helper) : sourceTitle;
            setTitle(title);

            thanksTitle = LabelsModel.getLabel(helper, "pollThanksTitle");
            thanksDescription = LabelsModel.getLabel(helper, "pollThanksDescription");

            int interactiveColor = LFUtils.getInteractiveColor(helper);

            vTitle = (TextView) findViewById(R.id.poll_title);
            vDescription = (TextView) findViewById(R.id.poll_description);
            vDescription.setLinkTextColor(interactiveColor);
            vAnswers = (ListView) findViewById(R.id.poll_answers);
            vVote = (Button) findViewById(R.id.poll_vote);
            vVote.setOnClickListener(voteClickListener);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Loader id 0 is the only loader used. Every restartLoader call below reruns
        // onCreateLoader, which is how a changed showFuture reaches the query.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    private void showThanks() {
        vTitle.setText(thanksTitle);
        vDescription.setText(thanksDescription);

        ViewUtils.setVisible(vTitle, thanksTitle);
        ViewUtils.setVisible(vDescription, thanksDescription);

        // The list and the vote button are hidden, so no further vote can start from this screen.
        vAnswers.setVisibility(View.GONE);
        vVote.setVisibility(View.GONE);
    }

    private View.OnClickListener voteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (currentPollId == -1)
                return;

            final int position = mAnswersAdapter.getCheckedPosition();
            // A checked position of -1 or below, or one past the last row, ends the click with no
            // change, for example position 3 in a three-row adapter.
            if (position <= -1 || position >= mAnswersAdapter.getCount()) {
                return;
            }

            SQLiteDataHelper helper = getHelperInternal(PollsActivity.this);
            try {
                final int id = ((PollAnswerModel) mAnswersAdapter.getItem(position)).getId();

                // The answer is re-read by id and saved with checked set, so the choice is stored
                // locally before any network call.
                PollAnswerModel pam = helper.getPollAnswerDao().queryForId(id);
                pam.setChecked(true);
                helper.getPollAnswerDao().update(pam);

                if (Network.isNetworkAvailable(PollsActivity.this)) {
                    new SendVoteTask(PollsActivity.this, currentUserId, currentPollId, id) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);

                            // It takes its own helper rather than the click's helper, which the
                            // click's finally block releases.
                            SQLiteDataHelper h = OpenHelperManager.getHelper(PollsActivity.this, SQLiteDataHelper.class);
                            try {
                                PollModel pm = h.getPollDao().queryForId(currentPollId);
                                pm.setVoted(true);
                                // Both null and false count as failure. The poll is still marked
                                // voted, but notSent stays true and a connection-error snackbar is
                                // shown.
                                if (result != null && result) {
                                    pm.setNotSent(false);
                                } else {
                                    pm.setNotSent(true);
                                    CancelableSnackBar.make(getView(), PollsActivity.this, R.string.error_connection_failed, -1).show();
                                }
                                h.getPollDao().createOrUpdate(pm);
                                // Rerunning the query lets the screen reflect the poll row just
                                // saved.
                                getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                            } finally {
                                if (h != null) {
                                    OpenHelperManager.releaseHelper();
                                }
                            }
                        }
                    }.execute();
                } else {
                    // The offline path reaches the same stored state as a failed send, voted and
                    // not sent, but shows no snackbar.
                    PollModel pm = helper.getPollDao().queryForId(currentPollId);
                    pm.setVoted(true);
                    pm.setNotSent(true);
                    helper.getPollDao().createOrUpdate(pm);
                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    /**
     * Fills the header from the cursor's current row and rebuilds the adapter for currentPollId.
     * Any exception is only printed, so the views may be left partly updated.
     */
    private void setPollData(Cursor cursor) {
        SQLiteDataHelper helper;
        helper = getHelperInternal(this);
        try {
            String pollTitle = cursor.getString(cursor.getColumnIndex("title"));
            String pollDescription = cursor.getString(cursor.getColumnIndex("localizedPollDescription"));
            vTitle.setText(pollTitle);
            vDescription.setText(pollDescription);
            ViewUtils.setVisible(vTitle, pollTitle);
            ViewUtils.setVisible(vDescription, pollDescription);

            List<PollAnswerModel> answers = new ArrayList<>();
            List<PollAnswerModel> allAnswers = helper.getPollAnswerDao().queryBuilder().where().eq("poll", currentPollId).query();
            // Sorting before filtering keeps the visible answers in the comparator's order. For
            // example, answers ordered 1, 2, 3 with the second hidden show as 1, 3.
            Collections.sort(allAnswers, PollAnswerModel.BY_ORDER_COMPARATOR);
            for (PollAnswerModel answer : allAnswers) {
                if (answer.isVisible()) {
                    answers.add(answer);
                }
            }
            // A fresh adapter is created on every call, so the checked position from an earlier
            // poll does not carry over.
            mAnswersAdapter = new PollAnswersAdapter(PollsActivity.this, answers, title);
            vAnswers.setVisibility(View.VISIBLE);
            vAnswers.setAdapter(mAnswersAdapter);
            vVote.setVisibility(View.VISIBLE);

            // In future mode the answers are shown but disabled, and the vote button does not
            // respond to taps.
            mAnswersAdapter.setEnabled(!showFuture);
            vVote.setClickable(!showFuture);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader copies showFuture at creation time, so changing the field alone does not
            // change the query.
            return new MyCursorLoader(PollsActivity.this, showFuture, eventId, seriesId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            // Only the first row is used; the rest of the cursor is ignored.
            if (cursor.moveToFirst()) {
                currentPollId = cursor.getInt(cursor.getColumnIndex("_id"));

                // When online, the list is shown only after the server reports no vote. When
                // offline, it is shown at once from local data.
                if (Network.isNetworkAvailable(PollsActivity.this)) {
                    new CheckIfVotedTask(PollsActivity.this, currentUserId, currentPollId) {
                        @Override
                        protected void onPostExecute(Boolean isVoted) {
                            super.onPostExecute(isVoted);

                            // A newer load has replaced and closed this cursor; that load runs
                            // its own check.
                            if (cursor.isClosed()) {
                                return;
                            }

                            // Boolean.TRUE.equals treats a null result like false, so a failed
                            // check still shows the poll.
                            if (Boolean.TRUE.equals(isVoted)) {
                                SQLiteDataHelper helper = getHelperInternal(PollsActivity.this);
                                try {
                                    // local update - mark as voted
                                    PollModel pm = helper.getPollDao().queryForId(currentPollId);
                                    pm.setVoted(true);
                                    helper.getPollDao().createOrUpdate(pm);
                                    // Marking the poll voted and reloading moves the screen on
                                    // without showing the answers.
                                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                                } finally {
                                    if (helper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                            } else {
                                // The cursor captured by this callback is still positioned on its
                                // first row here.
                                setPollData(cursor);
                            }
                        }
                    }.execute();
                } else {
                    setPollData(cursor);
                }
            } else {
                // No current polls: look at the future ones; if none are left, show thanks.
                if (!showFuture) {
                    showFuture = true;
                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                } else {
                    // Resetting the id makes later vote clicks return early while the thanks text
                    // is shown.
                    currentPollId = -1;
                    showThanks();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Reruns the poll query whenever the base class invokes this callback, using the current
        // showFuture.
        getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    /**
     * Static, so it keeps no reference to the activity. It holds its own copies of the filter
     * values.
     */
    private static class MyCursorLoader extends CursorLoader {
        /**
         * onLoadFinished and setPollData read these three columns by name.
         */
        private final String[] COLUMNS = new String[]{"_id", "title", "localizedPollDescription"};
        private boolean showFuture;
        private int eventId;
        private int seriesId;

        public MyCursorLoader(Context context, boolean showFuture, int eventId, int seriesId) {
            super(context);
            this.showFuture = showFuture;
            this.eventId = eventId;
            this.seriesId = seriesId;

        }

        @Override
        public Cursor loadInBackground() {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // !showFuture and showFuture are passed as a complementary pair, so each load sets
                // exactly one of the two flags.
                return helper.getPreparedQueries().getPolls(Global.currentLanguage, -1, seriesId, 1, false, false, !showFuture, showFuture, eventId, COLUMNS);
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }
}
