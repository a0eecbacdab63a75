package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ChatActivity;
import com.zalsano.emerceupdate2voice.adapters.ChatListAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMChatModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.tasks.GetChatsTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatListFragment extends BaseFragment {

	private ChatListAdapter mChatListAdapter;
	private ListView mList;
	private TextView emptyView;

	/**
	 * The chat list polls the server every 8000 ms while it is shown.
	 */
	private final int mInterval = 8000; // 8 seconds
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View inflate = inflater.inflate(R.layout.users_activity, container, false);

		emptyView = (TextView) inflate.findViewById(R.id.empty_view);
		mList = (ListView) inflate.findViewById(R.id.list_view);
		mList.setEmptyView(emptyView);
		mList.setOnItemClickListener(onItemClickListener);

		return inflate;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final SQLiteDataHelper helper = getHelperInternal();
		try {
			String name = LFUtils.getTitle(62, helper).toLowerCase();
			String s = getString(R.string.chat_empty_text, name);
			String link = getString(R.string.chat_empty_link, name);

			SpannableString spannable = new SpannableString(s);
			// The link text must occur inside the empty text; if it does not, indexOf gives -1 and
			// setSpan throws.
			int linkIndex = s.indexOf(link);
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(@NonNull View view) {
					// The click can happen long after the outer helper was released, so it takes
					// its own helper.
					SQLiteDataHelper helper2 = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
					try {

						ActivityUnits.goToModuleByActionType(62, getActivity(), LFUtils.getTitle(62, helper2), null);

					} finally {
						if (helper2 != null) {
							OpenHelperManager.releaseHelper();
						}
					}
				}
			}, linkIndex, linkIndex + link.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			// Without a LinkMovementMethod the ClickableSpan never receives clicks.
			emptyView.setMovementMethod(new LinkMovementMethod());
			emptyView.setText(spannable);

			boolean isNetworkingEnabled = ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled");
			int interactiveColorInteger = LFUtils.getInteractiveColor(helper);
			emptyView.setLinkTextColor(interactiveColorInteger);
			mChatListAdapter = new ChatListAdapter(getActivity(), new ArrayList<MMUserModel>(), isNetworkingEnabled, ConfigUnits.getBoolean(helper, "scoreEnabled"));
			mList.setAdapter(mChatListAdapter);

			// Fills the list from local data at once, without waiting for the first poll.
			update();
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Polling runs only while the fragment is not hidden; startRepeatingTask runs a fetch
		// immediately and then reschedules.
		if (hidden) {
			stopRepeatingTask();
		} else {
			startRepeatingTask();
		}
	}

	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			if (getActivity() != null) {
				new GetChatsTask(getActivity(), false) {
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// The result may arrive after the fragment is hidden or detached, so the
						// list refreshes only when it is visible and the fetch succeeded.
						if (isVisible() && result) {
							ChatListFragment.this.update();
						}
					}

				}.execute();
			}
			// Reschedules itself even when there is no activity, so only stopRepeatingTask ends
			// the loop.
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	public void update() {
		if (mChatListAdapter != null) {
			mChatListAdapter.clear();
			mChatListAdapter.addAll(getUsers());
			mChatListAdapter.notifyDataSetChanged();
		}
	}

	private List<MMUserModel> getUsers() {
		SQLiteDataHelper helper = getHelperInternal();
		List<MMUserModel> users = null;
		try {

			int currentUserId = UsersUtils.getCurrentUserId();
			Set<Integer> result = new HashSet<>();
			Map<Integer, Integer> unreadPerUser = new HashMap<Integer, Integer>();
			users = new ArrayList<>();
			List<MMUserModel> usersWithoutChat = new ArrayList<>();
			List<MMUserModel> usersWithChat = new ArrayList<>();

			QueryBuilder<MMChatModel, Integer> queryBuilder = helper.getMessageChatDAO().queryBuilder();
			queryBuilder.orderBy("created", true);
			// Takes every message the current user sent or received, so the set of chat partners
			// and the unread counts can be built.
			queryBuilder.where().eq("author_id", currentUserId).or().eq("recipient_id", currentUserId);

			List<MMChatModel> list = queryBuilder.query();
			for (MMChatModel item : list) {
				final int interlocutorId = item.getAuthorId() == currentUserId ? item.getRecipientId() : item.getAuthorId();
				result.add(interlocutorId);

				// Only messages from the other person count as unread; for example, three unread
				// incoming messages from user 7 give {7: 3}.
				if (!item.isAlreadyRead() && item.getAuthorId() != currentUserId) {
					if (!unreadPerUser.containsKey(interlocutorId)) {
						unreadPerUser.put(interlocutorId, 1);
					} else {
						unreadPerUser.put(interlocutorId, unreadPerUser.get(interlocutorId) + 1);
					}
				}
			}

			// Loads the partners' profiles together with the current user's rating of each one.
			// The LEFT JOIN keeps partners without a rating, and the list is sorted by the newest
			// message with that partner, then by name. Column order sets the item[] indexes used
			// below.
			String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s as L " + //
					"LEFT JOIN %s as UR on L.%s = UR.%s " + "WHERE %s ORDER BY %s", //
					"_id", //
					"full_name", //
					"first_name", //
					"last_name", //
					"name_insertion", //
					"company", //
					"position", //
					"image", //
					"favorite", //
					"rating", //
					"MMUsers", //
					"MMUserRatings", //
					"_id", "other_user", //
					String.format("`%s` IN (%s) AND %s != '%s' AND (UR.%s = '%s' OR UR.%s IS NULL)", "_id", TextUtils.join(", ", result), "_id", currentUserId, "this_user", currentUserId, "this_user"), //
					String.format("(select MAX(%s) from %s where %s = L.%s or %s = L.%s) desc, %s", "created", "MMChatModel", //
							"author_id", "_id", "recipient_id", "_id", MMUserModel.ORDER_BY_CURRENT_NAME));

			// If there are no partners, the IN () list is empty; any failure is caught below and
			// gives the empty list.
			List<String[]> results = helper.getMMUserDAO().queryRaw(query).getResults();
			for (String[] item : results) {
				MMUserModel model = new MMUserModel();
				model.setId(Integer.valueOf(item[0]));

				final int unreadMessagesCount;
				if (unreadPerUser.containsKey(model.getId())) {
					unreadMessagesCount = unreadPerUser.get(model.getId());
				} else {
					unreadMessagesCount = 0;
				}

				// With a last name the display name is "last, insertion first", for example "Berg,
				// van den Anna"; otherwise full_name is used.
				if (TextUtils.isEmpty(item[3])) {
					model.setFullName(item[1]);
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(item[3]);
					if (!TextUtils.isEmpty(item[4]) || !TextUtils.isEmpty(item[2])) {
						sb.append(", ");
					}
					if (!TextUtils.isEmpty(item[4])) {
						sb.append(item[4]).append(' ');
					}
					sb.append(item[2]);
					model.setFullName(sb.toString());
				}
				model.setCompany(item[5]);
				model.setPosition(item[6]);
				model.setImage(Integer.valueOf(item[7]));
				model.setChatCount(unreadMessagesCount);
				model.setFavorite(item[8] != null ? Integer.valueOf(item[8]) > 0 : false);
				model.setScore(item[9] != null ? Integer.valueOf(item[9]) : 0);

				// Partners with unread messages move to the top, each group keeping the query's
				// order.
				if (unreadMessagesCount != 0) {
					usersWithChat.add(model);
				} else {
					usersWithoutChat.add(model);
				}
			}
			users.addAll(usersWithChat);
			users.addAll(usersWithoutChat);
			return users;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
		return users;
	}

	void startRepeatingTask() {
		// Each call starts another self-rescheduling loop; stopRepeatingTask removes only
		// callbacks still pending.
		mStatusChecker.run();
	}

	void stopRepeatingTask() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusChecker);
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			final Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("user_id", mChatListAdapter.getItem(pos).getId());
			intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
			// The activity, not the fragment, starts the chat screen, so the result goes to the
			// activity.
			getActivity().startActivityForResult(intent, 1701);
		}
	};
}
