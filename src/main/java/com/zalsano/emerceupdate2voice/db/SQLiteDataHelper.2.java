package com.zalsano.emerceupdate2voice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.zalsano.emerceupdate2voice.models.mainmodels.AlbumImageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.AuctionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.BucketModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FloorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.InvitationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationMapShape;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMChatModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserMatchesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MyContent;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ParticipantModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PushNotificationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ReactionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoAlbumModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoItemModel;
import com.zalsano.emerceupdate2voice.models.relations.Localizations;
import com.zalsano.emerceupdate2voice.models.relations.MeetingModel;
import com.zalsano.emerceupdate2voice.models.relations.MeetingNotAvailable;
import com.zalsano.emerceupdate2voice.models.relations.PdfRelations;
import com.zalsano.emerceupdate2voice.models.relations.ProgramSession;
import com.zalsano.emerceupdate2voice.models.relations.ProgramsTourists;
import com.zalsano.emerceupdate2voice.models.relations.SavedUsersFilter;
import com.zalsano.emerceupdate2voice.models.relations.TagsRelations;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashSet;
import java.util.Set;

/**
 * Database helper built on OrmLite. It hands out one cached DAO per model class and runs a few raw
 * SQL updates and counts for polls, sections and push notifications.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;
    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;
    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;
    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;
    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;
    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;
    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;
    private RuntimeExceptionDao<LFModel, Integer> looknFeelDAO;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;
    private RuntimeExceptionDao<ReactionModel, Integer> reactions;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;
    /**
     * The ratings and matches DAOs are keyed by String ids, unlike the other DAOs, which use
     * Integer ids.
     */
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;

    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;

    /**
     * Every getter below follows one pattern: the DAO is created on first use and kept in its
     * field, and later calls return the same instance. The null check is not synchronized, so two
     * threads calling a getter for the first time at once can each create a DAO.
     */
    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        if (myContentDAO == null) {
            myContentDAO = getRuntimeExceptionDao(MyContent.class);
        }
        return myContentDAO;
    }

    public RuntimeExceptionDao<SavedUsersFilter, Integer> getSavedUserFiltersDAO() {
        if (savedUserFiltersDAO == null) {
            savedUserFiltersDAO = getRuntimeExceptionDao(SavedUsersFilter.class);
        }
        return savedUserFiltersDAO;
    }

    public RuntimeExceptionDao<FloorModel, Integer> getFloorsDAO() {
        if (floorsDao == null) {
            floorsDao = getRuntimeExceptionDao(FloorModel.class);
        }
        return floorsDao;
    }

    public RuntimeExceptionDao<SpeakerModel, Integer> getSpeakersDAO() {
        if (speakersDao == null) {
            speakersDao = getRuntimeExceptionDao(SpeakerModel.class);
        }
        return speakersDao;
    }

    public RuntimeExceptionDao<NewsModel, Integer> getNewsDAO() {
        if (newsDao == null) {
            newsDao = getRuntimeExceptionDao(NewsModel.class);
        }
        return newsDao;
    }

    public RuntimeExceptionDao<FacilityModel, Integer> getFacilitiesDao() {
        if (facilitiesDao == null) {
            facilitiesDao = getRuntimeExceptionDao(FacilityModel.class);
        }
        return facilitiesDao;
    }

    public RuntimeExceptionDao<ExhibitorModel, Integer> getExhibitorsDAO() {
        if (exhibitors == null) {
            exhibitors = getRuntimeExceptionDao(ExhibitorModel.class);
        }
        return exhibitors;
    }

    public RuntimeExceptionDao<PdfRelations, Integer> getPdfRelationsDao() {
        if (pdfRelationsDao == null) {
            pdfRelationsDao = getRuntimeExceptionDao(PdfRelations.class);
        }
        return pdfRelationsDao;
    }

    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        if (programs == null) {
            programs = getRuntimeExceptionDao(ProgramModel.class);
        }
        return programs;
    }

    public RuntimeExceptionDao<ProgramsTourists, Integer> getProgramsTouristsDAO() {
        if (programsTourists == null) {
            programsTourists = getRuntimeExceptionDao(ProgramsTourists.class);
        }
        return programsTourists;
    }

    public RuntimeExceptionDao<ProgramSession, Integer> getProgramSessionsDAO() {
        if (programSessions == null) {
            programSessions = getRuntimeExceptionDao(ProgramSession.class);
        }
        return programSessions;
    }

    public RuntimeExceptionDao<LocationMapShape, Integer> getLocationMapShapeDAO() {
        if (locationMapShapeDao == null) {
            locationMapShapeDao = getRuntimeExceptionDao(LocationMapShape.class);
        }
        return locationMapShapeDao;
    }

    public RuntimeExceptionDao<LocationModel, Integer> getLocationModelDAO() {
        if (locationModelDao == null) {
            locationModelDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationModelDao;
    }

    public RuntimeExceptionDao<ContentPageModel, Integer> getContentPagesDAO() {
        if (contentPagesDAO == null) {
            contentPagesDAO = getRuntimeExceptionDao(ContentPageModel.class);
        }
        return contentPagesDAO;
    }

    public RuntimeExceptionDao<AlbumImageModel, Integer> getAlbumImageDAO() {
        if (albumImageDAO == null) {
            albumImageDAO = getRuntimeExceptionDao(AlbumImageModel.class);
        }
        return albumImageDAO;
    }

    public RuntimeExceptionDao<VideoAlbumModel, Integer> getVideoAlbumDAO() {
        if (videoAlbumDAO == null) {
            videoAlbumDAO = getRuntimeExceptionDao(VideoAlbumModel.class);
        }
        return videoAlbumDAO;
    }

    public RuntimeExceptionDao<VideoItemModel, Integer> getVideoItemDAO() {
        if (videoItemDAO == null) {
            videoItemDAO = getRuntimeExceptionDao(VideoItemModel.class);
        }
        return videoItemDAO;
    }

    public RuntimeExceptionDao<SponsorModel, Integer> getSponsorsDAO() {
        if (sponsorsDAO == null) {
            sponsorsDAO = getRuntimeExceptionDao(SponsorModel.class);
        }
        return sponsorsDAO;
    }

    public RuntimeExceptionDao<AuctionModel, Integer> getAuctionDAO() {
        if (auctionDAO == null) {
            auctionDAO = getRuntimeExceptionDao(AuctionModel.class);
        }
        return auctionDAO;
    }

    public RuntimeExceptionDao<ImageModel, Integer> getImageDAO() {
        if (imageDAO == null) {
            imageDAO = getRuntimeExceptionDao(ImageModel.class);
        }
        return imageDAO;
    }

    public RuntimeExceptionDao<MMChatModel, Integer> getMessageChatDAO() {
        if (messageChatDAO == null) {
            messageChatDAO = getRuntimeExceptionDao(MMChatModel.class);
        }
        return messageChatDAO;
    }

    public RuntimeExceptionDao<MMUserModel, Integer> getMMUserDAO() {
        if (mmUserDAO == null) {
            mmUserDAO = getRuntimeExceptionDao(MMUserModel.class);
        }
        return mmUserDAO;
    }

    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    public RuntimeExceptionDao<MMUserMatchesModel, String> getMMUserMatchesDAO() {
        if (mmUserMatchesDAO == null) {
            mmUserMatchesDAO = getRuntimeExceptionDao(MMUserMatchesModel.class);
        }
        return mmUserMatchesDAO;
    }

    public RuntimeExceptionDao<ParticipantModel, Integer> getParticipantsDAO() {
        if (participantsDAO == null) {
            participantsDAO = getRuntimeExceptionDao(ParticipantModel.class);
        }
        return participantsDAO;
    }

    public RuntimeExceptionDao<NoveltiesModel, Integer> getNoveltiesDAO() {
        if (noveltiesDAO == null) {
            noveltiesDAO = getRuntimeExceptionDao(NoveltiesModel.class);
        }
        return noveltiesDAO;
    }

    public RuntimeExceptionDao<TouristInfoModel, Integer> getTouristDAO() {
        if (touristDao == null) {
            touristDao = getRuntimeExceptionDao(TouristInfoModel.class);
        }
        return touristDao;
    }

    public RuntimeExceptionDao<PollModel, Integer> getPollDao() {
        if (pollDAO == null) {
            pollDAO = getRuntimeExceptionDao(PollModel.class);
        }
        return pollDAO;
    }

    public RuntimeExceptionDao<PollAnswerModel, Integer> getPollAnswerDao() {
        if (pollAnswerDAO == null) {
            pollAnswerDAO = getRuntimeExceptionDao(PollAnswerModel.class);
        }
        return pollAnswerDAO;
    }

    public RuntimeExceptionDao<InvitationModel, Integer> getInvitationsDao() {
        if (invitationsDao == null) {
            invitationsDao = getRuntimeExceptionDao(InvitationModel.class);
        }
        return invitationsDao;
    }

    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        if (meetingDao == null) {
            meetingDao = getRuntimeExceptionDao(MeetingModel.class);
        }
        return meetingDao;
    }

    public RuntimeExceptionDao<MeetingNotAvailable, Integer> getMeetingNotAvailableDao() {
        if (meetingNotAvailableDao == null) {
            meetingNotAvailableDao = getRuntimeExceptionDao(MeetingNotAvailable.class);
        }
        return meetingNotAvailableDao;
    }

    public RuntimeExceptionDao<LabelsModel, Integer> getLabelsDao() {
        if (labelsDao == null) {
            labelsDao = getRuntimeExceptionDao(LabelsModel.class);
        }
        return labelsDao;
    }

    public RuntimeExceptionDao<LFModel, Integer> getLFDAO() {
        if (looknFeelDAO == null) {
            looknFeelDAO = getRuntimeExceptionDao(LFModel.class);
        }
        return looknFeelDAO;
    }

    public RuntimeExceptionDao<PushNotificationModel, Integer> getPushNotificationDao() {
        if (pushNotificationDao == null) {
            pushNotificationDao = getRuntimeExceptionDao(PushNotificationModel.class);
        }
        return pushNotificationDao;
    }

    public RuntimeExceptionDao<EventModel, Integer> getEventsDAO() {
        if (eventsDAO == null) {
            eventsDAO = getRuntimeExceptionDao(EventModel.class);
        }
        return eventsDAO;
    }

    public RuntimeExceptionDao<BucketModel, Integer> getBucketsDAO() {
        if (bucketsDAO == null) {
            bucketsDAO = getRuntimeExceptionDao(BucketModel.class);
        }
        return bucketsDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageModel, Integer> getTimeLineMessagesDAO() {
        if (timeLineMessagesDAO == null) {
            timeLineMessagesDAO = getRuntimeExceptionDao(TimeLineMessageModel.class);
        }
        return timeLineMessagesDAO;
    }

    public RuntimeExceptionDao<ReactionModel, Integer> getReactionsDAO() {
        if (reactions == null) {
            reactions = getRuntimeExceptionDao(ReactionModel.class);
        }
        return reactions;
    }

    public RuntimeExceptionDao<TagModel, Integer> getTagsDAO() {
        if (tagsDAO == null) {
            tagsDAO = getRuntimeExceptionDao(TagModel.class);
        }
        return tagsDAO;
    }

    public RuntimeExceptionDao<TagsRelations, Integer> getTagsRelationsDAO() {
        if (tagsRelationsDAO == null) {
            tagsRelationsDAO = getRuntimeExceptionDao(TagsRelations.class);
        }
        return tagsRelationsDAO;
    }

    public RuntimeExceptionDao<Localizations, Integer> getLocalizationsDAO() {
        if (localizationsDAO == null) {
            localizationsDAO = getRuntimeExceptionDao(Localizations.class);
        }
        return localizationsDAO;
    }

    /**
     * Created together with the helper and shared by every caller of getPreparedQueries.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }

    /**
     * setting FALSE not_sent and voted fields of all polls and checked field of all poll answers
     */
    public void releaseAllPolls() {
        // These three updates have no WHERE clause, so they reset every poll and every poll answer
        // in the database, for all events. They run as separate statements, not inside one
        // transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "not_sent", 0));
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "voted", 0));
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "PollAnswers", "checked", 0));
    }

    /**
     * closing all sections
     */
    public void closeAllSections() {
        // Applies to every row of the sections table, with no filter by event.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "sections", "is_open", 0));
    }

    /**
     * Marks as read (is_new = 0) every notification that matches the selected language, or has no
     * localization, and that belongs to the given event or is global. Nothing is written when no
     * row matches.
     */
    public void readAllNotifications(String selectedLanguage, int eventId) {
        try {
            // Null fields means all columns of both tables come back. The _id column is read by
            // name below, and it is the notification's own key, because the join matches R.owner
            // to it.
            String joinTable = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification",
                    "PushNotificationsLocalization", "_id", "owner");
            StringBuilder where = new StringBuilder();
            where.append("(");
            where.append("language").append(" = ?");
            where.append(" OR ").append("language").append(" IS NULL)");
            // With a non-zero event id, notifications for that event and the global ones stored
            // with eventId 0 are both marked read. With eventId 0, only the global ones are
            // marked.
            if (eventId != 0) {
                where.append(" AND (").append("eventId").append(" = ").append(eventId);
                where.append(" OR ").append("eventId").append(" = 0)");
            } else {
                where.append(" AND ").append("eventId").append(" = 0");
            }
            String[] fields = null;
            String[] whereArgs = {selectedLanguage};
            Cursor cursor = null;
            try {
                // The left join keeps notifications that have no localization row; their language
                // column is NULL, which is why the filter also accepts "language IS NULL". A
                // notification with several localization rows can appear more than once, so the
                // ids go into a set.
                cursor = getWritableDatabase().query(joinTable, fields, where.toString(), whereArgs, null, null, null);
                Set<Integer> ids = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                    if (!ids.isEmpty()) {
                        // Runs only when at least one matching row was found, so the IN list is
                        // never empty. The ids are integers read from the cursor and joined with
                        // ", ", for example ids 3, 7 and 12 give "_id in (3, 7, 12)".
                        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s in (%s)",
                                "PushNotification", "is_new", 0, "_id", TextUtils.join(", ", ids)));
                    }
                }
            } finally {
                // The cursor stays null if the query throws, so the close is guarded. It is also
                // skipped when the cursor is already closed.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Throwable thrown) {
            // Any failure in the query or the update, checked or not, leaves this method through
            // rethrow$, so callers see no declared exception type from here.
            throw rethrow$(thrown);
        }
    }

    /**
     * Returns how many rows of the join are still new for this language and event. The count is
     * taken from the joined rows, so a notification with several matching localization rows can
     * add more than one.
     */
    public int getAllNotReadNotifications(String selectedLanguage, int eventId) {
        String joinTable = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification",
                "PushNotificationsLocalization", "_id", "owner");
        StringBuilder where = new StringBuilder();
        where.append("(");
        where.append("title").append(" IS NOT NULL");
        where.append(" OR(").append("localizedTitle").append(" IS NOT NULL");
        where.append(" AND ").append("language").append(" = ?))");
        where.append(" AND ").append("is_new").append(" = 1");

        // Same event rule as readAllNotifications: a non-zero id includes global notifications
        // with eventId 0, and zero selects only the global ones.
        if (eventId != 0) {
            where.append(" AND (").append("eventId").append(" = ").append(eventId);
            where.append(" OR ").append("eventId").append(" = 0)");
        } else {
            where.append(" AND ").append("eventId").append(" = 0");
        }


        String[] fields = null;
        String whereArgs[] = {selectedLanguage};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = getWritableDatabase().query(joinTable, fields, where.toString(), whereArgs, groupBy, having, orderBy);
        try {
            // Only the row count is used, so no column is read from the cursor. The finally block
            // closes it on every path, including when getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

}
