package com.zalsano.emerceupdate2voice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper
{
    public class PreparedQueries
    {
        /**
         * Each join keeps base rows that have no localization, with NULL localized columns. The
         * query methods then drop them with "IS NOT NULL" checks on the localized title.
         */
        private String LOCATIONS_TABLE            = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Locations", "LocationLocalization", "_id", "owner");
        private String TIME_LINE_LOCATIONS_TABLE  = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "TimeLineLocations", "TimeLineLocationLocalization", "_id", "owner");
        private String NOVELTY_TABLE              = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Novelties", "NoveltiesLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE         = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Participants", "ParticipantLocalization", "_id", "owner");
        private String TOURIST_TABLE              = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner");
        /**
         * The INNER JOIN keeps only tourist entries linked in ProgramsTourists. An entry linked to
         * several programs appears once per link.
         */
        private String TOURISTS_IN_PROGRAM_TABLE  = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ProgramsTourists", "_id", "tourist");
        /**
         * News is left unaliased and referred to by its table name, as in "News._id" in getNews.
         */
        private String SUB_MODULES_NEWS_TABLE     = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News", "NewsLocalization", "_id", "owner", "Submodule", "_id", "submoduleId");
        private String BUILDINGS_TABLE            = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Buildings", "BuildingLocalization", "_id", "owner");
        private String FLOORS_TABLE               = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Floors", "FloorLocalization", "_id", "owner");
        private String VIDEO_ALBUMS_TABLE         = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoAlbums", "VideoAlbumsLocalization", "_id", "owner");
        private String VIDEO_ITEMS_TABLE          = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoItems", "VideoItemsLocalization", "_id", "owner");

        public Cursor getQualifications(String language,
                                        Set<Integer> idSet,
                                        String nameFilter,
                                        String... projection)
        {
            // Localizations are joined on itemId, and ItemRelations on left_item_id.
            StringBuilder table = new StringBuilder()
                    .append("Qualifications").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC")
                    .append(" ON I.").append("_id").append(" = ILOC.").append("itemId")
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS IR")
                    .append(" ON I.").append("_id").append(" = IR.").append("left_item_id");
            StringBuilder selection = new StringBuilder();
            // actionType 77 is required on both the localization row and the relation row, so only
            // items tied to that action type are listed.
            selection.append("ILOC.").append("title").append(" IS NOT NULL")
                     .append(" AND ILOC.").append("language").append(" = ?")
                     .append(" AND ILOC.").append("actionType").append(" = ").append(77)
                     .append(" AND IR.").append("left_action_type").append(" = ").append(77);
            // Ids are Integers, so joining them into the SQL text only adds digits. A null or
            // empty set adds no id filter at all instead of an empty IN list.
            if (idSet != null && !idSet.isEmpty()) {
                selection.append(" AND ")
                        .append("_id").append(" in (")
                        .append(TextUtils.join(", ", idSet))
                        .append(")");
            }
            if (!TextUtils.isEmpty(nameFilter)) {
                selection.append(" AND (")
                         .append("title").append(" LIKE ?")
                         .append(" OR ")
                         .append("description").append(" LIKE ?")
                         .append(")");
            }
            // Higher sequence values come first; ties are sorted by title using the device locale.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(table.toString(),
                                               projection,
                                               selection.toString(),
                                               TextUtils.isEmpty(nameFilter) ? new String[] { language } : new String[] { language, nameFilter, nameFilter },
                                               "I._id",
                                               null,
                                               orderBy);
        }

        public Cursor getAlbums(int eventId, String... projection)
        {
            // LEFT JOIN keeps albums that have no image row, with NULL image columns.
            StringBuilder table = new StringBuilder()
                    .append("Albums").append(" as A")
                    .append(" LEFT JOIN ").append("images").append(" as I")
                    .append(" on A.").append("image")
                    .append(" = I.").append("_id");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence", "title");
            // eventId is an int written into the clause, not bound as an argument.
            return getWritableDatabase().query(table.toString(), projection,
                                               "eventId = " + eventId,
                                               null, null, null, orderBy);
        }

        public Cursor getVideoAlbums(String language, String... projection)
        {
            // The language column comes from the localization side of the join. Albums without a
            // localization row in that language drop out.
            String selection = String.format("%s = ?", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, projection,
                                               selection, new String[] {language}, null, null, orderBy);
        }

        public Cursor getVideoItems(String language, int albumId, String... projection)
        {
            // albumId is bound as a string argument in the first position, before language.
            String selection = String.format("%s = ? AND %s = ?",
                                             "album", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, projection, selection,
                                               new String[] {String.valueOf(albumId), language},
                                               null, null, orderBy);
        }

        public Cursor getUserAlbums(int userId, String... projection)
        {
            // userId is an int, so formatting it straight into the clause adds only digits.
            String selection = String.format("%s = %s", "user_id", userId);
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", projection, selection,
                                               null, null, null, orderBy);
        }

        public Cursor getParticipants(String language, int eventId,
                                      boolean onlyFavorite,
                                      Set<Integer> idSet,
                                      String nameFilter,
                                      String orderBy,
                                      String... projection)
        {
            StringBuilder selection = new StringBuilder();
            selection.append("localizedParticipantFirstName").append(" IS NOT NULL")
            .append(" AND ").append("localizedParticipantFullName").append(" IS NOT NULL")
            .append(" AND ").append("language").append(" = ?")
            .append(" AND ").append("eventId").append(" = ")
                            .append(eventId);
            if (onlyFavorite) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }
            if (idSet != null && !idSet.isEmpty()) {
                selection.append(" AND ")
                          .append("_id").append(" in (")
                          .append(TextUtils.join(", ", idSet))
                          .append(")");
            }
            if (!TextUtils.isEmpty(nameFilter)) {
                selection.append(" AND (")
                .append("localizedParticipantFirstName").append(" LIKE ?")
                .append(" OR ")
                .append("localizedParticipantBriefDescription").append(" LIKE ?")
                .append(" OR ")
                .append("localizedParticipantFullDescription").append(" LIKE ?")
                .append(" OR ")
                .append("insertion").append(" LIKE ?")
                .append(" OR ")
                .append("company").append(" LIKE ?")
                .append(" OR ")
                .append("position").append(" LIKE ?")
                .append(" OR ")
                .append("address").append(" LIKE ?")
                .append(" OR ")
                .append("nameTitle").append(" LIKE ?")
                .append(" OR ")
                .append("localizedParticipantFullName").append(" LIKE ?")
                .append(")");
            }
            return getWritableDatabase().query(PARTICIPANTS_TABLE,
                                        projection,
                                        selection.toString(),
                                        TextUtils.isEmpty(nameFilter) ? new String[] {language} : new String[] {language, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter},
                                        null,
                                        null,
                                        orderBy);
        }

        public Cursor getNews(int actionType, int eventId,
                              boolean onlyFavorite,
                              boolean plusNull,
                              boolean onlyFavoriteFromBackEnd,
                              String language,
                              Set<Integer> idSet,
                              String newsNameFilter,
                              String... projection)
        {
            StringBuilder selection = new StringBuilder();

            selection.append("(").append("localizedNewsTitle").append(" is NOT NULL)")
                     .append(" AND ").append("language").append(" = ?");
            if (onlyFavoriteFromBackEnd){
                selection.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
            }
            if (onlyFavorite) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }
            // When ids are given they replace the eventId condition, so matching news from any
            // event is returned. Only an empty or null set falls back to eventId.
            if (idSet != null && !idSet.isEmpty()) {
                selection.append(" AND ").append("News").append(".").append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", idSet))
                        .append(")");
            } else {
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            }
            if (!TextUtils.isEmpty(newsNameFilter)) {
                selection.append(" AND (")
                        .append("localizedNewsTitle").append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedNewsFullDescription").append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedNewsBriefDescription").append(" LIKE ?")
                        .append(")");
            }
            // With plusNull, rows with no actionType are also kept. Rows with no joined submodule
            // row come through the LEFT JOIN with a NULL actionType.
            if (plusNull)
            {
                selection.append(" AND ((").append("actionType").append(" = ").append(actionType)
                        .append(") OR (").append("actionType").append(" IS NULL))");
            } else
            {
                selection.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }
            // "News" and the joined Submodule table both have an _id column, so a bare "_id" in
            // the projection would be ambiguous. Each such entry is qualified in place as
            // "News._id", which also changes the caller's array.
            for (int i = 0; i < projection.length; i++) {
                if ("_id".equals(projection[i])) {
                    projection[i] = new StringBuilder(projection.length * 10)
                            .append("News").append(".").append(projection[i]).toString();
                }
            }
            // Newest dates first, then title in locale order.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED",
                                           "date_column",
                                           "localizedNewsTitle");

            return getWritableDatabase()
                    .query(SUB_MODULES_NEWS_TABLE,
                           projection,
                           selection.toString(),
                           TextUtils.isEmpty(newsNameFilter) ? new String[] {language} : new String[] {language, newsNameFilter, newsNameFilter, newsNameFilter},
                           null,
                           null,
                           orderBy);
        }

        public Cursor locationsByIds(String language, Collection<? extends Integer> idSet, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            // Unlike the Set-based queries, idSet is not checked here. An empty collection
            // produces "in ()", which matches nothing, and null cannot be joined.
            String selection = "localizedLocationTitle" + " IS NOT NULL"
                    + " AND " + "_id" + " in (" + TextUtils.join(", ", idSet) + ")"
                    + " AND " + "language" + " = ?";
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "locations_order", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> idSet, String... projection)
        {
            // As in locationsByIds, an empty idSet yields "in ()", so no rows are returned.
            String selection = "localizedTimeLineLocationTitle" + " IS NOT NULL"
                    + " AND " + "_id" + " in (" + TextUtils.join(", ", idSet) + ")"
                    + " AND " + "language" + " = ?";
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");
            return getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> idSet, String... projection)
        {
            // Both localization joins are filtered on the same language, so it is bound twice.
            // fictive = 0 leaves out locations marked fictive.
            String selection = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0",
                                             "localizedLocationTitle",
                                             "localizedFloorTitle",
                                             "L._id", TextUtils.join(", ", idSet),
                                             "language",
                                             "language",
                                             "fictive");
            // Letter titles sort as text, numeric titles as numbers
            String orderBy = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END",
                                           "localizedFloorTitle",
                                           "localizedLocationTitle",
                                           "floors_order",
                                           "locations_order");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, projection, selection, new String[] {language, language}, null, null, orderBy);
        }

        public Cursor touristsInProgram(String language, Set<Integer> idSet, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            // idSet is inserted as the program list with no empty check, so it must hold at least
            // one id to get rows.
            String selection = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?",
                                             "localizedTitle",
                                             "program",
                                             TextUtils.join(", ", idSet),
                                             "language");
            // P.tourist is put first, so callers reading columns by position must allow for one
            // extra leading column before their own projection.
            List<String> list = new ArrayList<>();
            list.add("P.tourist");
            list.addAll(Arrays.asList(projection));
            projection = list.toArray(new String[list.size()]);
            String orderBy = String.format("P.%s, %s COLLATE LOCALIZED", "pt_order", "localizedTitle");
            return db.query(TOURISTS_IN_PROGRAM_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        public Cursor touristsWithCategories(String language, Set<Integer> idSet, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            String list = TextUtils.join(", ", idSet);
            String orderBy = String.format("C.%s, CL.%s COLLATE LOCALIZED, T.%s, TL.%s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle", "sequence", "localizedTitle");
            // TL and CL are each filtered on the language, so two language arguments are bound.
            // The T._id list has no empty check.
            String selection = "localizedTitle IS NOT NULL AND " +
                                 "localizedCategoryTitle IS NOT NULL AND " +
                                 "TL.language = ? AND " +
                                 "CL.language = ? AND T." +
                                 "_id in (" + list + ")";
            return db.query(TOURISTS_WITH_CATEGORIES_TABLE, projection, selection, new String[] {language, language}, null, null, orderBy);
        }

        public Cursor programsInTourists(String language, int tourist, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            // The single tourist id is written into an IN list of one, and "private = 0" leaves
            // private programs out.
            String selection = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0",
                                             "localizedProgramsTitle",
                                             "language",
                                             "tourist",
                                             String.valueOf(tourist),
                                             "private");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            return db.query(PROGRAM_IN_TOURISTS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        public Cursor allBuildings(String language, String... projection)
        {
            String selection = String.format("%s IS NOT NULL AND %s = ?",
                                             "localizedBuildingTitle",
                                             "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "buildings_order",
                                           "localizedBuildingTitle");
            return getWritableDatabase().query(BUILDINGS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        public int countOfBuildings(String language)
        {
            // Only _id is projected, because only the row count is used.
            Cursor cursor = allBuildings(language, "_id");
            // The cursor is closed even if getCount throws, so no database cursor is leaked.
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        public Cursor getFloors(String language, int buildingId, String... projection)
        {
            StringBuilder selection = new StringBuilder();
            selection.append("localizedFloorTitle").append(" IS NOT NULL")
                    .append(" AND ").append("language").append(" = ?");
            // -1 means any building, and no building condition is added.
            if (buildingId != -1) {
                selection.append(" AND ")
                        .append("building").append(" in (")
                        .append(String.valueOf(buildingId))
                        .append(")");
            }
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "floors_order",
                                           "localizedFloorTitle");
            return getWritableDatabase().query(FLOORS_TABLE, projection, selection.toString(), new String[] {language}, null, null, orderBy);
        }

        public Cursor getNovelties(String language,
                                   boolean onlyFavorite, Boolean visited,
                                   Set<Integer> idSet,
                                   String filterString,
                                   String noveltyOrdering,
                                   String... projection)
        {
            StringBuilder selection = new StringBuilder();
            selection.append("title").append(" IS NOT NULL")
                     .append(" AND ").append("language").append(" = ?");
            if (onlyFavorite) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }
            if (visited != null) {
                // The Boolean is three-valued. null applies no visited filter, and true or false
                // matches 1 or 0.
                selection.append(" AND ").append("visited").append(" = ").append(visited ? 1 : 0);
            }
            if (!TextUtils.isEmpty(filterString)) {
                selection.append(" AND (")
                        // Title
                        .append("title").append(" like ?")
                        .append(" OR ")
                        // Short description
                        .append("briefDescription").append(" like ?")
                        .append(" OR ")
                        // Full description
                        .append("fullDescription").append(" like ?")
                        .append(")");
            }
            if (idSet != null && !idSet.isEmpty()) {
                selection.append(" AND ")
                        .append("_id").append(" in (")
                        .append(TextUtils.join(", ", idSet))
                        .append(")");
            }
            return getWritableDatabase().query(NOVELTY_TABLE, projection, selection.toString(),
                                               TextUtils.isEmpty(filterString) ? new String[] {language} : new String[]{language, filterString, filterString, filterString},
                                               null, null, noveltyOrdering);
        }

        /**
         * Returns n_sequence from the first row in ascending n_sequence order among unvisited
         * novelties, so this is the smallest value, or 0 when nothing matches. Passing false for
         * visited adds "visited = 0"; it is not the same as passing null.
         */
        public int getAvailableNoveltyOrder(String language)
        {
            final String FMT_N_SEQUENCE = "n_sequence";
            Cursor cursor = null;
            try {
                // n_sequence is passed both as the ORDER BY clause and as the only projected
                // column, so getColumnIndex below finds it.
                cursor = getNovelties(language,
                                      false /*only favorite*/,
                                      false /*visited*/,
                                      null /*ids subset*/,
                                      null /*name filter*/,
                                      FMT_N_SEQUENCE,
                                      FMT_N_SEQUENCE);
                // An empty cursor gives 0 rather than throwing on getInt.
                if (!cursor.moveToFirst()) return 0;
                return cursor.getInt(cursor.getColumnIndex(FMT_N_SEQUENCE));
            } finally {
                // cursor stays null if the query throws, so it is checked before closing.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public Cursor categoriesInTourists(String language,
                                           String[] projection,
                                           Set<Integer> categoryIdSet,
                                           boolean onlyFavoriteFilter,
                                           Set<Integer> touristIdSet,
                                           String filterString,
                                           boolean hasCondition)
        {
            SQLiteDatabase db = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("CL.").append("language").append(" = ?")
                    .append(" AND ").append("TL.").append("language").append(" = ?");
            // Forces an empty result
            if (hasCondition) {
                where.append(" AND 1 = 0");
            }
            // IN Categories
            if (categoryIdSet != null && !categoryIdSet.isEmpty()) {
                where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoryIdSet)).append(")");
            }
            // Only favorites
            if (onlyFavoriteFilter) {
                where.append(" AND ").append("favorite").append(" = 1");
            }
            if (!TextUtils.isEmpty(filterString)) {
                where.append(" AND (")
                        .append("localizedFullDescription").append(" LIKE ?").append(" OR ")
                        .append("localizedTitle").append(" LIKE ?").append(" OR ")
                        .append("address").append(" LIKE ?").append(")");
            }
            // Tourists IN
            if (touristIdSet != null && !touristIdSet.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", touristIdSet)).append(")");
            }
            // Two columns are prepended, so the caller's columns start at index 2. C._id is needed
            // for the GROUP BY below, and category_logo aliases the category image.
            List<String> list = new ArrayList<>();
            list.add("C._id");
            list.add("C.image as category_logo");
            list.addAll(Arrays.asList(projection));
            projection = list.toArray(new String[list.size()]);

            String tableName = CATEGORIES_EXIST_IN_TOURISTS;
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED",
                                           "sequence",
                                           "localizedCategoryTitle");

            // Grouping by C._id gives one row per category even when several tourists match it.
            return db.query(tableName, projection, where.toString(),
                            TextUtils.isEmpty(filterString) ? new String[] {language, language}
                                                            : new String[] {language, language, filterString, filterString, filterString},
                            "C._id", null, orderBy);
        }

        public Cursor touristsByCategory(String language, int category, Set<Integer> idSet, boolean favorite, String filterString)
        {
            SQLiteDatabase db = getWritableDatabase();

            StringBuilder selection = new StringBuilder();
            selection.append("language").append(" = ?")
                        .append(" AND ").append("category")
                        .append(" = ?");
            // A null or empty set adds no id filter.
            if (idSet != null && !idSet.isEmpty()) {
                selection.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", idSet)).append(")");
            }
            if (favorite) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }
            if (!TextUtils.isEmpty(filterString)) {
                selection.append(" AND (")
                        .append("localizedFullDescription").append(" LIKE ?").append(" OR ")
                        .append("localizedTitle").append(" LIKE ?").append(" OR ")
                        .append("address").append(" LIKE ?").append(")");
            }

            // The projection is fixed here, and callers cannot choose columns. item_logo and
            // item_title are aliases that readers of this cursor depend on.
            List<String> list = new ArrayList<>();
            list.add("_id");
            list.add("category");
            list.add("favorite");
            list.add("T.image as item_logo");
            list.add("localizedTitle as item_title");
            list.add("status");
            String[] projection = list.toArray(new String[list.size()]);

            String tableName = TOURIST_TABLE;
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence",
                                           "localizedTitle");

            return db.query(tableName, projection, selection.toString(),
                            TextUtils.isEmpty(filterString) ? new String[] {language, String.valueOf(category)} : new String[] {language, String.valueOf(category), filterString, filterString, filterString}, // Selection Args
                            null,
                            null,
                            orderBy);
        }
    }
}
