package com.zalsano.emerceupdate2voice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.zalsano.emerceupdate2voice.models.localization.AuctionLocalization;
import com.zalsano.emerceupdate2voice.models.localization.BuildingLocalization;
import com.zalsano.emerceupdate2voice.models.localization.CategoryLocalization;
import com.zalsano.emerceupdate2voice.models.localization.ContentListLocalization;
import com.zalsano.emerceupdate2voice.models.localization.ContentPageLocalization;
import com.zalsano.emerceupdate2voice.models.localization.EventLocalization;
import com.zalsano.emerceupdate2voice.models.localization.ExhibitorLocalization;
import com.zalsano.emerceupdate2voice.models.localization.FacilityLocalization;
import com.zalsano.emerceupdate2voice.models.localization.FloorLocalization;
import com.zalsano.emerceupdate2voice.models.localization.LFLocalization;
import com.zalsano.emerceupdate2voice.models.localization.LabelsModelLocalization;
import com.zalsano.emerceupdate2voice.models.localization.LocationLocalization;
import com.zalsano.emerceupdate2voice.models.localization.MMUserLocalization;
import com.zalsano.emerceupdate2voice.models.localization.NewsLocalization;
import com.zalsano.emerceupdate2voice.models.localization.NoveltiesLocalization;
import com.zalsano.emerceupdate2voice.models.localization.ParticipantLocalization;
import com.zalsano.emerceupdate2voice.models.localization.PollAnswerLocalization;
import com.zalsano.emerceupdate2voice.models.localization.PollLocalization;
import com.zalsano.emerceupdate2voice.models.localization.ProgramLocalization;
import com.zalsano.emerceupdate2voice.models.localization.PushNotificationsLocalization;
import com.zalsano.emerceupdate2voice.models.localization.RangeLocalization;
import com.zalsano.emerceupdate2voice.models.localization.SectionLocalization;
import com.zalsano.emerceupdate2voice.models.localization.SpeakerLocalization;
import com.zalsano.emerceupdate2voice.models.localization.SponsorLocalization;
import com.zalsano.emerceupdate2voice.models.localization.TagGroupsLocalization;
import com.zalsano.emerceupdate2voice.models.localization.TagsLocalization;
import com.zalsano.emerceupdate2voice.models.localization.TimeLineLocationLocalization;
import com.zalsano.emerceupdate2voice.models.localization.TouristicInfoLocalization;
import com.zalsano.emerceupdate2voice.models.localization.VideoAlbumLocalization;
import com.zalsano.emerceupdate2voice.models.localization.VideoItemLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ActionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.AlbumImageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.AlbumModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.AuctionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.BucketModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.BuildingModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.CategoryModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ConfigModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FloorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.InteractionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.InvitationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFColor;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFImage;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFParameter;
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
import com.zalsano.emerceupdate2voice.models.mainmodels.PdfModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramTheme;
import com.zalsano.emerceupdate2voice.models.mainmodels.PushNotificationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.QualificationsModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.RangeModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.Ratings;
import com.zalsano.emerceupdate2voice.models.mainmodels.ReactionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SavedRatings;
import com.zalsano.emerceupdate2voice.models.mainmodels.SectionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SubmoduleModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagGroupModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TeamModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TempPushNotificationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineLocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.UserAlbumModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.UserContentModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoAlbumModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoItemModel;
import com.zalsano.emerceupdate2voice.models.relations.ActionNearBy;
import com.zalsano.emerceupdate2voice.models.relations.ItemRelations;
import com.zalsano.emerceupdate2voice.models.relations.Localizations;
import com.zalsano.emerceupdate2voice.models.relations.MeetingModel;
import com.zalsano.emerceupdate2voice.models.relations.MeetingNotAvailable;
import com.zalsano.emerceupdate2voice.models.relations.NearByModel;
import com.zalsano.emerceupdate2voice.models.relations.PdfRelations;
import com.zalsano.emerceupdate2voice.models.relations.ProgramSession;
import com.zalsano.emerceupdate2voice.models.relations.ProgramsTourists;
import com.zalsano.emerceupdate2voice.models.relations.SavedTags;
import com.zalsano.emerceupdate2voice.models.relations.SavedUsersFilter;
import com.zalsano.emerceupdate2voice.models.relations.TagsRelations;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Owns the app's single SQLite file and hands out OrmLite DAOs for it. Every persisted model class
 * gets its table from onCreate, so a new model class needs a createTableIfNotExists line there
 * before its DAO is used.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    // name of our database
    public static final String DB_NAME = "emerceupdate2voice.db";
    // any time you make changes to your database schema, you will probably have to
    // increase the database version
    public static final int DB_VERSION = 1;

    /**
     * One cached DAO per model. Each is null until first requested, then reused for the helper's
     * lifetime.
     */
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;
    private RuntimeExceptionDao<LFModel, Integer> looknFeelDAO;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;
    /**
     * Matches and ratings are keyed by String, unlike the other DAOs, which use Integer ids.
     * Lookups by id on these two must pass the string key.
     */
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;
    /**
     * Same String key type as mmUserMatchesDAO.
     */
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO;
    private RuntimeExceptionDao<ReactionModel, Integer> reactions;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    /**
     * Fields from here on start as null explicitly. The ones above get the same default
     * implicitly, so every DAO field is null until its getter fills it.
     */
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
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;
    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;
    /**
     * Built when the helper is constructed, so it exists before any DAO getter is called.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();
    /**
     * Kept from construction for the helper's whole lifetime. Holding an Activity here instead of
     * the application context would keep that Activity reachable as long as the helper lives.
     */
    private Context context;


    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening the writable database here, not on first query, makes SQLiteOpenHelper run
        // onCreate at construction time. A fresh install therefore has all its tables before any
        // DAO getter is called.
        SQLiteDatabase database = this.getWritableDatabase();
        // The locale is fixed to English so that LOCALIZED collation and locale-aware sorting
        // behave the same whatever language the device is set to. It has to run after the database
        // is open, which the line above guarantees.
        database.setLocale(new Locale("en"));
    }

    /**
     * This overload lets the caller pick the file name, cursor factory and schema version, for
     * example a separate database file. It still forces the open and sets the English locale, so
     * both constructors leave the helper in the same state.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
        // Same eager open as the default constructor. The database named by databaseName is
        // created and onCreate runs against it here.
        SQLiteDatabase database = this.getWritableDatabase();
        database.setLocale(new Locale("en"));
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // All tables are created inside one try block. If a SQLException is thrown, the statements
        // after the failing one are skipped, and only the stack trace is printed.
        try {
            // creates tables if not exists
            TableUtils.createTableIfNotExists(connectionSource, ConfigModel.class);
            // createTableIfNotExists makes each statement harmless to repeat. If onCreate runs
            // against a file that already holds some of these tables, those are left with their
            // rows and only the absent ones are added.
            TableUtils.createTableIfNotExists(connectionSource, FloorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramModel.class);
            // ProgramsTourists and ProgramSession sit right after ProgramModel. Keeping relation
            // tables next to the models they join makes it easy to check that both sides exist.
            TableUtils.createTableIfNotExists(connectionSource, ProgramsTourists.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramSession.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationMapShape.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SpeakerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentPageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramTheme.class);
            TableUtils.createTableIfNotExists(connectionSource, AuctionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMChatModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserRatingsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserMatchesModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ParticipantModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LFModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LFImage.class);
            TableUtils.createTableIfNotExists(connectionSource, LFColor.class);
            TableUtils.createTableIfNotExists(connectionSource, LFParameter.class);
            TableUtils.createTableIfNotExists(connectionSource, NoveltiesModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RangeModel.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TouristInfoModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PushNotificationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TempPushNotificationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, AlbumImageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, AlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoItemModel.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoAlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentListModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SubmoduleModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FacilityModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PdfModel.class);
            // PdfRelations is created together with PdfModel. pdfRelationsDao expects this table
            // to exist once onCreate has finished.
            TableUtils.createTableIfNotExists(connectionSource, PdfRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, EventModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SectionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PollModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PollAnswerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, InvitationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MeetingModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MeetingNotAvailable.class);
            TableUtils.createTableIfNotExists(connectionSource, LabelsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BucketModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ReactionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TagModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TagGroupModel.class);
            // SavedTags, SavedRatings and TagsRelations all come after TagModel and TagGroupModel.
            // Each relation class has its own table and needs its own line; none is created as a
            // side effect of the models it refers to.
            TableUtils.createTableIfNotExists(connectionSource, SavedTags.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedRatings.class);
            TableUtils.createTableIfNotExists(connectionSource, TagsRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, ActionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NearByModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ActionNearBy.class);
            TableUtils.createTableIfNotExists(connectionSource, ItemRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, Ratings.class);
            TableUtils.createTableIfNotExists(connectionSource, UsersFilterModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedUsersFilter.class);
            TableUtils.createTableIfNotExists(connectionSource, MyContent.class);
            TableUtils.createTableIfNotExists(connectionSource, UserAlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, UserContentModel.class);
            TableUtils.createTableIfNotExists(connectionSource, InteractionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TeamModel.class);
            TableUtils.createTableIfNotExists(connectionSource, QualificationsModel.class);

            //Localization
            TableUtils.createTableIfNotExists(connectionSource, Localizations.class);
            TableUtils.createTableIfNotExists(connectionSource, AuctionLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TagsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TagGroupsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SpeakerLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FloorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ParticipantLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LFLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, NoveltiesLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, RangeLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TouristicInfoLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentListLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentPageLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FacilityLocalization.class);

            // These localization tables belong to models created earlier in this method. A
            // localization class added without a line here has no table on a fresh install.
            TableUtils.createTableIfNotExists(connectionSource, EventLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SectionLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PollLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PollAnswerLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoAlbumLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoItemLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LabelsModelLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PushNotificationsLocalization.class);

        }catch (SQLException e) {
            // The exception is not rethrown, so onCreate returns normally. SQLiteOpenHelper then
            // records DB_VERSION as the database version even if some tables were not created.
            e.printStackTrace();
        }
    }



    /**
     * Lazily creates and caches the DAO for UserContentModel. Later calls return the same
     * instance. The check-then-assign is not synchronized, so two threads calling at once can each
     * build one; either result works against the same table.
     */
    public RuntimeExceptionDao<UserContentModel, Integer> getUserContentDAO() {
        if (userContentDAO == null) {
            // getRuntimeExceptionDao wraps the DAO so that its methods throw RuntimeException
            // instead of the checked SQLException. Callers do not need try/catch, but failures
            // surface as unchecked exceptions.
            userContentDAO = getRuntimeExceptionDao(UserContentModel.class);
        }
        return userContentDAO;
    }


    /**
     * Same lazy caching as getUserContentDAO. The first call builds the DAO and later calls reuse
     * it.
     */
    public RuntimeExceptionDao<UserAlbumModel, Integer> getUserAlbumDAO() {
        if (userAlbumDAO == null) {
            // The UserAlbumModel table must already exist from onCreate. Creating the DAO does not
            // create the table.
            userAlbumDAO = getRuntimeExceptionDao(UserAlbumModel.class);
        }
        return userAlbumDAO;
    }

}
