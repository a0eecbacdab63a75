package com.zalsano.emerceupdate2voice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Builds and runs the queries for tags, categories, facilities, FAQ sections and content lists.
     */
    public class PreparedQueries {
        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner");
        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", "Facilities", "FacilityLocalization", "_id", "owner");
        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", "sections", "SectionLocalization", "_id", "owner");
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist", "ContentListLocalization", "_id", "owner", "Submodule", "_id", "submoduleId");

        public Cursor getTouristsForMap(String language, Set<Integer> touristIds, String... projection) {
            final String table = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s LEFT JOIN %s as C on T.%s = C.%s LEFT JOIN %s as CL on C.%s = CL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "CategoryLocalization", "_id", "owner");
            final SQLiteDatabase database = getWritableDatabase();
            // Categories are ordered by sequence in descending order, then items by sequence, then
            // by title ignoring case.
            final String order = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE", "sequence", "sequence", "localizedTitle");
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("TL.").append("language").append(" = ? AND ").append("CL.").append("language").append(" = ?");
            if (touristIds !=  null && !touristIds.isEmpty()) {
                // The ids are joined straight into the SQL as numbers, since they are Integers. An
                // empty or null set skips the filter and returns all tourist items rather than
                // none.
                whereBuilder.append(" AND ").append("T.").append("_id").append(" in (").append(TextUtils.join(", ", touristIds)).append(")");
            }

            // The same language is bound twice: once for the item localization and once for the
            // category localization.
            return database.query(table, projection, whereBuilder.toString(), new String[]{language, language}, null, null, order);
        }

        public Cursor categoriesInFacilities(String language, Set<Integer> categoriesIds, Set<Integer> facilitiesIds, String search, boolean withTags, String[] additionalColumns) {
            StringBuilder selectionBuilder = new StringBuilder();

            selectionBuilder.append("CL").append(".").append("language").append(" = ? AND ").append("FL").append(".").append("language").append(" = ?");
            if (withTags) {
                // "1 = 0" makes the selection always false, so withTags returns an empty cursor
                // while keeping the same columns.
                selectionBuilder.append(" AND 1 = 0");
            }

            // The search text is passed through as the LIKE pattern. Any % or _ wildcards must
            // already be in it, because none are added here. The two extra arguments are appended
            // only in this case, which keeps their count equal to the placeholders.
            if (!TextUtils.isEmpty(search)) {
                selectionBuilder
                        .append(" AND (")
                        .append("localizedFacilityFullDescr")
                        .append(" LIKE ? OR ")
                        .append("localizedFacilityTitle")
                        .append(" LIKE ?)");
            }

            if (categoriesIds != null && !categoriesIds.isEmpty()) {
                selectionBuilder.append(" AND ").append("C").append(".").append("_id").append(" in (").append(TextUtils.join(", ", categoriesIds)).append(")");
            }

            if (facilitiesIds != null && !facilitiesIds.isEmpty()) {
                selectionBuilder.append(" AND ").append("F").append(".").append("_id").append(" in (").append(TextUtils.join(", ", facilitiesIds)).append(")");
            }

            List<String> projectionList = new ArrayList<>();
            projectionList.add("C._id");
            projectionList.add("C.image as category_logo");
            projectionList.addAll(Arrays.asList(additionalColumns));
            String[] projection = projectionList.toArray(new String[projectionList.size()]);
            // Grouping by category id gives one row per category, even when it has many matching
            // facilities.
            String group = "C._id";
            String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            SQLiteDatabase writableDatabase = getWritableDatabase();
            return writableDatabase
                    .query(
                            CATEGORIES_EXIST_IN_FACILITIES,
                            projection,
                            selectionBuilder.toString(),
                            TextUtils.isEmpty(search) ?
                                    new String[] { language, language } :
                                    new String[] { language, language, search, search },
                            group, null, order);
        }

        public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> facilitiesIds, String search) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder
                    .append("language")
                    .append(" = ? AND ")
                    .append("category")
                    .append(" = ?");

            if (!TextUtils.isEmpty(search)) {
                selectionBuilder
                        .append(" AND (")
                        .append("localizedFacilityFullDescr")
                        .append(" LIKE ? OR ")
                        .append("localizedFacilityTitle")
                        .append(" LIKE ?)");
            }
            if (facilitiesIds != null && !facilitiesIds.isEmpty()) {
                selectionBuilder.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", facilitiesIds)).append(")");
            }

            List<String> projectionList = new ArrayList<>();
            projectionList.add("_id");
            projectionList.add("category");
            projectionList.add("F.image as item_logo");
            projectionList.add("localizedFacilityTitle as item_title");
            String[] projection = projectionList.toArray(new String[projectionList.size()]);
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
            // The columns "language" and "sequence" are left unqualified here and must resolve to
            // a single table in the join.
            return getWritableDatabase().query(FACILITIES_TABLE, projection, selectionBuilder.toString(), TextUtils.isEmpty(search) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), search, search}, null, null, order);
        }

        /**
         * Returns the items of type 15 or 29 whose tags match the conditional sets. When both sets
         * are non-empty, an item needs a conditional tag and also a tag from the other set. When
         * either set is null or empty, any single hit is enough. Items without tags are never
         * added.
         */
        public HashSet<Integer> getItemsWithConditionalTags(int actionType, String language, Set<Integer> conditionalTags, Set<Integer> notConditionalTags) {
            String table = null;
            String idColumn = null;
            String languageColumn = null;

            switch (actionType) {
                case 15:
                    table = TOURIST_TABLE;
                    languageColumn = "language";
                    idColumn = "_id";
                    break;
                case 29:
                    table = FACILITIES_TABLE;
                    languageColumn = "language";
                    idColumn = "_id";
                    break;
            }

            final String where = String.format("%s = ?", languageColumn);
            final String[] columns = new String[] { idColumn };

            HashSet<Integer> result = new HashSet<>();
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(table, columns, where, new String[] { language }, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        int itemID = cursor.getInt(cursor.getColumnIndex(idColumn));
                        // This runs one tag query per item row, so the cost grows with the number
                        // of items in the language.
                        HashSet<Integer> itemTags = getPreparedQueries().getTagsIdsForItem(language, itemID, actionType, true, -1, false);

                        if (itemTags != null && !itemTags.isEmpty()) {
                            boolean hasConditional = false;
                            if (conditionalTags != null) {
                                for (Integer tag : conditionalTags) {
                                    if (itemTags.contains(tag)) {
                                        hasConditional = true;
                                        break;
                                    }
                                }
                            }
                            boolean hasNotConditional = false;
                            if (notConditionalTags != null) {
                                for (Integer tag : notConditionalTags) {
                                    if (itemTags.contains(tag)) {
                                        hasNotConditional = true;
                                        break;
                                    }
                                }
                            }
                            if (notConditionalTags != null && !notConditionalTags.isEmpty() && conditionalTags != null && !conditionalTags.isEmpty()) {
                                if (hasConditional && (hasNotConditional || notConditionalTags.isEmpty()))  {
                                    result.add(itemID);
                                }
                            } else {
                                if (hasConditional || hasNotConditional)  {
                                    result.add(itemID);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        public Cursor faqByCategory(String language, int categoryId, String... additionalColumns) {
            // Sections with a missing localized title or description are left out.
            final String where = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language", "category", "localizedSectionTitle", "localizedSectionDescription");

            List<String> projectionList = new ArrayList<>();
            projectionList.add("F.image as item_logo");
            projectionList.add("localizedSectionTitle as item_title");
            projectionList.addAll(Arrays.asList(additionalColumns));
            final String[] columns = projectionList.toArray(new String[projectionList.size()]);
            final String order = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
            return getWritableDatabase().query(FAQ_TABLE, columns, where, new String[]{language, String.valueOf(categoryId)}, null, null, order);
        }

        public Cursor categoriesInFaq(String language, String[] additionalColumns) {
            final String where = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language", "language", "localizedSectionTitle", "localizedSectionDescription");

            List<String> projectionList = new ArrayList<>();
            projectionList.add("C._id");
            projectionList.add("C.image as category_logo");
            projectionList.addAll(Arrays.asList(additionalColumns));
            final String[] columns = projectionList.toArray(new String[projectionList.size()]);
            final String group = "C._id";
            final String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            // Lists only the categories that have at least one fully localized FAQ section, one
            // row per category.
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, columns, where, new String[]{language, language}, group, null, order);
        }

        /**
         * The event id and action type are joined straight into the SQL as ints. Only the language
         * is bound. With includeWithoutActionType, rows with no action type are also shown.
         */
        public Cursor getContentList(int ownerActionType, boolean includeWithoutActionType, int eventId, String language, String... additionalColumns) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder
                    .append("(")
                    .append("localized_title")
                    .append(" is NOT NULL) and (")
                    .append("language")
                    .append(" = ?) AND ")
                    .append("eventId")
                    .append(" = ")
                    .append(eventId);

            if (includeWithoutActionType) {
                whereBuilder
                        .append(" AND ((")
                        .append("actionType")
                        .append(" = ")
                        .append(ownerActionType)
                        .append(") OR (")
                        .append("actionType")
                        .append(" IS NULL))");
            } else {
                whereBuilder
                        .append(" AND (")
                        .append("actionType")
                        .append(" = ")
                        .append(ownerActionType)
                        .append(")");
            }

            // Rows are ordered by _order first, then by localized title.
            String order = String.format("%1$s, %2$s  COLLATE LOCALIZED", "_order", "localized_title");

            // "_id" is ambiguous in the joined tables, so qualify it with the content list table
            for (int i = 0; i < additionalColumns.length; i++) {
                if ("_id".equals(additionalColumns[i])) {
                    additionalColumns[i] = "Contentlist" + "." + additionalColumns[i];
                }
            }

            return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, additionalColumns, whereBuilder.toString(), new String[]{String.valueOf(language)}, null, null, order);
        }

        public boolean tagsIsVisible(int actionType, int eventID, String itemLanguage, boolean showTagsWithPrivateEvent) {
            // The tag bar is visible only when at least one tag exists for the type and event,
            // with no item, tag or group filter applied.
            return tagsByActionType(actionType, null, null, eventID, itemLanguage, false, false, showTagsWithPrivateEvent).size() != 0;
        }

        public HashSet<Integer> tagsByActionType(int actionType, Set<Integer> itemIds, Set<Integer> tagIds,
                                                 int eventID, String itemLanguage,
                                                 boolean filtered, boolean getItemID, boolean showTagsWithPrivateEvent) {
            return tagsByActionType(actionType, itemIds, tagIds, eventID, itemLanguage, filtered, getItemID, showTagsWithPrivateEvent, null, null);
        }

        /**
         * Collects the ids of tags (or of tagged items) for the given action type. The FROM clause
         * and WHERE clause are built step by step, with one selection argument for each "?". For
         * example, type 29 in language "en" adds the R, LC and CL language arguments: three in
         * all.
         */
        public HashSet<Integer> tagsByActionType(int actionType, Set<Integer> itemIds, Set<Integer> tagIds,
                                                 int eventID, String itemLanguage, boolean filtered, boolean getItemID, boolean showTagsWithPrivateEvent, Boolean andConditional, Boolean userGroup) {
            String categoriesIDColumn = "";
            String eventIDColumn = "";
            String selectItem = "";
            String itemIDColumn = "";
            String languageTableSelect = "";
            String itemIDColumnInLocalization = "";
            String tagId = "tagId";
            String itemId = "itemId";
            switch (actionType) {
                case 1:
                    selectItem = "Programs";
                    languageTableSelect = "ProgramLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    eventIDColumn = "I.eventId";
                    break;
                case 2:
                    selectItem = "Exhibitors";
                    languageTableSelect = "ExhibitorLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    eventIDColumn = "I.eventId";
                    break;
                case 4:
                    selectItem = "Speakers";
                    languageTableSelect = "SpeakerLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    eventIDColumn = "I.eventId";
                    break;
                case 5:
                    selectItem = "News";
                    languageTableSelect = "NewsLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    eventIDColumn = "I.eventId";
                    break;
                case 6:
                    selectItem = "Sponsors";
                    languageTableSelect = "SponsorLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    break;
                case 1003:
                    selectItem = "ContentPages";
                    languageTableSelect = "ContentPageLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    eventIDColumn = "I.eventId";
                    break;
                case 66:
                    selectItem = "TimeLineMessages";
                    itemIDColumn = "_id";
                    eventIDColumn = "I.eventId";
                    break;
                case 27:
                    selectItem = "PublicEvents";
                    languageTableSelect = "EventLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    break;
                case 29:
                    selectItem = "Facilities";
                    languageTableSelect = "FacilityLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    categoriesIDColumn = "category";
                    break;
                case 62:
                    selectItem = "MMUsers";
                    itemIDColumn = "_id";
                    break;
                case 13:
                    selectItem = "Novelties";
                    languageTableSelect = "NoveltiesLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    break;
                case 15:
                    selectItem = "TouristInfo";
                    languageTableSelect = "TouristicInfoLocalization";
                    itemIDColumn = "_id";
                    itemIDColumnInLocalization = "owner";
                    categoriesIDColumn = "category";
                    break;
            }
            String fromTable = "TagsRelations" + " as L LEFT JOIN " + "TagsLocalization" + " as R on L." + "tagId" + " = R." + "owner"
                    + " LEFT JOIN " + "Tags" + " as T on T." + "_id" + " = L." + "tagId"
                    + " LEFT JOIN " + selectItem + " as I on I." + itemIDColumn + " = L." + "itemId"
                    + " LEFT JOIN " + "TagGroups" + " as TG on T." + "groupId" + " = TG." + "_id";

            // Types 66 and 62 set no localization table. For them the LC join and its language
            // filter are left out, and only the tag's own language (R.language) is checked.
            if (!TextUtils.isEmpty(languageTableSelect)) {
                fromTable += " LEFT JOIN " + languageTableSelect + " as LC on LC." + itemIDColumnInLocalization + " = L." + "itemId";
            }
            // Types 29 and 15 are the only ones that set categoriesIDColumn. Joining categories
            // for any other type would produce "I. = C._id".
            if (actionType == 29 || actionType == 15) {
                fromTable += " LEFT JOIN " + "categories" + " AS C on I." + categoriesIDColumn + " = C." + "_id"
                        + " LEFT JOIN " + "CategoryLocalization" + " as CL on CL." + "owner" + " = C." + "_id";
            }

            // The projection mixes "L.tagId" with a bare "itemId". The column is then looked up by
            // the plain names "tagId" and "itemId", which match because SQLite names result
            // columns without the table prefix.
            String[] projection = new String[]{"L." + tagId, itemId};
            List<String> selectionArgs = new ArrayList<>();
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("R.")
                    .append("language")
                    .append(" = ?")
                    .append(" AND L.")
                    .append("actionType")
                    .append(" = ")
                    .append(actionType);
            selectionArgs.add(String.valueOf(itemLanguage));

            if (!TextUtils.isEmpty(languageTableSelect)) {
                selectionBuilder
                        .append(" AND LC.")
                        .append("language")
                        .append(" = ?");
                selectionArgs.add(String.valueOf(itemLanguage));
            }

            if (actionType == 5) {
                // The config value is read with equalsIgnoreCase, so a null return would throw
                // here. Both "true" and "1" enable the filter.
                String isFavoritePolicy = getConfigValue("personalNewsEnabled");
                if(isFavoritePolicy.equalsIgnoreCase("true") || isFavoritePolicy.equals("1")) {
                    selectionBuilder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
                }
            }

            // When null, and_conditional is not filtered. True matches 1 and false matches 0.
            if (andConditional != null) {
                selectionBuilder.append(" AND ").append("and_conditional").append(" = ").append(andConditional ? 1 : 0);
            }

            // The eventId = -2 case adds a filter that keeps only content pages whose event id is
            // not 0. The equality filter on the event column further down is skipped for 1003, so
            // in every other case this branch adds no event filter at all.
            if (actionType == 1003 && eventID == -2) {
                selectionBuilder
                        .append(" AND ")
                        .append(eventIDColumn)
                        .append(" != 0");
            }
            // Content pages need a start time. They also need an end time that is either missing
            // or not earlier than now. Only the first 16 characters of endTime are compared, as
            // text, so both sides must share the same leading date-time format for the comparison
            // to order correctly.
            if (actionType == 1003) {
                selectionBuilder
                        .append(" AND I.")
                        .append("startTime")
                        .append(" IS NOT NULL AND (SUBSTR(I.")
                        .append("endTime")
                        .append(",1,16) >= ? OR I.")
                        .append("endTime")
                        .append(" IS NULL)");
                // This argument is added after the language arguments, matching the order in which
                // the "?" placeholders appear in the selection.
                selectionArgs.add(DateUtils.getNow());
            }
            if (actionType == 27) {
                selectionBuilder
                        .append(" AND I.")
                        .append("startTime")
                        .append(" IS NOT NULL AND (SUBSTR(I.")
                        .append("endTime")
                        .append(",1,16) >= ? OR I.")
                        .append("endTime")
                        .append(" IS NULL)");
                selectionArgs.add(DateUtils.getNow());
            }

            if (filtered) {
                // The join carries the action type in its ON clause, so a tag matches only if it
                // was saved for this same type. The IS NOT NULL test below turns the LEFT JOIN
                // into an inner match: only saved tags remain.
                fromTable += " LEFT JOIN " + "SavedTags" + " as ST on (L." + "tagId" + " = ST." + "tagId" + " AND ST." + "actionType" + " = " + actionType + ")";
                selectionBuilder.append(" AND ").append("ST").append(".").append("actionType").append(" IS NOT NULL");
            }
            // Types 27 and 1003 are filtered by their time window rather than by event id. Types
            // whose event column is empty (for example 6, 13, 29, 62, 15) get no event filter.
            if (!TextUtils.isEmpty(eventIDColumn) && actionType != 27 && actionType != 1003) {
                selectionBuilder.append(" AND ").append(eventIDColumn).append(" = ").append(eventID);
                // With filtering on, the saved tag must also belong to the same event. Otherwise
                // tags saved under another event would still match.
                if (filtered) {
                    selectionBuilder.append(" AND ST.").append("eventId").append(" = ").append(eventID);
                }
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                selectionBuilder
                        .append(" AND ")
                        .append("itemId")
                        .append(" in (")
                        .append(TextUtils.join(", ", itemIds))
                        .append(")");
            }

            if (tagIds != null && !tagIds.isEmpty()) {
                selectionBuilder
                        .append(" AND L.")
                        .append(tagId)
                        .append(" in (")
                        .append(TextUtils.join(", ", tagIds))
                        .append(")");
            }

            // Programs never contribute tags from private items. When private-event tags are
            // hidden, items with sessions enabled are also excluded.
            if (actionType == 1) {
                selectionBuilder.append(" AND ").append("private").append(" = 0");
                if (!showTagsWithPrivateEvent) {
                    selectionBuilder.append(" AND ").append("sessionsEnabled").append(" = 0 ");
                }
            }

            // The category language adds a third language placeholder. Its argument must be added
            // here, after any time argument, to stay in line with the placeholder order.
            if (actionType == 29 || actionType == 15) {
                selectionBuilder
                        .append(" AND I.")
                        .append(categoriesIDColumn)
                        .append(" IS NOT NULL")
                        .append(" AND CL.")
                        .append("localizedCategoryTitle")
                        .append(" IS NOT NULL")
                        .append(" AND CL.")
                        .append("language")
                        .append(" = ?");
                selectionArgs.add(String.valueOf(itemLanguage));
            }
            if (actionType == 62) {
                selectionBuilder
                        .append(" AND ")
                        .append("hidden")
                        .append(" = 0");
            }
            // A null userGroup applies no group filter. True restricts users (62) or timeline
            // messages (66) to group-enabled rows. False keeps only tags that belong to no tag
            // group.
            if (userGroup != null) {
                if (userGroup) {
                    if (actionType == 62) {
                        selectionBuilder
                                .append(" AND ")
                                .append("userGroup")
                                .append(" = 1");
                    }
                    if (actionType == 66) {
                        selectionBuilder
                                .append(" AND ")
                                .append("timelineGroup")
                                .append(" = 1");
                    }
                } else {
                    selectionBuilder
                            .append(" AND TG.")
                            .append("_id")
                            .append(" IS NULL");
                }
            }

            HashSet<Integer> result = new HashSet<>();
            Cursor query = getWritableDatabase().query(
                    fromTable,
                    projection,
                    selectionBuilder.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null,
                    null,
                    null
            );
            try {
                if (query.moveToFirst()) {
                    // The result holds either item ids or tag ids, depending on getItemID. Because
                    // the result is a set, rows repeated by the joins collapse to one id each.
                    int column = query.getColumnIndex(getItemID ? itemId : tagId);
                    do {
                        result.add(query.getInt(column));
                    } while (query.moveToNext());
                }
            } finally {
                query.close();
            }
            return result;
        }

        /**
         * Returns the tag ids saved for one action type across all events. The result is empty
         * when none are saved.
         */
        public HashSet<Integer> getSavedTags(int actionType) {
            HashSet<Integer> result = new HashSet<>();
            Cursor query = getWritableDatabase().query(
                    "SavedTags",
                    new String[]{"tagId"},
                    "actionType" + " = " + actionType,
                    null,
                    null,
                    null,
                    null
            );

            try {
                if (query.moveToFirst()) {
                    int column = query.getColumnIndex("tagId");
                    do {
                        result.add(query.getInt(column));
                    } while (query.moveToNext());
                }
            } finally {
                query.close();
            }

            return result;
        }
    }
}
