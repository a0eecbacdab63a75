package com.zalsano.emerceupdate2voice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.fragments.BucketsFragment;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.zalsano.emerceupdate2voice.tasks.SendVoteTask;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {
	private Context context;

	public class PreparedQueries {

		private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PdfRelations", "Pdfs", "pdfId", "_id");
		private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Polls", "PollLocalization",
				"_id", "owner");
		private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PollAnswers", "PollAnswerLocalization",
				"_id", "owner");
		private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s", "TimeLineMessages", "MMUsers",
				"user_id", "_id");
		private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s", "Reactions", "MMUsers",
				"user_id", "_id");

		/**
		 * Returns this user's unavailable slots, one per line, sorted by start time. Each line
		 * shows the date followed by a start-end time range. The method returns null when there
		 * are no rows. A row whose dates fail to parse is skipped. That row may leave a trailing
		 * newline when it is the last one.
		 */
		public String getNotAvailableMeetingTimeForUser(int userId) {
			String selection = String.format("%s = %d", "userId", userId);
			String orderBy = String.format("%s, %s", "startTime", "endTime");
			SQLiteDatabase database = SQLiteDataHelper.this.getWritableDatabase();
			Cursor cursor = database.query("MeetingNotAvailable", new String[] { "startTime", "endTime" }, selection, null, null, null,
					orderBy);
			try {
				if (cursor.moveToFirst()) {
					StringBuilder builder = new StringBuilder();
					do {
						String stringStartDate = cursor.getString(cursor.getColumnIndex("startTime"));
						String stringEndDate = cursor.getString(cursor.getColumnIndex("endTime"));
						try {
							Date startDate = DateUtils.parseSqlDate(stringStartDate);
							Date endDate = DateUtils.parseSqlDate(stringEndDate);
							getConfigValue("eventsTimeZone");
							builder.append(String.format("%s | %s - %s", DateUtils.PROGRAMS_TO_DATE.format(startDate),
									DateUtils.format(context, DateUtils.Type.SCHEDULE, startDate, false, null, Global.currentLanguage),
									DateUtils.format(context, DateUtils.Type.SCHEDULE, endDate, false, null, Global.currentLanguage)));
							// The newline is only a separator, so none is added after the last
							// row.
							if (!cursor.isLast()) {
								builder.append("\n");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
					return builder.toString();
				} else {
					return null;
				}
			} finally {
				cursor.close();
			}
		}

		/**
		 * Returns 0 when no rating row exists for this pair.
		 */
		public int getScoreForOneUser(int otherUserId, int thisUserId) {
			String selection = String.format("%s = %d AND %s = %d",
					"this_user", thisUserId,
					"other_user", otherUserId);

			SQLiteDatabase database = SQLiteDataHelper.this.getWritableDatabase();
			Cursor cursor = database.query("MMUserRatings", new String[]{"rating"}, selection, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					return cursor.getInt(cursor.getColumnIndex("rating"));
				} else {
					return 0;
				}
			} finally {
				cursor.close();
			}

		}

		/**
		 * Upserts ratings inside one transaction. An existing row is updated only while its like
		 * status is still NOT_CHOSEN, so user decisions are never overwritten. A row is inserted
		 * only when no row exists for the same user pair. The return value counts rows that were
		 * updated or inserted, so a pair whose status was already chosen counts as 0.
		 */
		public int createOrUpdateRatingInstances(List<MMUserRatingsModel> ratingInstances) {
			SQLiteDatabase db = SQLiteDataHelper.this.getWritableDatabase();
			int nUpdated = 0;
			db.beginTransaction();
			try {
				for (MMUserRatingsModel ratingInstance : ratingInstances) {
					ContentValues values = new ContentValues();
					values.put("rating", ratingInstance.getRating());
					// Only ratings without a chosen like status get updated; otherwise a missing row is inserted
					int updateResult = db.update("MMUserRatings", values, String.format("%1$s = '%3$s' AND %2$s = '%4$s'", "composite_id", "like_status",
							ratingInstance.getId(), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN), null);
					// An update count of 0 can mean either that the row is missing or that its
					// status was already chosen. The existence check tells these two cases apart
					// before inserting.
					if (updateResult == 0) {
						if (!checkUserRatingExist(db, ratingInstance.getThisUserId(), ratingInstance.getOtherUserId().getId())) {
							values.put("composite_id", ratingInstance.getId());
							values.put("this_user", ratingInstance.getThisUserId());
							values.put("other_user", ratingInstance.getOtherUserId().getId());
							values.put("like_status", ratingInstance.getLikeStatus().toString());
							values.put("committed", ratingInstance.isCommitted());
							values.put("status_uploaded", ratingInstance.wasLikeStatusUploaded() ? 1 : 0);
							nUpdated += db.insert("MMUserRatings", null, values) > 0 ? 1 : 0;
						}
					} else {
						nUpdated++;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return nUpdated;
		}

		private boolean checkUserRatingExist(SQLiteDatabase db, int thisUserId, int otherUserId) {
			String selection = String.format("%1$s = %3$d AND %2$s = %4$d",
					"this_user", "other_user",
					thisUserId, otherUserId);

			Cursor cursor = db.query("MMUserRatings", new String[]{"rating"}, selection, null, null, null, null);
			try {
				return cursor.getCount() > 0;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Deletes this user's undecided ratings for other users who are absent from the list.
		 * Decided ratings are kept. An empty list yields "NOT IN ()", which is a syntax error in
		 * older SQLite versions.
		 */
		public int removeNotNeededUserRatings(int userId, List<MMUserRatingsModel> ratings) {
			StringBuilder usersBuilder = new StringBuilder(String.format("(%s = %d) AND (%s NOT IN (", "this_user", userId, "other_user"));
			boolean first = true;
			for (MMUserRatingsModel rating : ratings) {
				if (!first) {
					usersBuilder.append(", ");
				} else	{
					first = false;
				}
				usersBuilder.append(rating.getOtherUserId().getId());
			}
			StringBuilder deleteWhere = usersBuilder
					.append("))")
					.append(" AND (").append("like_status").append(" = ?)");
			return getWritableDatabase().delete("MMUserRatings", deleteWhere.toString(), new String[]{MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
		}

		/**
		 * Changes the like status only while the rating is uncommitted. The method returns true
		 * only when exactly one row changed.
		 */
		public boolean updateLikeStatusForSuggestion(int userId, int suggestedUserId, MMUserRatingsModel.LikeDislikeStatus likeStatus) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("like_status", likeStatus.toString());
			String where = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0", "this_user",
					"other_user", "committed", userId, suggestedUserId);
			int n = db.update("MMUserRatings", values, where, null);
			return n == 1;
		}

		/**
		 * Marks committed suggestions for the given other users as uploaded. Uncommitted rows are
		 * left untouched. With no ids, the clause becomes "IN ()".
		 */
		public int setUploadedForSuggestions(int userId, int ... suggestionsUserIds) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("status_uploaded", 1);
			StringBuilder otherUsersBuilder = new StringBuilder(String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (",
					"this_user", "committed", "other_user", userId));
			boolean first = true;
			for (int suggestedUserId : suggestionsUserIds) {
				if (!first) {
					otherUsersBuilder.append(", ");
				} else {
					first = false;
				}
				otherUsersBuilder.append(suggestedUserId);
			}
			otherUsersBuilder.append(")))");
			return db.update("MMUserRatings", values, otherUsersBuilder.toString(), null);
		}

		/**
		 * Commits every uncommitted rating that has a chosen status. This uses the same filter as
		 * getNReadyForCommitSuggestions, so the two methods must stay in sync.
		 */
		public int commitAllPreparedSuggestion(int userId) {
			String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user",
					"committed", "like_status", userId,
					MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
			ContentValues values = new ContentValues();
			values.put("committed", 1);
			SQLiteDatabase db = getWritableDatabase();
			int countUpdated = db.update("MMUserRatings", values, where, null);
			return countUpdated;
		}

		public int getNReadyForCommitSuggestions(int userId) {
			String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user",
					"committed", "like_status", userId,
					MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
			Cursor cursor = getReadableDatabase().query("MMUserRatings", new String[]{"other_user"}, where, null, null, null, null);
			try {
				return cursor.getCount();
			} finally {
				cursor.close();
			}
		}

		/**
		 * Sorts matched users by rating, highest first, then by name. Hidden users and users with
		 * no name are excluded.
		 */
		public Cursor selectMatchedUsers(int userId, String... columns) {
			String where = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL) AND %5$s = 0",
					"this_user", userId, "full_name", "last_name", "hidden");
			String orderBy = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
			return getReadableDatabase().query(MATCHED_USERS_TABLE, columns, where, null, null, null, orderBy);
		}

		/**
		 * The left join keeps users that have no rating row yet. Because of this, the filters also
		 * accept NULL for this_user and committed. The ordering puts rated users first, highest
		 * rating first, then sorts by name. Note that the limit is applied before the Set removes
		 * duplicate ids.
		 */
		public Set<Integer> getValidSuggestionsUserIds(final int userId, long limit) {
			String matchedUsersTable = String.format("%s as U LEFT JOIN %s as UR on U.%s = UR.%s", "MMUsers", "MMUserRatings", "_id", "other_user");
			String orderBy = String.format("UR.%s IS NULL, UR.%s DESC, %s", "rating", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("(")
					.append("this_user")
					.append(" = ")
					.append(userId)
					.append(" OR ")
					.append("this_user")
					.append(" IS NULL")
					.append(") AND ")
					.append("_id")
					.append(" != ")
					.append(userId)
					.append(" AND (")
					.append("committed")
					.append(" = 0 OR ")
					.append("committed")
					.append(" IS NULL) AND (U.")
					.append("full_name")
					.append(" IS NOT NULL OR U.").append("last_name").append(" IS NOT NULL)")
					.append(" AND U.").append("hidden").append(" = 0");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(matchedUsersTable, new String[]{"_id"}, whereBuilder.toString(), null,
					null, null, orderBy, limit == -1L ? null : String.valueOf(limit));
			try {
				Set<Integer> validSuggestions = new HashSet<>();
				if (cursor.moveToFirst()) {
					int columnId = cursor.getColumnIndex("_id");
					do {
						int suggestedUserId = cursor.getInt(columnId);
						validSuggestions.add(suggestedUserId);
					} while (cursor.moveToNext());
				}
				return validSuggestions;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Builds a localized poll query over Polls joined with PollLocalization. A limit of -1
		 * means no limit. A null voted skips the voted filter. The returned cursor is open, and
		 * the caller must close it.
		 */
		public Cursor getPolls(String language, int pollId, int seriesId, int limit, Boolean voted, boolean notSent, boolean useDateRange, boolean startingFrom, int eventId, String... columns) {
			String now = DateUtils.getNow();
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("title")
					.append(" IS NOT NULL AND ")
					.append("language")
					.append(" LIKE ? AND ")
					.append("not_sent")
					.append(" = ")
					.append(notSent ? 1 : 0);
			if (voted != null) {
				whereBuilder.append(" AND ")
						.append("voted")
						.append(" = ")
						.append(voted ? 1 : 0);
			}
			if (useDateRange) {
				// Only the first 16 characters of the stored dates are compared, which keeps the
				// "yyyy-MM-dd HH:mm" prefix. Seconds are ignored, so a poll ending at 10:30:59
				// still matches a "now" of 10:30.
				whereBuilder.append(" AND SUBSTR(")
						.append("startDate")
						.append(",1,16) <= ? AND SUBSTR(")
						.append("endDate")
						.append(",1,16) >= ?");
			}
			if (startingFrom) {
				whereBuilder.append(" AND SUBSTR(")
						.append("startDate")
						.append(",1,16) >= ? ");
			}
			// A specific poll id overrides the event filter. The event filter is applied only when
			// neither a poll nor a series is requested.
			if (pollId != -1) {
				whereBuilder.append(" AND ")
						.append("_id")
						.append(" in (")
						.append(String.valueOf(pollId))
						.append(")");
			} else {
				if (seriesId == -1) {
					whereBuilder.append(" AND ").append("eventId").append(" = ").append(eventId);
				}
			}
			if (seriesId != -1) {
				whereBuilder.append(" AND ")
						.append("seriesId")
						.append(" in (")
						.append(String.valueOf(seriesId))
						.append(")");
			}
			StringBuilder orderByBuilder = new StringBuilder();
			if (startingFrom) {
				orderByBuilder
						.append("startDate").append(", ")
						.append("sequence").append(", ");
			} else {
				orderByBuilder
						.append("sequence").append(", ");
			}
			orderByBuilder.append("title")
					.append(" COLLATE LOCALIZED");

			// The order of the arguments follows the order of the placeholders: language, then the
			// start bound, then the end bound. When both useDateRange and startingFrom are set,
			// the where clause has four placeholders but only three arguments are supplied.
			String[] whereArgs;
			if (useDateRange) {
				whereArgs = new String[]{language, now, now};
			} else if (startingFrom) {
				whereArgs = new String[]{language, now};
			} else {
				whereArgs = new String[]{language};
			}
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(POLLS_TABLE, columns, whereBuilder.toString(), whereArgs, null, null, orderByBuilder.toString(), limit == -1 ? null : String.valueOf(limit));
			return cursor;
		}

		public Cursor getPollAnswers(String language, int answerId, int pollId, boolean checkedOnly, String... columns) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("title")
					.append(" IS NOT NULL AND ")
					.append("language")
					.append(" LIKE ?");
			if (checkedOnly) {
				whereBuilder.append("AND ")
						.append("checked").append(" = 1");
			}
			if (answerId != -1) {
				whereBuilder.append(" AND ")
						.append("_id")
						.append(" in (")
						.append(String.valueOf(answerId))
						.append(")");
			}
			if (pollId != -1) {
				whereBuilder.append(" AND ")
						.append("poll")
						.append(" in (")
						.append(String.valueOf(pollId))
						.append(")");
			}
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(POLL_ANSWERS_TABLE, columns, whereBuilder.toString(), new String[]{language}, null, null, orderBy);
			return cursor;
		}

		/**
		 * Resends stored votes for polls that are voted but still flagged as not sent, up to 24 of
		 * them in the current language. Each poll's first checked answer is sent by a
		 * SendVoteTask. The not_sent flag is set from the task's result when it completes. A poll
		 * with no checked answer is simply marked as sent. Nothing runs when the Polls table holds
		 * exactly one poll.
		 */
		public void sendNotSendPollsToServer(final Context context, final int currentUser) {
			if (getPollDao().queryForAll().size() != 1) {
				Cursor polls = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, "_id");
				try {
					if (polls.moveToFirst()) {
						do {
							final int pollId = polls.getInt(polls.getColumnIndex("_id"));
							Cursor pollAnswers = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
							try {
								if (pollAnswers.moveToFirst()) {
									new SendVoteTask(context, currentUser, pollId, pollAnswers.getInt(pollAnswers.getColumnIndex("_id"))) {
										@Override
										protected void onPostExecute(Boolean aBoolean) {
											super.onPostExecute(aBoolean);
											PollModel pollModel = getPollDao().queryForId(pollId);
											if (aBoolean != null && aBoolean) {
												pollModel.setNotSent(false);
											} else {
												pollModel.setNotSent(true);
											}
											getPollDao().createOrUpdate(pollModel);
										}
									}.execute();
								} else {
									PollModel pollModel = getPollDao().queryForId(pollId);
									pollModel.setNotSent(false);
									getPollDao().createOrUpdate(pollModel);
								}
							} finally {
								// The cursor is closed here while the task is still pending. This
								// is fine because the task received the answer id as a plain int
								// before closing.
								if (pollAnswers != null && !pollAnswers.isClosed()) {
									pollAnswers.close();
								}
							}
						} while (polls.moveToNext());
					}
				} finally {
					if (polls != null && !polls.isClosed()) {
						polls.close();
					}
				}
			}
		}

		/**
		 * Builds the bucket query. The first placeholder always gets the user id as text. The
		 * token placeholder is added only when userId is 0, so the argument array must keep the
		 * same condition and order as the where clause. Completed buckets are sorted by
		 * achievedDate and open ones by status, both newest or highest first, then by title.
		 */
		public Cursor getBuckets(int bucketId, int userId, String userToken, boolean showChallenged, BucketsFragment.Mode selectedMode, String ... columns) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("user_id")
					.append(" LIKE ?")
					.append(" AND ")
					.append("isCompleted")
					.append(" = ")
					.append(selectedMode == BucketsFragment.Mode.COMPLETED ? 1 : 0);
			if (userId == 0) {
				whereBuilder.append(" AND ")
						.append("userToken")
						.append(" LIKE ?");
			}

			if (showChallenged) {
				whereBuilder.append(" AND ").append("isPrivate").append(" = ").append(0);
			}
			if (bucketId != -1) {
				whereBuilder.append(" AND ")
						.append("_id")
						.append(" in (")
						.append(String.valueOf(bucketId))
						.append(")");
			}

			String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", selectedMode == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status", "title");
			SQLiteDatabase db = getWritableDatabase();
			String[] whereArgs;
			// Two arguments go with the extra "userToken LIKE ?" clause added for userId 0. One
			// argument goes with the plain user filter. If these drift apart from the where
			// clause, the query fails on a bind count mismatch.
			if (userId != 0) {
				whereArgs = new String[]{String.valueOf(userId)};
			} else {
				whereArgs = new String[]{String.valueOf(userId), userToken};
			}
			Cursor cursor = db.query("Buckets", columns, whereBuilder.toString(), whereArgs, null, null, orderBy);
			return cursor;
		}

		public Cursor getTimeLineMessages(int userId, boolean cheers, boolean showOnlyMyMessages, Set<Integer> filterMessageIds, String query, int eventId, String... columns) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("(").append("full_name").append(" IS NOT NULL OR ")
					.append("last_name").append(" IS NOT NULL)")
					.append(" AND ").append("eventId")
					.append(" = ").append(eventId);
			if (!TextUtils.isEmpty(query)) {
				whereBuilder.append(" AND (").append("message").append(" LIKE ?)");
			}
			// An empty or null id set means no id filtering at all, not an empty result.
			if (filterMessageIds != null && !filterMessageIds.isEmpty()) {
				whereBuilder.append(" AND T.").append("_id")
						.append(" in (").append(TextUtils.join(", ", filterMessageIds)).append(")");
			}
			if (cheers) {
				whereBuilder.append(" AND ").append("cheers")
						.append(" = 1 ");
			}
			if (showOnlyMyMessages) {
				whereBuilder.append(" AND ").append("user_id").append(" = ").append(userId);
			}
			String orderBy = String.format("%s DESC, %s",
					"postedAt",
					MMUserModel.ORDER_BY_CURRENT_NAME);
			SQLiteDatabase db = getWritableDatabase();
			// The query argument is bound only when the LIKE clause was added. The caller must add
			// any wildcards to the query text.
			Cursor cursor = db.query(TIME_LINE_MESSAGES_TABLE, columns, whereBuilder.toString(), TextUtils.isEmpty(query) ? new String[0] : new String[]{query}, null,
					null, orderBy);
			return cursor;
		}

		public Cursor getTimeLineMessageLikes(int messageId, String... columns) {
			StringBuilder builder = new StringBuilder();
			builder.append("ItemRelations").append(" as IR LEFT JOIN ")
					.append("MMUsers").append(" as U on IR.").append("right_item_id")
					.append(" = U.").append("_id");
			String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
			// Likes are ItemRelations rows that link a message, as the left item, to users, as the
			// right item. Users without any name are excluded.
			String where = "left_action_type = 1011 AND right_action_type = 62 AND left_item_id = " + messageId
					+ " AND (full_name IS NOT NULL OR last_name IS NOT NULL)";
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(builder.toString(), columns, where, null, null, null, orderBy);
			return cursor;
		}

		public Cursor getTimeLineMessageReactions(int messageId, String... columns) {
			String orderBy = String.format("%s DESC, %s",
					"postedAt",
					MMUserModel.ORDER_BY_CURRENT_NAME);
			String where = "(full_name IS NOT NULL OR last_name IS NOT NULL) AND parent_message_id = " + messageId;
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(TIME_LINE_MESSAGE_REACTIONS_TABLE, columns, where, null, null,
					null, orderBy);
			return cursor;
		}

		public Cursor getPdfs(int id, int actionType, String... columns) {
			String orderBy = String.format("%s COLLATE LOCALIZED", "title");
			String where = "title IS NOT NULL AND itemId = " + id + " AND actionType = " + actionType;
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(PDFS_RELATIONS_TABLE, columns, where, null, null, null, orderBy);
			return cursor;
		}

		/**
		 * Returns the distinct item ids marked visible for the given action type. The set is empty
		 * when there is no match.
		 */
		public HashSet<Integer> getNearBy(int actionCode) {
			HashSet<Integer> visible = new HashSet<>();
			String where = String.format("%s = 1 AND %s = %d", "isVisible",
					"actionType", actionCode);

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query("NearBy",
					new String[]{"itemId"}, where, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						visible.add(cursor.getInt(cursor.getColumnIndex("itemId")));
					} while (cursor.moveToNext());
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			return visible;
		}

	}
}
