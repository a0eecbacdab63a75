/*
 * Opens the app's SQLite database through OrmLite and serves it in two ways: lazily cached
 * RuntimeExceptionDao getters for object access, and the inner PreparedQueries class, whose
 * methods build raw SQL FROM, WHERE and ORDER BY strings and return Cursors, id sets, counts or
 * joined strings. onCreate creates the model and localization tables when the file is new. Both
 * constructors open a writable database at once and set the locale that the COLLATE LOCALIZED
 * orderings use. Most list queries LEFT JOIN an item table to its localization table on owner =
 * _id and then require a matching language, so items with no translation in that language drop
 * out. Methods that return a Cursor leave closing it to the caller, while the methods that reduce
 * a cursor to a value generally close it before returning.
 */
package com.zalsano.emerceupdate2voice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.Cursor;
import android.text.TextUtils;
import android.content.ContentValues;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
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
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.fragments.EventsListFragment;
import com.zalsano.emerceupdate2voice.tasks.DeleteEventTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.tasks.RegisterEventNotifications;
import com.zalsano.emerceupdate2voice.tasks.UpdateEventsListTask;
import com.zalsano.emerceupdate2voice.fragments.BucketsFragment;
import com.zalsano.emerceupdate2voice.tasks.SendVoteTask;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Locale;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Date;

/**
 * Owns the app's single SQLite file and hands out OrmLite DAOs for it. Every persisted model class
 * gets its table from onCreate, so a new model class needs a createTableIfNotExists line there
 * before its DAO is used.
 *
 * Database helper built on OrmLite. It hands out one cached DAO per model class and runs a few raw
 * SQL updates and counts for polls, sections and push notifications.
 *
 * OrmLite open helper that also holds the hand-written SQL queries in PreparedQueries.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    // name of our database
    public static final String DB_NAME = "emerceupdate2voice.db";
    // any time you make changes to your database schema, you will probably have to
    // increase the database version
    public static final int DB_VERSION = 1;

    /**
     * Each DAO field starts out null and is set the first time its getter runs; from then on the
     * getter returns the cached object. Most models are keyed by Integer, but the match and rating
     * DAOs are keyed by String, so their queryForId takes a String id.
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
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;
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
     * These fields are initialized to null explicitly, while those above rely on the default
     * value; both start null, so the lazy getters behave the same for every field.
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
     * Built together with the helper and never reassigned, so getPreparedQueries hands out this
     * one instance. As an inner class it calls the helper's getWritableDatabase, DAO getters and
     * getConfigValue directly.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();
    /**
     * Stored for getNotAvailableMeetingTimeForUser, which passes it to DateUtils.format when it
     * formats meeting times.
     */
    private Context context;


    /**
     * Uses DB_NAME and DB_VERSION with no cursor factory. The OrmLite base class calls onCreate
     * when the file is new, and onUpgrade when the stored version is lower than DB_VERSION.
     */
    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening the writable database here creates the file, and runs onCreate, during
        // construction, before any DAO or query is used.
        SQLiteDatabase database = this.getWritableDatabase();
        // SQLite's LOCALIZED collation follows the locale set here, so every COLLATE LOCALIZED
        // ordering in PreparedQueries sorts titles by English rules, whatever the device language.
        database.setLocale(new Locale("en"));
    }

    /**
     * Same steps as the default constructor, but with a file name, cursor factory and version
     * chosen by the caller. This lets another database file be opened with the same table set and
     * queries.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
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
        // Every call uses createTableIfNotExists, so an existing table is left as it is. All the
        // calls share one try block: the first SQLException ends the sequence, and the classes
        // listed after the failing one get no table.
        try {
            // creates tables if not exists
            TableUtils.createTableIfNotExists(connectionSource, ConfigModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FloorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramModel.class);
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
            // The look-and-feel model and its image, color and parameter classes come next. The
            // getLF lookups and the home button queries in PreparedQueries read this group by
            // owner and type.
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
            // The localization classes follow. PreparedQueries LEFT JOINs localization tables to
            // their items through an owner column, or through itemId and actionType for the shared
            // Localizations table.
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

            // Event, section, poll, poll answer, networking user, video and label localizations
            // follow the same owner-keyed layout.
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
            // The error is printed and swallowed, so construction succeeds even when some tables
            // were not created. Later queries against a missing table then fail with SQLite's own
            // error.
            e.printStackTrace();
        }
    }



    /**
     * The DAO getters below share one pattern: check the field, create the DAO with
     * getRuntimeExceptionDao on first use, and cache it. A RuntimeExceptionDao rethrows OrmLite's
     * checked SQLException as a RuntimeException, so callers such as getEventActionBarColor use it
     * without a try block.
     */
    public RuntimeExceptionDao<UserContentModel, Integer> getUserContentDAO() {
        if (userContentDAO == null) {
            userContentDAO = getRuntimeExceptionDao(UserContentModel.class);
        }
        return userContentDAO;
    }


    public RuntimeExceptionDao<UserAlbumModel, Integer> getUserAlbumDAO() {
        if (userAlbumDAO == null) {
            userAlbumDAO = getRuntimeExceptionDao(UserAlbumModel.class);
        }
        return userAlbumDAO;
    }

    /**
     * The raw-SQL methods getMyContent and allMyContentForDeleteEvent read a MyContent table
     * directly instead of using this DAO.
     */
    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        if (myContentDAO == null) {
            myContentDAO = getRuntimeExceptionDao(MyContent.class);
        }
        return myContentDAO;
    }

    /**
     * saveUsersFilter writes through this DAO with createOrUpdate, while the delete and read paths
     * for saved user filters use raw SQL on the SavedUsersFilter table.
     */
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

    /**
     * getEventActionBarColor calls queryForEq on this DAO with eventId to find the content page of
     * a non-public event.
     */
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

    /**
     * Keyed by String, so queryForId on this DAO takes the string id, not an int.
     */
    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    /**
     * getAllNotReadMatches builds its this_user and is_new query through this DAO and returns 0 if
     * that query throws.
     */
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

    /**
     * sendNotSendPollsToServer uses this DAO to count the polls and to load and save each
     * PollModel after a vote upload.
     */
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

    /**
     * Used inside PreparedQueries by getEventActionBarColor,
     * deleteAllConnectionBetweenEventsAndPush and getAllDownloadedEventsCodes.
     */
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
     * Returns the same instance on every call. Code inside PreparedQueries sometimes calls back
     * through this getter, for example getItemsWithConditionalTags, and so reaches this same
     * object.
     */
    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }

    /**
     * setting FALSE not_sent and voted fields of all polls and checked field of all poll answers
     */
    public void releaseAllPolls() {
        // Three separate UPDATE statements with no WHERE clause and no transaction, so each one
        // commits on its own. The '%d' inside quotes sends the text '0'; in a column with integer
        // affinity SQLite stores it as 0, the value the voted and not_sent filters in getPolls
        // compare against.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "not_sent", 0));
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "voted", 0));
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "PollAnswers", "checked", 0));
    }

    /**
     * closing all sections
     */
    public void closeAllSections() {
        SQLiteDatabase db = getWritableDatabase();
        // Resets is_open on every row of the sections table in one statement, with no restriction
        // by category or event.
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "sections", "is_open", 0));
    }

    /**
     * Marks as read the notifications visible in the given language and event scope. It collects
     * their ids from the localization join, then sets is_new to 0 on the base table.
     */
    public void readAllNotifications(String selectedLanguage, int eventId) {
        try {
            // Same FROM clause as NOTIFICATIONS_TABLE in PreparedQueries: L is the notification
            // and R its localization.
            String joinTable = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification",
                    "PushNotificationsLocalization", "_id", "owner");
            // The language test also accepts NULL, which is what the LEFT JOIN gives a
            // notification with no localization row, so untranslated notifications are marked read
            // too.
            StringBuilder where = new StringBuilder();
            where.append("(");
            where.append("language").append(" = ?");
            where.append(" OR ").append("language").append(" IS NULL)");
            // Event scope: for eventId 7 the clause becomes AND (eventId = 7 OR eventId = 0), so
            // the event's notifications and the common ones with eventId 0 are both included. For
            // eventId 0, only the common ones are.
            if (eventId != 0) {
                where.append(" AND (").append("eventId").append(" = ").append(eventId);
                where.append(" OR ").append("eventId").append(" = 0)");
            } else {
                where.append(" AND ").append("eventId").append(" = 0");
            }
            // A null projection selects every column of both joined tables.
            String[] fields = null;
            String[] whereArgs = {selectedLanguage};
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(joinTable, fields, where.toString(), whereArgs, null, null, null);
                // A set is used because a notification with several localization rows appears once
                // per row in the join; the duplicates collapse before the IN list is built.
                Set<Integer> ids = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                    // Always true once a row has been read, so the UPDATE runs whenever the query
                    // matched something. TextUtils.join turns {3, 8} into 3, 8, which gives WHERE
                    // _id in (3, 8).
                    if (!ids.isEmpty()) {
                        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s in (%s)",
                                "PushNotification", "is_new", 0, "_id", TextUtils.join(", ", ids)));
                    }
                }
            } finally {
                // Closes the cursor even when the update throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Throwable thrown) {
            // Any failure in the query or the update is rethrown as it is. The try block throws no
            // checked exception, so callers see no declared exception type from here.
            throw thrown;
        }
    }

    /**
     * Counts unread notifications visible in the language and event scope. A row passes when its
     * base title is set, or when it has a localized title in the selected language; is_new must
     * also be 1.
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

        // Same event rule as readAllNotifications: a non-zero id adds that event's notifications
        // to the common ones with eventId 0.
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
        // The count comes from the cursor, and the finally block closes the cursor whether
        // getCount succeeds or throws.
        Cursor cursor = getWritableDatabase().query(joinTable, fields, where.toString(), whereArgs, groupBy, having, orderBy);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The body is empty, so raising DB_VERSION runs no migration. Existing tables keep their
     * columns and onCreate does not run again, so a table for a newly added model class only
     * appears on fresh installs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource conectionSource, int oldVersion, int newVersion) {
    }

    /**
     * These are FROM clauses joined in advance. Most of them LEFT JOIN a localization table on
     * owner = _id, so an item with no translations still returns one row with NULL localized
     * columns. The callers filter on language to pick the translation.
     *
     * Builds the raw SQL for list screens on the enclosing helper's database. Clauses that name a
     * table alias (S, P, I, ILOC, LLOC and so on) only work with the FROM string built in the same
     * method, so a join and its filter must change together.
     *
     * Builds and runs the queries for tags, categories, facilities, FAQ sections and content lists.
     *
     * Inner class so that the queries share the outer helper's database and DAOs. Every method
     * opens the database with getWritableDatabase().
     */
    public class PreparedQueries {
        /**
         * Joins Auctions (A) to its localization (ALOC), to the exhibitor (E) and facility (F)
         * named by the auction's columns, and to both partners' localizations. getAuctions filters
         * on these aliases, so renaming one here means changing that WHERE clause too.
         */
        private String AUCTIONS_TABLE = String.format("%s as A LEFT JOIN %s as ALOC on A.%s = ALOC.%s " +
                "LEFT JOIN %s as E on A.%s = E.%s LEFT JOIN %s as ELOC on E.%s = ELOC.%s " +
                "LEFT JOIN %s as F on A.%s = F.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                "Auctions", "AuctionLocalization", "_id", "owner",
                "Exhibitors", "exhibitor", "_id",
                "ExhibitorLocalization", "_id", "owner",
                "Facilities", "facility", "_id",
                "FacilityLocalization", "_id", "owner");
        /**
         * Joins users (L) to their localization (R) and to the rating rows (UR) in which they are
         * the other_user. A user with no rating row gets NULL UR columns, which getNetworkingUsers
         * accepts through its UR.this_user IS NULL test.
         */
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers",
                "MMUserLocalization", "_id", "owner",
                "MMUserRatings", "_id", "other_user");
        /**
         * Plain item-plus-localization join: L is the item and R its localization, matched on
         * R.owner = L._id.
         */
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Locations",
                "LocationLocalization", "_id", "owner");
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");
        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Speakers",
                "SpeakerLocalization", "_id", "owner");
        /**
         * The same notification join that readAllNotifications and getAllNotReadNotifications
         * build; getPushNotifications reads it here.
         */
        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification",
                "PushNotificationsLocalization", "_id", "owner");
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Novelties", "NoveltiesLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Participants",
                "ParticipantLocalization", "_id", "owner");
        /**
         * Unlike the owner joins, the relation row is on the left and Pdfs on the right, through
         * pdfId. getPdfs filters on title, which drops relations whose PDF row is missing.
         */
        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PdfRelations", "Pdfs", "pdfId", "_id");
        /**
         * Programs as S and their localization as SL. The program queries use unqualified column
         * names against this join.
         */
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", "Programs", "ProgramLocalization", "_id", "owner");
        /**
         * Joins each ProgramSession row to the Programs row named by its session column, plus that
         * program's localization. A session's title therefore comes from ProgramLocalization as
         * localizedProgramsTitle.
         */
        private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
                "ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner");

        /**
         * The INNER JOIN keeps only categories that have at least one TouristInfo item.
         * categoriesInTourists then groups by C._id so each category appears once.
         */
        private String CATEGORIES_EXIST_IN_TOURISTS =
                String.format("%s as C INNER JOIN %s as T on C.%s = T.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as TL on T.%s = TL.%s",
                        "categories", "TouristInfo", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "TouristicInfoLocalization", "_id", "owner");

        /**
         * Same shape for facilities: a category with no facility produces no row.
         */
        private String CATEGORIES_EXIST_IN_FACILITIES =
                String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
                        "categories", "Facilities", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "FacilityLocalization", "_id", "owner");

        /**
         * Same shape for FAQ sections in the sections table.
         */
        private String CATEGORIES_EXIST_IN_FAQ =
                String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
                        "categories", "sections", "_id", "category",
                        "CategoryLocalization", "_id", "owner",
                        "SectionLocalization", "_id", "owner");
        /**
         * Starts from Sponsors and LEFT JOINs categories, the reverse of the three joins above, so
         * sponsors without a category yield rows with NULL category columns. categoriesInSponsors
         * accepts those rows through its CL.language IS NULL branch.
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

        /**
         * The INNER JOIN on ProgramsTourists keeps only tourist items linked to a program.
         * touristsInProgram filters on P.program and sorts on P.pt_order.
         */
        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "tourist");

        /**
         * Tourist items reached as the right side of an ItemRelations row; touristsInTouristIds
         * filters on left_item_id to find the items linked from a given one.
         */
        private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ItemRelations", "_id", "right_item_id");
        /**
         * Mirror of the table above, with the tourist item on the left side of the relation.
         */
        private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ItemRelations", "_id", "left_item_id");
        /**
         * Both category joins are INNER, so items without a category, or without any category
         * translation, drop out of touristsWithCategories.
         */
        private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as C on T.%s = C.%s INNER JOIN %s as CL on C.%s = CL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "categories", "category", "_id",
                "CategoryLocalization", "_id", "owner");

        /**
         * Programs linked to tourist items through ProgramsTourists; programsInTourists filters on
         * the tourist column.
         */
        private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s INNER JOIN %s as T on T.%s = P.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "program",
                "TouristInfo", "_id", "tourist");

        /**
         * Positional specifiers let %1$s name News three times. The result reads News LEFT JOIN
         * NewsLocalization as NL ON News._id = NL.owner LEFT JOIN Submodule as SM ON SM._id =
         * News.submoduleId. News has no alias, so getNews qualifies _id as News._id.
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News",
                "NewsLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        /**
         * Locations (L) with their localization (LL), their floor (F) and the floor localization
         * (FL). The floor, location and meeting queries refer to these four aliases.
         */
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
        /**
         * Same layout as SUB_MODULES_NEWS_TABLE with Contentlist in place of News, which is why
         * getContentList rewrites a bare _id to Contentlist._id.
         */
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist",
                "ContentListLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        /**
         * Tags (T) with their localization (TLOC), their group (G) and the group localization
         * (GLOC). A tag without a group keeps NULL G and GLOC columns, which tagsByIds lets
         * through with GLOC.language IS NULL.
         */
        private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                "Tags",
                "TagsLocalization", "_id", "owner",
                "TagGroups", "groupId", "_id",
                "TagGroupsLocalization", "_id", "owner");


        /**
         * LooknFeel rows with their localization. getHomeButtonsIds, getLFButtons and
         * isModulePublic read this join.
         */
        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "LooknFeel", "LFLocalization", "_id", "owner");

        private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Polls", "PollLocalization", "_id", "owner");
        private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PollAnswers", "PollAnswerLocalization", "_id", "owner");

        /**
         * Expands to MMUserMatches as M LEFT JOIN MMUsers as U on M.other_user = U._id LEFT JOIN
         * MMUserRatings as R on (M.this_user = R.this_user AND M.other_user = R.other_user). Each
         * match therefore carries the matched user and the rating for that same pair.
         */
        private String MATCHED_USERS_TABLE = String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
                "MMUserMatches", "MMUsers", "other_user", "_id", "MMUserRatings", "this_user", "this_user", "other_user");

        /**
         * Messages (T) with their author's user row (U). The full_name and last_name tests in the
         * time line filters read U.
         */
        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages", "MMUsers", "user_id", "_id");

        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "Reactions", "MMUsers", "user_id", "_id");
        /**
         * Unaliased join: Submodule LEFT JOIN Contentlist ON Submodule._id =
         * Contentlist.submoduleId LEFT JOIN ContentListLocalization ON Contentlist._id =
         * ContentListLocalization.owner. For this reason hamburgerMenuContentListItems sorts with
         * the full table names.
         */
        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");
        /**
         * Same text as HAMBURGER_ITEMS_TABLE; tutorialContentListItems tells its rows apart only
         * through its own selection.
         */
        private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");

        /**
         * Returns the floor column of the location with the given _id, or -1 when no location has
         * that id.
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
         * True when the location's floor has a localization row in the language. A missing
         * location makes the owner argument -1, which matches a row only if some localization is
         * owned by -1.
         */
        public boolean isFloorLocalizedByLocationId(int locationId, String language) {
            String selection = String.format("%s = ? AND %s = ?", "owner", "language");
            String[] columns = {"localizedFloorTitle"};
            SQLiteDatabase db = getWritableDatabase();
            // getFloorIdByLocation opens and closes its own cursor before this query runs.
            String[] selectionArray = {String.valueOf(getFloorIdByLocation(locationId)), language};
            Cursor cursor = db.query("FloorLocalization", columns, selection, selectionArray, null, null, null);

            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * Selects the programs running on a given day. For day D, a program passes when its start
         * date prefix is at most D and its end date prefix is at least D. It is dropped when its
         * endTime is exactly D 00:00:00, so a program ending at the midnight that opens D is
         * listed only up to the day before.
         */
        public Cursor programsForDay(String language, int eventId, String day, boolean favorites, Boolean sessionsEnabled, Set<Integer> selectedTags, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder selection = new StringBuilder()
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ? and SUBSTR(")
                    .append("startTime").append(", 1, 10) <= ? and SUBSTR(")
                    .append("endTime").append(", 1, 10) >= ? and SUBSTR(")
                    .append("endTime").append(", 1, 19) != ?")
                    .append(" AND ")
                    .append("eventId").append(" = ").append(eventId);

            // In favorites mode, programs marked favorite or general are kept, private ones
            // included; otherwise every private program is excluded.
            if (favorites)
                selection.append(" AND (")
                        .append("favorite").append(" = 1 OR ")
                        .append("general").append(" = 1)");
            else
                selection.append(" AND ")
                        .append("private").append(" = 0 ");

            // null leaves sessionsEnabled unfiltered; true or false adds = 1 or = 0.
            if (sessionsEnabled != null)
                selection.append(" AND ")
                        .append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
            // The set holds program ids matched against _id, so {4, 9} becomes AND _id in (4, 9).
            // A null or empty set adds nothing.
            if (selectedTags != null && !selectedTags.isEmpty())
                selection.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", selectedTags)).append(")");

            // Sorts by the start time text, then by title under the database locale.
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            // The arguments follow the four placeholders in order: language, day, day, then day
            // plus 00:00:00 for the endTime test.
            return db.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language, day, day, day + " 00:00:00"}, null, null, orderBy);
        }

        /**
         * Same base filters as programsForDay, but without the day window.
         */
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
            // SUBSTR(endTime, 12, 8) takes the time part after the date and the space. With
            // concurrentProgrammes, a program whose end time is 00:00:00 is left out.
            if (concurrentProgrammes) {
                selection.append(" AND ").append("SUBSTR(" + "endTime").append(", 12, 8) != '00:00:00'");
            }
            if (selectedTags != null && !selectedTags.isEmpty()) {
                selection.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", selectedTags)).append(")");
            }
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            // language is the only placeholder; eventId and the ids are written into the SQL text.
            return db.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * query goes to LIKE unchanged, so callers add their own % wildcards. Without them, the
         * title or description must equal the query, case-insensitively for ASCII letters. Private
         * programs are never returned here.
         */
        public Cursor searchPrograms(String language, int eventId, String query, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            StringBuilder selection = new StringBuilder()
                    .append("language").append(" = ? AND (")
                    .append("localizedProgramsFullDescription").append(" LIKE ? OR  ")
                    .append("localizedProgramsTitle").append(" LIKE ?)")
                    .append(" AND ").append("private").append(" = 0")
                    .append(" AND ").append("eventId").append(" = ").append(eventId);

            return db.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language, query, query}, null, null, orderBy);
        }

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
            // A session is listed when its own title exists in the language and it is public or
            // marked favorite; program = ? restricts the sessions to one parent program.
            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ")
                    .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                    .append("program").append(" = ? AND (")
                    .append("private").append(" = 0 OR ")
                    .append("favorite").append(" = 1)");
            // CAST(title AS int) reads a title's leading number and gives 0 when there is none.
            // Sessions at the same start time titled A, 2 and 10 sort as A (0), 2, 10; equal
            // numbers fall back to the localized title order.
            String orderBy = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED",
                    "startTime", "localizedProgramsTitle");
            SQLiteDatabase db = getWritableDatabase();
            // The arguments fill language first, then the program id as text.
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
            // Joins the program (S) to its location (L) and that location's floor (F), with both
            // localizations. LLOC and FLOC must both match the language and the floor's overview
            // flag must be 0, so a location on an overview floor, or one without a floor
            // translation, yields null.
            String table = String.format("%s AS S LEFT JOIN %s AS L on S.%s = L.%s LEFT JOIN %s as F on F.%s = L.%s LEFT JOIN %s as LLOC on L.%s = LLOC.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                    "Programs", "Locations", "locationId", "_id", "Floors",
                    "_id", "floor", "LocationLocalization", "_id", "owner",
                    "FloorLocalization", "_id", "owner");
            StringBuilder where = new StringBuilder();
            where.append("LLOC.").append("language").append(" = ? AND ")
                    .append("FLOC.").append("language").append(" = ? AND ")
                    .append("S.").append("_id").append(" = ? AND ")
                    .append("F.").append("overview").append(" = 0");
            // Reads through getReadableDatabase, unlike most methods here.
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table, new String[]{"localizedLocationTitle"},
                    where.toString(), new String[]{language, language, String.valueOf(scheduleId)}, null, null, null);
            try {
                // Only the first row is used if several match.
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
            // A notification passes with a base title, or with a localized title in the language.
            // The event rule and the optional id list follow.
            StringBuilder select = new StringBuilder();
            select.append("(").append("title").append(" IS NOT NULL OR(")
                    .append("localizedTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?))");

            if (entityId != 0) {
                select.append(" AND (").append("eventId")
                        .append(" = ").append(entityId).append(" OR ")
                        .append("eventId").append(" = 0)");
            } else {
                select.append(" AND ")
                        .append("eventId").append(" = 0");
            }

            // The id list narrows the rows further; the event test stays in place.
            if (manualSortIds != null && !manualSortIds.isEmpty()) {
                select.append(" AND ")
                        .append("_id").append(" in (")
                        .append(TextUtils.join(", ", manualSortIds)).append(")");
            }

            SQLiteDatabase db = getWritableDatabase();
            // Newest first by push_timestamp.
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
            selection.append(includeRelations ? "ILOC." : "").append("title").append(" IS NOT NULL AND ")
                    .append(includeRelations ? "ILOC." : "").append("language").append(" = ?");

            if (onlyFavorites) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }

            // An id list replaces the event filter rather than adding to it, so listed exhibitors
            // are returned whatever their event.
            if (manualSortIds != null && !manualSortIds.isEmpty()) {
                selection.append(" AND ").append(includeRelations ? "I." : "")
                        .append("_id").append(" in (").append(TextUtils.join(", ", manualSortIds)).append(")");
            } else {
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            // Three LIKE placeholders follow language in the argument array built below.
            if (!TextUtils.isEmpty(searchString)) {
                selection.append(" AND (").append("title").append(" like ? OR ")
                        .append("localizedExhibitorBriefDescription").append(" like ? OR ")
                        .append("localizedExhibitorFullDescription").append(" like ?)");
            }

            // The relation's action types sit in the ON clause, so an exhibitor without a 2 to 3
            // relation still appears, with NULL location and floor columns.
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
                // A location or floor is accepted either when it has a title in the language or
                // when it has no localization row at all. The language is written into the SQL as
                // a quoted literal here, so the argument array is the same with or without
                // includeRelations.
                selection.append(" AND ((").append("localizedLocationTitle")
                        .append(" IS NOT NULL AND LLOC.").append("language")
                        .append(" = '").append(language).append("') OR LLOC.").append("language").append(" IS NULL)")
                        .append(" AND ((").append("localizedFloorTitle")
                        .append(" IS NOT NULL AND FLOC.").append("language")
                        .append(" = '").append(language).append("') OR FLOC.").append("language").append(" IS NULL)");
                // Rows with a locations_order come first, sorted by it; then rows with a floor
                // title, then with a location title. Location titles containing a letter sort as
                // text, and purely numeric ones as integers, which SQLite puts before text, so 12,
                // 3 and A1 sort as 3, 12, A1. The exhibitor title breaks ties. An exhibitor with
                // two related locations appears on two rows.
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

            // One argument without a search, four with one: the language, then the search string
            // three times.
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
            // A row needs a category title in the language, or no category localization at all,
            // plus a sponsor title in the language and inList = 1.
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

            // C._id and the category image, aliased category_logo, are put in front of the
            // caller's columns.
            ArrayList<String> listColumns = new ArrayList<>();
            listColumns.add("C._id");
            listColumns.add("C.image as category_logo");
            listColumns.addAll(Arrays.asList(columns));

            String[] categoryColumns = listColumns.toArray(new String[listColumns.size()]);
            // C.sequence IS NULL is 0 for categories that have a sequence, so those come first,
            // ordered by sequence. Rows with a NULL sequence, including sponsors without a
            // category, come last.
            String orderBy = String.format("C.%s IS NULL,C.%s, %s COLLATE LOCALIZED",
                    "sequence", "sequence",
                    "localizedCategoryTitle");
            SQLiteDatabase db = getWritableDatabase();
            // Two arguments or five, matching the two language placeholders and the three LIKEs.
            String[] where1 = TextUtils.isEmpty(select) ? new String[]{language, language} : new String[]{language, language, select, select, select};
            // Grouping by C._id leaves one row per category; sponsors with no category fall into a
            // single NULL group.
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
            // Sponsors of one category, optionally narrowed by ids and search, and optionally
            // joined to their locations.
            StringBuilder table = new StringBuilder();
            StringBuilder orderBy = new StringBuilder();
            StringBuilder selection = new StringBuilder();
            // The localization alias is ILOC with relations and R without. category is compared
            // with categoryId as given, so categoryId 0 lists sponsors whose category column is 0.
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

            // Here the relation's action types are checked in WHERE, with IS NULL allowances.
            // Sponsors without any relation row still pass, but a relation with other action types
            // removes the row.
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
                // Same location-based ordering as getExhibitors, ending with the sponsor title.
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

            // For a real category, the category localization must exist in the language. The join
            // condition reads CLOC.owner = category, where category is the sponsor's column, and
            // the WHERE adds a non-null CLOC title in the quoted language.
            if (categoryId != 0) {
                table.append(" LEFT JOIN ").append("CategoryLocalization").append(" AS CLOC ON CLOC.")
                        .append("owner").append(" = ").append("category");
                selection.append(" AND CLOC.").append("localizedCategoryTitle")
                        .append(" IS NOT NULL AND ").append("CLOC.").append("language")
                        .append(" = '").append(language).append("'");
            }

            // One or four arguments: the language, then the search string for each LIKE.
            String[] where = TextUtils.isEmpty(select) ?
                    new String[]{language} : new String[]{language, select, select, select};
            SQLiteDatabase db = getWritableDatabase();
            // In the relations shape, GROUP BY I._id collapses the location rows to one row per
            // sponsor.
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
            // Speakers of one event that have a full name in the language. Favorites, ids and
            // search narrow the list further, and the caller supplies the order.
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

            // Seven LIKE placeholders over name parts, company and descriptions.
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
            // One argument, or the language plus seven copies of the search string.
            String[] where1 = TextUtils.isEmpty(select) ?
                    new String[]{language} : new String[]{language, select, select, select, select, select, select, select};
            return db.query(SPEAKERS_TABLE, columns, where.toString(), where1, null, null, orderBy);
        }

        /**
         * Builds a comma-separated list of speaker names for a schedule. It asks getItemRelations
         * for the right-hand items of 1 to 4 relations whose left item is scheduleId.
         */
        public String getSpeakersListForSchedule(String language, int scheduleId) {
            StringBuilder sb = new StringBuilder();
            Cursor cursor = null;
            try {
                // direction true makes getItemRelations return the right side. Type 4 selects the
                // Speakers table, filtered to a full name in the language and ordered by first and
                // full name.
                cursor = getItemRelations(true, 0, language, scheduleId,
                        1, 4, "localizedSpeakerFirstName",
                        "localizedSpeakerFullName", "insertion");
                if (cursor.moveToFirst()) {
                    do {
                        // The separator goes in before every name except the first.
                        if (sb.length() > 0) sb.append(", ");
                        String name = cursor.getString(cursor.getColumnIndex("localizedSpeakerFirstName"));
                        if (!TextUtils.isEmpty(name)) sb.append(name).append(' ');

                        name = cursor.getString(cursor.getColumnIndex("insertion"));
                        if (!TextUtils.isEmpty(name)) sb.append(name).append(' ');

                        // The full name is appended as it is; the relation query already required
                        // it to be non-null.
                        sb.append(cursor.getString(cursor.getColumnIndex("localizedSpeakerFullName")));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return sb.toString();
        }

        /**
         * Teams are read through the shared Localizations table, whose rows are matched by itemId
         * and actionType 76, and joined to ItemRelations rows whose left type is also 76.
         */
        public Cursor getTeams(String language, boolean onlyFavorites, Set<Integer> manualSortIds, String select, String... columns) {
            StringBuilder table = new StringBuilder();
            table.append("Teams").append(" AS I LEFT JOIN ")
                    .append("Localizations").append(" AS ILOC ON I.").append("_id")
                    .append(" = ILOC.").append("itemId")
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS IR ON I.").append("_id")
                    .append(" = IR.").append("left_item_id");
            // The language is quoted into the SQL, so the argument array holds only the search
            // strings.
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

            // Most likes first, then title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", "likes", "title");

            SQLiteDatabase db = getWritableDatabase();
            // null when there is no search, since the clause then has no placeholders.
            String[] args = TextUtils.isEmpty(select) ? null : new String[]{select, select};
            // GROUP BY I._id removes the duplicates that several relation rows per team would
            // cause.
            return db.query(table.toString(), columns, where.toString(), args, "I._id", null, orderBy);
        }

        /**
         * Same layout as getTeams with action type 77, but the language is a placeholder and the
         * order is sequence descending.
         */
        public Cursor getQualifications(String language,
                                        Set<Integer> idSet,
                                        String nameFilter,
                                        String... projection)
        {
            StringBuilder table = new StringBuilder()
                    .append("Qualifications").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC")
                    .append(" ON I.").append("_id").append(" = ILOC.").append("itemId")
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS IR")
                    .append(" ON I.").append("_id").append(" = IR.").append("left_item_id");
            StringBuilder selection = new StringBuilder();
            selection.append("ILOC.").append("title").append(" IS NOT NULL")
                     .append(" AND ILOC.").append("language").append(" = ?")
                     .append(" AND ILOC.").append("actionType").append(" = ").append(77)
                     .append(" AND IR.").append("left_action_type").append(" = ").append(77);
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
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(table.toString(),
                                               projection,
                                               selection.toString(),
                                               TextUtils.isEmpty(nameFilter) ? new String[] { language } : new String[] { language, nameFilter, nameFilter },
                                               "I._id",
                                               null,
                                               orderBy);
        }

        /**
         * Albums of one event, with their cover image row joined as I. eventId is written into the
         * WHERE text, so there are no arguments.
         */
        public Cursor getAlbums(int eventId, String... projection)
        {
            StringBuilder table = new StringBuilder()
                    .append("Albums").append(" as A")
                    .append(" LEFT JOIN ").append("images").append(" as I")
                    .append(" on A.").append("image")
                    .append(" = I.").append("_id");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence", "title");
            return getWritableDatabase().query(table.toString(), projection,
                                               "eventId = " + eventId,
                                               null, null, null, orderBy);
        }

        /**
         * Video albums that have a localization in the language, by sequence then title.
         */
        public Cursor getVideoAlbums(String language, String... projection)
        {
            String selection = String.format("%s = ?", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, projection,
                                               selection, new String[] {language}, null, null, orderBy);
        }

        /**
         * The items of one album in the language; the arguments follow album, then language.
         */
        public Cursor getVideoItems(String language, int albumId, String... projection)
        {
            String selection = String.format("%s = ? AND %s = ?",
                                             "album", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                                           "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, projection, selection,
                                               new String[] {String.valueOf(albumId), language},
                                               null, null, orderBy);
        }

        /**
         * Albums of one user from UsersAlbums, by title; userId is formatted into the SQL.
         */
        public Cursor getUserAlbums(int userId, String... projection)
        {
            String selection = String.format("%s = %s", "user_id", userId);
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", projection, selection,
                                               null, null, null, orderBy);
        }

        /**
         * Participants of one event with first and full names in the language. They can be
         * narrowed to favorites, to ids, or by a search over nine columns, and the caller passes
         * the order.
         */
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
            // One argument, or the language followed by the search string nine times.
            return getWritableDatabase().query(PARTICIPANTS_TABLE,
                                        projection,
                                        selection.toString(),
                                        TextUtils.isEmpty(nameFilter) ? new String[] {language} : new String[] {language, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter, nameFilter},
                                        null,
                                        null,
                                        orderBy);
        }

        /**
         * News in the language for one submodule action type, filtered by event or by an id list,
         * and optionally by favorites and search.
         */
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
            // Separate from the favorite flag; both may be set, and then both must hold.
            if (onlyFavoriteFromBackEnd){
                selection.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
            }
            if (onlyFavorite) {
                selection.append(" AND ").append("favorite").append(" = 1");
            }
            // The id list replaces the event filter, as in getExhibitors.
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
            // With plusNull, rows whose actionType is NULL also pass.
            if (plusNull)
            {
                selection.append(" AND ((").append("actionType").append(" = ").append(actionType)
                        .append(") OR (").append("actionType").append(" IS NULL))");
            } else
            {
                selection.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }
            // Rewrites _id as News._id, because SM also has an _id column. The caller's projection
            // array is changed in place; a second pass leaves it alone because News._id no longer
            // equals _id.
            for (int i = 0; i < projection.length; i++) {
                if ("_id".equals(projection[i])) {
                    projection[i] = new StringBuilder(projection.length * 10)
                            .append("News").append(".").append(projection[i]).toString();
                }
            }
            // Newest date_column first, then title.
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

        /**
         * Locations in the id set that have a title in the language. idSet must not be null. An
         * empty set produces in (), which SQLite accepts and which matches nothing.
         */
        public Cursor locationsByIds(String language, Collection<? extends Integer> idSet, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            String selection = "localizedLocationTitle" + " IS NOT NULL"
                    + " AND " + "_id" + " in (" + TextUtils.join(", ", idSet) + ")"
                    + " AND " + "language" + " = ?";
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "locations_order", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        /**
         * Same rule for time line locations, ordered by sequence.
         */
        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> idSet, String... projection)
        {
            String selection = "localizedTimeLineLocationTitle" + " IS NOT NULL"
                    + " AND " + "_id" + " in (" + TextUtils.join(", ", idSet) + ")"
                    + " AND " + "language" + " = ?";
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");
            return getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        /**
         * Locations in the id set that have both location and floor titles in the language and
         * fictive = 0.
         */
        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> idSet, String... projection)
        {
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
            // Two language arguments, for LL and for FL.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, projection, selection, new String[] {language, language}, null, null, orderBy);
        }

        /**
         * Tourist items linked to any program in idSet, each row starting with P.tourist. The
         * projection variable is replaced by a new array, so the caller's array stays as it was.
         */
        public Cursor touristsInProgram(String language, Set<Integer> idSet, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            String selection = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?",
                                             "localizedTitle",
                                             "program",
                                             TextUtils.join(", ", idSet),
                                             "language");
            List<String> list = new ArrayList<>();
            list.add("P.tourist");
            list.addAll(Arrays.asList(projection));
            projection = list.toArray(new String[list.size()]);
            // Sorted by the link's pt_order, then title.
            String orderBy = String.format("P.%s, %s COLLATE LOCALIZED", "pt_order", "localizedTitle");
            return db.query(TOURISTS_IN_PROGRAM_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        /**
         * Items in idSet that have a category, with item and category titles in the language. Rows
         * sort by category sequence and title, then item sequence and title, so the rows of one
         * category sit together.
         */
        public Cursor touristsWithCategories(String language, Set<Integer> idSet, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
            String list = TextUtils.join(", ", idSet);
            String orderBy = String.format("C.%s, CL.%s COLLATE LOCALIZED, T.%s, TL.%s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle", "sequence", "localizedTitle");
            String selection = "localizedTitle IS NOT NULL AND " +
                                 "localizedCategoryTitle IS NOT NULL AND " +
                                 "TL.language = ? AND " +
                                 "CL.language = ? AND T." +
                                 "_id in (" + list + ")";
            return db.query(TOURISTS_WITH_CATEGORIES_TABLE, projection, selection, new String[] {language, language}, null, null, orderBy);
        }

        /**
         * Public programs linked to one tourist item, by start time and title.
         */
        public Cursor programsInTourists(String language, int tourist, String... projection)
        {
            SQLiteDatabase db = getWritableDatabase();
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
            // Buildings with a title in the language, by buildings_order then title.
            return getWritableDatabase().query(BUILDINGS_TABLE, projection, selection, new String[] {language}, null, null, orderBy);
        }

        /**
         * Counts the rows of allBuildings with only _id selected, then closes the cursor.
         */
        public int countOfBuildings(String language)
        {
            Cursor cursor = allBuildings(language, "_id");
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
            // buildingId -1 lists the floors of every building; any other value keeps that
            // building's floors.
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

        /**
         * Novelties with a title in the language, filtered by favorite, visited state, search and
         * ids. noveltyOrdering goes straight to ORDER BY and may be null, which means no order.
         */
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
            // null leaves visited unfiltered.
            if (visited != null) {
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
         * Passes n_sequence as both the order and the only column, restricted to unvisited
         * novelties, so the first row holds the smallest n_sequence: for 3, 1 and 7 the method
         * returns 1. With no rows it returns 0.
         */
        public int getAvailableNoveltyOrder(String language)
        {
            final String FMT_N_SEQUENCE = "n_sequence";
            Cursor cursor = null;
            try {
                cursor = getNovelties(language,
                                      false /*only favorite*/,
                                      false /*visited*/,
                                      null /*ids subset*/,
                                      null /*name filter*/,
                                      FMT_N_SEQUENCE,
                                      FMT_N_SEQUENCE);
                if (!cursor.moveToFirst()) return 0;
                return cursor.getInt(cursor.getColumnIndex(FMT_N_SEQUENCE));
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Categories that have tourist items in the language, with optional filters on categories,
         * favorites, item ids and search. hasCondition forces an empty result.
         */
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
            // C._id and category_logo are put in front of the caller's columns.
            List<String> list = new ArrayList<>();
            list.add("C._id");
            list.add("C.image as category_logo");
            list.addAll(Arrays.asList(projection));
            projection = list.toArray(new String[list.size()]);

            String tableName = CATEGORIES_EXIST_IN_TOURISTS;
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED",
                                           "sequence",
                                           "localizedCategoryTitle");

            // GROUP BY C._id gives one row per category even when several items match.
            return db.query(tableName, projection, where.toString(),
                            TextUtils.isEmpty(filterString) ? new String[] {language, language}
                                                            : new String[] {language, language, filterString, filterString, filterString},
                            "C._id", null, orderBy);
        }

        /**
         * Tourist items of one category with a fixed projection, where item_logo and item_title
         * are aliases for the image and the localized title.
         */
        public Cursor touristsByCategory(String language, int category, Set<Integer> idSet, boolean favorite, String filterString)
        {
            SQLiteDatabase db = getWritableDatabase();

            StringBuilder selection = new StringBuilder();
            selection.append("language").append(" = ?")
                        .append(" AND ").append("category")
                        .append(" = ?");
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

            // Two arguments, or five with the three search copies; the category id is passed as
            // text.
            return db.query(tableName, projection, selection.toString(),
                            TextUtils.isEmpty(filterString) ? new String[] {language, String.valueOf(category)} : new String[] {language, String.valueOf(category), filterString, filterString, filterString}, // Selection Args
                            null,
                            null,
                            orderBy);
        }

        /**
         * Tourist items whose item and category both have a localization in the language,
         * optionally limited to ids. Categories with the highest sequence come first, then item
         * sequence, then title ignoring case.
         */
        public Cursor getTouristsForMap(String language, Set<Integer> touristIds, String... projection) {
            final String table = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s LEFT JOIN %s as C on T.%s = C.%s LEFT JOIN %s as CL on C.%s = CL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "CategoryLocalization", "_id", "owner");
            final SQLiteDatabase database = getWritableDatabase();
            final String order = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE", "sequence", "sequence", "localizedTitle");
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("TL.").append("language").append(" = ? AND ").append("CL.").append("language").append(" = ?");
            if (touristIds !=  null && !touristIds.isEmpty()) {
                whereBuilder.append(" AND ").append("T.").append("_id").append(" in (").append(TextUtils.join(", ", touristIds)).append(")");
            }

            return database.query(table, projection, whereBuilder.toString(), new String[]{language, language}, null, null, order);
        }

        /**
         * Facility categories that have matching facilities. withTags forces an empty result, the
         * same way hasCondition does in categoriesInTourists.
         */
        public Cursor categoriesInFacilities(String language, Set<Integer> categoriesIds, Set<Integer> facilitiesIds, String search, boolean withTags, String[] additionalColumns) {
            StringBuilder selectionBuilder = new StringBuilder();

            selectionBuilder.append("CL").append(".").append("language").append(" = ? AND ").append("FL").append(".").append("language").append(" = ?");
            if (withTags) {
                selectionBuilder.append(" AND 1 = 0");
            }

            // Two LIKE placeholders, matching the two search copies added to the argument array.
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
            String group = "C._id";
            String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // Grouped by C._id, so there is one row per category.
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

        /**
         * Facilities of one category with item_logo and item_title aliases, by sequence then
         * title.
         */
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
            return getWritableDatabase().query(FACILITIES_TABLE, projection, selectionBuilder.toString(), TextUtils.isEmpty(search) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), search, search}, null, null, order);
        }

        /**
         * Collects the ids of rows from TOURIST_TABLE (action type 15) or FACILITIES_TABLE (29) in
         * the language whose tags meet the conditional rules below.
         */
        public HashSet<Integer> getItemsWithConditionalTags(int actionType, String language, Set<Integer> conditionalTags, Set<Integer> notConditionalTags) {
            String table = null;
            String idColumn = null;
            String languageColumn = null;

            // Picks the joined item table and its id column by action type.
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
                // One row per localization in the language; the tag lookup runs once for each row.
                cursor = getWritableDatabase().query(table, columns, where, new String[] { language }, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        int itemID = cursor.getInt(cursor.getColumnIndex(idColumn));
                        // The item's tags of this action type across all groups. null or empty
                        // means the item has no tags, and it is skipped.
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
                            // When both tag sets are non-empty, an item needs one tag from each
                            // set; otherwise one tag from either set is enough. With conditional
                            // {1} and other {5}, tags {1, 7} fail and {1, 5} pass; with the other
                            // set empty, tags {1} pass.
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

        /**
         * FAQ sections of one category that have both a title and a description in the language,
         * with the item_logo and item_title aliases in front.
         */
        public Cursor faqByCategory(String language, int categoryId, String... additionalColumns) {
            final String where = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language", "category", "localizedSectionTitle", "localizedSectionDescription");

            List<String> projectionList = new ArrayList<>();
            projectionList.add("F.image as item_logo");
            projectionList.add("localizedSectionTitle as item_title");
            projectionList.addAll(Arrays.asList(additionalColumns));
            final String[] columns = projectionList.toArray(new String[projectionList.size()]);
            final String order = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
            return getWritableDatabase().query(FAQ_TABLE, columns, where, new String[]{language, String.valueOf(categoryId)}, null, null, order);
        }

        /**
         * Categories that have at least one FAQ section with a title and description in the
         * language, one row per category.
         */
        public Cursor categoriesInFaq(String language, String[] additionalColumns) {
            final String where = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language", "language", "localizedSectionTitle", "localizedSectionDescription");

            List<String> projectionList = new ArrayList<>();
            projectionList.add("C._id");
            projectionList.add("C.image as category_logo");
            projectionList.addAll(Arrays.asList(additionalColumns));
            final String[] columns = projectionList.toArray(new String[projectionList.size()]);
            final String group = "C._id";
            final String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, columns, where, new String[]{language, language}, group, null, order);
        }

        /**
         * Content list entries for one event and owner action type that have a localized title in
         * the language.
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

            // includeWithoutActionType also lets rows with a NULL actionType through.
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

            // Sorted by _order, then title.
            String order = String.format("%1$s, %2$s  COLLATE LOCALIZED", "_order", "localized_title");

            // "_id" is ambiguous in the joined tables, so qualify it with the content list table
            for (int i = 0; i < additionalColumns.length; i++) {
                if ("_id".equals(additionalColumns[i])) {
                    additionalColumns[i] = "Contentlist" + "." + additionalColumns[i];
                }
            }

            // Reads through getReadableDatabase; String.valueOf turns a null language into the
            // text null.
            return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, additionalColumns, whereBuilder.toString(), new String[]{String.valueOf(language)}, null, null, order);
        }

        /**
         * True when at least one tag of the action type has a relation in the language and event,
         * ignoring saved selections.
         */
        public boolean tagsIsVisible(int actionType, int eventID, String itemLanguage, boolean showTagsWithPrivateEvent) {
            return tagsByActionType(actionType, null, null, eventID, itemLanguage, false, false, showTagsWithPrivateEvent).size() != 0;
        }

        public HashSet<Integer> tagsByActionType(int actionType, Set<Integer> itemIds, Set<Integer> tagIds,
                                                 int eventID, String itemLanguage,
                                                 boolean filtered, boolean getItemID, boolean showTagsWithPrivateEvent) {
            // Delegates with andConditional and userGroup null, so neither of those filters is
            // added.
            return tagsByActionType(actionType, itemIds, tagIds, eventID, itemLanguage, filtered, getItemID, showTagsWithPrivateEvent, null, null);
        }

        /**
         * Returns tag ids, or item ids when getItemID is true, from the tag relations of one
         * action type. The joined item table and its localization depend on the action type, and
         * each optional flag adds its own clause.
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
            // Each case picks the item table, its localization table and whether items carry an
            // eventId. Cases 6, 27, 29, 62, 13 and 15 leave eventIDColumn empty, so no event
            // filter is added for them later; 62 and 66 have no localization table.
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

            // The item localization join is added only when the case named a localization table.
            if (!TextUtils.isEmpty(languageTableSelect)) {
                fromTable += " LEFT JOIN " + languageTableSelect + " as LC on LC." + itemIDColumnInLocalization + " = L." + "itemId";
            }
            // For Facilities (29) and TouristInfo (15), the item's category and its localization
            // are joined as well.
            if (actionType == 29 || actionType == 15) {
                fromTable += " LEFT JOIN " + "categories" + " AS C on I." + categoriesIDColumn + " = C." + "_id"
                        + " LEFT JOIN " + "CategoryLocalization" + " as CL on CL." + "owner" + " = C." + "_id";
            }

            // tagId is qualified as L.tagId because SavedTags, when it is joined, also has a tagId
            // column.
            String[] projection = new String[]{"L." + tagId, itemId};
            List<String> selectionArgs = new ArrayList<>();
            StringBuilder selectionBuilder = new StringBuilder();
            // Arguments go into selectionArgs in the order their placeholders appear: R.language,
            // LC.language, the time bound for 1003 or 27, then CL.language.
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
                // The config value is compared from the literal side, so a missing key reads as
                // disabled. Both "true" and "1" enable the filter.
                String isFavoritePolicy = getConfigValue("personalNewsEnabled");
                if("true".equalsIgnoreCase(isFavoritePolicy) || "1".equals(isFavoritePolicy)) {
                    selectionBuilder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
                }
            }

            if (andConditional != null) {
                selectionBuilder.append(" AND ").append("and_conditional").append(" = ").append(andConditional ? 1 : 0);
            }

            // eventID -2 with 1003 keeps only content pages attached to some event, that is with
            // eventId != 0.
            if (actionType == 1003 && eventID == -2) {
                selectionBuilder
                        .append(" AND ")
                        .append(eventIDColumn)
                        .append(" != 0");
            }
            // Content pages must have a start time and must not have ended. The first 16
            // characters of endTime are compared as text with DateUtils.getNow(), and a NULL
            // endTime counts as open.
            if (actionType == 1003) {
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
            // Same date rule for action type 27.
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

            // With filtered, the SavedTags join is restricted to the same action type, and the IS
            // NOT NULL test keeps only the tags the user saved.
            if (filtered) {
                fromTable += " LEFT JOIN " + "SavedTags" + " as ST on (L." + "tagId" + " = ST." + "tagId" + " AND ST." + "actionType" + " = " + actionType + ")";
                selectionBuilder.append(" AND ").append("ST").append(".").append("actionType").append(" IS NOT NULL");
            }
            // The event filter is skipped for 27 and 1003, even though 1003 has an event column;
            // for 1003 the -2 rule above is the only event test.
            if (!TextUtils.isEmpty(eventIDColumn) && actionType != 27 && actionType != 1003) {
                selectionBuilder.append(" AND ").append(eventIDColumn).append(" = ").append(eventID);
                if (filtered) {
                    selectionBuilder.append(" AND ST.").append("eventId").append(" = ").append(eventID);
                }
            }

            // itemIds restricts the related items and tagIds the tags; both are written into the
            // SQL as IN lists.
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

            // Programs must be public. Unless showTagsWithPrivateEvent is set, programs with
            // sessionsEnabled are excluded too.
            if (actionType == 1) {
                selectionBuilder.append(" AND ").append("private").append(" = 0");
                if (!showTagsWithPrivateEvent) {
                    selectionBuilder.append(" AND ").append("sessionsEnabled").append(" = 0 ");
                }
            }

            // Facilities and tourist items must have a category with a title in the language.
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
            // true keeps user groups for 62 or timeline groups for 66; false keeps only tags with
            // no group at all; null adds nothing.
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
            // There is no grouping, so a tag related to several items appears on several rows; the
            // HashSet removes the duplicates.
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
                    // The column index is looked up once, before the loop.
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
         * Saved tag ids for one action type, across every event.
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

        /* Tags */

        public Cursor tagsByIds(int action, String language, Set<Integer> ids,
                                int groupId, boolean onlyConditional,
                                boolean filtrator, boolean filterByGroup, boolean noGroup,
                                String... columns) {
            // Tag and group localizations are matched against the language quoted into the SQL;
            // ungrouped tags pass through the GLOC.language IS NULL branch.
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
            // null means no id filter, but an empty set forces an empty result with 1 = 0. Most id
            // filters in this class ignore an empty set instead.
            if (ids != null) {
                if (!ids.isEmpty()) {
                    where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
                } else {
                    where.append(" AND 1 = 0");
                }
            }
            // groupId -1 means any group, 0 means tags without a group, and any other value means
            // that one group.
            if (groupId != -1) {
                where.append(" AND G.").append("_id");
                if (groupId == 0) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ").append(groupId);
                }
            }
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
            // With onlyConditional, tags sort by and_conditional first, so rows with 0 come before
            // rows with 1.
            if (onlyConditional) {
                orderBy = String.format("%s, T.%s, %s COLLATE LOCALIZED",
                        "and_conditional", "tags_order",
                        "localizedTagsTitle");
            } else {
                orderBy = String.format("T.%s, %s COLLATE LOCALIZED",
                        "tags_order",
                        "localizedTagsTitle");
            }
            // With filtrator, the group order and group title come before the tag order, which
            // keeps the tags of one group together.
            if (filtrator) {
                orderBy = String.format("G.%s, GLOC.%s COLLATE LOCALIZED,%s",
                        "tags_order",
                        "localizedTagGroupTitle",
                        orderBy);
            }
            SQLiteDatabase db = getWritableDatabase();
            // GROUP BY T._id gives one row per tag.
            return db.query(ALL_TAGS_TABLE, columns, where.toString(), null, "T._id", null, orderBy);
        }

        /**
         * True as soon as any listed action type has a visible tag; the calls stop at the first
         * true. Programs (1) are checked with showTagsWithPrivateEvent true, so programs with
         * sessionsEnabled count for them.
         */
        public boolean allTagsIsVisible(String language) {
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

        public boolean isTagsSaved(int tagId, int action, int eventId) {
            // tags of action 27 also count when saved under action 1003
            if (action != 27) {
                return isTagSaved(tagId, action, eventId);
            } else {
                return isTagSaved(tagId, action, eventId) || isTagSaved(tagId, 1003, eventId);
            }
        }

        public void saveTags(int id, int action, int eventId, boolean save) {
            saveTag(id, action, eventId, save);
            // tags of action 27 are mirrored under action 1003
            if (action == 27) {
                saveTag(id, 1003, eventId, save);
            }
        }

        /**
         * True when a SavedTags row exists for this tag, action type and event.
         */
        public boolean isTagSaved(int id, int action, int eventId) {
            SQLiteDatabase db = getWritableDatabase();
            String where = "tagId" + " = " + id + " AND " +
                    "actionType" + " = " + action + " AND " +
                    "eventId" + " = " + eventId;
            Cursor cursor = db.query("SavedTags", new String[]{"tagId"}, where, null, null, null, null);
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * Saving inserts one row with CONFLICT_REPLACE, so a row that clashes on a unique or
         * primary key is replaced rather than added. Removing deletes every row with the same tag,
         * action type and event.
         */
        public void saveTag(int id, int action, int eventId, boolean save) {
            if (save) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("eventId", eventId);
                    cv.put("actionType", action);
                    cv.put("tagId", id);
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
                db.delete("SavedTags", where, null);
            }
        }

        /* Favorites */

        public HashSet<Integer> getFavorites(String table, String field) {
            // Ids of the rows in table whose field equals 1. The table and field names go into the
            // SQL exactly as given.
            HashSet<Integer> favorites = new HashSet<>();
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query(table, new String[]{"_id"}, field + " = 1", null, null, null, null);
            try {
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

        /**
         * False both when the row is missing and when the column is not 1.
         */
        public boolean isFavorite(int id, String table, String column) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query(table, new String[]{column}, "_id" + " = " + id, null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    int fav_index = c.getColumnIndex(column);
                    return c.getInt(fav_index) == 1;
                } else {
                    return false;
                }
            } finally {
                c.close();
            }
        }

        /**
         * For News, favorite, true and 12, this runs UPDATE News SET favorite='1' WHERE _id='12'.
         */
        public void setFavorite(int id, String table, String field, boolean isFavorite) {
            getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", table, field, isFavorite ? 1 : 0, "_id", id));
        }

        /* Filters */

        public void saveUsersFilter(String filter, UsersFilterModel.Type type, boolean save, boolean rollback) {
            // Saving goes through the DAO with the temp flag taken from rollback. Removing deletes
            // the rows with the same value, the same type name and the same temp flag.
            if (save) {
                SavedUsersFilter savedUsersFilter = new SavedUsersFilter();
                savedUsersFilter.setValue(filter);
                savedUsersFilter.setType(type);
                savedUsersFilter.setTemp(rollback);
                getSavedUserFiltersDAO().createOrUpdate(savedUsersFilter);
            } else {
                String where = "value" + " = ? AND " +
                        "type" + " = ? AND " +
                        "temp" + " = " + (rollback ? 1 : 0);
                getWritableDatabase().delete("SavedUsersFilter", where,
                        new String[]{String.valueOf(filter), String.valueOf(type)});
            }
        }

        /**
         * Deletes every saved filter with the given temp flag.
         */
        public void deleteSavedUserFilters(boolean rollback) {
            String where = "temp" + " = " + (rollback ? 1 : 0);
            getWritableDatabase().delete("SavedUsersFilter", where, null);
        }

        /**
         * Filters with the given temp flag, optionally of one type, with all columns. They are
         * sorted by type, so the filters of one type are consecutive, which getNetworkingUsers
         * relies on when it groups them.
         */
        public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean rollback) {
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(rollback ? 1 : 0);
            if (type != null) {
                where.append(" AND ").append("type").append(" = '").append(type).append("'");
            }
            String orderBy = String.format("%s", "type");
            return getWritableDatabase().query("SavedUsersFilter", null, where.toString(), null, null, null, orderBy);
        }

        /**
         * Returns the values as a set, or null rather than an empty set when no filter matches.
         */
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
            // The itemId argument is matched against the _id column and subItemId against the
            // itemId column, the same mapping that saveRating writes. Returns 0 when no rating is
            // stored.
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
                    return 0;
                }
            } finally {
                c.close();
            }
        }

        /**
         * Same lookup for the message; returns null when there is no row.
         */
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
                    return null;
                }
            } finally {
                c.close();
            }
        }

        /**
         * Writes one rating row inside a transaction, and CONFLICT_REPLACE replaces a row that
         * clashes on a key. ContentValues stores the boolean sent as 1 or 0.
         */
        public void saveRating(int itemId, int subItemId, int actionType, int rate, boolean sent, String message) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("actionType", actionType);
                cv.put("itemId", subItemId);
                cv.put("_id", itemId);
                cv.put("rating", rate);
                cv.put("sent", sent);
                cv.put("message", message);
                db.insertWithOnConflict("SavedRatings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /* Other */

        public Cursor getTagsForItem(String language, int itemId, int action, boolean filterByTitle, boolean filterByGroup, String... columns) {
            // Tags of one item and action type with their groups; the caller chooses the columns.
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
            // The tag localization must match the language; the group localization must match it
            // or be absent.
            String where = "R." + "language" + " = '" + language + "'" +
                    " AND (" + "GLOC." + "language" + " = '" + language + "' OR " +
                    "GLOC." + "language" + " iS NULL)" +
                    " AND " + "itemId" + " = " + itemId +
                    " AND " + "actionType" + " = " + action;
            // With filterByGroup false, only tags that belong to no group are returned. With it
            // true, tags of any group pass, limited to user groups for 62 and timeline groups for
            // 66.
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
            // Group order and group title come first; then the tag title, or the relation order
            // ord and then the title when filterByTitle is false.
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
            // Builds a comma-separated string of an item's tag titles, such as Food, Art for two
            // tags. Returns null when the item has no tags in the language.
            StringBuilder from = new StringBuilder();
            from
                    .append("TagsRelations").append(" as L")
                    .append(" LEFT JOIN ").append("TagsLocalization").append(" as R")
                    .append(" on L.").append("tagId")
                    .append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T")
                    .append(" on T.").append("_id")
                    .append(" = L.").append("tagId");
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
                    // Walks exactly getCount rows with moveToNext, adding a comma after every
                    // title but the last. A NULL or unreadable color makes Color.parseColor throw,
                    // and the exception leaves the method after the cursor is closed.
                    for (int i = 0; i < count; i++) {
                        String title = c.getString(title_index);
                        // the color is only validated, the title is appended without styling
                        Color.parseColor(c.getString(color_index));
                        ssb.append(title);
                        if (i < (count - 1)) {
                            ssb.append(", ");
                        }
                        c.moveToNext();
                    }
                    return ssb;
                } else {
                    return null;
                }
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Tag groups that have tags with a title in the language, one row per group. ids limits
         * which tags count, and userGroup and timelineGroup limit the groups.
         */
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

            StringBuilder where = new StringBuilder();
            where
                    .append("GLOC.").append("language").append(" = ").append("'").append(language).append("'")
                    .append(" AND ")
                    .append("TLOC.").append("language").append(" = ").append("'").append(language).append("'")
            ;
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
            return db.query(from.toString(), columns, where.toString(), null, "G._id", null, orderBy);
        }

        /**
         * Returns tag ids (T._id) for one item. Instead of taking columns, this overload filters
         * on conditional tags and group id.
         */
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
            // With group false, only tags with and_conditional = 0 are kept.
            if (!group) {
                where
                        .append(" AND ")
                        .append("and_conditional")
                        .append(" = 0")
                ;
            }
            // groupId -1 leaves the group unrestricted.
            if (groupId != -1) {
                where.append(" AND G.").append("_id").append(" = ").append(groupId);
            }
            String orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");

            SQLiteDatabase db = getWritableDatabase();
            // With byGroup, GROUP BY G._id keeps one tag per group.
            return db.query(from.toString(), new String[]{"T._id"}, where.toString(),
                    null, byGroup ? "G._id" : null/*groupBy*/, null, orderBy);
        }

        /**
         * Collects the ids from the overload above. Returns null rather than an empty set when the
         * item has no matching tags.
         */
        public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int action,
                                                  boolean group, int groupId, boolean byGroup) {
            HashSet<Integer> ids = new HashSet<>();
            Cursor c = getTagsForItem(language, itemId, action, group, groupId, byGroup);
            try {
                if (c.moveToFirst()) {
                    do {
                        int id_index = c.getColumnIndex("_id");
                        int id = c.getInt(id_index);
                        ids.add(id);
                    } while (c.moveToNext());
                } else {
                    return null;
                }
            } finally {
                if (!c.isClosed())
                    c.close();
            }
            return ids;
        }

        /**
         * True when at least one tag with a localization in the language exists whose group
         * matches the user and timeline flags; ungrouped tags pass both group tests through IS
         * NULL.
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
            // Selects every column only to count the rows.
            Cursor c = db.query(from.toString(), null, where.toString(), null, null, null, null);
            try {
                return c.getCount() != 0;
            } finally {
                c.close();
            }
        }

        /**
         * Returns the ids of users (62) or time line messages (66) whose tags span exactly
         * groupSize tag groups. The group argument is passed in the place where getTagsIdsForItem
         * and getTagGroups take a language.
         */
        public HashSet<Integer> getItemsWithGroupTags(int appFuncId, String group, int groupSize) {
            String table = null, where = null;
            StringBuilder sb = new StringBuilder();
            switch (appFuncId) {
                case 62:
                    // The id column is named with its alias. Android's cursor getColumnIndex drops
                    // everything up to the last dot, so L._id finds the _id column.
                    table = NETWORKING_USERS;
                    where = "L._id";
                    sb.append('(');
                    sb.append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL) AND ");
                    sb.append("hidden").append(" = 0");
                    break;

                case 66:
                    table = TIME_LINE_MESSAGES_TABLE;
                    where = "T._id";
                    sb.append('(');
                    sb.append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
                    break;
            }

            HashSet<Integer> result = new HashSet<>();

            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(table, new String[]{where},
                        sb.toString(), null, null, null, null);

                int index;
                int id;
                if (cursor.moveToFirst()) {
                    do {
                        index = cursor.getColumnIndex(where);
                        id = cursor.getInt(index);

                        // This runs one tag lookup and one tag-group query per row, so the cost
                        // grows with the number of items. The groups cursor is closed after each row.
                        HashSet<Integer> tags = getTagsIdsForItem(group, id, appFuncId, false, -1, false);
                        Cursor groups = SQLiteDataHelper.this.getPreparedQueries().getTagGroups(group, tags,
                                appFuncId == 62, appFuncId == 66);

                        try {
                            // Example with groupSize 2: an item whose tags fall in groups A and B
                            // yields two group rows and is kept; tags only in group A yield one
                            // row, and the item is left out.
                            if (groups.getCount() == groupSize) {
                                result.add(id);
                            }
                        } finally {
                            groups.close();
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * Enabled look-and-feel rows in the language whose type and version pass, ordered by
         * sequence; 401 and 1.0 are bound as text arguments in placeholder order.
         */
        public Cursor getHomeButtonsIds(String language, String... what) {
            String selection = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?", "type", "enabled",
                    "version", "language");
            String orderBy = String.format("%s", "sequence");

            return getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, what, selection, new String[]{String.valueOf(401), "1.0", language},
                            null, null, orderBy);
        }

        /**
         * Look-and-feel rows in the language, optionally limited to ids.
         */
        public Cursor getLFButtons(String language, Set<Integer> ids, String... what) {
            StringBuilder selection = new StringBuilder();
            selection.append("language").append(" = ?");

            if (ids != null && !ids.isEmpty()) {
                selection.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            String orderBy = String.format("%s", "sequence");

            return getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, what, selection.toString(), new String[]{language},
                            null, null, orderBy);
        }

        /**
         * Parses the stored color for an owner and type. Returns -1 when no row exists or when the
         * value cannot be parsed.
         */
        public int getLFColor(String realOwner, int type) {
            String selection = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = getWritableDatabase().query("LFColor", new String[]{"color"}, selection,
                    new String[]{realOwner, String.valueOf(type)}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("color");
                    String colorStr = cursor.getString(index);
                    return Color.parseColor(colorStr);
                }
            } catch (Exception e) {
                return -1;
            } finally {
                cursor.close();
            }

            return -1;
        }

        /**
         * Returns the stored parameter text, or an empty string when no row exists.
         */
        public String getLFParameter(String realOwner, int type) {
            String selection = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = getWritableDatabase().query("LooknFeelParameters", new String[]{"parameter"}, selection,
                    new String[]{realOwner, String.valueOf(type)}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("parameter");
                    return cursor.getString(index);
                }
            } finally {
                cursor.close();
            }

            return "";
        }

        /**
         * Reads the image column that matches the screen density; returns 0 when no row exists.
         */
        public int getLFImage(String realOwner, int type, LFUtils.Dpi density) {
            String column = "";
            switch (density) {
                case MDPI:
                    column = "imageMdpi";
                    break;
                case HDPI:
                    column = "imageHdpi";
                    break;
                case XHDPI:
                    column = "imageXHdpi";
                    break;
                case XXHDPI:
                    column = "imageXXHdpi";
                    break;
            }

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = getWritableDatabase().query("LFImage", new String[]{column}, selection,
                    new String[]{realOwner, String.valueOf(type)}, null, null, null);

            int image;
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(column);
                    image = cursor.getInt(index);
                } else {
                    image = 0;
                }
            } finally {
                cursor.close();
            }

            return image;
        }

        /**
         * Returns false only when the image is used in AlbumsImages and
         * DeleteEventTask.shouldWeRemoveImage also returns true; in every other case the image
         * counts as needed.
         */
        public boolean needToDownloadImage(int imageId, SQLiteDataHelper dataHelper) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query("AlbumsImages", new String[]{"_id"},
                        "image" + " = " + imageId, null, null, null, null);

                // moveToFirst runs first, so shouldWeRemoveImage is not called when no album image
                // uses the id.
                if (cursor.moveToFirst() && DeleteEventTask.shouldWeRemoveImage(imageId, dataHelper)) {
                    return false;
                } else {
                    return true;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * A module with no row in the language counts as public; otherwise isPublic must be 1.
         */
        public boolean isModulePublic(String language, int action) {
            String selection = String.format("%s = ? AND %s = %d", "language", "actionType", action);
            Cursor cursor = getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, new String[]{"isPublic"}, selection, new String[]{language},
                            null, null, null);

            boolean result = true;
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex("isPublic")) == 1;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * Reads the first LooknFeel row of the action type, in any language.
         */
        public boolean isModuleEnabled(int action) {
            String selection = String.format("%s = %d", "actionType", action);
            Cursor cursor = getWritableDatabase()
                    .query("LooknFeel", new String[]{"enabled"}, selection, null,
                            null, null, null);

            boolean result = true;
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
                } else {
                    // No row for this action type: the module counts as disabled
                    result = false;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * True when some content list row has content equal to the event id.
         */
        public boolean isContentListContains(int eventId) {
            String selection = String.format("%s = %d", "content", eventId);
            Cursor cursor = getWritableDatabase()
                    .query("Contentlist", new String[]{"_id"}, selection, null,
                            null, null, null);

            try {
                return cursor.moveToFirst();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Lists public events and content pages for the events screen. An event row and its
         * content page can each supply a title and dates, so the filters and the sorting treat the
         * two sources side by side.
         */
        public Cursor getEvents(String language, EventsListFragment.Mode mode,
                                Set<Integer> eventIds, Set<Integer> contentIds,
                                String[] columns) {

            // The language is written into the ON clauses, so each localization join attaches only
            // rows in that language. Content pages join by their eventId, and each side gets its
            // own image row, EI or CI.
            String events = String.format("%s as E LEFT JOIN %s as EL on (E.%s = EL.%s AND EL.%s = '%s') " +
                            "LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on (C.%s = CL.%s AND CL.%s = '%s') " +
                            "LEFT JOIN %s as EI on E.%s = EI.%s LEFT JOIN %s as CI on C.%s = CI.%s",
                    "PublicEvents", "EventLocalization", "_id", "owner", "language", language,
                    "ContentPages", "_id", "eventId", "ContentPageLocalization", "_id",
                    "owner", "language", language,
                    "images", "image", "_id", "images", "image", "_id");

            String now = DateUtils.getNow();
            StringBuilder selection = new StringBuilder();
            // An event qualifies with an event title or a content page title in the language, and
            // with a start time on either side.
            selection.append("((EL.").append("localizedPublicEventTitle").append(" IS NOT NULL AND EL.").append("language").append(" = '").append(language).append("')");
            selection.append(" OR ");
            selection.append("(CL.").append("localizedContentPageTitle").append(" IS NOT NULL AND CL.").append("language").append(" = '").append(language).append("')) AND ");
            selection.append("(E.").append("startTime").append(" IS NOT NULL OR C.").append("startTime").append(" IS NOT NULL)");

            if (mode != null) {
                switch (mode) {
                    // Favorites mode: downloaded or favorite rows, with no date test and no
                    // placeholders.
                    case FAVORITES:
                        selection.append(" AND (").append("isDownload").append(" = 1 OR ").append("favorite").append(" = 1)");
                        break;

                    // Past mode: either side ended before now and the row is public; both
                    // placeholders take now.
                    case PAST:
                        selection.append(" AND (SUBSTR(E.").append("endTime").append(",1,16) < ? OR ");
                        selection.append("SUBSTR(C.").append("endTime").append(",1,16) < ?) AND ");
                        selection.append("isPublic").append(" = 1");
                        break;

                    // Filters mode: not ended on either side, with a NULL event end counting as
                    // open; public and non-public rows both pass.
                    case FILTERS:
                        selection.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR ");
                        selection.append("(SUBSTR(C.").append("endTime").append(",1,16) >= ?))");
                        break;

                    // Full mode: the same date test as FILTERS, limited to public rows.
                    case FULL:
                        selection.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR ");
                        selection.append("(SUBSTR(C.").append("endTime").append(",1,16) >= ?)) AND ");
                        selection.append("isPublic").append(" = 1");
                        break;
                }
            }

            // With both id sets, a row matching either set passes; with only one set, it must
            // match that set.
            if (eventIds != null && !eventIds.isEmpty() && contentIds != null && !contentIds.isEmpty()) {
                selection.append(" AND (E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                selection.append(" OR C.").append("_id").append(" in (").append(TextUtils.join(", ", contentIds)).append("))");

            } else {
                if (eventIds != null && !eventIds.isEmpty()) {
                    selection.append(" AND E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                }

                if (contentIds != null && !contentIds.isEmpty()) {
                    selection.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", contentIds)).append(")");
                }
            }

            String combinedStartField = "E.startTime";
            String combinedEndField = "E.endTime";
            String combinedTitleField = "EL.localizedPublicEventTitle";
            String combinedStartFieldContentPages = "C.startTime";

            String combinedEndFieldContentPages = "C.endTime";
            String combinedTitleFieldContentPages = "CL.localizedContentPageTitle";
            String sort = "DESC";

            // Each sort key takes the event's value and falls back to the content page's value
            // when the event's is NULL or empty: start, then end, then title. PAST sorts start and
            // end descending, the other modes ascending. An event whose start is empty therefore
            // sorts by its content page's start.
            String orderBy = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN " +
                            "(%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') " +
                            "THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') " +
                            "THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)",
                    combinedStartField, combinedEndField, combinedTitleField,
                    combinedStartFieldContentPages, combinedEndFieldContentPages,
                    combinedTitleFieldContentPages, mode == EventsListFragment.Mode.PAST ? sort : "");

            // Favorites put downloaded events first.
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES) {
                orderBy = String.format("%s DESC, %s",
                        "isDownload", orderBy);
            }

            // The two now arguments are passed for PAST, FILTERS and FULL, and null otherwise;
            // GROUP BY E._id leaves one row per event.
            return getWritableDatabase()
                    .query(events, columns, selection.toString(), mode != null && mode != EventsListFragment.Mode.FAVORITES ? new String[]{now, now} : null,
                            "E._id", null, orderBy);
        }

        /**
         * Returns the color of a public event, or of the first content page of a non-public one,
         * and 0 when the event or page is missing. Color.parseColor throws on a color string it
         * cannot read.
         */
        public int getEventActionBarColor(int eventId) {
            EventModel event = getEventsDAO().queryForId(eventId);
            if (event != null) {
                if (event.isPublic()) {
                    return Color.parseColor(event.getActionBarColor());
                } else {
                    List<ContentPageModel> pages = getContentPagesDAO()
                            .queryForEq("eventId", eventId);

                    if (pages.size() != 0) {
                        return Color.parseColor(pages.get(0).getActionBarColor());
                    }
                }
            }

            return 0;
        }

        /**
         * True when the event has a content page titled in the language, or when the event itself
         * has a title in the language. The first cursor is closed before the variable is reused,
         * and the finally block closes the second.
         */
        public boolean isEventAvailable(String language, int eventId) {
            final String events = String.format("%s as E LEFT JOIN %s as EL on (E.%s = EL.%s AND EL.%s = '%s') " +
                            "LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on (C.%s = CL.%s AND CL.%s = '%s') " +
                            "LEFT JOIN %s as EI on E.%s = EI.%s LEFT JOIN %s as CI on C.%s = CI.%s",
                    "PublicEvents", "EventLocalization", "_id", "owner", "language", language,
                    "ContentPages", "_id", "eventId", "ContentPageLocalization", "_id",
                    "owner", "language", language,
                    "images", "image", "_id", "images", "image", "_id");

            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"},
                        String.format("%s IS NOT NULL AND %s = ? AND %s = ?",
                                "localizedContentPageTitle", "language", "eventId"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);
                boolean pages = cursor.moveToFirst();
                cursor.close();

                cursor = getWritableDatabase().query(events, new String[]{"E._id"},
                        String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND CL.%s = ?)) AND E.%s = ?",
                                "localizedPublicEventTitle", "language", "localizedContentPageTitle", "language", "_id"),
                        new String[]{language, language, String.valueOf(eventId)}, null, null, null);
                boolean ev = cursor.moveToFirst();

                return pages || ev;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Deletes every notification of the event.
         */
        public void deleteNotificationsForEvent(int eventId) {
            String where = String.format("%s = %s", "eventId", eventId);
            getWritableDatabase().delete("PushNotification", where, null);
        }

        /**
         * Goes through PROGRAMS_TABLE, so it returns one row per program localization; the helpers
         * that follow read their tables on their own.
         */
        public Cursor allProgramForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query(PROGRAMS_TABLE, what, where, null, null, null, null);
        }

        public Cursor allExhibitorsForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("Exhibitors", what, where, null, null, null, null);
        }

        public Cursor allSpeakersForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("Speakers", what, where, null, null, null, null);
        }

        public Cursor allNewsForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("News", what, where, null, null, null, null);
        }

        public Cursor allTimeLineMessagesForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("TimeLineMessages", what, where, null, null, null, null);
        }

        public Cursor allParticipantsForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("Participants", what, where, null, null, null, null);
        }

        public Cursor allMyContentForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("MyContent", what, where, null, null, null, null);
        }

        public Cursor allContentPageForDeleteEvent(int eventId, String... what) {
            String where = String.format("%s = %d", "eventId", eventId);
            return getWritableDatabase()
                    .query("ContentPages", what, where, null, null, null, null);
        }

        /**
         * eventId is written as a quoted text literal here, unlike the delete helpers above, which
         * write it as a number.
         */
        public Cursor allContentListForEvent(int eventId, String... what) {
            String selection = String.format("%s = '%s'", "eventId", eventId);
            return getWritableDatabase()
                    .query("Contentlist", what, selection, null, null, null, null);
        }

        public Cursor allPollsForEvent(int eventId, String... what) {
            String selection = String.format("%s = '%s'", "eventId", eventId);
            return getWritableDatabase()
                    .query("Polls", what, selection, null, null, null, null);
        }

        /**
         * True when no row of the given table references the image id.
         */
        public boolean shouldWeRemoveImage(String table, int imageId) {
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query(table, new String[]{"image"}, selection, null, null, null, null);

            try {
                if (cursor.getCount() == 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }

            return false;
        }

        /**
         * Same check against the Albums table.
         */
        public boolean shouldWeRemoveAlbumImage(int imageId) {
            String selection = String.format("%s = %d", "image", imageId);
            Cursor cursor = getWritableDatabase().query("Albums", new String[]{"image"}, selection, null, null, null, null);

            try {
                if (cursor.getCount() == 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }

            return false;
        }

        /**
         * Same check against AlbumsImages.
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
         * Same check against VideoAlbums.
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
         * Same check against VideoItems.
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

            // Finds the events whose push connection is still flagged and, if there are any,
            // refreshes the events list once. It then starts one DELETE registration task per
            // event code, and each successful task clears the flag and saves the event.
            try {

                final RuntimeExceptionDao<EventModel, Integer> eventsDao = getEventsDAO();

                // where().in with the single value true matches the same rows as an equality test.
                final List<EventModel> events = getEventsDAO().queryBuilder()
                        .where().in("isConnectionBetweenEventAndPushNotDeleted", true)
                        .query();

                if(events.size() > 0){
                    new UpdateEventsListTask(context, false).execute();
                }

                int eventIndex = 0;
                for(eventIndex = 0; eventIndex < events.size(); eventIndex++){

                    // A final copy of the index, for use inside the anonymous task.
                    final int i = eventIndex;

                    new RegisterEventNotifications(context,
                            RegisterEventNotifications.Mode.DELETE, events.get(i).getCode()){

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Runs in the task's completion callback. A failed result leaves the
                            // flag set, so a later call picks the event up again.
                            if(result){
                                EventModel updateEvent = events.get(i);
                                updateEvent.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(updateEvent);
                            }
                        }
                    }.execute();
                }

            } catch (Exception ex) {
                // Errors are printed and the method returns normally.
                ex.printStackTrace();
            }
        }

        /**
         * Returns the codes of downloaded events joined with a comma and a space; the set drops
         * duplicate codes and its order is not defined. No events gives an empty string, and null
         * is returned only after an exception.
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
         * Lists networking users for the current user, with optional search, field filters,
         * favorites, ids and saved filters; the flags decide whether an unfiltered list is shown
         * at all.
         */
        public Cursor getNetworkingUsers(int thisUserId, boolean favoriteOnly, boolean showAllIfNoFilters,
                                         Set<Integer> filterIds, String search, String sortOrder,
                                         String filterCompany, String filterPosition,
                                         String filterExpertise, String filterSector,
                                         boolean includeHidden, boolean onlyFiltered, boolean useSavedFilters, String... columns) {

            // true while neither a search nor any filter narrows the result
            boolean noFilters = TextUtils.isEmpty(search);

            // A user needs a full or last name, and a rating row from this user or none at all.
            // Hidden users stay out unless includeHidden is set.
            StringBuilder where = new StringBuilder();

            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL) ");
            where.append("AND (").append("UR").append(".").append("this_user").append(" = ").append(thisUserId).append(" OR ").append("UR").append(".").append("this_user").append(" IS NULL)");

            if (!includeHidden) {
                where.append(" AND ").append("hidden").append(" = 0");
            }

            // Nine LIKE placeholders, matched by nine copies of search in the final argument
            // array.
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
                // Doubling single quotes keeps the value inside its SQL literal: x'y becomes
                // 'x''y'.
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

            // sector holds entries joined by a plus sign with spaces. The four patterns match the
            // value in the middle, at the end, at the start or as the whole field: for IT + Retail
            // + Food, the filter Retail matches %+ Retail +%.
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

            // Same four-pattern match on expertiseShort.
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

            // With no filters and showAllIfNoFilters false, or with onlyFiltered, 1 = 0 empties
            // the result while the query still runs.
            if((!showAllIfNoFilters && noFilters) || onlyFiltered){
               where.append(" AND 1 = 0");
            }

            // Saved filters are read ordered by type and folded into one clause: values of one
            // type are ORed and different types are ANDed. Rows COMPANY a, COMPANY b and SECTOR s
            // give AND ((company = 'a' … OR company = 'b' …) AND (the sector patterns)).
            if(useSavedFilters){
                Cursor filter = null;

                try{
                    filter = getSavedUserFilters(null, false);

                    if(filter.moveToFirst()) {

                        where.append(" AND ");
                        where.append("(");

                        boolean openFirstBracket = true;

                        int indexOfType = filter.getColumnIndex("type");
                        int indexOfValue = filter.getColumnIndex("value");

                        UsersFilterModel.Type finalType = null;

                        for(int i = 0; i < filter.getCount(); i++){

                            // String.valueOf turns a NULL value into the text null before quoting.
                            String value = String.valueOf(filter.getString(indexOfValue)).replace("'", "''");
                            // valueOf throws when a stored type name is not a constant of the
                            // enum.
                            UsersFilterModel.Type type = UsersFilterModel.Type.valueOf(filter.getString(indexOfType));

                            if(i == 0){
                                finalType = type;
                            }

                            boolean isDiff = type == finalType ? false: true;

                            // The first row opens the bracket, a change of type closes the
                            // previous group and opens a new one, and another row of the same type
                            // continues with OR.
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

                            // The loop counts the rows itself and advances the cursor at the end;
                            // finalType holds the previous row's type for the next comparison.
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


            // An empty array when search is empty, otherwise nine copies of it; sortOrder comes
            // from the caller.
            return getWritableDatabase().query(NETWORKING_USERS, columns, where.toString(), TextUtils.isEmpty(search) ? new String[0] : new String[]{search, search, search, search, search, search, search, search, search}, null, null, sortOrder);
        }

        /**
         * Visible named users, optionally limited to ids, read from MMUsers without the rating
         * join.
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

            // An auction needs a title in the language and a titled exhibitor or facility in the
            // language. usersIds limits A._id, date limits E._id and facilities limits F._id.
            StringBuilder where = new StringBuilder();

            where.append("ALOC").append(".").append("localizedAuctionTitle").append(" IS NOT NULL AND ").append("ALOC").append(".").append("language").append(" = ? ");
            where.append("AND ((").append("ELOC").append(".").append("title").append(" IS NOT NULL AND ").append("ELOC").append(".").append("language").append(" = ?").append(") OR ");
            where.append("(").append("FLOC").append(".").append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("FLOC").append(".").append("language").append(" = ?").append("))");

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

            // Three language arguments, for ALOC, ELOC and FLOC.
            return getWritableDatabase().query(AUCTIONS_TABLE, columns, where.toString(), new String[]{language, language, language}, null, null, sortColumns);
        }


        // --- Submodules ---

        public Cursor hamburgerMenuContentListItems(String language, int parentId, String... columns) {

            // Full table names are used because HAMBURGER_ITEMS_TABLE has no aliases.
            String sortColumns = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            // parentId is written into the text, so language is the only placeholder.
            String selection = "(Submodule.actionType = 51) AND language = ? AND language IS NOT NULL AND parentId = " + parentId;

            return getReadableDatabase().query(HAMBURGER_ITEMS_TABLE, columns, selection, new String[]{language}, null, null, sortColumns);
        }

        public Cursor tutorialContentListItems(final String language, final String... columns) {

            // The string form of the enum constant is quoted into the selection.
            String contentType = String.valueOf(ContentListModel.ContentType.CONTENT_PAGE);

            String sortColumns = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            String selection = "(Submodule.actionType = 67) AND language = ? AND content_type = '" + contentType
                    + "' AND language IS NOT NULL ";

            return getReadableDatabase().query(TUTORIAL_ITEMS_TABLE, columns, selection,
                    new String[]{language}, null, null, sortColumns);
        }

        // --- Meetings ---

        public Cursor getFloorsForMeetings(String language, String... columns) {

            // Floors that have at least one location marked usedForMeetings, with titles in the
            // language; GROUP BY F._id gives one row per floor.
            String whereClause = String.format("%s IS NOT NULL AND %s IS NOT NULL AND LL.%s = ? AND FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle", "localizedFloorTitle", "language", "language", "usedForMeetings");

            String sortColumn = String.format("%1$s, %2$s COLLATE LOCALIZED", "floors_order", "localizedFloorTitle");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, whereClause, new String[]{language, language}, "F._id", null, sortColumn);
        }

        public Cursor getLocationsForMeetings(String language, int owner, String... columns) {

            StringBuilder whereClause = new StringBuilder();

            whereClause.append("localizedLocationTitle").append(" IS NOT NULL AND ");
            whereClause.append("localizedFloorTitle").append(" IS NOT NULL AND ").append("LL").append(".").append("language").append(" = ? AND ");
            whereClause.append("FL").append(".").append("language").append(" = ? AND ").append("L").append(".").append("usedForMeetings").append(" = 1");

            // owner -1 lists every floor; any other value keeps only the floor with that id.
            if(owner != -1){
                whereClause.append(" AND ").append("F").append(".").append("_id").append(" = ").append(owner);
            }

            // Location order first, then letter titles as localized text and numeric titles as
            // integers.
            String sortColumn = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE LOCALIZED ELSE CAST(%2$s AS int) END", "locations_order", "localizedLocationTitle");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, whereClause.toString(), new String[]{language, language}, null, null, sortColumn);
        }

        /**
         * No columns are passed, so all columns are selected; only whether a row exists is used.
         */
        public boolean haveLocationsForMeetings(String language){
            Cursor cursor = getLocationsForMeetings(language, -1);

            try{
                return cursor.moveToFirst();
            }finally {
                cursor.close();
            }
        }

        /**
         * One location row with its floor, in the language.
         */
        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... columns) {

            String whereClause = String.format("L.%s = %d AND LL.%s = ? AND FL.%s = ?",
                   "_id", locationId, "language", "language");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, whereClause, new String[]{language, language}, null, null, null);
        }

        // --- Invitations ---

        public Cursor getInvitations(String language, int invitationId, int thisUser, boolean onlyNew, String... columns) {

            // Joins invitations (I) to the meeting (M), the author user (U), the author's rating
            // rows (R), the meeting location (L) and its localization, and the floor localization,
            // matched directly on L.floor.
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

            // Pending invitations: the meeting title is set and the state equals the string form
            // of UNKNOWN. The author needs a name and a rating from thisUser or none, and the
            // floor and location localizations must match the language or be missing.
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

            // Sorted by start, then end, then the user name order defined on MMUserModel.
            String sortColumns = String.format("%s, %s, %s", "startTime", "endTime", MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(invitations_table, columns, where.toString(), new String[]{language, language}, null, null, sortColumns);
        }

		/**
		 * Builds one line per unavailable slot of the user, in the form date | start - end, and
		 * joins them with newlines; returns null when the user has none. A slot whose dates fail
		 * to parse is printed and skipped.
		 */
		public String getNotAvailableMeetingTimeForUser(int userId) {
			String selection = String.format("%s = %d", "userId", userId);
			String orderBy = String.format("%s, %s", "startTime", "endTime");
			SQLiteDatabase database = SQLiteDataHelper.this.getWritableDatabase();
			Cursor cursor = database.query("MeetingNotAvailable", new String[] { "startTime", "endTime" }, selection, null, null, null,
					orderBy);
			try {
				if (cursor.moveToFirst()) {
					StringBuilder builder = new StringBuilder();
					do {
						String stringStartDate = cursor.getString(cursor.getColumnIndex("startTime"));
						String stringEndDate = cursor.getString(cursor.getColumnIndex("endTime"));
						try {
							Date startDate = DateUtils.parseSqlDate(stringStartDate);
							Date endDate = DateUtils.parseSqlDate(stringEndDate);
							getConfigValue("eventsTimeZone");
							builder.append(String.format("%s | %s - %s", DateUtils.PROGRAMS_TO_DATE.format(startDate),
									DateUtils.format(context, DateUtils.Type.SCHEDULE, startDate, false, null, Global.currentLanguage),
									DateUtils.format(context, DateUtils.Type.SCHEDULE, endDate, false, null, Global.currentLanguage)));
							// No newline is added after the last row.
							if (!cursor.isLast()) {
								builder.append("\n");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
					return builder.toString();
				} else {
					return null;
				}
			} finally {
				cursor.close();
			}
		}

		/**
		 * The rating this user gave the other one, or 0 when there is no row.
		 */
		public int getScoreForOneUser(int otherUserId, int thisUserId) {
			String selection = String.format("%s = %d AND %s = %d",
					"this_user", thisUserId,
					"other_user", otherUserId);

			SQLiteDatabase database = SQLiteDataHelper.this.getWritableDatabase();
			Cursor cursor = database.query("MMUserRatings", new String[]{"rating"}, selection, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					return cursor.getInt(cursor.getColumnIndex("rating"));
				} else {
					return 0;
				}
			} finally {
				cursor.close();
			}

		}

		/**
		 * Inside one transaction, updates the rating of each instance whose row is still
		 * NOT_CHOSEN, and inserts a full row when no row exists for the user pair. Three instances
		 * with one NOT_CHOSEN row, one missing row and one LIKED row give an update, an insert and
		 * nothing, and the method returns 2.
		 */
		public int createOrUpdateRatingInstances(List<MMUserRatingsModel> ratingInstances) {
			SQLiteDatabase db = SQLiteDataHelper.this.getWritableDatabase();
			int nUpdated = 0;
			db.beginTransaction();
			try {
				for (MMUserRatingsModel ratingInstance : ratingInstances) {
					ContentValues values = new ContentValues();
					values.put("rating", ratingInstance.getRating());
					// Only ratings without a chosen like status get updated; otherwise a missing row is inserted
					int updateResult = db.update("MMUserRatings", values, String.format("%1$s = '%3$s' AND %2$s = '%4$s'", "composite_id", "like_status",
							ratingInstance.getId(), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN), null);
					if (updateResult == 0) {
						// The pair check uses this user and the other user rather than
						// composite_id, so an existing row with another like status blocks the
						// insert.
						if (!checkUserRatingExist(db, ratingInstance.getThisUserId(), ratingInstance.getOtherUserId().getId())) {
							values.put("composite_id", ratingInstance.getId());
							values.put("this_user", ratingInstance.getThisUserId());
							values.put("other_user", ratingInstance.getOtherUserId().getId());
							values.put("like_status", ratingInstance.getLikeStatus().toString());
							values.put("committed", ratingInstance.isCommitted());
							values.put("status_uploaded", ratingInstance.wasLikeStatusUploaded() ? 1 : 0);
							// insert returns -1 on failure, which adds nothing to the count.
							nUpdated += db.insert("MMUserRatings", null, values) > 0 ? 1 : 0;
						}
					} else {
						nUpdated++;
					}
				}
				// If the loop throws, this line is skipped and endTransaction in the finally block
				// rolls back every change made in the loop.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return nUpdated;
		}

		/**
		 * True when a row for this pair exists.
		 */
		private boolean checkUserRatingExist(SQLiteDatabase db, int thisUserId, int otherUserId) {
			String selection = String.format("%1$s = %3$d AND %2$s = %4$d",
					"this_user", "other_user",
					thisUserId, otherUserId);

			Cursor cursor = db.query("MMUserRatings", new String[]{"rating"}, selection, null, null, null, null);
			try {
				return cursor.getCount() > 0;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Deletes this user's NOT_CHOSEN ratings for users missing from the list. For user 5 and
		 * others 7 and 9 the condition is (this_user = 5) AND (other_user NOT IN (7, 9)) AND
		 * (like_status = ?). An empty list gives NOT IN (), which is true for every row, so every
		 * NOT_CHOSEN rating of the user is deleted.
		 */
		public int removeNotNeededUserRatings(int userId, List<MMUserRatingsModel> ratings) {
			StringBuilder usersBuilder = new StringBuilder(String.format("(%s = %d) AND (%s NOT IN (", "this_user", userId, "other_user"));
			boolean first = true;
			for (MMUserRatingsModel rating : ratings) {
				if (!first) {
					usersBuilder.append(", ");
				} else	{
					first = false;
				}
				usersBuilder.append(rating.getOtherUserId().getId());
			}
			StringBuilder deleteWhere = usersBuilder
					.append("))")
					.append(" AND (").append("like_status").append(" = ?)");
			return getWritableDatabase().delete("MMUserRatings", deleteWhere.toString(), new String[]{MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
		}

		/**
		 * Sets the like status of an uncommitted rating; returns true only when exactly one row
		 * changed.
		 */
		public boolean updateLikeStatusForSuggestion(int userId, int suggestedUserId, MMUserRatingsModel.LikeDislikeStatus likeStatus) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("like_status", likeStatus.toString());
			String where = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0", "this_user",
					"other_user", "committed", userId, suggestedUserId);
			int n = db.update("MMUserRatings", values, where, null);
			return n == 1;
		}

		/**
		 * Marks the committed ratings of the listed users as uploaded and returns the number of
		 * rows changed. No ids gives IN (), which matches nothing.
		 */
		public int setUploadedForSuggestions(int userId, int ... suggestionsUserIds) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("status_uploaded", 1);
			StringBuilder otherUsersBuilder = new StringBuilder(String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (",
					"this_user", "committed", "other_user", userId));
			boolean first = true;
			for (int suggestedUserId : suggestionsUserIds) {
				if (!first) {
					otherUsersBuilder.append(", ");
				} else {
					first = false;
				}
				otherUsersBuilder.append(suggestedUserId);
			}
			otherUsersBuilder.append(")))");
			return db.update("MMUserRatings", values, otherUsersBuilder.toString(), null);
		}

		/**
		 * Commits every uncommitted LIKED or DISLIKED rating of the user and returns how many rows
		 * changed; getNReadyForCommitSuggestions counts the same rows beforehand.
		 */
		public int commitAllPreparedSuggestion(int userId) {
			String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user",
					"committed", "like_status", userId,
					MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
			ContentValues values = new ContentValues();
			values.put("committed", 1);
			SQLiteDatabase db = getWritableDatabase();
			int countUpdated = db.update("MMUserRatings", values, where, null);
			return countUpdated;
		}

		public int getNReadyForCommitSuggestions(int userId) {
			String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user",
					"committed", "like_status", userId,
					MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
			Cursor cursor = getReadableDatabase().query("MMUserRatings", new String[]{"other_user"}, where, null, null, null, null);
			try {
				return cursor.getCount();
			} finally {
				cursor.close();
			}
		}

		/**
		 * The user's matches with named, visible partners, highest rating for the pair first.
		 */
		public Cursor selectMatchedUsers(int userId, String... columns) {
			String where = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL) AND %5$s = 0",
					"this_user", userId, "full_name", "last_name", "hidden");
			String orderBy = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
			return getReadableDatabase().query(MATCHED_USERS_TABLE, columns, where, null, null, null, orderBy);
		}

		/**
		 * Ids of users that can be suggested: not the user, named, not hidden, and either never
		 * rated or rated by this user without a commit. Rated users come first by rating, then by
		 * name, and limit -1 means no LIMIT. The ids go into a HashSet, so that order does not
		 * reach the caller.
		 */
		public Set<Integer> getValidSuggestionsUserIds(final int userId, long limit) {
			String matchedUsersTable = String.format("%s as U LEFT JOIN %s as UR on U.%s = UR.%s", "MMUsers", "MMUserRatings", "_id", "other_user");
			String orderBy = String.format("UR.%s IS NULL, UR.%s DESC, %s", "rating", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("(")
					.append("this_user")
					.append(" = ")
					.append(userId)
					.append(" OR ")
					.append("this_user")
					.append(" IS NULL")
					.append(") AND ")
					.append("_id")
					.append(" != ")
					.append(userId)
					.append(" AND (")
					.append("committed")
					.append(" = 0 OR ")
					.append("committed")
					.append(" IS NULL) AND (U.")
					.append("full_name")
					.append(" IS NOT NULL OR U.").append("last_name").append(" IS NOT NULL)")
					.append(" AND U.").append("hidden").append(" = 0");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(matchedUsersTable, new String[]{"_id"}, whereBuilder.toString(), null,
					null, null, orderBy, limit == -1L ? null : String.valueOf(limit));
			try {
				Set<Integer> validSuggestions = new HashSet<>();
				if (cursor.moveToFirst()) {
					int columnId = cursor.getColumnIndex("_id");
					do {
						int suggestedUserId = cursor.getInt(columnId);
						validSuggestions.add(suggestedUserId);
					} while (cursor.moveToNext());
				}
				return validSuggestions;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Polls in the language, filtered by sent and voted state, dates, poll, series and event,
		 * then sorted and optionally limited.
		 */
		public Cursor getPolls(String language, int pollId, int seriesId, int limit, Boolean voted, boolean notSent, boolean useDateRange, boolean startingFrom, int eventId, String... columns) {
			String now = DateUtils.getNow();
			StringBuilder whereBuilder = new StringBuilder();
			// language uses LIKE, so without wildcards it acts as an equality test that ignores
			// case for ASCII letters.
			whereBuilder.append("title")
					.append(" IS NOT NULL AND ")
					.append("language")
					.append(" LIKE ? AND ")
					.append("not_sent")
					.append(" = ")
					.append(notSent ? 1 : 0);
			// null leaves voted unfiltered.
			if (voted != null) {
				whereBuilder.append(" AND ")
						.append("voted")
						.append(" = ")
						.append(voted ? 1 : 0);
			}
			// Date range: started and not yet ended, comparing the first 16 characters with now as
			// text.
			if (useDateRange) {
				whereBuilder.append(" AND SUBSTR(")
						.append("startDate")
						.append(",1,16) <= ? AND SUBSTR(")
						.append("endDate")
						.append(",1,16) >= ?");
			}
			// startingFrom keeps the polls that start at or after now.
			if (startingFrom) {
				whereBuilder.append(" AND SUBSTR(")
						.append("startDate")
						.append(",1,16) >= ? ");
			}
			// A poll id selects that poll. Without one, the event filter applies only when no
			// series is given either.
			if (pollId != -1) {
				whereBuilder.append(" AND ")
						.append("_id")
						.append(" in (")
						.append(String.valueOf(pollId))
						.append(")");
			} else {
				if (seriesId == -1) {
					whereBuilder.append(" AND ").append("eventId").append(" = ").append(eventId);
				}
			}
			if (seriesId != -1) {
				whereBuilder.append(" AND ")
						.append("seriesId")
						.append(" in (")
						.append(String.valueOf(seriesId))
						.append(")");
			}
			// Upcoming polls sort by start date first; every mode then sorts by sequence and
			// title.
			StringBuilder orderByBuilder = new StringBuilder();
			if (startingFrom) {
				orderByBuilder
						.append("startDate").append(", ")
						.append("sequence").append(", ");
			} else {
				orderByBuilder
						.append("sequence").append(", ");
			}
			orderByBuilder.append("title")
					.append(" COLLATE LOCALIZED");

			// The order of the arguments follows the order of the placeholders: language, then the
			// start bound, then the end bound. When both useDateRange and startingFrom are set,
			// the where clause has four placeholders and a fourth argument is supplied for them.
			String[] whereArgs;
			if (useDateRange && startingFrom) {
				whereArgs = new String[]{language, now, now, now};
			} else if (useDateRange) {
				whereArgs = new String[]{language, now, now};
			} else if (startingFrom) {
				whereArgs = new String[]{language, now};
			} else {
				whereArgs = new String[]{language};
			}
			SQLiteDatabase db = getWritableDatabase();
			// limit -1 leaves out the LIMIT clause.
			Cursor cursor = db.query(POLLS_TABLE, columns, whereBuilder.toString(), whereArgs, null, null, orderByBuilder.toString(), limit == -1 ? null : String.valueOf(limit));
			return cursor;
		}

		/**
		 * Answers in the language: optionally only checked ones, one answer, or the answers of one
		 * poll.
		 */
		public Cursor getPollAnswers(String language, int answerId, int pollId, boolean checkedOnly, String... columns) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("title")
					.append(" IS NOT NULL AND ")
					.append("language")
					.append(" LIKE ?");
			if (checkedOnly) {
				whereBuilder.append("AND ")
						.append("checked").append(" = 1");
			}
			if (answerId != -1) {
				whereBuilder.append(" AND ")
						.append("_id")
						.append(" in (")
						.append(String.valueOf(answerId))
						.append(")");
			}
			if (pollId != -1) {
				whereBuilder.append(" AND ")
						.append("poll")
						.append(" in (")
						.append(String.valueOf(pollId))
						.append(")");
			}
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(POLL_ANSWERS_TABLE, columns, whereBuilder.toString(), new String[]{language}, null, null, orderBy);
			return cursor;
		}

		/**
		 * Resends votes that were not sent. When the poll table does not hold exactly one poll, up
		 * to 24 voted, unsent polls with eventId 0 in the current language are read. Each poll's
		 * first checked answer is sent, and the result sets notSent; a poll without a checked
		 * answer is marked sent without any request.
		 */
		public void sendNotSendPollsToServer(final Context context, final int currentUser) {
			if (getPollDao().queryForAll().size() != 1) {
				// Arguments: the current language, no poll or series id, limit 24, voted true,
				// notSent true, no date filters, eventId 0, and only _id.
				Cursor polls = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, "_id");
				try {
					if (polls.moveToFirst()) {
						do {
							final int pollId = polls.getInt(polls.getColumnIndex("_id"));
							Cursor pollAnswers = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
							try {
								if (pollAnswers.moveToFirst()) {
									new SendVoteTask(context, currentUser, pollId, pollAnswers.getInt(pollAnswers.getColumnIndex("_id"))) {
										@Override
										protected void onPostExecute(Boolean aBoolean) {
											super.onPostExecute(aBoolean);
											// Runs in the completion callback. A null or false
											// result keeps the poll marked as unsent for a later
											// call.
											PollModel pollModel = getPollDao().queryForId(pollId);
											if (aBoolean != null && aBoolean) {
												pollModel.setNotSent(false);
											} else {
												pollModel.setNotSent(true);
											}
											getPollDao().createOrUpdate(pollModel);
										}
									}.execute();
								} else {
									PollModel pollModel = getPollDao().queryForId(pollId);
									pollModel.setNotSent(false);
									getPollDao().createOrUpdate(pollModel);
								}
							} finally {
								if (pollAnswers != null && !pollAnswers.isClosed()) {
									pollAnswers.close();
								}
							}
						} while (polls.moveToNext());
					}
				} finally {
					if (polls != null && !polls.isClosed()) {
						polls.close();
					}
				}
			}
		}

		/**
		 * Buckets of a user, completed or not according to the mode. user_id is bound with LIKE,
		 * and userId 0 also requires a matching userToken.
		 */
		public Cursor getBuckets(int bucketId, int userId, String userToken, boolean showChallenged, BucketsFragment.Mode selectedMode, String ... columns) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("user_id")
					.append(" LIKE ?")
					.append(" AND ")
					.append("isCompleted")
					.append(" = ")
					.append(selectedMode == BucketsFragment.Mode.COMPLETED ? 1 : 0);
			if (userId == 0) {
				whereBuilder.append(" AND ")
						.append("userToken")
						.append(" LIKE ?");
			}

			// With showChallenged, private buckets are left out.
			if (showChallenged) {
				whereBuilder.append(" AND ").append("isPrivate").append(" = ").append(0);
			}
			if (bucketId != -1) {
				whereBuilder.append(" AND ")
						.append("_id")
						.append(" in (")
						.append(String.valueOf(bucketId))
						.append(")");
			}

			// Completed buckets sort newest achievedDate first, the others by status descending,
			// then by title.
			String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", selectedMode == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status", "title");
			SQLiteDatabase db = getWritableDatabase();
			String[] whereArgs;
			// One argument for a real user id; two when the token is also bound.
			if (userId != 0) {
				whereArgs = new String[]{String.valueOf(userId)};
			} else {
				whereArgs = new String[]{String.valueOf(userId), userToken};
			}
			Cursor cursor = db.query("Buckets", columns, whereBuilder.toString(), whereArgs, null, null, orderBy);
			return cursor;
		}

		/**
		 * Time line messages of one event with named authors, optionally filtered by search, ids,
		 * cheers and author.
		 */
		public Cursor getTimeLineMessages(int userId, boolean cheers, boolean showOnlyMyMessages, Set<Integer> filterMessageIds, String query, int eventId, String... columns) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("(").append("full_name").append(" IS NOT NULL OR ")
					.append("last_name").append(" IS NOT NULL)")
					.append(" AND ").append("eventId")
					.append(" = ").append(eventId);
			if (!TextUtils.isEmpty(query)) {
				whereBuilder.append(" AND (").append("message").append(" LIKE ?)");
			}
			if (filterMessageIds != null && !filterMessageIds.isEmpty()) {
				whereBuilder.append(" AND T.").append("_id")
						.append(" in (").append(TextUtils.join(", ", filterMessageIds)).append(")");
			}
			if (cheers) {
				whereBuilder.append(" AND ").append("cheers")
						.append(" = 1 ");
			}
			if (showOnlyMyMessages) {
				whereBuilder.append(" AND ").append("user_id").append(" = ").append(userId);
			}
			String orderBy = String.format("%s DESC, %s",
					"postedAt",
					MMUserModel.ORDER_BY_CURRENT_NAME);
			SQLiteDatabase db = getWritableDatabase();
			// One search argument or none, matching the single LIKE placeholder.
			Cursor cursor = db.query(TIME_LINE_MESSAGES_TABLE, columns, whereBuilder.toString(), TextUtils.isEmpty(query) ? new String[0] : new String[]{query}, null,
					null, orderBy);
			return cursor;
		}

		/**
		 * Users who liked a message, from relation rows with left type 1011 and right type 62,
		 * sorted by name.
		 */
		public Cursor getTimeLineMessageLikes(int messageId, String... columns) {
			StringBuilder builder = new StringBuilder();
			builder.append("ItemRelations").append(" as IR LEFT JOIN ")
					.append("MMUsers").append(" as U on IR.").append("right_item_id")
					.append(" = U.").append("_id");
			String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
			String where = "left_action_type = 1011 AND right_action_type = 62 AND left_item_id = " + messageId
					+ " AND (full_name IS NOT NULL OR last_name IS NOT NULL)";
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(builder.toString(), columns, where, null, null, null, orderBy);
			return cursor;
		}

		/**
		 * Reactions to one message with named authors, newest first.
		 */
		public Cursor getTimeLineMessageReactions(int messageId, String... columns) {
			String orderBy = String.format("%s DESC, %s",
					"postedAt",
					MMUserModel.ORDER_BY_CURRENT_NAME);
			String where = "(full_name IS NOT NULL OR last_name IS NOT NULL) AND parent_message_id = " + messageId;
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(TIME_LINE_MESSAGE_REACTIONS_TABLE, columns, where, null, null,
					null, orderBy);
			return cursor;
		}

		/**
		 * PDFs related to an item and action type that have a title, sorted by title.
		 */
		public Cursor getPdfs(int id, int actionType, String... columns) {
			String orderBy = String.format("%s COLLATE LOCALIZED", "title");
			String where = "title IS NOT NULL AND itemId = " + id + " AND actionType = " + actionType;
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(PDFS_RELATIONS_TABLE, columns, where, null, null, null, orderBy);
			return cursor;
		}

		/**
		 * Visible item ids for one action code, read from NearBy.
		 */
		public HashSet<Integer> getNearBy(int actionCode) {
			HashSet<Integer> visible = new HashSet<>();
			String where = String.format("%s = 1 AND %s = %d", "isVisible",
					"actionType", actionCode);

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query("NearBy",
					new String[]{"itemId"}, where, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						visible.add(cursor.getInt(cursor.getColumnIndex("itemId")));
					} while (cursor.moveToNext());
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			return visible;
		}

        public Cursor getActionNearBy(int actionId, String... columns) {
            String where = String.format("%s = %d", "actionId", actionId);
            return getWritableDatabase().query("ActionNearBy", columns, where, null, null, null, null);
        }

        /**
         * Location rows related to Exhibitors (2), Sponsors (6) or Novelties (13), with the item,
         * location and floor localizations joined, sorted by floor and location order.
         */
        public Cursor getItemLocations(boolean direction, int leftActionType, String language, int itemId, int limit, boolean ordered, boolean showEmptyRelationLocations, String... columns) {
            String table = null, languageTable = null, foreignId = null, ownerId = null, languageLocalizedTitle = null,
                    language_column = null;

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

            tableClause.append(table).append(" AS I")
                    .append(" LEFT JOIN ").append(languageTable).append(" AS ILOC ON I.").append(foreignId).append(" = ILOC.").append(ownerId)
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append(foreignId).append(" = R.").append("left_item_id")
                    .append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id")
                    .append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor")
                    .append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id")
                    .append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

            // itemId -1 lists every item; direction picks which side of the relation holds itemId.
            if (itemId != -1) {
                whereClause.append(direction ? "left_item_id" : "right_item_id");
                whereClause.append(" = ").append(itemId).append(" AND ");
            }
            // showEmptyRelationLocations keeps items with no relation row at all (a NULL
            // left_action_type). Otherwise the relation types and the location and floor titles in
            // the language are required.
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

            // The item itself must have a title in the language, using the title column chosen in
            // the switch.
            whereClause.append(languageLocalizedTitle).append(" IS NOT NULL AND ILOC.").append(language_column).append(" = '").append(language).append("'");

            // ordered puts the floor order first, with rows that lack a floor order last.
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

            // limit -1 leaves out the LIMIT clause.
            return getWritableDatabase().query(tableClause.toString(), columns, whereClause.toString(), null, null, null, orderClause.toString(), (limit == -1 ? null : String.valueOf(limit)));
        }

        /**
         * Location titles of one item joined with a comma and a space, or an empty string when
         * there are none.
         */
        public String getItemLocationsList(boolean direction, int leftActionType, String language, int itemId, boolean ordered) {
            StringBuilder stringBuilder = new StringBuilder();
            String[] columns = {String.format("LLOC.%s", "localizedLocationTitle")};
            Cursor cursor = null;
            try {
                cursor = getItemLocations(direction, leftActionType, language, itemId, -1, ordered, false, columns);
                if (cursor.moveToFirst()) {
                    // The projection names LLOC.localizedLocationTitle, but SQLite labels the
                    // result column localizedLocationTitle, so the bare name finds it.
                    int argIndex = cursor.getColumnIndex("localizedLocationTitle");
                    do {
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
         * True when any item of the type has a location with titles in the language. The columns
         * argument is not passed on, so all columns are selected.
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
            // Equal types return null. Otherwise the table and filters come from the type of the
            // side being returned, and the relation row is matched on the other side.
            if (leftActionType != rightType) {
                String table = null, languageTable = null, foreignId = null, ownerId = null,
                        imageColumn = null, orderBy;
                int actionTypes = 0;

                StringBuilder tableClause = new StringBuilder();
                StringBuilder whereClause = new StringBuilder();

                // direction true returns right-hand items, so the right type picks the table;
                // false returns left-hand items.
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
                    // Types 77 and 71 use the shared Localizations table, which actionTypes marks;
                    // 77 also requires an image relation, through imageColumn.
                    case 77:
                        table = "Qualifications";
                        languageTable = "Localizations";
                        foreignId = "_id";
                        actionTypes = 1;
                        imageColumn = "right_item_id";
                        whereClause.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
                        orderBy = String.format("ILOC.%s COLLATE LOCALIZED", "title");
                        break;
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
                    default:
                        orderBy = null;
                        break;
                }

                tableClause.append(table).append(" AS I");

                // For the shared table, the localization is matched by itemId and the returned
                // side's action type; for the others, by owner.
                if (languageTable != null) {
                    if (actionTypes != 0) {
                        // shared localization table, rows are told apart by item id and action type
                        tableClause.append(" LEFT JOIN ").append(languageTable).append(" AS ILOC ON I.").append(foreignId).append(" = ILOC.").append("itemId");
                        whereClause.append(" AND ILOC.").append("actionType").append(" = ").append(direction ? rightType : leftActionType);
                    } else {
                        tableClause.append(" LEFT JOIN ").append(languageTable).append(" AS ILOC ON I.").append(foreignId).append(" = ILOC.").append(ownerId);
                    }
                }

                // An INNER JOIN, so only items with a relation row are returned.
                tableClause.append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(foreignId)
                        .append(" = R.").append(direction ? "right_item_id" : "left_item_id");

                if (!TextUtils.isEmpty(imageColumn)) {
                    // only items that have an image relation (action type 1007)
                    tableClause.append(" INNER JOIN ").append("ItemRelations").append(" AS Image ON I.").append(foreignId)
                            .append(" = Image.").append("left_item_id");
                    whereClause.append(" AND Image.").append("left_action_type").append(" = ").append(direction ? rightType : leftActionType);
                    whereClause.append(" AND Image.").append("right_action_type").append(" = ").append(1007);
                }

                whereClause.append(" AND R.").append(direction ? "left_item_id" : "right_item_id")
                        .append(" = ").append(itemId)
                        .append(" AND R.").append("left_action_type").append(" = ").append(leftActionType)
                        .append(" AND R.").append("right_action_type").append(" = ").append(rightType);

                // Only for 1 to 2 relations is the actionType argument compared with the item's
                // eventId.
                if (leftActionType == 1 && rightType == 2) {
                    whereClause.append(" AND I.").append("eventId").append(" = ").append(actionType);
                }

                // The relation order ir_order comes before the type's own order.
                orderBy = String.format("R.%s, %s", "ir_order", orderBy);

                // GROUP BY I._id is used only with the image join, which can repeat items.
                return getWritableDatabase()
                        .query(tableClause.toString(), columns, whereClause.toString(),
                               null, TextUtils.isEmpty(imageColumn) ? null : "I." + foreignId,
                               null, orderBy);
            } else {
                return null;
            }
        }

        /**
         * Gathers the ids of tourist items linked to touristId in either direction, then lists
         * them through touristsWithCategories, so linked items without a category drop out.
         */
        public Cursor touristsInTourist(String languageToTable, int touristId, String[] columns) {
            Set<Integer> ids = new HashSet<Integer>();
            ids.addAll(touristsInTouristIds(languageToTable, touristId, true));
            ids.addAll(touristsInTouristIds(languageToTable, touristId, false));

            return touristsWithCategories(languageToTable, ids, columns);
        }


        /**
         * Items linked to touristId by relations whose left and right types are both 15. right
         * reads items on the right side of relations whose left item is touristId, and false reads
         * the reverse; touristId itself is excluded.
         */
        public Set<Integer> touristsInTouristIds(String languageToTable, int touristId,
                                                 boolean right,
                                                 String... columns) {
            Set<Integer> touristIds = new HashSet<Integer>();
            SQLiteDatabase database = getWritableDatabase();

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
                        if (touristId != id) {
                            touristIds.add(id);
                        }
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            return touristIds;
        }

        /**
         * Ratings that have a localization in the language with actionType 1004 in the shared
         * Localizations table, sorted by ratings_order and title.
         */
        public Cursor getRatings(String language, int type, int action_type, String... columns) {

            StringBuilder tableClause = new StringBuilder();

            tableClause.append("Ratings").append(" AS R")
                    .append(" LEFT JOIN ").append("Localizations").append(" as L on R.").append("_id")
                    .append(" = L.").append("itemId");

            String orderBy = String.format("R.%s, L.%s COLLATE LOCALIZED", "ratings_order", "title");

            String where = "L.language = '" + language + "' AND L.actionType = " + 1004;

            return getWritableDatabase().query(tableClause.toString(), columns, where, null, null, null, orderBy);
        }

        /**
         * Image rows related to an item through ItemRelations with the given left type.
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
         * MAX yields one row even when nothing matches, holding NULL, and getInt on that NULL
         * returns 0 on Android's cursor window, so the method returns 0 when there are no ratings.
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
         * True when at least one rating exists in the language.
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
         * My-content items with titles in the language (Localizations actionType 71). They can be
         * narrowed by QR code, to the user's own items, to one id, or by comparing the actionType
         * argument with the eventId column.
         */
        public Cursor getMyContent(String language, boolean isMy, int contentId, int actionType, String qrCodeValue, String... columns) {
            StringBuilder tableClause = new StringBuilder();

            tableClause.append("MyContent").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            StringBuilder whereClause = new StringBuilder();
            // whereArgs stays null unless a QR code is given, since only that filter uses a
            // placeholder.
            String[] whereArgs = null;
            whereClause.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.")
                    .append("language").append(" = '").append(language).append("' AND ILOC.")
                    .append("actionType").append(" = ").append(71);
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
         * An interaction with a title in the language (actionType 73) and the given code.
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
         * One localized field of an item, or null when there is no row.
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
         * Messages between the two users in either direction, oldest first by created; the ids are
         * quoted as text in the SQL.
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

            // The UPDATE runs before the SELECT, so the returned rows already show already_read =
            // 1.
            getWritableDatabase().execSQL(updateString);

            String orderBy = String.format("%s",
                                           "created");
            return getWritableDatabase().query("MMChatModel", null, where.toString(), null, null, null, orderBy);
        }

    } //end of inner class PreparedQueries

    /**
     * Deletes the notifications marked is_for_user.
     */
    public void deleteNotificationsForUser() {
        String whereClause = String.format("%s = 1", "is_for_user");
        getWritableDatabase().delete("PushNotification", whereClause, null);
    }

    /**
     * ids must already be a comma-separated list: deleteItems with 4, 7 then News and _id runs
     * DELETE FROM News WHERE _id in (4, 7).
     */
    public void deleteItems(String ids, String table, String where) {
        String whereClause = String.format("%s in (%s)", where, ids);
        getWritableDatabase().delete(table, whereClause, null);
    }


    /**
     * Deletes the shared Localizations rows of the listed items for one action type.
     */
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
     * Equal types delete the listed ids on both sides, since such an item can be on the left or on
     * the right. Different types delete one side: left_item_id when deleteLeftItems is true,
     * right_item_id otherwise.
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

    /**
     * Marks every invitation as read.
     */
    public void readAllInvitations() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations", "is_new", 0));
    }

    /**
     * Counts pending new invitations. userId is passed in getInvitations' language position and
     * type in its thisUser position.
     */
    public int getAllNotReadInvitations(String userId, int type) {
        Cursor cursor = null;
        try {
            PreparedQueries pq = getPreparedQueries();
            cursor = pq.getInvitations(userId, -1, type, true);
            if (cursor.moveToFirst())
                return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Counts the user's unread matches through the DAO; any failure counts as 0.
     */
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

    /**
     * Marks the user's matches as read.
     */
    public void readAllMatches(int userId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", "MMUserMatches", "is_new", 0, "this_user", userId));
    }

    /**
     * owner 0 with an event clears every saved tag of that event. Otherwise each tag of the owner
     * action type in the current language and event is un-saved one at a time.
     */
    public void clearSelectedTags(int owner, int eventId) {
        if (owner == 0 && eventId != 0) {
            getWritableDatabase().delete("SavedTags", "eventId" + " = " + eventId, null);
        } else {
            Set<Integer> preselectedTags = getPreparedQueries().tagsByActionType(owner, null, null, eventId, Global.currentLanguage, false, false, false, null, null);
            for (Integer tagId : preselectedTags) {
                getPreparedQueries().saveTag(tagId, owner, eventId, false);
            }
        }
    }

    public void deleteSavedTags(int actionType) {
        getWritableDatabase().delete("SavedTags", "actionType" + " = " + actionType, null);
    }

    /**
     * The value stored for a Config key, or null when the key is missing.
     */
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
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Deletes all config entries except timestamps, version markers and chat state.
     */
    public void deleteConfig() {
        // IS NOT treats NULL as a value, so rows whose key is NULL are deleted as well, while the
        // ten listed keys are kept.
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
