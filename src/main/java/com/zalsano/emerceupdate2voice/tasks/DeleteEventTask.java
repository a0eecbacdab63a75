/*
 * Runs in the background. For each content kind, a prepared query returns the event's row ids and,
 * where the table has one, the image ids. The private delete removes those rows through
 * DiffUpdateTask.deleteRows, which also clears their localizations and tag relations, and it
 * gathers the images. Notifications go next. Only once every row is gone are the gathered images
 * checked, since a row still present would keep its image in use. shouldWeRemoveImage is public
 * and static, usable without a task.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Removes a downloaded event's content from the device: its programs, exhibitors, speakers, news,
 * timeline, participants, my content, content pages, content lists and polls with their
 * localizations, its notifications, and the image files nothing else uses any more.
 */
public class DeleteEventTask extends BaseAsyncTask<Void> {

    /**
     * Tables with an image column that may share an image with other content.
     */
    private static final String[] IMAGE_TABLES = {"Programs", "Exhibitors", "Speakers", "News", "Participants",
            "ContentPages", "Contentlist", "Polls", "PollAnswers", "PublicEvents", "Sponsors", "LooknFeel",
            "Floors", "Locations", "TouristInfo", "Facilities", "Novelties", "categories", "MMUsers", "Tags",
            "TagGroups", "sections", "Ranges", "PushNotification", "TimeLineLocations", "labels", "Auctions",
            "Buildings"};

    private final int eventId;

    public DeleteEventTask(Context context, int eventId) {
        super(context);
        this.eventId = eventId;
    }


    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
            // A set, so an image shared by several rows is checked and removed once.
            Set<Integer> images = new HashSet<>();
            delete(helper, "Programs", queries.allProgramForDeleteEvent(eventId, "S._id", "S.image"), images);
            delete(helper, "Exhibitors", queries.allExhibitorsForDeleteEvent(eventId, "_id", "image"), images);
            delete(helper, "Speakers", queries.allSpeakersForDeleteEvent(eventId, "_id", "image"), images);
            delete(helper, "News", queries.allNewsForDeleteEvent(eventId, "_id", "image"), images);
            // This query and the MyContent one name only _id, so their rows add no images.
            delete(helper, "TimeLineMessages", queries.allTimeLineMessagesForDeleteEvent(eventId, "_id"), images);
            delete(helper, "Participants", queries.allParticipantsForDeleteEvent(eventId, "_id", "image"), images);
            delete(helper, "MyContent", queries.allMyContentForDeleteEvent(eventId, "_id"), images);
            delete(helper, "ContentPages", queries.allContentPageForDeleteEvent(eventId, "_id", "image"), images);
            delete(helper, "Contentlist", queries.allContentListForEvent(eventId, "_id", "image"), images);
            delete(helper, "Polls", queries.allPollsForEvent(eventId, "_id", "image"), images);
            queries.deleteNotificationsForEvent(eventId);

            for (int imageId : images) {
                if (shouldWeRemoveImage(imageId, helper)) {
                    // The file and its images row are removed together, keyed by the same id that
                    // ImageUtils.getImageFile uses.
                    ImageUtils.getImageFile(imageId).delete();
                    helper.deleteItems(String.valueOf(imageId), "images", "_id");
                }
            }
        } finally {
            // Pairs with getHelper above, also when a query throws.
            OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * True when no content, album or video row uses the image any more.
     */
    public static boolean shouldWeRemoveImage(int imageId, SQLiteDataHelper helper) {
        SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
        // Returns at the first table that still uses the image, so later tables are not queried.
        for (String table : IMAGE_TABLES) {
            if (!queries.shouldWeRemoveImage(table, imageId)) {
                return false;
            }
        }
        // Album and video items are checked through their own queries, not IMAGE_TABLES; all three
        // must also allow removal.
        return queries.shouldWeRemoveAlbumImage(imageId) && queries.shouldWeRemoveVideoAlbumImage(imageId)
                && queries.shouldWeRemoveVideoItemImage(imageId);
    }

    /**
     * Deletes the rows the cursor lists (_id first, image second if asked) and closes it.
     */
    private static void delete(SQLiteDataHelper helper, String table, Cursor cursor, Set<Integer> images) {
        Set<Integer> ids = new HashSet<>();
        try {
            // Example: rows (5, 12), (6, 0), (7, 12) give ids {5, 6, 7} and images {12}; 0 is
            // taken as no image.
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
                if (cursor.getColumnCount() > 1 && cursor.getInt(1) > 0) {
                    images.add(cursor.getInt(1));
                }
            }
        } finally {
            // Closed in finally so a failed read still releases the cursor.
            cursor.close();
        }
        // An event with no rows of this kind makes no delete call.
        if (!ids.isEmpty()) {
            // Ids are joined like "5,6,7", in no fixed order.
            DiffUpdateTask.deleteRows(helper, table, TextUtils.join(",", ids));
        }
    }
}
