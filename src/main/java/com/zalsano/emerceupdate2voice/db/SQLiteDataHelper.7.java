package com.zalsano.emerceupdate2voice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.zalsano.emerceupdate2voice.models.relations.SavedUsersFilter;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

/**
 * OrmLite open helper that also holds the hand-written SQL queries in PreparedQueries.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Inner class so that the queries share the outer helper's database and DAOs. Every method
     * opens the database with getWritableDatabase().
     */
    public class PreparedQueries {

        /* Tags */

        public Cursor tagsByIds(int action, String language, Set<Integer> ids,
                                int groupId, boolean onlyConditional,
                                boolean filtrator, boolean filterByGroup, boolean noGroup,
                                String... columns) {
            StringBuilder where = new StringBuilder();
            where
                    .append("TLOC.")
                    .append("language")
                    .append(" = '")
                    .append(language)
                    .append("'")
                    .append(" AND (")
                    .append("GLOC.")
                    .append("language")
                    .append(" = '")
                    .append(language)
                    .append("'")
                    .append(" OR ")
                    .append("GLOC.")
                    .append("language")
                    .append(" iS NULL)")
            ;
            // A null set applies no id filter. An empty set appends "1 = 0", so the query returns
            // no rows instead of building an invalid "in ()" clause.
            if (ids != null) {
                // For example, ids {3, 7} become " AND T._id in (3, 7)".
                if (!ids.isEmpty()) {
                    where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
                } else {
                    where.append(" AND 1 = 0");
                }
            }
            // A groupId of -1 means no group filter. A groupId of 0 selects only tags without a
            // group (G._id IS NULL). Any other value selects that one group.
            if (groupId != -1) {
                where.append(" AND G.").append("_id");
                if (groupId == 0) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ").append(groupId);
                }
            }
            // Only actions 62 and 66 add a condition here. With any other action, filterByGroup
            // has no effect.
            if (filterByGroup) {
                if (action == 62) {
                    where.append(" AND ").append("userGroup").append(" = 1");
                }
                if (action == 66) {
                    where.append(" AND ").append("timelineGroup").append(" = 1");
                }
            }
            if (noGroup) {
                where.append(" AND G.").append("_id").append(" IS NULL");
            }
            String orderBy;
            if (onlyConditional) {
                orderBy = String.format("%s, T.%s, %s COLLATE LOCALIZED",
                        "and_conditional", "tags_order",
                        "localizedTagsTitle");
            } else {
                orderBy = String.format("T.%s, %s COLLATE LOCALIZED",
                        "tags_order",
                        "localizedTagsTitle");
            }
            // The group ordering goes in front of the tag ordering built above. Rows then come out
            // by group order, then by localized group title, then by the tag order.
            if (filtrator) {
                orderBy = String.format("G.%s, GLOC.%s COLLATE LOCALIZED,%s",
                        "tags_order",
                        "localizedTagGroupTitle",
                        orderBy);
            }
            SQLiteDatabase db = getWritableDatabase();
            // Grouping by T._id keeps one row per tag even when the joins in the table yield
            // several rows for it.
            return db.query(ALL_TAGS_TABLE, columns, where.toString(), null, "T._id", null, orderBy);
        }

        public boolean allTagsIsVisible(String language) {
            // The checks stop at the first action that reports visible tags, so the order only
            // affects how many queries run. Action 1 is the only one checked with true as the last
            // argument.
            return tagsIsVisible(2, 0, language, false)
                    || tagsIsVisible(4, 0, language, false)
                    || tagsIsVisible(1, 0, language, true)
                    || tagsIsVisible(6, 0, language, false)
                    || tagsIsVisible(5, 0, language, false)
                    || tagsIsVisible(13, 0, language, false)
                    || tagsIsVisible(29, 0, language, false)
                    || tagsIsVisible(15, 0, language, false)
                    || tagsIsVisible(62, 0, language, false)
                    ;
        }

        /**
         * Action 27 is the only action checked under two action codes.
         */
        public boolean isTagsSaved(int tagId, int action, int eventId) {
            // tags of action 27 also count when saved under action 1003
            if (action != 27) {
                return isTagSaved(tagId, action, eventId);
            } else {
                return isTagSaved(tagId, action, eventId) || isTagSaved(tagId, 1003, eventId);
            }
        }

        /**
         * Saving or removing a tag for action 27 writes the same change under action 1003 as well,
         * which keeps isTagsSaved consistent for both codes.
         */
        public void saveTags(int id, int action, int eventId, boolean save) {
            saveTag(id, action, eventId, save);
            // tags of action 27 are mirrored under action 1003
            if (action == 27) {
                saveTag(id, 1003, eventId, save);
            }
        }

        public boolean isTagSaved(int id, int action, int eventId) {
            SQLiteDatabase db = getWritableDatabase();
            String where = "tagId" + " = " + id + " AND " +
                    "actionType" + " = " + action + " AND " +
                    "eventId" + " = " + eventId;
            Cursor cursor = db.query("SavedTags", new String[]{"tagId"}, where, null, null, null, null);
            try {
                // True when at least one saved row matches tag, action and event.
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        public void saveTag(int id, int action, int eventId, boolean save) {
            if (save) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("eventId", eventId);
                    cv.put("actionType", action);
                    cv.put("tagId", id);
                    // On a constraint conflict the existing row is replaced, so saving the same
                    // tag twice does not fail.
                    db.insertWithOnConflict("SavedTags", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                SQLiteDatabase db = getWritableDatabase();
                String where = "tagId" + " = " + id + " AND " +
                        "actionType" + " = " + action + " AND " +
                        "eventId" + " = " + eventId;
                // Deleting a tag that was never saved matches no rows and does nothing.
                db.delete("SavedTags", where, null);
            }
        }

        /* Favorites */

        public HashSet<Integer> getFavorites(String table, String field) {
            HashSet<Integer> favorites = new HashSet<>();
            SQLiteDatabase db = getWritableDatabase();
            // Selects the ids whose flag column equals 1. With no matches the result is an empty
            // set, never null.
            Cursor c = db.query(table, new String[]{"_id"}, field + " = 1", null, null, null, null);
            try {
                // The column index is read once, before the loop, since every row has the same
                // columns.
                if (c.moveToFirst()) {
                    int id_index = c.getColumnIndex("_id");
                    do {
                        favorites.add(c.getInt(id_index));
                    } while (c.moveToNext());
                }
                return favorites;
            } finally {
                c.close();
            }
        }

        public boolean isFavorite(int id, String table, String column) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query(table, new String[]{column}, "_id" + " = " + id, null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    int fav_index = c.getColumnIndex(column);
                    // Only a stored value of exactly 1 counts as a favorite. A missing row also
                    // reads as false.
                    return c.getInt(fav_index) == 1;
                } else {
                    return false;
                }
            } finally {
                c.close();
            }
        }

        public void setFavorite(int id, String table, String field, boolean isFavorite) {
            // For example, id 5 in table "t" with field "f" set to true gives: UPDATE t SET f='1'
            // WHERE _id='5'.
            getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", table, field, isFavorite ? 1 : 0, "_id", id));
        }

        /* Filters */

        public void saveUsersFilter(String filter, UsersFilterModel.Type type, boolean save, boolean rollback) {
            if (save) {
                SavedUsersFilter savedUsersFilter = new SavedUsersFilter();
                savedUsersFilter.setValue(filter);
                savedUsersFilter.setType(type);
                // The temp flag holds the rollback argument. Rollback rows are kept apart from
                // permanent ones, and every read and delete below filters on the same flag.
                savedUsersFilter.setTemp(rollback);
                getSavedUserFiltersDAO().createOrUpdate(savedUsersFilter);
            } else {
                String where = "value" + " = ? AND " +
                        "type" + " = ? AND " +
                        "temp" + " = " + (rollback ? 1 : 0);
                // The type is matched by its string form, so it must equal the value stored by
                // createOrUpdate.
                getWritableDatabase().delete("SavedUsersFilter", where,
                        new String[]{String.valueOf(filter), String.valueOf(type)});
            }
        }

        /**
         * Clears every saved filter of one kind only: temporary rows when rollback is true,
         * permanent rows otherwise.
         */
        public void deleteSavedUserFilters(boolean rollback) {
            String where = "temp" + " = " + (rollback ? 1 : 0);
            getWritableDatabase().delete("SavedUsersFilter", where, null);
        }

        public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean rollback) {
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(rollback ? 1 : 0);
            // A null type returns filters of all types, ordered by type.
            if (type != null) {
                where.append(" AND ").append("type").append(" = '").append(type).append("'");
            }
            // Saved filters come back ordered by their type.
            String orderBy = String.format("%s", "type");
            return getWritableDatabase().query("SavedUsersFilter", null, where.toString(), null, null, null, orderBy);
        }

        public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean rollback) {
            HashSet<String> filters = new HashSet<>();
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(rollback ? 1 : 0);
            if (type != null) {
                where.append(" AND ").append("type").append(" = '").append(type).append("'");
            }
            Cursor c = getSavedUserFilters(type, rollback);
            try {
                if (c.moveToFirst()) {
                    int filter_index = c.getColumnIndex("value");
                    do {
                        filters.add(c.getString(filter_index));
                    } while (c.moveToNext());
                } else {
                    // No matching rows gives null rather than an empty set, unlike getFavorites,
                    // so callers must check for null.
                    return null;
                }
            } finally {
                if (!c.isClosed())
                    c.close();
            }
            return filters;
        }

        /* Ratings */

        public int getSavedRating(int itemId, int subItemId, int actionType) {
            // The "_id" column is matched against itemId and the "itemId" column against
            // subItemId. This is the same mapping saveRating writes, so both methods must change
            // together.
            Cursor c = getWritableDatabase().query(
                    "SavedRatings",
                    new String[]{"rating"},
                    "_id" + " = " + itemId +
                            " AND " + "itemId" + " = " + subItemId +
                            " AND " + "actionType" + " = " + actionType,
                    null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("rating");
                    return c.getInt(index);
                } else {
                    // A missing rating is reported as 0, so 0 cannot be told apart from "never
                    // rated".
                    return 0;
                }
            } finally {
                c.close();
            }
        }

        public String getSavedRatingMessage(int itemId, int subItemId, int actionType) {
            Cursor c = getWritableDatabase().query(
                    "SavedRatings",
                    new String[]{"message"},
                    "_id" + " = " + itemId +
                            " AND " + "itemId" + " = " + subItemId +
                            " AND " + "actionType" + " = " + actionType,
                    null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("message");
                    return c.getString(index);
                } else {
                    // null means no saved rating row, not an empty message.
                    return null;
                }
            } finally {
                c.close();
            }
        }

        public void saveRating(int itemId, int subItemId, int actionType, int rate, boolean sent, String message) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("actionType", actionType);
                cv.put("itemId", subItemId);
                // itemId goes into "_id" and subItemId into "itemId", matching the lookups in
                // getSavedRating and getSavedRatingMessage.
                cv.put("_id", itemId);
                cv.put("rating", rate);
                cv.put("sent", sent);
                cv.put("message", message);
                // If the row conflicts with a constraint, the existing row is replaced rather than
                // the insert failing, so saving again overwrites rating, sent and message
                // together.
                db.insertWithOnConflict("SavedRatings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /* Other */

        public Cursor getTagsForItem(String language, int itemId, int action, boolean filterByTitle, boolean filterByGroup, String... columns) {
            StringBuilder from = new StringBuilder();
            from
                    .append("TagsRelations").append(" as L")
                    .append(" LEFT JOIN ").append("TagsLocalization").append(" as R")
                    .append(" on L.").append("tagId")
                    .append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T")
                    .append(" on T.").append("_id")
                    .append(" = L.").append("tagId")
                    .append(" LEFT JOIN ").append("TagGroups").append(" as G")
                    .append(" on T.").append("groupId")
                    .append(" = G.").append("_id")
                    .append(" LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC on G.")
                    .append("_id").append(" = GLOC.").append("owner")
            ;
            String where = "R." + "language" + " = '" + language + "'" +
                    " AND (" + "GLOC." + "language" + " = '" + language + "' OR " +
                    "GLOC." + "language" + " iS NULL)" +
                    " AND " + "itemId" + " = " + itemId +
                    " AND " + "actionType" + " = " + action;
            // Without filterByGroup only tags that have no group are returned. With it, actions
            // other than 62 and 66 get no group restriction at all.
            if (filterByGroup) {
                if (action == 62) {
                    where += " AND " + "userGroup" + " = 1";
                }
                if (action == 66) {
                    where += " AND " + "timelineGroup" + " = 1";
                }
            } else {
                where += " AND G." + "_id" + " IS NULL";
            }
            String orderBy;
            // Rows sort by group order, then localized group title, then either the tag title
            // alone or the relation's "ord" followed by the title.
            orderBy = String.format("G.%s, %s COLLATE LOCALIZED, %s", "tags_order",
                    "localizedTagGroupTitle",
                    (filterByTitle ? String.format("%s COLLATE LOCALIZED", "localizedTagsTitle") :
                            String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle"))
            );
            SQLiteDatabase db = getWritableDatabase();
            return db.query(from.toString(), columns, where, null, null, null, orderBy);
        }

        public SpannableStringBuilder getTagsListForDetails(String language,
                                                            int itemId, int action, boolean filterByTitle) {
            StringBuilder from = new StringBuilder();
            from
                    .append("TagsRelations").append(" as L")
                    .append(" LEFT JOIN ").append("TagsLocalization").append(" as R")
                    .append(" on L.").append("tagId")
                    .append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T")
                    .append(" on T.").append("_id")
                    .append(" = L.").append("tagId");
            // The language is bound as an argument here, while the other conditions are inlined as
            // numbers.
            String where = "R." + "language" + " = ?" +
                    " AND " + "itemId" + " = " + itemId +
                    " AND " + "actionType" + " = " + action;
            String orderBy;
            orderBy = (filterByTitle ? String.format("%s COLLATE LOCALIZED",
                    "localizedTagsTitle") :
                    String.format("%s, %s COLLATE LOCALIZED",
                            "ord", "localizedTagsTitle"));
            SQLiteDatabase db = getWritableDatabase();
            String[] columns = new String[]{
                    "localizedTagsTitle", "color"
            };
            Cursor c = db.query(from.toString(), columns, where, new String[]{language}, null, null, orderBy);
            try {
                if (c.moveToFirst()) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    int count = c.getCount();
                    int title_index = c.getColumnIndex("localizedTagsTitle");
                    int color_index = c.getColumnIndex("color");
                    // The loop runs getCount() times and advances with moveToNext(), adding ", "
                    // between titles but not after the last. Three tags A, B and C give "A, B, C".
                    for (int i = 0; i < count; i++) {
                        String title = c.getString(title_index);
                        // the color is only validated, the title is appended without styling
                        Color.parseColor(c.getString(color_index));
                        ssb.append(title);
                        if (i < (count - 1)) {
                            ssb.append(", ");
                        }
                        // moveToNext() is called after the last row too, which has no effect
                        // because the loop bound is the count.
                        c.moveToNext();
                    }
                    return ssb;
                } else {
                    // No tags gives null rather than an empty builder.
                    return null;
                }
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

        public Cursor getTagGroups(String language, Set<Integer> ids, boolean userGroup,
                                   boolean timelineGroup, String... columns) {
            StringBuilder from = new StringBuilder();
            from
                    .append("TagGroups")
                    .append(" AS G LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC")
                    .append(" on G.").append("_id").append(" = GLOC.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T")
                    .append(" on G.").append("_id").append(" = T.").append("groupId")
                    .append(" LEFT JOIN ").append("TagsLocalization").append(" as TLOC")
                    .append(" on T.").append("_id").append(" = TLOC.").append("owner")
            ;

            // Both the group and the tag localization must match the language. The WHERE clause
            // therefore drops any row whose LEFT JOIN found no localization, so a group with no
            // tag localized in this language is not returned.
            StringBuilder where = new StringBuilder();
            where
                    .append("GLOC.").append("language").append(" = ").append("'").append(language).append("'")
                    .append(" AND ")
                    .append("TLOC.").append("language").append(" = ").append("'").append(language).append("'")
            ;
            // Unlike tagsByIds, a null or empty id set here means no id filter, not "no rows".
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (userGroup) {
                where.append(" AND ").append("userGroup").append(" = 1");
            }
            if (timelineGroup) {
                where.append(" AND ").append("timelineGroup").append(" = 1");
            }
            String orderBy = String.format("G.%s, %s COLLATE LOCALIZED", "tags_order",
                    "localizedTagGroupTitle");
            SQLiteDatabase db = getWritableDatabase();
            // Grouping by G._id returns one row per group, however many tags match.
            return db.query(from.toString(), columns, where.toString(), null, "G._id", null, orderBy);
        }

        public Cursor getTagsForItem(String language, int itemId, int action, boolean group, int groupId, boolean byGroup) {
            StringBuilder from = new StringBuilder();
            from
                    .append("TagsRelations").append(" as L")
                    .append(" LEFT JOIN ").append("TagsLocalization").append(" as R")
                    .append(" on L.").append("tagId")
                    .append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T")
                    .append(" on T.").append("_id")
                    .append(" = L.").append("tagId")
                    .append(" LEFT JOIN ").append("TagGroups").append(" as G")
                    .append(" on T.").append("groupId")
                    .append(" = G.").append("_id")
                    .append(" LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC on G.")
                    .append("_id").append(" = GLOC.").append("owner");
            StringBuilder where = new StringBuilder();
            where
                    .append("R.")
                    .append("language")
                    .append(" = '")
                    .append(language)
                    .append("'")
                    .append(" AND ")
                    .append("itemId")
                    .append(" = ")
                    .append(itemId)
                    .append(" AND ")
                    .append("actionType")
                    .append(" = ")
                    .append(action)
                    .append(" AND ")
                    .append("(")
                    .append("GLOC.")
                    .append("language")
                    .append(" = '")
                    .append(language)
                    .append("'")
                    .append(" OR ")
                    .append("GLOC.")
                    .append("language")
                    .append(" iS NULL)")
            ;
            // When group is false, tags flagged and_conditional are left out.
            if (!group) {
                where
                        .append(" AND ")
                        .append("and_conditional")
                        .append(" = 0")
                ;
            }
            if (groupId != -1) {
                where.append(" AND G.").append("_id").append(" = ").append(groupId);
            }
            String orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");

            SQLiteDatabase db = getWritableDatabase();
            // Only T._id is selected. With byGroup the rows are grouped by G._id, so each group
            // contributes a single tag id.
            return db.query(from.toString(), new String[]{"T._id"}, where.toString(),
                    null, byGroup ? "G._id" : null/*groupBy*/, null, orderBy);
        }

        public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int action,
                                                  boolean group, int groupId, boolean byGroup) {
            HashSet<Integer> ids = new HashSet<>();
            Cursor c = getTagsForItem(language, itemId, action, group, groupId, byGroup);
            try {
                if (c.moveToFirst()) {
                    do {
                        // The column selected as "T._id" is looked up by the name "_id".
                        int id_index = c.getColumnIndex("_id");
                        int id = c.getInt(id_index);
                        ids.add(id);
                    } while (c.moveToNext());
                } else {
                    // No matching tags gives null rather than an empty set.
                    return null;
                }
            } finally {
                if (!c.isClosed())
                    c.close();
            }
            return ids;
        }

        /**
         * A null andConditional applies no filter on and_conditional. The user and timeline flags
         * must match the group exactly, while tags without a group pass both checks.
         */
        public boolean isDefaultTagsAvailable(String language, Boolean andConditional, boolean user, boolean timeline) {
            StringBuilder from = new StringBuilder();
            from.append("Tags").append(" as T")
                    .append(" LEFT JOIN ").append("TagsLocalization").append(" as TLOC")
                    .append(" on T.").append("_id")
                    .append(" = TLOC.").append("owner")
                    .append(" LEFT JOIN ").append("TagGroups").append(" as G")
                    .append(" on T.").append("groupId")
                    .append(" = G.").append("_id");
            StringBuilder where = new StringBuilder();
            where.append("language").append(" = '").append(language).append("'");
            where.append(" AND (").append("G.").append("userGroup").append(" = ")
                    .append(user ? 1 : 0).append(" OR G.").append("userGroup").append(" IS NULL)");
            where.append(" AND (").append("G.").append("timelineGroup").append(" = ")
                    .append(timeline ? 1 : 0).append(" OR G.").append("timelineGroup").append(" IS NULL)");
            if (andConditional != null) {
                where.append(" AND ").append("and_conditional").append(" = ").append(andConditional ? 1 : 0);
            }
            SQLiteDatabase db = getWritableDatabase();
            // All columns are fetched only so the rows can be counted. The result is true when at
            // least one tag matches.
            Cursor c = db.query(from.toString(), null, where.toString(), null, null, null, null);
            try {
                return c.getCount() != 0;
            } finally {
                c.close();
            }
        }
    }

}
