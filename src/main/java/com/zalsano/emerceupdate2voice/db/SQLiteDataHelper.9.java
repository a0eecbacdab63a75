package com.zalsano.emerceupdate2voice.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.InvitationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.zalsano.emerceupdate2voice.tasks.RegisterEventNotifications;
import com.zalsano.emerceupdate2voice.tasks.UpdateEventsListTask;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public class PreparedQueries {

        private String NETWORKING_USERS = String.format("%s as L " +
                        "LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner",
                "MMUserRatings", "_id", "other_user");

        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s " +
                        "LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s " +
                        "LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist",
                "_id", "submoduleId",
                "ContentListLocalization", "_id",
                "owner");

        private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s " +
                        "LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s " +
                        "LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist",
                "_id", "submoduleId",
                "ContentListLocalization", "_id",
                "owner");

        /**
         * True when no row in AlbumsImages still references imageId, meaning the image is no
         * longer shared.
         */
        public boolean shouldWeRemoveAlbumImageImage(int imageId){
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query("AlbumsImages",
                    new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * True when no row in VideoAlbums still references imageId.
         */
        public boolean shouldWeRemoveVideoAlbumImage(int imageId){
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query("VideoAlbums",
                    new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * True when no row in VideoItems still references imageId.
         */
        public boolean shouldWeRemoveVideoItemImage(int imageId){
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query("VideoItems",
                    new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        // --- Push ---


        public void deleteAllConnectionBetweenEventsAndPush(final Context context) {

            try {

                final RuntimeExceptionDao<EventModel, Integer> eventsDao = getEventsDAO();

                final List<EventModel> events = getEventsDAO().queryBuilder()
                        .where().in("isConnectionBetweenEventAndPushNotDeleted", true)
                        .query();

                if(events.size() > 0){
                    new UpdateEventsListTask(context, false).execute();
                }

                int eventIndex = 0;
                for(eventIndex = 0; eventIndex < events.size(); eventIndex++){

                    // The anonymous task needs an effectively final copy of the loop index.
                    final int i = eventIndex;

                    // Each deregistration runs asynchronously. The flag is cleared and saved only
                    // when that task reports success, so failed events stay flagged and are picked
                    // up on the next call.
                    new RegisterEventNotifications(context,
                            RegisterEventNotifications.Mode.DELETE, events.get(i).getCode()){

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if(result){
                                EventModel updateEvent = events.get(i);
                                updateEvent.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(updateEvent);
                            }
                        }
                    }.execute();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns the codes of downloaded events, joined with ", ". Duplicates collapse in the
         * set, and the order is not defined. This gives "" when nothing is downloaded, and null if
         * the query throws.
         */
        public String getAllDownloadedEventsCodes(Context context){

            try {
                Set<String> downloadedEventsCodes = new HashSet<String>();

                final List<EventModel> events = getEventsDAO().queryBuilder()
                        .where().in("isDownload", true)
                        .query();

                for(int i = 0; i < events.size(); i ++){
                    downloadedEventsCodes.add(events.get(i).getCode());
                }

                return TextUtils.join(", ", downloadedEventsCodes);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Builds the networking-users query over MMUsers joined to its localization (R) and to
         * ratings (UR). A search is bound as a parameter, while filter values are inlined with
         * single quotes doubled. The result is forced empty when nothing narrows it and
         * showAllIfNoFilters is false, or when onlyFiltered is set.
         */
        public Cursor getNetworkingUsers(int thisUserId, boolean favoriteOnly, boolean showAllIfNoFilters,
                                         Set<Integer> filterIds, String search, String sortOrder,
                                         String filterCompany, String filterPosition,
                                         String filterExpertise, String filterSector,
                                         boolean includeHidden, boolean onlyFiltered, boolean useSavedFilters, String... columns) {

            // true while neither a search nor any filter narrows the result
            boolean noFilters = TextUtils.isEmpty(search);

            StringBuilder where = new StringBuilder();

            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL) ");
            where.append("AND (").append("UR").append(".").append("this_user").append(" = ").append(thisUserId).append(" OR ").append("UR").append(".").append("this_user").append(" IS NULL)");

            if (!includeHidden) {
                where.append(" AND ").append("hidden").append(" = 0");
            }

            if (!TextUtils.isEmpty(search)) {

                where.append(" AND (");

                where.append("full_name").append(" LIKE ?");
                where.append(" OR ");
                where.append("first_name").append(" LIKE ?");
                where.append(" OR ");
                where.append("last_name").append(" LIKE ?");
                where.append(" OR ");
                where.append("company").append(" LIKE ?");
                where.append(" OR ");
                where.append("sector").append(" LIKE ?");
                where.append(" OR ");
                where.append("expertise").append(" LIKE ?");
                where.append(" OR ");
                where.append("name_insertion").append(" LIKE ?");
                where.append(" OR ");
                where.append("address").append(" LIKE ?");
                where.append(" OR ");
                where.append("position").append(" LIKE ?");

                where.append(")");

            }

            if (!TextUtils.isEmpty(filterCompany)) {
                // Doubling single quotes keeps the inlined value inside its literal. For example,
                // O'Neil becomes 'O''Neil'.
                filterCompany = filterCompany.replace("'", "''");
                where.append(" AND ");
                where.append("company").append(" = '").append(filterCompany).append("' COLLATE LOCALIZED");
                noFilters = false;
            }

            if (!TextUtils.isEmpty(filterPosition)) {
                filterPosition = filterPosition.replace("'", "''");
                where.append(" AND ");
                where.append("position").append(" = '").append(filterPosition).append("' COLLATE LOCALIZED");
                noFilters = false;
            }

            if (!TextUtils.isEmpty(filterSector)) {
                filterSector = filterSector.replace("'", "''");

                where.append(" AND ").append("(")
                        .append("sector").append(" LIKE ").append("'").append("%+ ").append(filterSector).append(" +%' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE ").append("'").append("%+ ").append(filterSector).append("' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE ").append("'").append(filterSector).append(" +%' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE ").append("'").append(filterSector).append("' COLLATE LOCALIZED")
                        .append(")");
                noFilters = false;
            }

            if (!TextUtils.isEmpty(filterExpertise)) {
                filterExpertise = filterExpertise.replace("'", "''");

                where.append(" AND ").append("(")
                        .append("expertiseShort").append(" LIKE ").append("'").append("%+ ").append(filterExpertise).append(" +%' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE ").append("'").append("%+ ").append(filterExpertise).append("' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE ").append("'").append(filterExpertise).append(" +%' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE ").append("'").append(filterExpertise).append("' COLLATE LOCALIZED")
                        .append(")");
                noFilters = false;
            }

            if(favoriteOnly) {
                where.append(" AND ");
                where.append("favorite").append(" = 1");
                noFilters = false;
            }

            if(filterIds != null && !filterIds.isEmpty()){
                where.append(" AND ");
                where.append("_id");
                where.append(" in (").append(TextUtils.join(", ", filterIds)).append(")");
                noFilters = false;
            }

            // "1 = 0" keeps the query valid but matches no row, so the caller still gets a cursor
            // with the requested columns.
            if((!showAllIfNoFilters && noFilters) || onlyFiltered){
               where.append(" AND 1 = 0");
            }

            if(useSavedFilters){
                Cursor filter = null;

                try{
                    filter = getSavedUserFilters(null, true);

                    if(filter.moveToFirst()) {

                        where.append(" AND ");
                        where.append("(");

                        boolean openFirstBracket = true;

                        int indexOfType = filter.getColumnIndex("type");
                        int indexOfValue = filter.getColumnIndex("value");

                        UsersFilterModel.Type finalType = null;

                        // Consecutive rows of the same type are OR'd together, and a change of
                        // type starts a new AND group. For example, rows COMPANY a, COMPANY b,
                        // POSITION c give (((company = 'a' OR company = 'b') AND (position =
                        // 'c'))). Rows are expected to arrive grouped by type; if a type reappears
                        // later, it opens another AND group.
                        for(int i = 0; i < filter.getCount(); i++){

                            // A null value becomes the text "null" here. Quotes are doubled so the
                            // value stays inside its SQL literal.
                            String value = String.valueOf(filter.getString(indexOfValue)).replace("'", "''");
                            // valueOf throws IllegalArgumentException for a stored type string
                            // that is not a constant of UsersFilterModel.Type.
                            UsersFilterModel.Type type = UsersFilterModel.Type.valueOf(filter.getString(indexOfType));

                            if(i == 0){
                                finalType = type;
                            }

                            boolean isDiff = type == finalType ? false: true;

                            // The first row opens the first group without a leading ") AND (".
                            if(isDiff || i == 0){
                                if(openFirstBracket){
                                    where.append("(");
                                    openFirstBracket = false;
                                }else{
                                    where.append(") AND (");
                                }
                            }else {
                                where.append(" OR ");
                            }

                            switch (type){

                                case COMPANY:
                                    where.append("company").append(" = '").append(value).append("' COLLATE LOCALIZED");
                                    break;
                                case POSITION:
                                    where.append("position").append(" = '").append(value).append("' COLLATE LOCALIZED");
                                    break;
                                case EXPERTISE:
                                    where.append("(");
                                    where.append("expertiseShort").append(" LIKE ").append("'").append("%+ ").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE ").append("'").append("%+ ").append(value).append("' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE ").append("'").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE ").append("'").append(value).append("' COLLATE LOCALIZED");
                                    where.append(")");
                                    break;
                                case SECTOR:
                                    where.append("(");
                                    where.append("sector").append(" LIKE ").append("'").append("%+ ").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE ").append("'").append("%+ ").append(value).append("' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE ").append("'").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE ").append("'").append(value).append("' COLLATE LOCALIZED");
                                    where.append(")");
                                    break;

                            }

                            // Advancing by hand, with getCount as the bound, keeps the cursor in
                            // step with i. finalType is carried forward so the next row is
                            // compared against this one.
                            filter.moveToNext();
                            finalType = type;
                        }

                        where.append("))");
                    }
                }finally {
                    if(filter != null && !filter.isClosed()) {
                        filter.close();
                    }
                }
            }


            // The nine copies of search match the nine LIKE placeholders, in order. The search
            // text is used as given, so a caller wanting partial matches must include % itself.
            return getWritableDatabase().query(NETWORKING_USERS, columns, where.toString(), TextUtils.isEmpty(search) ? new String[0] : new String[]{search, search, search, search, search, search, search, search, search}, null, null, sortOrder);
        }

        /**
         * Selects visible named users, optionally restricted to usersIds; an empty or null set
         * means all such users.
         */
        public Cursor getNetworkingUsersFiltersData(int thisUserId, Set<Integer> usersIds, String... columns) {

            StringBuilder where = new StringBuilder();

            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            where.append(" AND ");
            where.append("hidden").append(" = 0");

            if(usersIds != null && !usersIds.isEmpty()){
                where.append(" AND ");
                where.append("_id");
                where.append(" in (").append(TextUtils.join(", ", usersIds)).append(")");
            }

            return getWritableDatabase().query("MMUsers", columns, where.toString(), null, null, null, null);
        }

        // --- Auctions ---

        public Cursor getAuctions(String language, Set<Integer> usersIds, Set<Integer> date,
                                  Set<Integer> facilities, String... columns) {

            StringBuilder where = new StringBuilder();

            where.append("ALOC").append(".").append("localizedAuctionTitle").append(" IS NOT NULL AND ").append("ALOC").append(".").append("language").append(" = ? ");
            where.append("AND ((").append("ELOC").append(".").append("title").append(" IS NOT NULL AND ").append("ELOC").append(".").append("language").append(" = ?").append(") OR ");
            where.append("(").append("FLOC").append(".").append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("FLOC").append(".").append("language").append(" = ?").append("))");

            // Each id set narrows by the matching alias only when non-empty; null or empty means
            // no restriction.
            if (usersIds != null && !usersIds.isEmpty()) {
                where.append(" AND ").append("A").append(".").append("_id");
                where.append(" in (").append(TextUtils.join(", ", usersIds)).append(")");
            }

            if (date != null && !date.isEmpty()) {
                where.append(" AND ").append("E").append(".").append("_id");
                where.append(" in (").append(TextUtils.join(", ", date)).append(")");
            }

            if (facilities != null && !facilities.isEmpty()) {
                where.append(" AND ").append("F").append(".").append("_id");
                where.append(" in (").append(TextUtils.join(", ", facilities)).append(")");
            }

            String sortColumns = String.format("%s COLLATE LOCALIZED", "localizedAuctionTitle");

            return getWritableDatabase().query(AUCTIONS_TABLE, columns, where.toString(), new String[]{language, language, language}, null, null, sortColumns);
        }


        // --- Submodules ---

        public Cursor hamburgerMenuContentListItems(String language, int parentId, String... columns) {

            // Items are ordered by their content-list order, with ties broken by localized title.
            String sortColumns = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            // Only submodules with actionType 51 under parentId are selected. parentId is an int,
            // so inlining it cannot break the SQL.
            String selection = "(Submodule.actionType = 51) AND language = ? AND language IS NOT NULL AND parentId = " + parentId;

            return getReadableDatabase().query(HAMBURGER_ITEMS_TABLE, columns, selection, new String[]{language}, null, null, sortColumns);
        }

        public Cursor tutorialContentListItems(final String language, final String... columns) {

            String contentType = String.valueOf(ContentListModel.ContentType.CONTENT_PAGE);

            String sortColumns = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            // Only content pages of submodules with actionType 67 are selected, taken from the
            // ContentType constant's string form.
            String selection = "(Submodule.actionType = 67) AND language = ? AND content_type = '" + contentType
                    + "' AND language IS NOT NULL ";

            return getReadableDatabase().query(TUTORIAL_ITEMS_TABLE, columns, selection,
                    new String[]{language}, null, null, sortColumns);
        }

        // --- Meetings ---

        public Cursor getFloorsForMeetings(String language, String... columns) {

            String whereClause = String.format("%s IS NOT NULL AND %s IS NOT NULL AND LL.%s = ? AND FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle", "localizedFloorTitle", "language", "language", "usedForMeetings");

            String sortColumn = String.format("%1$s, %2$s COLLATE LOCALIZED", "floors_order", "localizedFloorTitle");

            // Grouping by F._id returns one row per floor, even though a floor joins to many
            // locations.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, whereClause, new String[]{language, language}, "F._id", null, sortColumn);
        }

        public Cursor getLocationsForMeetings(String language, int owner, String... columns) {

            StringBuilder whereClause = new StringBuilder();

            whereClause.append("localizedLocationTitle").append(" IS NOT NULL AND ");
            whereClause.append("localizedFloorTitle").append(" IS NOT NULL AND ").append("LL").append(".").append("language").append(" = ? AND ");
            whereClause.append("FL").append(".").append("language").append(" = ? AND ").append("L").append(".").append("usedForMeetings").append(" = 1");

            // An owner of -1 means all floors; any other value limits the result to the floor with
            // that id.
            if(owner != -1){
                whereClause.append(" AND ").append("F").append(".").append("_id").append(" = ").append(owner);
            }

            // Within equal locations_order, titles containing a letter sort as localized text;
            // otherwise they are cast to int so numbers sort by value. For example, "2" comes
            // before "10".
            String sortColumn = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE LOCALIZED ELSE CAST(%2$s AS int) END", "locations_order", "localizedLocationTitle");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, whereClause.toString(), new String[]{language, language}, null, null, sortColumn);
        }

        /**
         * True if at least one location usable for meetings has localized floor and location
         * titles in this language.
         */
        public boolean haveLocationsForMeetings(String language){
            Cursor cursor = getLocationsForMeetings(language, -1);

            try{
                return cursor.moveToFirst();
            }finally {
                cursor.close();
            }
        }

        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... columns) {

            // locationId is an int and is inlined; language is bound for both the location and
            // floor localizations.
            String whereClause = String.format("L.%s = %d AND LL.%s = ? AND FL.%s = ?",
                   "_id", locationId, "language", "language");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, whereClause, new String[]{language, language}, null, null, null);
        }

        // --- Invitations ---

        public Cursor getInvitations(String language, int invitationId, int thisUser, boolean onlyNew, String... columns) {

            String invitations_table = String.format("%s as I " +
                            "LEFT JOIN %s as M on I.%s = M.%s " +
                            "LEFT JOIN %s as U on I.%s = U.%s " +
                            "LEFT JOIN %s as R on U.%s = R.%s " +
                            "LEFT JOIN %s as L on M.%s = L.%s " +
                            "LEFT JOIN %s as LL on L.%s = LL.%s " +
                            "LEFT JOIN %s as FL on L.%s = FL.%s",
                    "Invitations", "Meetings", "meetingId", "_id",
                    "MMUsers", "authorId", "_id",
                    "MMUserRatings", "_id", "other_user",
                    "Locations", "locationId", "_id",
                    "LocationLocalization", "_id", "owner",
                    "FloorLocalization", "floor", "owner");

            StringBuilder where = new StringBuilder();

            where.append("M").append(".").append("title").append(" IS NOT NULL AND ").append("state").append(" = '").append(InvitationModel.State.UNKNOWN).append("'");

            where.append(" AND (").append("U").append(".").append("full_name").append(" IS NOT NULL OR ").append("U").append(".").append("last_name").append(" IS NOT NULL) ");
            where.append("AND (").append("R").append(".").append("this_user").append(" = ").append(thisUser).append(" OR ").append("R").append(".").append("this_user").append(" IS NULL)");

            where.append(" AND (").append("FL").append(".").append("language").append(" = ? OR ").append("FL").append(".").append("language").append(" IS NULL)");
            where.append(" AND (").append("LL").append(".").append("language").append(" = ? OR ").append("LL").append(".").append("language").append(" IS NULL)");

            if (onlyNew) {
                where.append(" AND ").append("is_new").append(" = 1");
            }

            if(invitationId != -1){
                where.append(" AND ").append("I").append(".").append("_id").append(" = ").append(invitationId);
            }

            String sortColumns = String.format("%s, %s, %s", "startTime", "endTime", MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(invitations_table, columns, where.toString(), new String[]{language, language}, null, null, sortColumns);
        }

    }
}
