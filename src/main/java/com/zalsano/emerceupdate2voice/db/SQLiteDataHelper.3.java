package com.zalsano.emerceupdate2voice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Global;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Does nothing on a version change, so a schema upgrade keeps the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource conectionSource, int oldVersion, int newVersion) {
    }

    /**
     * These are FROM clauses joined in advance. Most of them LEFT JOIN a localization table on
     * owner = _id, so an item with no translations still returns one row with NULL localized
     * columns. The callers filter on language to pick the translation.
     */
    public class PreparedQueries {
        private String AUCTIONS_TABLE = String.format("%s as A LEFT JOIN %s as ALOC on A.%s = ALOC.%s " +
                "LEFT JOIN %s as E on A.%s = E.%s LEFT JOIN %s as ELOC on E.%s = ELOC.%s " +
                "LEFT JOIN %s as F on A.%s = F.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                "Auctions", "AuctionLocalization", "_id", "owner",
                "Exhibitors", "exhibitor", "_id",
                "ExhibitorLocalization", "_id", "owner",
                "Facilities", "facility", "_id",
                "FacilityLocalization", "_id", "owner");
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers",
                "MMUserLocalization", "_id", "owner",
                "MMUserRatings", "_id", "other_user");
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Locations",
                "LocationLocalization", "_id", "owner");
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");
        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Speakers",
                "SpeakerLocalization", "_id", "owner");
        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification",
                "PushNotificationsLocalization", "_id", "owner");
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Novelties", "NoveltiesLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Participants",
                "ParticipantLocalization", "_id", "owner");
        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PdfRelations", "Pdfs", "pdfId", "_id");
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", "Programs", "ProgramLocalization", "_id", "owner");
        private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
                "ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner");

        /**
         * The INNER JOIN with the item table keeps only categories that have at least one item. A
         * category appears once for each item it has, so callers need to remove duplicates.
         */
        private String CATEGORIES_EXIST_IN_TOURISTS =
                String.format("%s as C INNER JOIN %s as T on C.%s = T.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as TL on T.%s = TL.%s",
                        "categories", "TouristInfo", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "TouristicInfoLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FACILITIES =
                String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
                        "categories", "Facilities", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "FacilityLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FAQ =
                String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
                        "categories", "sections", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "SectionLocalization", "_id", "owner");
        /**
         * The sponsor is the driving table here, so sponsors without a category are kept, unlike
         * the other CATEGORIES_EXIST_IN queries.
         */
        private String CATEGORIES_EXIST_IN_SPONSORS =
                String.format("%s as S LEFT JOIN %s as C on C.%s = S.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as SL on S.%s = SL.%s",
                        "Sponsors", "categories", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "SponsorLocalization", "_id", "owner");


        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner");
        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "Facilities",
                "FacilityLocalization", "_id", "owner");
        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "sections",
                "SectionLocalization", "_id", "owner");

        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "tourist");

        private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ItemRelations", "_id", "right_item_id");
        private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ItemRelations", "_id", "left_item_id");
        private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as C on T.%s = C.%s INNER JOIN %s as CL on C.%s = CL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "categories", "category", "_id",
                "CategoryLocalization", "_id", "owner");

        private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s INNER JOIN %s as T on T.%s = P.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "program",
                "TouristInfo", "_id", "tourist");

        /**
         * The base table has no alias, so the join conditions refer to it by its full table name
         * through %1$s.
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News",
                "NewsLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s LEFT JOIN %s as F on L.%s = F.%s LEFT JOIN %s as FL on F.%s = FL.%s",
                "Locations",
                "LocationLocalization", "_id", "owner",
                "Floors", "floor", "_id",
                "FloorLocalization", "_id", "owner");

        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Buildings",
                "BuildingLocalization", "_id", "owner");

        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Floors",
                "FloorLocalization", "_id", "owner");

        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");
        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoItems",
                "VideoItemsLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "ContentPages", "ContentPageLocalization", "_id", "owner");
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist",
                "ContentListLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                "Tags",
                "TagsLocalization", "_id", "owner",
                "TagGroups", "groupId", "_id",
                "TagGroupsLocalization", "_id", "owner");


        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "LooknFeel", "LFLocalization", "_id", "owner");

        private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Polls", "PollLocalization", "_id", "owner");
        private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PollAnswers", "PollAnswerLocalization", "_id", "owner");

        /**
         * Positional indexes make the rating join match this_user to R.this_user and other_user to
         * R.other_user, so only the row for this exact pair joins. Argument %6$s is never used.
         */
        private String MATCHED_USERS_TABLE = String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
                "MMUserMatches", "MMUsers", "other_user", "_id", "MMUserRatings", "this_user", "this_user", "other_user");

        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages", "MMUsers", "user_id", "_id");

        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "Reactions", "MMUsers", "user_id", "_id");
        /**
         * The tables are not aliased, so both localization and submodule columns have to be named
         * with their table prefix when they are ambiguous.
         */
        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");
        private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");

        /**
         * Returns the floor column of the given location, or -1 when no location row has that id.
         * The cursor is closed either way.
         */
        public int getFloorIdByLocation(int locationId) {
            String selection = String.format("%s = ?", "_id");
            String[] columns = {"floor"};
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("Locations", columns, selection, new String[]{String.valueOf(locationId)}, null, null, null);

            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(cursor.getColumnIndex("floor"));
                else
                    return -1;
            } finally {
                cursor.close();
            }
        }

        /**
         * With an unknown location the lookup uses owner -1, which normally matches no row, so the
         * result is false.
         */
        public boolean isFloorLocalizedByLocationId(int locationId, String language) {
            String selection = String.format("%s = ? AND %s = ?", "owner", "language");
            String[] columns = {"localizedFloorTitle"};
            SQLiteDatabase db = getWritableDatabase();
            String[] selectionArray = {String.valueOf(getFloorIdByLocation(locationId)), language};
            Cursor cursor = db.query("FloorLocalization", columns, selection, selectionArray, null, null, null);

            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        public Cursor programsForDay(String language, int eventId, String day, boolean favorites, Boolean sessionsEnabled, Set<Integer> selectedTags, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // The SUBSTR(..., 1, 10) checks assume startTime and endTime are stored as text
            // beginning with a yyyy-MM-dd date. For day "2020-05-03", a program from 2020-05-02 to
            // 2020-05-04 matches, because the comparison is between strings.
            StringBuilder selection = new StringBuilder()
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ? and SUBSTR(")
                    .append("startTime").append(", 1, 10) <= ? and SUBSTR(")
                    .append("endTime").append(", 1, 10) >= ? and SUBSTR(")
                    .append("endTime").append(", 1, 19) != ?")
                    .append(" AND ")
                    .append("eventId").append(" = ").append(eventId);

            // With favorites set, private programs can still show up if they are marked favorite
            // or general. Otherwise only programs that are not private are listed.
            if (favorites)
                selection.append(" AND (")
                        .append("favorite").append(" = 1 OR ")
                        .append("general").append(" = 1)");
            else
                selection.append(" AND ")
                        .append("private").append(" = 0 ");

            // A null sessionsEnabled means no filter on that column, while true or false become 1
            // or 0.
            if (sessionsEnabled != null)
                selection.append(" AND ")
                        .append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
            // The tag ids are joined straight into the SQL, not bound, so the set must hold only
            // Integer values. An empty or null set adds no filter, so every program is returned
            // instead of none.
            if (selectedTags != null && !selectedTags.isEmpty())
                selection.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", selectedTags)).append(")");

            // COLLATE LOCALIZED sorts titles by the device locale, and startTime sorts first so
            // the list is in time order.
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            // Arguments bind in order: language, then day three times for the date checks, then
            // day plus " 00:00:00". A program whose end is exactly midnight of the day is left
            // out, so an item ending at 00:00:00 does not show on the day it ends.
            return db.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language, day, day, day + " 00:00:00"}, null, null, orderBy);
        }

        public Cursor programDays(String language, int eventId, boolean favorites, Boolean sessionsEnabled, Set<Integer> selectedTags, boolean concurrentProgrammes, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder selection = new StringBuilder()
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ? AND ")
                    .append("eventId").append(" = ").append(eventId);

            if (favorites)
                selection.append(" AND (")
                        .append("favorite").append(" = 1 OR ")
                        .append("general").append(" = 1)");
            else
                selection.append(" AND ").append("private").append(" = 0");

            if (sessionsEnabled != null)
                selection.append(" and ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
            if (concurrentProgrammes) {
                // Characters 12 to 19 are the time part of a "yyyy-MM-dd HH:mm:ss" value. This
                // drops programs that end exactly at midnight when concurrent programmes are on.
                selection.append(" AND ").append("SUBSTR(" + "endTime").append(", 12, 8) != '00:00:00'");
            }
            if (selectedTags != null && !selectedTags.isEmpty()) {
                selection.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", selectedTags)).append(")");
            }
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return db.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language}, null, null, orderBy);
        }

        public Cursor searchPrograms(String language, int eventId, String query, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            StringBuilder selection = new StringBuilder()
                    .append("language").append(" = ? AND (")
                    .append("localizedProgramsFullDescription").append(" LIKE ? OR  ")
                    .append("localizedProgramsTitle").append(" LIKE ?)")
                    .append(" AND ").append("private").append(" = 0")
                    .append(" AND ").append("eventId").append(" = ").append(eventId);

            // The query string is bound as given, so the caller has to add any % wildcards for
            // LIKE to match partial text. Unlike the day queries, this one does not require a
            // non-null localized title.
            return db.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language, query, query}, null, null, orderBy);
        }

    }

    public void deleteNotificationsForUser() {
        String whereClause = String.format("%s = 1", "is_for_user");
        getWritableDatabase().delete("PushNotification", whereClause, null);
    }

    /**
     * The ids and the column name are put into the SQL as they are. The ids must be a
     * comma-separated list, and an empty list gives "in ()", which SQLite reads as matching
     * nothing.
     */
    public void deleteItems(String ids, String table, String where) {
        String whereClause = String.format("%s in (%s)", where, ids);
        getWritableDatabase().delete(table, whereClause, null);
    }


    public void deleteLocalizationsItems(String ids, int actionType) {
        String whereClause = String.format("%s in (%s) AND %s = %d", "itemId", ids, "actionType", actionType);
        getWritableDatabase().delete("Localizations", whereClause, null);
    }

    public void deleteTagsRelations(String ids, int actiontype) {
        String whereClause = String.format("%s in (%s) AND %s = %s", "itemId",
                ids, "actionType", actiontype);
        getWritableDatabase().delete("TagsRelations", whereClause, null);
    }

    /**
     * When both action types are the same, a relation can point at an item from either side, so
     * rows are deleted where the ids appear as the right item and also where they appear as the
     * left item. With different types, deleteLeftItems picks the one side to match.
     */
    public void deleteItemRelations(int leftActionType, int rightActionType, String ids, boolean deleteLeftItems) {
        if (leftActionType == rightActionType) {
            String whereClause = String.format("%s in (%s) AND %s = %s AND %s = %s", "right_item_id",
                    ids, "left_action_type", leftActionType, "right_action_type", rightActionType);
            getWritableDatabase().delete("ItemRelations", whereClause, null);

            whereClause = String.format("%s in (%s) AND %s = %s AND %s = %s", "left_item_id",
                    ids, "left_action_type", leftActionType, "right_action_type", rightActionType);
            getWritableDatabase().delete("ItemRelations", whereClause, null);
        } else {
            String where = deleteLeftItems ? "left_item_id" : "right_item_id";
            String whereClause = String.format("%s in (%s) AND %s = %s AND %s = %s", where, ids, "left_action_type", leftActionType, "right_action_type", rightActionType);
            getWritableDatabase().delete("ItemRelations", whereClause, null);
        }
    }

    public void readAllInvitations() {
        SQLiteDatabase db = getWritableDatabase();
        // Clears the new flag on every invitation row no matter who the user is, unlike
        // readAllMatches, which is limited to one user.
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations", "is_new", 0));
    }

    public int getAllNotReadInvitations(String userId, int type) {
        Cursor cursor = null;
        try {
            PreparedQueries pq = getPreparedQueries();
            cursor = pq.getInvitations(userId, -1, type, true);
            // A cursor with no rows gives 0 through the fallback after the finally block, and the
            // cursor is closed on both paths.
            if (cursor.moveToFirst())
                return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public int getAllNotReadMatches(int userId) {
        try {
            return getMMUserMatchesDAO().queryBuilder().where()
                    .eq("this_user", userId)
                    .and()
                    .eq("is_new", true)
                    .query().size();
        } catch (Exception e) {
            return 0;
        }
    }

    public void readAllMatches(int userId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", "MMUserMatches", "is_new", 0, "this_user", userId));
    }

    public void clearSelectedTags(int owner, int eventId) {
        // When there is no owner but there is an event, all saved tags of the event are deleted at
        // once. Otherwise each preselected tag is saved again as unselected, one by one.
        if (owner == 0 && eventId != 0) {
            getWritableDatabase().delete("SavedTags", "eventId" + " = " + eventId, null);
        } else {
            // The tags come back already in the current language, taken from
            // Global.currentLanguage.
            Set<Integer> preselectedTags = getPreparedQueries().tagsByActionType(owner, null, null, eventId, Global.currentLanguage, false, false, false, null, null);
            for (Integer tagId : preselectedTags) {
                getPreparedQueries().saveTag(tagId, owner, eventId, false);
            }
        }
    }

    public void deleteSavedTags(int actionType) {
        getWritableDatabase().delete("SavedTags", "actionType" + " = " + actionType, null);
    }

    public String getConfigValue(String key) {
        Cursor cursor = null;
        try {
            String selection = "key" + " = ? ";
            String[] selectionArgs = {key};

            cursor = getWritableDatabase().query("Config", null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndex("value"));
            else
                return null;
        } finally {
            // Closing only an open cursor lets the finally block run even if the query threw and
            // cursor stayed null.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Deletes all config entries except timestamps, version markers and chat state.
     */
    public void deleteConfig() {
        // IS NOT is used rather than != so that a row with a NULL key is also deleted. A plain !=
        // would give NULL for that row and keep it.
        String whereClause = new StringBuilder()
                .append("key").append(" IS NOT '").append("config_timestamp").append("' AND ")
                .append("key").append(" IS NOT '").append("lf_timestamp").append("' AND ")
                .append("key").append(" IS NOT '").append("users_timestamp").append("' AND ")
                .append("key").append(" IS NOT '").append("teams_timestamp").append("' AND ")
                .append("key").append(" IS NOT '").append("notifications_timestamp").append("' AND ")
                .append("key").append(" IS NOT '").append("user_notification_timestamp").append("' AND ")
                .append("key").append(" IS NOT '").append("curVersion").append("' AND ")
                .append("key").append(" IS NOT '").append("curVersionEvents").append("' AND ")
                .append("key").append(" IS NOT '").append("unreadChats").append("' AND ")
                .append("key").append(" IS NOT '").append("lastChatId").append("'")
                .toString();
        getWritableDatabase().delete("Config", whereClause, null);
    }

}
