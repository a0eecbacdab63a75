/*
 * Maps a row of the LooknFeel table through ORMLite: a module's type, action type, ordering,
 * version and flags, with its per-language titles in a foreign collection of LFLocalization rows.
 * The many int constants are the values that type is compared against, and TABLE links some of
 * those type values to a code string and a screen name. A model counts as visible only when its
 * current localization gives a non-empty title. It can also be passed between Android components
 * as a Parcelable, but only its id, type and order are carried.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.LFLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

/**
 * Each instance is one LooknFeel row; the column name constants below are shared by the field
 * annotations and by any query that names those columns.
 */
@DatabaseTable(tableName = LFModel.TABLE_NAME)
public class LFModel extends BaseLocalizableModel<LFLocalization> implements Parcelable {
    public static final String TABLE_NAME = "LooknFeel";

    public static final String VERSION_COLUMN = "version";
    public static final String TYPE_COLUMN = "type";
    public static final String ORDER_COLUMN = "sequence";
    public static final String ENABLED_COLUMN = "enabled";
    public static final String IS_PUBLIC_COLUMN = "isPublic";

    public static final String ACTION_TYPE_COLUMN = "actionType";

    /**
     * None of the type values of a thousand or more, such as LIKES, RATINGS or the SAVED_TAGS
     * values, is a key of TABLE, so TABLE.get returns null for them.
     */
    public static final int LIKES = 1011;

    public static final int CONTENT_PAGES = 1003;
    public static final int IMAGES = 1007;

    public static final int TYPE_MODULE_BUTTON = 401;

    public static final int SCHEDULES = 1;
    public static final int EXHIBITORS = 2;
    public static final int FLOORS = 3;
    public static final int SPEAKERS = 4;
    public static final int NEWS = 5;
    public static final int SPONSORS = 6;
    public static final int TWITTER = 8;
    public static final int ETALAGE = 9;
    public static final int NOVELTY = 13;
    public static final int PARTICIPANTS = 14;
    public static final int TOURISTICINFO = 15;
    public static final int GALLERY = 18;
    /**
     * CONTENTPAGE1, 2 and 3 map in TABLE to the same screen name and differ only in their code
     * string; WEBCONTAINER1 to 3 and the CONTENTLIST values follow the same pattern.
     */
    public static final int CONTENTPAGE1 = 19;
    public static final int CONTENTPAGE2 = 20;
    public static final int CONTENTPAGE3 = 21;
    public static final int WEBCONTAINER1 = 22;
    public static final int WEBCONTAINER2 = 23;
    public static final int WEBCONTAINER3 = 24;
    public static final int CALLNUMBER = 25;
    public static final int EVENTS = 27;
    public static final int CONTENTLIST = 28;
    public static final int FACILITY = 29;
    public static final int POLL = 39;
    public static final int RATINGS = 1004;

    public static final int CONTENTLIST_2 = 33;
    public static final int CONTENTLIST_3 = 34;
    public static final int FAQ = 36;
    public static final int CONTENTLIST_4 = 37;
    public static final int CONTENTLIST_5 = 38;

    public static final int SAVED_TAGS_FOR_CURRENT_USER = 1001;
    public static final int SAVED_TAGS_FOR_TIME_LINE = 1002;
    public static final int SAVED_TAGS_FOR_SEARCH_BY_TAGS = 1005;
    public static final int SCHEDULE_FAVORITES_FOR_USERS = 1009;

    /**
     * Not every value in this group has a TABLE entry: EVENT_MENU, HOME_SCREEN, ACTION_BAR,
     * BUTTON_TAGS, the MODULE_ values, INTERACTIVE_TEXT and APPLICATION are absent from it, as is
     * TYPE_MODULE_BUTTON above.
     */
    public static final int HAMBURGER_MENU = 51;
    public static final int SETTINGS = 50;
    public static final int HOME_PAGE = 52;
    public static final int LIST_OF_PUSHES = 53;
    public static final int ROUTE_PLANNER = 54;
    public static final int SUGGEST_AND_SWIPE = 55;
    public static final int MY_CONTENT = 71;
    public static final int INTERACTIONS = 73;
    public static final int VIDEO_GALLERY = 57;
    public static final int BUCKLIST = 65;
    public static final int QR_CODE = 59;
    public static final int EVENT_MENU = 58;
    public static final int READ_MORE = 60;
    public static final int MESSAGES = 63;
    public static final int USERS = 62;
    public static final int MY_PROFILE = 64;
    public static final int TUTORIAL = 67;
    public static final int TIMELINE = 66;
    public static final int POLL_SERIES = 69;
    public static final int HOME_SCREEN = 101;
    public static final int ACTION_BAR = 104;
    public static final int MODULE_DET_FAV = 105;
    public static final int MODULE_DET_SHARE = 106;
    public static final int MODULE_HEADER_IMAGE = 108;
    public static final int MODULE_TWITTER = 107;
    public static final int BUTTON_TAGS = 103;
    public static final int TEAMS = 76;
    public static final int QUALIFICATIONS = 77;

    public static final int INTERACTIVE_TEXT = 109;
    public static final int MODULE_DET_BROCHURE = 110;
    public static final int MODULE_DET_AUCTION = 111;

    public static final int APPLICATION = 112;

    /**
     * These arrays group type values for membership checks; MESSAGES belongs to the notification,
     * messages and invitation groups at once, so changing that constant affects all three.
     */
    public static final int[] NOTIFICATION_MODULES = new int[]{LIST_OF_PUSHES, MESSAGES};
    public static final int[] MESSAGES_MODULES = new int[]{MESSAGES, USERS};
    public static final int[] INVITATION_MODULES = new int[]{MESSAGES};
    public static final int[] SUGGEST_AND_SWIPE_MODULES = new int[]{SUGGEST_AND_SWIPE};


    // module type -> {code, screen name}
    public static final HashMap<Integer, String[]> TABLE = new HashMap<Integer, String[]>();
    static {
        TABLE.put(EXHIBITORS, new String[]{ "501", "ExhibitorsActivity" });
        TABLE.put(SCHEDULES, new String[]{ "502", "ProgramActivity" });
        TABLE.put(FLOORS, new String[]{ "503", "FloorMapActivity" });
        TABLE.put(SPEAKERS, new String[]{ "504", "SpeakersActivity" });
        TABLE.put(NEWS, new String[]{ "505", "NewsActivity" });
        TABLE.put(TWITTER, new String[]{ "508", "TwitterFeedActivity" });
        TABLE.put(SPONSORS, new String[]{ "510", "SponsorsActivity" });
        TABLE.put(PARTICIPANTS, new String[]{ "511", "ParticipantsActivity" });
        TABLE.put(ETALAGE, new String[]{ "512", "AuctionsListActivity" });
        TABLE.put(NOVELTY, new String[]{ "513", "NoveltyActivity" });
        TABLE.put(TOURISTICINFO, new String[]{ "514", "TouristInfoActivity" });
        TABLE.put(GALLERY, new String[]{ "515", "GalleryListActivity" });
        TABLE.put(CONTENTPAGE1, new String[]{ "516", "ContentPageActivity" });
        TABLE.put(CONTENTPAGE2, new String[]{ "517", "ContentPageActivity" });
        TABLE.put(CONTENTPAGE3, new String[]{ "518", "ContentPageActivity" });
        TABLE.put(CALLNUMBER, new String[]{ "519", "callNumber" });
        TABLE.put(WEBCONTAINER1, new String[]{ "520", "WebViewActivity" });
        TABLE.put(WEBCONTAINER2, new String[]{ "521", "WebViewActivity" });
        TABLE.put(WEBCONTAINER3, new String[]{ "522", "WebViewActivity" });
        TABLE.put(EVENTS, new String[]{ "524", "EventsActivity" });
        TABLE.put(CONTENTLIST, new String[]{ "525", "ContentListActivity" });
        TABLE.put(FACILITY, new String[]{ "526", "FacilitiesActivity" });
        TABLE.put(POLL, new String[]{ "528", "PollActivity" });

        TABLE.put(CONTENTLIST_2, new String[]{ "530", "ContentListActivity" });
        TABLE.put(CONTENTLIST_3, new String[]{ "531", "ContentListActivity" });
        TABLE.put(FAQ, new String[]{ "533", "FaqActivity" });
        TABLE.put(CONTENTLIST_4, new String[]{ "534", "ContentListActivity" });
        TABLE.put(CONTENTLIST_5, new String[]{ "535", "ContentListActivity" });
        TABLE.put(SETTINGS, new String[]{ "550", "SettingsActivity" });
        // An entry can hold an empty screen name, as here and for HOME_PAGE, ROUTE_PLANNER,
        // READ_MORE, POLL_SERIES, INTERACTIONS and QUALIFICATIONS, so finding an entry does not
        // guarantee a screen name to use.
        TABLE.put(HAMBURGER_MENU, new String[]{ "553", "" });
        TABLE.put(HOME_PAGE, new String[]{ "551", "" });
        TABLE.put(LIST_OF_PUSHES, new String[]{ "552", "MessagesActivity" });
        TABLE.put(ROUTE_PLANNER, new String[]{ "553", "" });
        TABLE.put(SUGGEST_AND_SWIPE, new String[]{ "555", "SuggestAndSwipeActivity" });

        TABLE.put(VIDEO_GALLERY, new String[]{ "557", "VideoGalleryAlbumsActivity" });
        TABLE.put(QR_CODE, new String[]{ "558", "QRCodeActivity" });
        TABLE.put(READ_MORE, new String[]{ "560", "" });
        TABLE.put(USERS, new String[]{ "562", "ParticipantsUsersActivity" });
        TABLE.put(MESSAGES, new String[]{ "563", "MessagesActivity" });
        TABLE.put(MY_PROFILE, new String[]{ "564", "UserProfileActivity" });
        TABLE.put(BUCKLIST, new String[]{ "565", "BucketsActivity" });
        TABLE.put(TIMELINE, new String[]{ "566", "TimeLineActivity" });
        TABLE.put(TUTORIAL, new String[]{ "567", "TutorialActivity" });
        TABLE.put(POLL_SERIES, new String[]{ "569", "" });
        TABLE.put(MY_CONTENT, new String[]{ "570", "MyContentActivity" });
        TABLE.put(INTERACTIONS, new String[]{ "571", "" });
        TABLE.put(TEAMS, new String[]{ "572", "TeamsActivity" });
        TABLE.put(QUALIFICATIONS, new String[]{ "573", "" });
    }

    @DatabaseField(columnName = VERSION_COLUMN)
    private String version;
    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;
    /**
     * Stored in the column named sequence; getOrder exposes it, and it is one of the three values
     * that survive parceling.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    @DatabaseField(columnName = ENABLED_COLUMN)
    private boolean enabled;
    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;

    /**
     * Kept in its own column, separate from type, and not written to the parcel.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * ORMLite fills this collection with the localization rows that point back to this model; it
     * is handed to the base class through the getLocalizationFields override.
     */
    @ForeignCollectionField
    private ForeignCollection<LFLocalization> localizationFields;

    /**
     * ORMLite needs this no-argument constructor to create instances when it reads rows.
     */
    public LFModel() {
    }

    @Override
    public boolean isVisible() {
        // A module with no current localization, or whose localization has an empty title, is
        // treated as hidden.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization runs before currentLocalization is read; if that field is still
        // null the title is the empty string rather than null.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public ForeignCollection<LFLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The values go out as one array in the order id, type, order; the Parcel constructor
        // reads them back by those same positions, so both sides must change together.
        Object[] values = new Object[]{getId(), type, order};
        dest.writeArray(values);
    }

    private LFModel(Parcel in) {
        // The int casts unbox the Integer values that writeArray stored; every other field keeps
        // its default, so version is null, the flags are false and localizationFields is null on
        // the rebuilt object.
        Object[] values = in.readArray(LFModel.class.getClassLoader());
        setId((int) values[0]);
        type = (int) values[1];
        order = (int) values[2];
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a parcel; newArray only allocates,
     * leaving every slot null.
     */
    public static final Creator<LFModel> CREATOR = new Creator<LFModel>() {
        @Override
        public LFModel createFromParcel(Parcel source) {
            return new LFModel(source);
        }

        @Override
        public LFModel[] newArray(int size) {
            return new LFModel[size];
        }
    };

    public int getOrder() {
        return order;
    }
}
