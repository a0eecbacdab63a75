package com.zalsano.emerceupdate2voice.db;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import com.zalsano.emerceupdate2voice.fragments.EventsListFragment;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.tasks.DeleteEventTask;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public class PreparedQueries {
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user");

        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s",
                "Programs", "ProgramLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "ContentPages", "ContentPageLocalization", "_id", "owner");

        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "LooknFeel", "LFLocalization", "_id", "owner");

        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages", "MMUsers", "user_id", "_id");

        /**
         * Returns the ids of items whose tags in the given group produce exactly groupSize
         * tag-group rows. appFuncId 62 selects networking users and 66 selects timeline messages.
         * With any other value, table stays null and the query receives a null table.
         */
        public HashSet<Integer> getItemsWithGroupTags(int appFuncId, String group, int groupSize) {
            String table = null, where = null;
            StringBuilder sb = new StringBuilder();
            switch (appFuncId) {
                case 62:
                    table = NETWORKING_USERS;
                    where = "L._id";
                    sb.append('(');
                    sb.append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL) AND ");
                    sb.append("hidden").append(" = 0");
                    break;

                case 66:
                    table = TIME_LINE_MESSAGES_TABLE;
                    where = "T._id";
                    sb.append('(');
                    sb.append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
                    break;
            }

            HashSet<Integer> result = new HashSet<>();

            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(table, new String[]{where},
                        sb.toString(), null, null, null, null);

                int index;
                int id;
                if (cursor.moveToFirst()) {
                    do {
                        index = cursor.getColumnIndex(where);
                        id = cursor.getInt(index);

                        // This runs one tag lookup and one tag-group query per row, so the cost
                        // grows with the number of items. The groups cursor is never closed here.
                        HashSet<Integer> tags = getTagsIdsForItem(group, id, appFuncId, false, -1, false);
                        Cursor groups = SQLiteDataHelper.this.getPreparedQueries().getTagGroups(group, tags,
                                appFuncId == 62, appFuncId == 66);

                        // An item is kept only when the count is exactly equal. With more or fewer
                        // matching groups, the item is dropped.
                        if (groups.getCount() == groupSize) {
                            result.add(id);
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * Returns enabled home buttons of type 401 whose version is at most "1.0" for the
         * language, ordered by sequence. The version comparison binds a string, so SQLite may
         * compare it as text.
         */
        public Cursor getHomeButtonsIds(String language, String... what) {
            String selection = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?", "type", "enabled",
                    "version", "language");
            String orderBy = String.format("%s", "sequence");

            return getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, what, selection, new String[]{String.valueOf(401), "1.0", language},
                            null, null, orderBy);
        }

        /**
         * A null or empty id set returns every button for the language. The ids are joined
         * directly into an IN list, which is valid because they are Integers.
         */
        public Cursor getLFButtons(String language, Set<Integer> ids, String... what) {
            StringBuilder selection = new StringBuilder();
            selection.append("language").append(" = ?");

            if (ids != null && !ids.isEmpty()) {
                selection.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            String orderBy = String.format("%s", "sequence");

            return getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, what, selection.toString(), new String[]{language},
                            null, null, orderBy);
        }

        /**
         * Returns -1 when no row exists or when the stored color does not parse, for example when
         * it is null or malformed. Any exception, not only a parse failure, leads to -1.
         */
        public int getLFColor(String realOwner, int type) {
            String selection = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = getWritableDatabase().query("LFColor", new String[]{"color"}, selection,
                    new String[]{realOwner, String.valueOf(type)}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("color");
                    String colorStr = cursor.getString(index);
                    return Color.parseColor(colorStr);
                }
            } catch (Exception e) {
                return -1;
            } finally {
                cursor.close();
            }

            return -1;
        }

        /**
         * Returns an empty string when no parameter row exists, so callers cannot tell a missing
         * row from an empty parameter.
         */
        public String getLFParameter(String realOwner, int type) {
            String selection = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = getWritableDatabase().query("LooknFeelParameters", new String[]{"parameter"}, selection,
                    new String[]{realOwner, String.valueOf(type)}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("parameter");
                    return cursor.getString(index);
                }
            } finally {
                cursor.close();
            }

            return "";
        }

        /**
         * Each density maps to its own image column. Returns 0 when no row matches the owner and
         * type.
         */
        public int getLFImage(String realOwner, int type, LFUtils.Dpi density) {
            String column = "";
            switch (density) {
                case MDPI:
                    column = "imageMdpi";
                    break;
                case HDPI:
                    column = "imageHdpi";
                    break;
                case XHDPI:
                    column = "imageXHdpi";
                    break;
                case XXHDPI:
                    column = "imageXXHdpi";
                    break;
            }

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = getWritableDatabase().query("LFImage", new String[]{column}, selection,
                    new String[]{realOwner, String.valueOf(type)}, null, null, null);

            int image;
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(column);
                    image = cursor.getInt(index);
                } else {
                    image = 0;
                }
            } finally {
                cursor.close();
            }

            return image;
        }

        /**
         * Returns false only when the image is still referenced in AlbumsImages and
         * DeleteEventTask.shouldWeRemoveImage agrees. In every other case the image is treated as
         * needing download.
         */
        public boolean needToDownloadImage(int imageId, SQLiteDataHelper dataHelper) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query("AlbumsImages", new String[]{"_id"},
                        "image" + " = " + imageId, null, null, null, null);

                if (cursor.moveToFirst() && DeleteEventTask.shouldWeRemoveImage(imageId, dataHelper)) {
                    return false;
                } else {
                    return true;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * A missing row counts as public (true), which differs from isModuleEnabled, where a
         * missing row counts as disabled.
         */
        public boolean isModulePublic(String language, int action) {
            String selection = String.format("%s = ? AND %s = %d", "language", "actionType", action);
            Cursor cursor = getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, new String[]{"isPublic"}, selection, new String[]{language},
                            null, null, null);

            boolean result = true;
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex("isPublic")) == 1;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * Reads the first LooknFeel row with this action type, without filtering by language.
         */
        public boolean isModuleEnabled(int action) {
            String selection = String.format("%s = %d", "actionType", action);
            Cursor cursor = getWritableDatabase()
                    .query("LooknFeel", new String[]{"enabled"}, selection, null,
                            null, null, null);

            boolean result = true;
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
                } else {
                    // No row for this action type: the module counts as disabled
                    result = false;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * Returns true when any Contentlist row has content equal to the id.
         */
        public boolean isContentListContains(int eventId) {
            String selection = String.format("%s = %d", "content", eventId);
            Cursor cursor = getWritableDatabase()
                    .query("Contentlist", new String[]{"_id"}, selection, null,
                            null, null, null);

            try {
                return cursor.moveToFirst();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public Cursor getEvents(String language, EventsListFragment.Mode mode,
                                Set<Integer> eventIds, Set<Integer> contentIds,
                                String[] columns) {

            // The language value is spliced into the join conditions inside single quotes rather
            // than bound, so a language string containing a quote changes the SQL.
            String events = String.format("%s as E LEFT JOIN %s as EL on (E.%s = EL.%s AND EL.%s = '%s') " +
                            "LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on (C.%s = CL.%s AND CL.%s = '%s') " +
                            "LEFT JOIN %s as EI on E.%s = EI.%s LEFT JOIN %s as CI on C.%s = CI.%s",
                    "PublicEvents", "EventLocalization", "_id", "owner", "language", language,
                    "ContentPages", "_id", "eventId", "ContentPageLocalization", "_id",
                    "owner", "language", language,
                    "images", "image", "_id", "images", "image", "_id");

            String now = DateUtils.getNow();
            StringBuilder selection = new StringBuilder();
            selection.append("((EL.").append("localizedPublicEventTitle").append(" IS NOT NULL AND EL.").append("language").append(" = '").append(language).append("')");
            selection.append(" OR ");
            selection.append("(CL.").append("localizedContentPageTitle").append(" IS NOT NULL AND CL.").append("language").append(" = '").append(language).append("')) AND ");
            selection.append("(E.").append("startTime").append(" IS NOT NULL OR C.").append("startTime").append(" IS NOT NULL)");

            if (mode != null) {
                switch (mode) {
                    case FAVORITES:
                        selection.append(" AND (").append("isDownload").append(" = 1 OR ").append("favorite").append(" = 1)");
                        break;

                    case PAST:
                        // SUBSTR(...,1,16) keeps only the first 16 characters of the stored end
                        // time, so it compares as text against the value from DateUtils.getNow().
                        // Both sides must use the same leading layout for "<" and ">=" to order
                        // correctly.
                        selection.append(" AND (SUBSTR(E.").append("endTime").append(",1,16) < ? OR ");
                        selection.append("SUBSTR(C.").append("endTime").append(",1,16) < ?) AND ");
                        selection.append("isPublic").append(" = 1");
                        break;

                    case FILTERS:
                        // An event with no end time counts as current here, but a content page
                        // with a null end time does not pass this branch.
                        selection.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR ");
                        selection.append("(SUBSTR(C.").append("endTime").append(",1,16) >= ?))");
                        break;

                    case FULL:
                        selection.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR ");
                        selection.append("(SUBSTR(C.").append("endTime").append(",1,16) >= ?)) AND ");
                        selection.append("isPublic").append(" = 1");
                        break;
                }
            }

            // When both id sets are given, a row matches if either its event id or its content id
            // is listed. When only one set is given, that set alone restricts the rows. A null or
            // empty set adds no restriction.
            if (eventIds != null && !eventIds.isEmpty() && contentIds != null && !contentIds.isEmpty()) {
                selection.append(" AND (E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                selection.append(" OR C.").append("_id").append(" in (").append(TextUtils.join(", ", contentIds)).append("))");

            } else {
                if (eventIds != null && !eventIds.isEmpty()) {
                    selection.append(" AND E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                }

                if (contentIds != null && !contentIds.isEmpty()) {
                    selection.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", contentIds)).append(")");
                }
            }

            String combinedStartField = "E.startTime";
            String combinedEndField = "E.endTime";
            String combinedTitleField = "EL.localizedPublicEventTitle";
            String combinedStartFieldContentPages = "C.startTime";

            String combinedEndFieldContentPages = "C.endTime";
            String combinedTitleFieldContentPages = "CL.localizedContentPageTitle";
            String sort = "DESC";

            // Sort keys fall back from the public event column to the content page column when the
            // first is null or empty: start time, then end time, then title with LOCALIZED
            // collation. Only PAST sorts the times descending, so past items show newest first;
            // every other mode sorts them ascending.
            String orderBy = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN " +
                            "(%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') " +
                            "THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') " +
                            "THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)",
                    combinedStartField, combinedEndField, combinedTitleField,
                    combinedStartFieldContentPages, combinedEndFieldContentPages,
                    combinedTitleFieldContentPages, mode == EventsListFragment.Mode.PAST ? sort : "");

            if (mode != null && mode == EventsListFragment.Mode.FAVORITES) {
                orderBy = String.format("%s DESC, %s",
                        "isDownload", orderBy);
            }

            // The two "?" placeholders exist only in PAST, FILTERS and FULL, and each takes the
            // current time. FAVORITES and a null mode add none, so they pass null arguments.
            // Grouping by E._id collapses the duplicate rows that the one-to-many joins produce.
            return getWritableDatabase()
                    .query(events, columns, selection.toString(), mode != null && mode != EventsListFragment.Mode.FAVORITES ? new String[]{now, now} : null,
                            "E._id", null, orderBy);
        }

        /**
         * Public events use their own action bar color. Otherwise the color comes from the first
         * content page for the event. Returns 0 when neither is found, and an unparsable color
         * string makes Color.parseColor throw.
         */
        public int getEventActionBarColor(int eventId) {
            EventModel event = getEventsDAO().queryForId(eventId);
            if (event != null) {
                if (event.isPublic()) {
                    return Color.parseColor(event.getActionBarColor());
                } else {
                    List<ContentPageModel> pages = getContentPagesDAO()
                            .queryForEq("eventId", eventId);

                    if (pages.size() != 0) {
                        return Color.parseColor(pages.get(0).getActionBarColor());
                    }
                }
            }

            return 0;
        }

        /**
         * The event is available if a content page or a public event for it has a localized title
         * in the language.
         */
        public boolean isEventAvailable(String language, int eventId) {
            final String events = String.format("%s as E LEFT JOIN %s as EL on (E.%s = EL.%s AND EL.%s = '%s') " +
                            "LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on (C.%s = CL.%s AND CL.%s = '%s') " +
                            "LEFT JOIN %s as EI on E.%s = EI.%s LEFT JOIN %s as CI on C.%s = CI.%s",
                    "PublicEvents", "EventLocalization", "_id", "owner", "language", language,
                    "ContentPages", "_id", "eventId", "ContentPageLocalization", "_id",
                    "owner", "language", language,
                    "images", "image", "_id", "images", "image", "_id");

            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"},
                        String.format("%s IS NOT NULL AND %s = ? AND %s = ?",
                                "localizedContentPageTitle", "language", "eventId"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);
                // The first cursor is closed before the variable is reused. Otherwise it would
                // leak, because the finally block closes only the second cursor.
                boolean pages = cursor.moveToFirst();
                cursor.close();

                cursor = getWritableDatabase().query(events, new String[]{"E._id"},
                        String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND CL.%s = ?)) AND E.%s = ?",
                                "localizedPublicEventTitle", "language", "localizedContentPageTitle", "language", "_id"),
                        new String[]{language, language, String.valueOf(eventId)}, null, null, null);
                boolean ev = cursor.moveToFirst();

                return pages || ev;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * The id is formatted into the WHERE clause, and all push notifications for the event are
         * deleted.
         */
        public void deleteNotificationsForEvent(int eventId) {
            String where = String.format("%s = %s", "eventId", eventId);
            getWritableDatabase().delete("PushNotification", where, null);
        }

        /**
         * These helpers return open cursors. The caller must close them.
         */
        public Cursor allProgramForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query(PROGRAMS_TABLE, what, where, null, null, null, null);
        }

        public Cursor allExhibitorsForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("Exhibitors", what, where, null, null, null, null);
        }

        public Cursor allSpeakersForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("Speakers", what, where, null, null, null, null);
        }

        public Cursor allNewsForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("News", what, where, null, null, null, null);
        }

        public Cursor allTimeLineMessagesForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("TimeLineMessages", what, where, null, null, null, null);
        }

        public Cursor allParticipantsForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("Participants", what, where, null, null, null, null);
        }

        public Cursor allMyContentForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("MyContent", what, where, null, null, null, null);
        }

        public Cursor allContentPageForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("ContentPages", what, where, null, null, null, null);
        }

        public Cursor allContentListForEvent(int eventId, String... what) {
            // The id is quoted here, so the match relies on SQLite type affinity to compare it
            // with the stored column.
            String selection = String.format("%s = '%s'", "eventId", eventId);
            return getWritableDatabase()
                    .query("Contentlist", what, selection, null, null, null, null);
        }

        public Cursor allPollsForEvent(int eventId, String... what) {
            String selection = String.format("%s = '%s'", "eventId", eventId);
            return getWritableDatabase()
                    .query("Polls", what, selection, null, null, null, null);
        }

        /**
         * Returns true when no row in the given table references the image. The table name is
         * inserted directly into the query, so it must be a known table name.
         */
        public boolean shouldWeRemoveImage(String table, int imageId) {
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query(table, new String[]{"image"}, selection, null, null, null, null);

            try {
                if (cursor.getCount() == 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }

            return false;
        }

        /**
         * Same check as shouldWeRemoveImage, fixed to the Albums table.
         */
        public boolean shouldWeRemoveAlbumImage(int imageId) {
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query("Albums", new String[]{"image"}, selection, null, null, null, null);

            try {
                if (cursor.getCount() == 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }

            return false;
        }

    } //end of inner class PreparedQueries

}
