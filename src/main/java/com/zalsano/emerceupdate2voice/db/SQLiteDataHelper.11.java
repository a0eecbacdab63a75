package com.zalsano.emerceupdate2voice.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public class PreparedQueries {

        private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
                                                                       "TouristInfo",
                                                                       "TouristicInfoLocalization",
                                                                       "_id", "owner",
                                                                       "ItemRelations",
                                                                       "_id", "right_item_id");

        private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
                                                                      "TouristInfo",
                                                                      "TouristicInfoLocalization",
                                                                      "_id", "owner",
                                                                      "ItemRelations",
                                                                      "_id", "left_item_id");

        /**
         * Returns the ActionNearBy rows for one action; the id is written into the where clause as
         * a decimal number.
         */
        public Cursor getActionNearBy(int actionId, String... columns) {
            String where = String.format("%s = %d", "actionId", actionId);
            return getWritableDatabase().query("ActionNearBy", columns, where, null, null, null, null);
        }

        /**
         * Lists the locations linked to an item of type 2, 6 or 13, joined with their floors and
         * the localizations for the given language. An itemId of -1 skips the item filter and a
         * limit of -1 means no limit.
         */
        public Cursor getItemLocations(boolean direction, int leftActionType, String language, int itemId, int limit, boolean ordered, boolean showEmptyRelationLocations, String... columns) {
            String table = null, languageTable = null, foreignId = null, ownerId = null, languageLocalizedTitle = null,
                    language_column = null;

            // Only these three action types set the table and column names that the join below is
            // built from.
            switch (leftActionType) {
                case 2:
                    table = "Exhibitors";
                    languageTable = "ExhibitorLocalization";
                    foreignId = "_id";
                    ownerId = "owner";
                    languageLocalizedTitle = "title";
                    language_column = "language";
                    break;
                case 6:
                    table = "Sponsors";
                    languageTable = "SponsorLocalization";
                    foreignId = "_id";
                    ownerId = "owner";
                    languageLocalizedTitle = "localizedSponsorTitle";
                    language_column = "language";
                    break;
                case 13:
                    table = "Novelties";
                    languageTable = "NoveltiesLocalization";
                    foreignId = "_id";
                    ownerId = "owner";
                    languageLocalizedTitle = "title";
                    language_column = "language";
                    break;
            }

            StringBuilder tableClause = new StringBuilder();
            StringBuilder whereClause = new StringBuilder();
            StringBuilder orderClause = new StringBuilder();

            // All joins are LEFT JOINs, so an item with no relation or location still gives a row,
            // with NULLs on the location side.
            tableClause.append(table).append(" AS I")
                    .append(" LEFT JOIN ").append(languageTable).append(" AS ILOC ON I.").append(foreignId).append(" = ILOC.").append(ownerId)
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append(foreignId).append(" = R.").append("left_item_id")
                    .append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id")
                    .append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor")
                    .append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id")
                    .append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

            // With direction true the item is matched on the left side of the relation, otherwise
            // on the right side.
            if (itemId != -1) {
                whereClause.append(direction ? "left_item_id" : "right_item_id");
                whereClause.append(" = ").append(itemId).append(" AND ");
            }
            // An item with no relation leaves the whole R side NULL, so this keeps only items that
            // have no location at all.
            if (showEmptyRelationLocations) {
                whereClause.append("left_action_type").append(" IS NULL").append(" AND ");
            } else {
                // right side of the relation must be a location (action type 3)
                whereClause.append("left_action_type").append(" = ").append(leftActionType).append(" AND ")
                        .append("right_action_type").append(" = ").append(3).append(" AND ")
                        .append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language").append(" = '").append(language).append("'")
                        .append(" AND ").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language").append(" = '").append(language).append("'")
                        .append(" AND ");
            }

            // This condition is always added, so every row needs an item title in the requested
            // language, whatever the options above.
            whereClause.append(languageLocalizedTitle).append(" IS NOT NULL AND ILOC.").append(language_column).append(" = '").append(language).append("'");

            // "IS NULL" sorts false (0) before true (1), so floors with an order come first, in
            // that order, and floors without one come last.
            if (ordered) {
                orderClause.append("F.").append("floors_order").append(" IS NULL, ")
                        .append("F.").append("floors_order").append(", ");
            }

            // alphabetic titles sort as text, purely numeric ones by their number
            orderClause.append("locations_order").append(" IS NULL, ")
                    .append("locations_order").append(", ")
                    .append("localizedFloorTitle").append(" IS NULL, ")
                    .append("localizedLocationTitle").append(" IS NULL, ")
                    .append("CASE WHEN (")
                    .append("localizedLocationTitle")
                    .append(" GLOB '*[A-Za-z]*') THEN ")
                    .append("localizedLocationTitle")
                    .append(" ELSE CAST(")
                    .append("localizedLocationTitle")
                    .append(" AS int) END, ")
                    .append(languageLocalizedTitle).append(" COLLATE LOCALIZED");

            return getWritableDatabase().query(tableClause.toString(), columns, whereClause.toString(), null, null, (limit == -1 ? null : String.valueOf(limit)), orderClause.toString());
        }

        /**
         * Joins the location titles of one item into a single string, such as "Hall 1, Hall 2", in
         * the order of getItemLocations. Returns an empty string when nothing matches.
         */
        public String getItemLocationsList(boolean direction, int leftActionType, String language, int itemId, boolean ordered) {
            StringBuilder stringBuilder = new StringBuilder();
            String[] columns = {String.format("LLOC.%s", "localizedLocationTitle")};
            Cursor cursor = null;
            try {
                // Empty-relation rows are excluded and there is no limit, so only real, localized
                // locations are listed.
                cursor = getItemLocations(direction, leftActionType, language, itemId, -1, ordered, false, columns);
                if (cursor.moveToFirst()) {
                    int argIndex = cursor.getColumnIndex("localizedLocationTitle");
                    do {
                        // The separator goes before every title except the first, so the text
                        // never starts or ends with ", ".
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(cursor.getString(argIndex));
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return stringBuilder.toString();
        }

        /**
         * Only checks whether at least one location exists for the module in this language. No
         * item filter and no limit are applied, and the cursor is closed before returning.
         */
        public boolean moduleHaveLocations(int leftActionType, String language, String... columns) {
            Cursor cursor = getItemLocations(true, leftActionType, language, -1, -1, false, false);
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * @param direction      if true selecting right side by left item id, if false selecting left side by right item id
         * @param actionType     event id the items must have when the left action type is 1 and the right action type is 2
         * @param language       language of result
         * @param itemId         if direction is true, item's id is left side, else right side
         * @param leftActionType action type of left side
         * @param rightType      action type of right side
         * @param columns        list of columns that should be included in result
         * @return Cursor with the related items, or null if both action types are equal
         */
        public Cursor getItemRelations(boolean direction, int actionType, String language, int itemId,
                                       int leftActionType, int rightType,
                                       String... columns) {
            // Equal types on both sides are not handled, and the caller gets null instead of a
            // cursor.
            if (leftActionType != rightType) {
                String table = null, languageTable = null, foreignId = null, ownerId = null,
                        imageColumn = null, orderBy;
                int actionTypes = 0;

                StringBuilder tableClause = new StringBuilder();
                StringBuilder whereClause = new StringBuilder();

                // The rows come from the side opposite the given item, so the table is chosen by
                // that side's action type.
                int tempType = direction ? rightType : leftActionType;

                switch (tempType) {
                    case 2:
                        table = "Exhibitors";
                        languageTable = "ExhibitorLocalization";
                        foreignId = "_id";
                        ownerId = "owner";
                        whereClause.append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("%s COLLATE LOCALIZED", "title");
                        break;
                    case 13:
                        table = "Novelties";
                        languageTable = "NoveltiesLocalization";
                        foreignId = "_id";
                        ownerId = "owner";
                        whereClause.append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("%s COLLATE UNICODE", "title");
                        break;
                    case 4:
                        table = "Speakers";
                        languageTable = "SpeakerLocalization";
                        foreignId = "_id";
                        ownerId = "owner";
                        whereClause.append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED", "localizedSpeakerFirstName", "localizedSpeakerFullName");
                        break;
                    case 1:
                        table = "Programs";
                        languageTable = "ProgramLocalization";
                        foreignId = "_id";
                        ownerId = "owner";
                        whereClause.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'")
                                .append(" AND ").append("private").append(" = 0");
                        orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
                        break;
                    case 29:
                        table = "Facilities";
                        languageTable = "FacilityLocalization";
                        foreignId = "_id";
                        ownerId = "owner";
                        whereClause.append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
                        break;
                    // Qualifications and MyContent keep their titles in the shared Localizations
                    // table. The actionTypes flag switches the join below to itemId plus an
                    // actionType filter.
                    case 77:
                        table = "Qualifications";
                        languageTable = "Localizations";
                        foreignId = "_id";
                        actionTypes = 1;
                        imageColumn = "right_item_id";
                        whereClause.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("ILOC.%s COLLATE LOCALIZED", "title");
                        break;
                    // MMUsers has no localization table, so no language filter is applied to it.
                    case 62:
                        table = "MMUsers";
                        foreignId = "_id";
                        whereClause.append("(").append("full_name").append(" IS NOT NULL OR ")
                                .append("last_name").append(" IS NOT NULL)");
                        orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
                        break;
                    case 71:
                        table = "MyContent";
                        languageTable = "Localizations";
                        foreignId = "_id";
                        actionTypes = 1;
                        whereClause.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "mycontent_order", "title");
                        break;
                    // Any other type leaves table and orderBy unset.
                    default:
                        orderBy = null;
                        break;
                }

                tableClause.append(table).append(" AS I");

                if (languageTable != null) {
                    // The shared table holds titles for many kinds of item. Without the actionType
                    // condition, an item id could match a title that belongs to another kind.
                    if (actionTypes != 0) {
                        // shared localization table, rows are told apart by item id and action type
                        tableClause.append(" LEFT JOIN ").append(languageTable).append(" AS ILOC ON I.").append(foreignId).append(" = ILOC.").append("itemId");
                        whereClause.append(" AND ILOC.").append("actionType").append(" = ").append(direction ? rightType : leftActionType);
                    } else {
                        tableClause.append(" LEFT JOIN ").append(languageTable).append(" AS ILOC ON I.").append(foreignId).append(" = ILOC.").append(ownerId);
                    }
                }

                tableClause.append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(foreignId)
                        .append(" = R.").append(direction ? "right_item_id" : "left_item_id");

                // Only qualifications set imageColumn. For them, items without an image relation
                // are dropped by the inner join.
                if (!TextUtils.isEmpty(imageColumn)) {
                    // only items that have an image relation (action type 1007)
                    tableClause.append(" INNER JOIN ").append("ItemRelations").append(" AS Image ON I.").append(foreignId)
                            .append(" = Image.").append("left_item_id");
                    whereClause.append(" AND Image.").append("left_action_type").append(" = ").append(direction ? rightType : leftActionType);
                    whereClause.append(" AND Image.").append("right_action_type").append(" = ").append(1007);
                }

                // The relation must match both the item id and the exact left and right action
                // types, so links between other kinds of item with the same ids are ignored.
                whereClause.append(" AND R.").append(direction ? "left_item_id" : "right_item_id")
                        .append(" = ").append(itemId)
                        .append(" AND R.").append("left_action_type").append(" = ").append(leftActionType)
                        .append(" AND R.").append("right_action_type").append(" = ").append(rightType);

                // Only program-to-exhibitor lookups are also limited to one event. The actionType
                // parameter carries the event id here.
                if (leftActionType == 1 && rightType == 2) {
                    whereClause.append(" AND I.").append("eventId").append(" = ").append(actionType);
                }

                // The relation's own ir_order is the main sort key. The per-type order only breaks
                // ties.
                orderBy = String.format("R.%s, %s", "ir_order", orderBy);

                // With the image join, an item that has several images would appear once per
                // image. Grouping by item id keeps a single row per item.
                return getWritableDatabase()
                        .query(tableClause.toString(), columns, whereClause.toString(),
                               null, TextUtils.isEmpty(imageColumn) ? null : "I." + foreignId,
                               null, orderBy);
            } else {
                return null;
            }
        }

        /**
         * Collects tourist items linked to this one in either direction. The set drops ids that
         * are linked both ways, then the rows are loaded with their categories.
         */
        public Cursor touristsInTourist(String languageToTable, int touristId, String[] columns) {
            Set<Integer> ids = new HashSet<Integer>();
            ids.addAll(touristsInTouristIds(languageToTable, touristId, true));
            ids.addAll(touristsInTouristIds(languageToTable, touristId, false));

            return touristsWithCategories(languageToTable, ids, columns);
        }


        /**
         * With right true, the tourist is searched on the left side of the relation and the ids on
         * the right side are returned. With right false it is the other way round. Both sides must
         * be of action type 15.
         */
        public Set<Integer> touristsInTouristIds(String languageToTable, int touristId,
                                                 boolean right,
                                                 String... columns) {
            Set<Integer> touristIds = new HashSet<Integer>();
            SQLiteDatabase database = getWritableDatabase();

            // The language is passed as a bound argument. The tourist id and action types are
            // written into the text.
            String where = String.format("%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d",
                                         "localizedTitle", right ? "left_item_id" : "right_item_id", touristId,
                                         "language",
                                         "left_action_type", 15,
                                         "right_action_type", 15);

            Cursor cursor = database.query(right ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE,
                                           columns, where, new String[]{languageToTable}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // A relation from a tourist to itself would return its own id, so that id
                        // is skipped.
                        if (touristId != id) {
                            touristIds.add(id);
                        }
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }

            return touristIds;
        }

        public Cursor getRatings(String language, int type, int action_type, String... columns) {

            StringBuilder tableClause = new StringBuilder();

            // Ratings take their titles from the shared Localizations table, told apart by action
            // type 1004.
            tableClause.append("Ratings").append(" AS R")
                    .append(" LEFT JOIN ").append("Localizations").append(" as L on R.").append("_id")
                    .append(" = L.").append("itemId");

            String orderBy = String.format("R.%s, L.%s COLLATE LOCALIZED", "ratings_order", "title");

            String where = "L.language = '" + language + "' AND L.actionType = " + 1004;

            return getWritableDatabase().query(tableClause.toString(), columns, where, null, null, null, orderBy);
        }

        /**
         * Returns the images related to one item. A LEFT JOIN keeps relation rows whose image row
         * is missing, with NULL image columns.
         */
        public Cursor getImages(int itemId, int actionType, String... columns) {

            StringBuilder table = new StringBuilder();

            table.append("ItemRelations").append(" as IR")
                    .append(" LEFT JOIN ").append("images").append(" as I")
                    .append(" on IR.").append("right_item_id").append(" = I.").append("_id");

            String where = "left_action_type" + " = " + actionType + " AND left_item_id" + " = " + itemId;

            return getWritableDatabase().query(table.toString(), columns, where, null, null, null, null);
        }

        /**
         * Returns the largest star count among the localized ratings, or 0 when the cursor has no
         * first row.
         */
        public int getMaxRatingStarsCount(String language, int type, int action_type) {
            Cursor cursor = null;
            try {
                String column = String.format("MAX(%s)", "starsCount");
                cursor = getRatings(language, type, action_type, column);
                return !cursor.moveToFirst() ? 0 : cursor.getInt(0);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Ratings count as enabled when at least one rating has a title in this language.
         */
        public boolean ratingsEnabled(String language, int type, int action_type) {
            Cursor cursor = null;
            try {
                String column = "R." + "_id";
                cursor = getRatings(language, type, action_type, column);
                return cursor.moveToFirst();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Lists MyContent items with titles in the language. An empty QR value, isMy false,
         * contentId -1 and actionType 0 each turn their filter off. A non-zero actionType is
         * compared with eventId.
         */
        public Cursor getMyContent(String language, boolean isMy, int contentId, int actionType, String qrCodeValue, String... columns) {
            StringBuilder tableClause = new StringBuilder();

            tableClause.append("MyContent").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            StringBuilder whereClause = new StringBuilder();
            String[] whereArgs = null;
            whereClause.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.")
                    .append("language").append(" = '").append(language).append("' AND ILOC.")
                    .append("actionType").append(" = ").append(71);
            // The QR value is bound as an argument rather than written into the SQL text.
            if (!TextUtils.isEmpty(qrCodeValue)) {
                whereClause.append(" AND ").append("qrCode").append(" = ?");
                whereArgs = new String[]{qrCodeValue};
            }
            if (isMy) {
                whereClause.append(" AND ").append("isMy").append(" = ").append("1");
            }
            if (contentId != -1) {
                whereClause.append(" AND ").append("_id").append(" = ").append(contentId);
            }
            if (actionType != 0) {
                whereClause.append(" AND ").append("eventId").append(" = ").append(actionType);
            }

            String orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "mycontent_order", "title");

            return getWritableDatabase().query(tableClause.toString(), columns, whereClause.toString(), whereArgs, null, null, orderBy);
        }

        /**
         * Finds localized interactions whose code equals codeValue. A null codeValue becomes the
         * text "null" through String.valueOf.
         */
        public Cursor getInteraction(String language, String codeValue, String... columns) {
            StringBuilder tableClause = new StringBuilder();

            tableClause.append("Interactions").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            StringBuilder whereClause = new StringBuilder();
            whereClause.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.")
                    .append("language").append(" = '").append(language).append("' AND ILOC.")
                    .append("actionType").append(" = ").append(73).append(" AND ")
                    .append("code").append(" = ?");

            return getWritableDatabase().query(tableClause.toString(), columns, whereClause.toString(),
                                               new String[]{String.valueOf(codeValue)}, null, null, null);
        }

        /**
         * Reads one localized field of an item. Returns null when no row exists; if several match,
         * only the first is read.
         */
        public String getLocalizationValue(int itemId, int actionType, String field, String language) {
            Cursor cursor = null;
            try {
                String whereClause = "language = '" + language + "' AND actionType = " + actionType + " AND itemId = " + itemId;

                cursor = getWritableDatabase().query("Localizations", new String[]{field}, whereClause, null, null, null, null);

                return !cursor.moveToFirst() ? null : cursor.getString(cursor.getColumnIndex(field));
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Matches messages in both directions between the two users. The ids are compared as
         * quoted text.
         */
        public Cursor getChats(int userLocalID, int oponentEmerceID) {
            StringBuilder where = new StringBuilder();

            where.append("((")
                    .append("author_id").append(" = '").append(userLocalID)
                    .append("' AND ")
                    .append("recipient_id").append(" = '").append(oponentEmerceID)
                    .append("')")
                    .append(" OR (")
                    .append("author_id").append(" = '").append(oponentEmerceID)
                    .append("' AND ")
                    .append("recipient_id").append(" = '").append(userLocalID)
                    .append("'))");

            // opening the chat marks all its messages as read
            String updateString = String.format("UPDATE %s SET %s='%d' WHERE %s",
                                                "MMChatModel",
                                                "already_read",
                                                1,
                                                where.toString());

            // The update runs before the query, so every returned message already has already_read
            // set to 1, even if the caller never reads the cursor.
            getWritableDatabase().execSQL(updateString);

            String orderBy = String.format("%s",
                                           "created");
            // Messages come back oldest first, sorted by creation time.
            return getWritableDatabase().query("MMChatModel", null, where.toString(), null, null, null, orderBy);
        }

    }
}
