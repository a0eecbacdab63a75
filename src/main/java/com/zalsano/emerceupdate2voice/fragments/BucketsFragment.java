/*
 * Shows a user's buckets in a list, either the current user's own or another user's, filtered by
 * ongoing or completed mode. setMode configures the fragment before display, and its three
 * settings survive recreation through the saved-state bundle. onActivityCreated reads the user
 * token and builds the adapter from getCursor. update later swaps in a fresh cursor, and item
 * clicks open a details screen chosen by ownership.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.BucketDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.BucketOtherDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.BucketCursorAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BucketsFragment extends BaseFragment {

	public static final String ARG_URER_ID = "user_id";
	public static final String ARG_MY = "my";

	private Mode mode = Mode.ON_GOING;

	public enum Mode {
		ON_GOING, COMPLETED
	}

	private ListView listView;

	private BucketCursorAdapter adapter;

	public static String[] COLUMNS = { "_id", "achievedDate", "status", "title" };

	private String userToken;

	private int userId;

	private boolean isMyBuckets;

	public BucketsFragment() {
	}

	public BucketsFragment setMode(Mode mode, int userId, boolean isMyBuckets) {
		this.mode = mode;
		// A user id of -1 is stored as 0, so passing -1 and passing 0 query the same owner.
		this.userId = userId == -1 ? 0 : userId;
		this.isMyBuckets = isMyBuckets;
		return this;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_activity, container, false);

		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setEmptyView(view.findViewById(R.id.empty_view));

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores only when there is saved state; a fresh instance keeps whatever setMode
			// set, and mode otherwise defaults to ON_GOING.
			mode = (Mode) savedInstanceState.get(ARG_MODE);
			userId = savedInstanceState.getInt(ARG_URER_ID);
			isMyBuckets = savedInstanceState.getBoolean(ARG_MY);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(ARG_MODE, mode);
		outState.putInt(ARG_URER_ID, userId);
		outState.putBoolean(ARG_MY, isMyBuckets);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SQLiteDataHelper helper = getHelperInternal();
		try {
			// Must be read before getCursor runs below, because the query uses this token; update
			// reuses the value stored here.
			userToken = UsersUtils.getUserToken();

			// The time zone is read from the helper fetched above, which stays held until the
			// finally block releases it; getCursor takes and releases its own reference in
			// between.
			adapter = new BucketCursorAdapter(getActivity(), getCursor(), mode, ConfigUnits.getString(helper, "eventsTimeZone"), isMyBuckets);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(onItemClickListener);
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
			// The row id is cast to int for the "id" extra, and the host's "title" extra is passed
			// on unchanged; own buckets open BucketDetailsActivity, others open
			// BucketOtherDetailsActivity.
			startActivityForResult(new Intent(getActivity(), isMyBuckets ? BucketDetailsActivity.class : BucketOtherDetailsActivity.class).putExtra("id", (int) id).putExtra("title", getActivity().getIntent().getStringExtra("title")), BaseActivity.REQUEST_DETAILS);
		}
	};

	private Cursor getCursor() {
		SQLiteDataHelper helper = getHelperInternal();
		try {
			if (isMyBuckets) {
				// For own buckets the stored userId is overwritten with the current user, again
				// mapping -1 to 0, so the id given to setMode is ignored in that case.
				int currentUserId = UsersUtils.getCurrentUserId();
				currentUserId = currentUserId == -1 ? 0 : currentUserId;
				userId = currentUserId;
			}
			// The last flag is true for another user's buckets, and COLUMNS selects the returned
			// columns.
			return helper.getPreparedQueries().getBuckets(-1, userId, userToken, !isMyBuckets, mode, COLUMNS);
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

	}

	public void update() {
		// Does nothing until onActivityCreated has built the adapter; changeCursor closes the
		// previous cursor.
		if (adapter != null) {
			adapter.changeCursor(getCursor());
		}
	}

}
