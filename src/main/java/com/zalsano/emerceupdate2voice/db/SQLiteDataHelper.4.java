package com.zalsano.emerceupdate2voice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Builds the raw SQL for list screens on the enclosing helper's database. Clauses that name a
     * table alias (S, P, I, ILOC, LLOC and so on) only work with the FROM string built in the same
     * method, so a join and its filter must change together.
     */
    public class PreparedQueries {
        private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
                "ProgramSession", "Programs", "session", "_id",
                "ProgramLocalization", "_id", "owner");

        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Speakers", "SpeakerLocalization", "_id", "owner");

        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification", "PushNotificationsLocalization", "_id",
                "owner");

        /**
         * Returns cursor with all the sessions for the specified program.
         * The column for the session title is named "localizedProgramsTitle".
         *
         * @param language  is necessary to choose the correct language of the session.
         * @param programId of the program and its sessions.
         * @param columns   for the session model.
         * @return cursor object.
         */
        public Cursor getProgramSessions(String language, int programId, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ")
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("program").append(" = ? AND (")
                    .append("private").append(" = 0 OR ")
                    .append("favorite").append(" = 1)");
            // CAST(title AS int) reads only the leading digits, so "2 Opening" sorts before "10
            // Panel". Titles without leading digits cast to 0, group together, and then fall back
            // to localized text order.
            String orderBy = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED",
                    "startTime", "localizedProgramsTitle");
            // The writable database is opened even though this only reads. The returned cursor
            // must be closed by the caller.
            SQLiteDatabase db = getWritableDatabase();
            return db.query(SESSIONS_TABLE, columns, where.toString(),
                    new String[]{language, String.valueOf(programId)}, null, null, orderBy);
        }

        /**
         * Returns name of the location of the schedule with the specified id.
         *
         * @param language   is necessary to define the language of the location.
         * @param scheduleId is the schedule id to define the schedule.
         * @return localized location title, or null if there is none.
         */
        public String getLocationNameForSchedules(String language, int scheduleId) {
            String table = String.format("%s AS S LEFT JOIN %s AS L on S.%s = L.%s LEFT JOIN %s as F on F.%s = L.%s LEFT JOIN %s as LLOC on L.%s = LLOC.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                    "Programs", "Locations", "locationId", "_id", "Floors",
                    "_id", "floor", "LocationLocalization", "_id", "owner",
                    "FloorLocalization", "_id", "owner");
            // Both the location and the floor localization must exist in the language; if either
            // is missing, no row matches and null is returned. Floors with overview = 1 are
            // excluded.
            StringBuilder where = new StringBuilder();
            where.append("LLOC.").append("language").append(" = ? AND ")
                    .append("FLOC.").append("language").append(" = ? AND ")
                    .append("S.").append("_id").append(" = ? AND ")
                    .append("F.").append("overview").append(" = 0");
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table, new String[]{"localizedLocationTitle"},
                    where.toString(), new String[]{language, language, String.valueOf(scheduleId)}, null, null, null);
            try {
                // Only the first matching row is used if several locations match.
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("localizedLocationTitle"));
                } else {
                    return null;
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns cursor with the push notification objects.
         * language, event id and fiels for projection are necessary.
         *
         * @param language      is necessary to define language of the localization field.
         * @param manualSortIds is a collection. If it is not empty only these ids are selected.
         * @param entityId      is the event id. When it is not 0 the notifications of this event are
         *                      returned together with the common ones, otherwise only the common ones.
         * @param columns       for the item model.
         * @return cursor with push notification objects.
         */
        public Cursor getPushNotifications(String language, Set<Integer> manualSortIds, int entityId, String... columns) {
            StringBuilder select = new StringBuilder();
            // A row with a non-null title passes in any language. Otherwise it needs a localized
            // title in the requested language. This is the only "?" in the query, so one argument
            // is bound.
            select.append("(").append("title").append(" IS NOT NULL OR(")
                    .append("localizedTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?))");

            // entityId is an int written directly into the SQL. Common notifications have eventId
            // 0 and are included in both branches.
            if (entityId != 0) {
                select.append(" AND (").append("eventId")
                        .append(" = ").append(entityId).append(" OR ")
                        .append("eventId").append(" = 0)");
            } else {
                select.append(" AND ")
                        .append("eventId").append(" = 0");
            }

            // The ids are Integers joined as "1, 5, 7", so no quoting is needed. A null or empty
            // set adds no filter, rather than an empty IN that would match nothing.
            if (manualSortIds != null && !manualSortIds.isEmpty()) {
                select.append(" AND ")
                        .append("_id").append(" in (")
                        .append(TextUtils.join(", ", manualSortIds)).append(")");
            }

            SQLiteDatabase db = getWritableDatabase();
            return db.query(NOTIFICATIONS_TABLE, columns, select.toString(),
                    new String[]{language}, null, null, "push_timestamp DESC");
        }

        /**
         * Returns cursor with the exhibitor objects.
         * language, event id and fiels for projection are necessary.
         *
         * @param language         is necessary to define language of the localization field.
         * @param eventId          is used to filter the exhibitors when no ids are given.
         * @param onlyFavorites    is a flag to filter the result. If it is true only favorites return.
         * @param manualSortIds    is a collection. If it is not empty it will be set id the select statement.
         * @param searchString     is necessary to make serach.
         * @param includeRelations is a flag to define if it is necessary to make join with the locations table and floor table.
         * @param columns          is necessary to specify columns for result.
         * @return cursor with exhibitor objects.
         */
        public Cursor getExhibitors(String language, int eventId, boolean onlyFavorites, Set<Integer> manualSortIds,
                                    String searchString, boolean includeRelations, String... columns) {
            StringBuilder table = new StringBuilder();
            StringBuilder orderBy = new StringBuilder();
            StringBuilder selection = new StringBuilder();
            // The ILOC prefix is needed only when the relation joins are present, because several
            // joined tables then have title and language columns.
            selection.append(includeRelations ? "ILOC." : "").append("title").append(" IS NOT NULL AND ")
                    .append(includeRelations ? "ILOC." : "").append("language").append(" = ?");

            if (onlyFavorites) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }

            // With explicit ids the event filter is skipped, so listed exhibitors from any event
            // are returned.
            if (manualSortIds != null && !manualSortIds.isEmpty()) {
                selection.append(" AND ").append(includeRelations ? "I." : "")
                        .append("_id").append(" in (").append(TextUtils.join(", ", manualSortIds)).append(")");
            } else {
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            if (!TextUtils.isEmpty(searchString)) {
                selection.append(" AND (").append("title").append(" like ? OR ")
                        .append("localizedExhibitorBriefDescription").append(" like ? OR ")
                        .append("localizedExhibitorFullDescription").append(" like ?)");
            }

            if (includeRelations) {
                table.append("Exhibitors").append(" AS I")
                        .append(" LEFT JOIN ").append("ExhibitorLocalization").append(" AS ILOC ON I.").append("_id")
                        .append(" = ILOC.").append("owner")
                        .append(" LEFT JOIN ").append("ItemRelations").append(" AS R")
                        .append(" ON (I.").append("_id")
                        .append(" = R.").append("left_item_id")
                        .append(" AND ").append("left_action_type")
                        .append(" = ").append(2)
                        .append(" AND ").append("right_action_type")
                        .append(" = ").append(3).append(")")
                        .append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id")
                        .append(" = R.").append("right_item_id")
                        .append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id")
                        .append(" = L.").append("floor")
                        .append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.")
                        .append("owner").append(" = L.").append("_id")
                        .append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.")
                        .append("owner").append(" = F.").append("_id");
                // Both branches are needed because of the LEFT JOINs. An exhibitor with no
                // location has a NULL LLOC.language and is kept by the second branch. One with a
                // location must have its localization in the requested language, which stops a
                // single location from producing one row per language.
                selection.append(" AND ((").append("localizedLocationTitle")
                        .append(" IS NOT NULL AND LLOC.").append("language")
                        .append(" = '").append(language).append("') OR LLOC.").append("language").append(" IS NULL)")
                        .append(" AND ((").append("localizedFloorTitle")
                        .append(" IS NOT NULL AND FLOC.").append("language")
                        .append(" = '").append(language).append("') OR FLOC.").append("language").append(" IS NULL)");
                // "X IS NULL" evaluates to 0 or 1, so rows with a value sort before rows without
                // one. The CASE sorts a location title holding any letter as text and one without
                // letters as a number, so "9" comes before "10". SQLite sorts integers before
                // text, so all numeric titles come before the lettered ones.
                orderBy.append("locations_order").append(" IS NULL, ")
                        .append("locations_order").append(", ")
                        .append("localizedFloorTitle").append(" IS NULL, ")
                        .append("localizedLocationTitle").append(" IS NULL, ")
                        .append("CASE WHEN (").append("localizedLocationTitle")
                        .append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                        .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ")
                        .append("title").append(" COLLATE LOCALIZED");
            } else {
                table.append("Exhibitors").append(" AS L")
                        .append(" LEFT JOIN ").append("ExhibitorLocalization").append(" AS R ON L.").append("_id")
                        .append(" = R.").append("owner");
                orderBy.append("title").append(" COLLATE LOCALIZED");
            }

            // Selection arguments bind to the "?" marks in the order they appear: the language
            // mark always comes first and the three search marks last. The search string is bound
            // as given, so a caller wanting a partial match must include the LIKE wildcards;
            // without them LIKE matches the whole value, ignoring case for ASCII only.
            String[] where = TextUtils.isEmpty(searchString) ?
                    new String[]{language} : new String[]{language, searchString, searchString, searchString};
            SQLiteDatabase db = getWritableDatabase();
            return db.query(table.toString(), columns, selection.toString(), where, null, null, orderBy.toString());
        }

        /**
         * Gives cursor with the categories of the sponsors.
         * The language, the container of the ids of the sponsors,
         * the string with searching query and the set of the columns are necessary.
         * Each returned row has the category id and the category logo before the given columns.
         *
         * @param language     language for category and sponsor objects.
         * @param manualSortId container of the id of the sponsors.
         * @param select       string with searching query.
         * @param columns      set of the fields to return.
         * @return cursor object with predefined fields.
         */
        public Cursor categoriesInSponsors(String language, Set<Integer> manualSortId, String select, String[] columns) {
            StringBuilder where = new StringBuilder();
            where.append("((CL.").append("localizedCategoryTitle").append(" IS NOT NULL AND ")
                    .append("CL.").append("language").append(" = ?)")
                    .append(" OR CL.").append("language").append(" IS NULL)")
                    .append(" AND ").append("SL.").append("localizedSponsorTitle")
                    .append(" IS NOT NULL AND ")
                    .append("SL.").append("language").append(" = ?")
                    .append(" AND ").append("inList").append(" = 1");

            if (manualSortId != null && !manualSortId.isEmpty()) {
                where.append(" AND S.").append("_id")
                        .append(" in (").append(TextUtils.join(", ", manualSortId)).append(")");
            }

            if (!TextUtils.isEmpty(select)) {
                where.append(" AND (").append("localizedSponsorTitle")
                        .append(" like ? OR ")
                        .append("localizedSponsorBriefDescription")
                        .append(" like ? OR ")
                        .append("localizedSponsorFullDescription")
                        .append(" like ?)");
            }

            ArrayList<String> listColumns = new ArrayList<>();
            listColumns.add("C._id");
            // The category id and logo come before the caller's columns, so they are always at
            // indexes 0 and 1 of the cursor.
            listColumns.add("C.image as category_logo");
            listColumns.addAll(Arrays.asList(columns));

            String[] categoryColumns = listColumns.toArray(new String[listColumns.size()]);
            String orderBy = String.format("C.%s IS NULL,C.%s, %s COLLATE LOCALIZED",
                    "sequence", "sequence",
                    "localizedCategoryTitle");
            SQLiteDatabase db = getWritableDatabase();
            // Language is bound twice: once for the category localization and once for the sponsor
            // localization. The search marks follow.
            String[] where1 = TextUtils.isEmpty(select) ? new String[]{language, language} : new String[]{language, language, select, select, select};
            // Grouping by C._id returns each category once, however many matching sponsors it has.
            return db.query(CATEGORIES_EXIST_IN_SPONSORS, categoryColumns, where.toString(),
                    where1, "C._id", null, orderBy);
        }

        /**
         * Returns cursor with the sponsors objects.
         * language, category id, manual sort id, search string  and set of the columns
         * are necessary to make search query.
         *
         * @param language     is necessary to define language of the localization field.
         * @param categoryId   is the category of the sponsors. If it is not 0 the
         *                     category localization is required as well.
         * @param manualSortId is a collection. If it is not empty it will be set id the
         *                     select statement.
         * @param select       is the string for searching.
         * @param hasRelations is a flag to define if it is necessary to make join with the locations table and floor table.
         * @param columns      is necessary to specify columns for result.
         * @return cursor with sponsors objects.
         */
        public Cursor getSponsors(String language, int categoryId, Set<Integer> manualSortId, String select, boolean hasRelations, String... columns) {
            StringBuilder table = new StringBuilder();
            StringBuilder orderBy = new StringBuilder();
            StringBuilder selection = new StringBuilder();
            selection.append(hasRelations ? "ILOC." : "").append("localizedSponsorTitle").append(" IS NOT NULL AND ")
                    .append((hasRelations ? "ILOC." : "R.")).append("language").append(" = ? AND ")
                    .append("inList").append(" = 1 AND ").append("category").append(" = ").append(categoryId);

            if (manualSortId != null && !manualSortId.isEmpty()) {
                selection.append(" AND ").append((hasRelations ? "I." : "L.")).append("_id")
                        .append(" in (").append(TextUtils.join(", ", manualSortId)).append(")");
            }

            if (!TextUtils.isEmpty(select)) {
                selection.append(" AND (").append("localizedSponsorTitle").append(" like ? OR ")
                        .append("localizedSponsorBriefDescription").append(" like ? OR ")
                        .append("localizedSponsorFullDescription").append(" like ?)");
            }

            if (hasRelations) {
                table.append("Sponsors").append(" AS I")
                        .append(" LEFT JOIN ").append("SponsorLocalization").append(" AS ILOC ON I.").append("_id")
                        .append(" = ILOC.").append("owner")
                        .append(" LEFT JOIN ").append("ItemRelations").append(" AS R")
                        .append(" ON I.").append("_id")
                        .append(" = R.").append("left_item_id")
                        .append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id")
                        .append(" = R.").append("right_item_id")
                        .append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id")
                        .append(" = L.").append("floor")
                        .append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.")
                        .append("owner").append(" = L.").append("_id")
                        .append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.")
                        .append("owner").append(" = F.").append("_id");
                // The "IS NULL" branches keep sponsors that have no ItemRelations row. Without
                // them the outer join would act like an inner join and drop those sponsors.
                selection.append(" AND (").append("left_action_type").append(" = ").append(6)
                        .append(" OR ").append("left_action_type").append(" IS NULL)")
                        .append(" AND (").append("right_action_type").append(" = ").append(3)
                        .append(" OR ").append("right_action_type").append(" IS NULL)")
                        .append(" AND ((").append("localizedLocationTitle")
                        .append(" IS NOT NULL AND LLOC.").append("language")
                        .append(" = '").append(language).append("') OR LLOC.").append("language")
                        .append(" IS NULL)")
                        .append(" AND ((").append("localizedFloorTitle")
                        .append(" IS NOT NULL AND FLOC.").append("language")
                        .append(" = '").append(language).append("') OR FLOC.").append("language")
                        .append(" IS NULL)");
                // Same ordering as for exhibitors: rows with a locations_order first, then floors
                // and locations present before missing ones, numeric location titles by value, and
                // finally the sponsor title.
                orderBy.append("locations_order").append(" IS NULL, ")
                        .append("locations_order").append(", ")
                        .append("localizedFloorTitle").append(" IS NULL, ")
                        .append("localizedLocationTitle").append(" IS NULL, ")
                        .append("CASE WHEN (").append("localizedLocationTitle")
                        .append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                        .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ")
                        .append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            } else {
                table.append("Sponsors").append(" AS L LEFT JOIN ").append("SponsorLocalization")
                        .append(" AS R ON L.").append("_id").append(" = R.").append("owner");
                orderBy.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            }

            // The join key "category" is left unqualified, so it must resolve to a single column
            // among the tables joined above. A category localization is then required in the
            // requested language.
            if (categoryId != 0) {
                table.append(" LEFT JOIN ").append("CategoryLocalization").append(" AS CLOC ON CLOC.")
                        .append("owner").append(" = ").append("category");
                selection.append(" AND CLOC.").append("localizedCategoryTitle")
                        .append(" IS NOT NULL AND ").append("CLOC.").append("language")
                        .append(" = '").append(language).append("'");
            }

            String[] where = TextUtils.isEmpty(select) ?
                    new String[]{language} : new String[]{language, select, select, select};
            SQLiteDatabase db = getWritableDatabase();
            // With relations, a sponsor linked to several locations comes back once per location.
            // Grouping by I._id collapses these into one row. Without relations there is one
            // localization row per language and the language filter already leaves one, so no
            // grouping is done.
            return db.query(table.toString(), columns, selection.toString(), where, hasRelations ? "I._id" : null, null, orderBy.toString());
        }

        /**
         * Returns cursor with the speakers objects.
         * language, event id and fiels for projection are necessary.
         *
         * @param language      is necessary to define language of the localization field.
         * @param eventId       is necessary to filter the speakers by event.
         * @param onlyFavorites is a flag to filter the result. If it is true only favorites return.
         * @param manualSortIds is a collection. If it is not empty it will be set id the select statement.
         * @param select        is necessary to make serach.
         * @param orderBy       is necessary to define order of the returned elements.
         * @param columns       is necessary to specify columns for result.
         * @return cursor with speaker objects.
         */
        public Cursor getSpeakers(String language, int eventId, boolean onlyFavorites, Set<Integer> manualSortIds,
                                  String select, String orderBy, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("localizedSpeakerFullName").append(" IS NOT NULL AND ")
                    .append("language").append(" = ? AND ")
                    .append("eventId").append(" = ").append(eventId);

            if (onlyFavorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (manualSortIds != null && !manualSortIds.isEmpty()) {
                where.append(" AND ").append("_id")
                        .append(" in (").append(TextUtils.join(", ", manualSortIds)).append(")");
            }

            if (!TextUtils.isEmpty(select)) {
                where.append(" AND (").append("localizedSpeakerFirstName").append(" LIKE ? OR ")
                        .append("localizedSpeakerBriefDescription").append(" LIKE ? OR ")
                        .append("localizedSpeakerFullDescription").append(" LIKE ? OR ")
                        .append("insertion").append(" LIKE ? OR ")
                        .append("company").append(" LIKE ? OR ")
                        .append("nameTitle").append(" LIKE ? OR ")
                        .append("localizedSpeakerFullName").append(" LIKE ?)");
            }

            SQLiteDatabase db = getWritableDatabase();
            // The search text is bound seven times, once per LIKE in the clause above, after the
            // language.
            String[] where1 = TextUtils.isEmpty(select) ?
                    new String[]{language} : new String[]{language, select, select, select, select, select, select, select};
            return db.query(SPEAKERS_TABLE, columns, where.toString(), where1, null, null, orderBy);
        }

        /**
         * Joins the names of the speakers related to a schedule into one line. Each name is "first
         * insertion full", with empty parts skipped, for example "Jan van Dijk, Ann Lee". Returns
         * an empty string when no rows are found.
         */
        public String getSpeakersListForSchedule(String language, int scheduleId) {
            StringBuilder sb = new StringBuilder();
            Cursor cursor = null;
            try {
                cursor = getItemRelations(true, 0, language, scheduleId,
                        1, 4, "localizedSpeakerFirstName",
                        "localizedSpeakerFullName", "insertion");
                if (cursor.moveToFirst()) {
                    do {
                        // The separator goes before every name except the first, so there is no
                        // trailing comma.
                        if (sb.length() > 0) sb.append(", ");
                        String name = cursor.getString(cursor.getColumnIndex("localizedSpeakerFirstName"));
                        if (!TextUtils.isEmpty(name)) sb.append(name).append(' ');

                        name = cursor.getString(cursor.getColumnIndex("insertion"));
                        if (!TextUtils.isEmpty(name)) sb.append(name).append(' ');

                        sb.append(cursor.getString(cursor.getColumnIndex("localizedSpeakerFullName")));
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is still null if getItemRelations throws, so it is checked before
                // closing.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return sb.toString();
        }

        /**
         * Returns teams with localized title in the language and their item relations, grouped so
         * each team appears once. Teams are ordered by likes, highest first, then by title.
         */
        public Cursor getTeams(String language, boolean onlyFavorites, Set<Integer> manualSortIds, String select, String... columns) {
            StringBuilder table = new StringBuilder();
            table.append("Teams").append(" AS I LEFT JOIN ")
                    .append("Localizations").append(" AS ILOC ON I.").append("_id")
                    .append(" = ILOC.").append("itemId")
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS IR ON I.").append("_id")
                    .append(" = IR.").append("left_item_id");
            // Localizations is shared between item kinds, so actionType selects the team rows; the
            // same value filters the relation side.
            StringBuilder where = new StringBuilder();
            where.append("ILOC.").append("title").append(" IS NOT NULL AND ")
                    .append("ILOC.").append("language").append(" = '")
                    .append(language).append("' AND ")
                    .append("ILOC.").append("actionType").append(" = ")
                    .append(76).append(" AND ")
                    .append("IR.").append("left_action_type").append(" = ")
                    .append(76);

            if (onlyFavorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (manualSortIds != null && !manualSortIds.isEmpty()) {
                where.append(" AND ").append("_id")
                        .append(" in (").append(TextUtils.join(", ", manualSortIds)).append(")");
            }

            if (!TextUtils.isEmpty(select)) {
                where.append(" AND (").append("title").append(" LIKE ? OR ")
                        .append("description").append(" LIKE ?)");
            }

            // Teams with equal likes are ordered by localized title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", "likes", "title");

            SQLiteDatabase db = getWritableDatabase();
            // Language is written straight into the SQL here, so the only marks are the two search
            // ones. With no search text there are no marks, and the arguments must be null or
            // empty to match.
            String[] args = TextUtils.isEmpty(select) ? null : new String[]{select, select};
            return db.query(table.toString(), columns, where.toString(), args, "I._id", null, orderBy);
        }
    }
}
