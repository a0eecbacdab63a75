/*
 * Persists one scheduled program in the Programs table through ORMLite annotations. Each row holds
 * its start and end times, flags, a rating and foreign links to a location, a timeline location, a
 * theme and a virtual user, plus collections of sessions and localizations. Title, brief info and
 * full info come from the current localization held by the base class, and fall back to an empty
 * string when none is current. The integer setters for foreign links build placeholder objects
 * that carry only an id, which is what ORMLite writes into the foreign key column. Programs sort
 * by start time through compareTo, or through the nested comparator by the first sort parameter
 * given.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.ProgramLocalization;
import com.zalsano.emerceupdate2voice.models.relations.ProgramSession;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

@DatabaseTable(tableName = ProgramModel.TABLE_NAME)
public class ProgramModel extends BaseLocalizableModel<ProgramLocalization> implements Cloneable, Comparable<ProgramModel> {

	public static final String TABLE_NAME = "Programs";
	public static final String LOCATION_COLUMN = "locationId";
	public static final String TIME_LINE_LOCATION_COLUMN = "timeLineLocationId";
	public static final String SESSIONS_COLUMN = "sessionsEnabled";
	public static final String THEME_COLUMN = "theme";
	public static final String ORGANIZATION_COLUMN = "organization";
	public static final String START_TIME_COLUMN = "startTime";
	public static final String END_TIME_COLUMN = "endTime";
	public static final String PRIVATE_COLUMN = "private";
	public static final String USED_FOR_MEETINGS_COLUMN = "usedForMeetings";
	public static final String VIRTUAL_USER_COLUMN = "virtualUserId";
	public static final String EVENT_ID_COLUMN = "eventId";
	public static final String STATE_COLUMN = "meeting_state";
	public static final String GENERAL_COLUMN = "general";
	public static final String FAVORITE_COLUMN = "favorite";
	public static final String RATING_COLUMN = "rating";
	public static final String MORE_INFO_OPTION_COLUMN = "moreInfoOption";
	public static final String MORE_INFO_OPTION_ON_COLUMN = "moreInfoOptionON";
	public static final String URL_COLUMN = "url";
	public static final String RATING_ENABLED_COLUMN = "ratingEnabled";
	public static final String PARTICIPANTS_COLUMN = "participants";
	/**
	 * This field has no annotation, so it lives only in memory, is never read from or written to
	 * the table, and starts at 0 on every instance.
	 */
	private int column = 0;
	/**
	 * With foreign set, ORMLite stores only the referenced row's _id in locationId, so a location
	 * loaded with a program carries just its id unless it is refreshed.
	 */
	@DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
	private LocationModel location;
	@DatabaseField(columnName = TIME_LINE_LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
	private TimeLineLocationModel timeLineLocation;
	@DatabaseField(columnName = SESSIONS_COLUMN)
	private boolean sessionsEnabled;
	@DatabaseField(columnName = THEME_COLUMN, foreign = true, foreignColumnName = "_id")
	private ProgramTheme theme;
	@DatabaseField(columnName = ORGANIZATION_COLUMN)
	private String organization;
	@DatabaseField(columnName = START_TIME_COLUMN)
	private Date startTime;
	@DatabaseField(columnName = END_TIME_COLUMN)
	private Date endTime;
	@DatabaseField(columnName = PRIVATE_COLUMN)
	private boolean isPrivate;
	@DatabaseField(columnName = USED_FOR_MEETINGS_COLUMN)
	private boolean isUsedForMeetings;
	/**
	 * ORMLite stores an enum by its constant name by default, so renaming an InvitationModel.State
	 * constant stops existing rows from reading back.
	 */
	@DatabaseField(columnName = STATE_COLUMN)
	private InvitationModel.State state;
	@DatabaseField(columnName = VIRTUAL_USER_COLUMN, foreign = true, foreignColumnName = "_id")
	private MMUserModel virtualUser;
	@DatabaseField(columnName = EVENT_ID_COLUMN)
	private int eventId;
	@DatabaseField(columnName = FAVORITE_COLUMN)
	private boolean favorite;
	@DatabaseField(columnName = GENERAL_COLUMN)
	private boolean general;
	@DatabaseField(columnName = RATING_COLUMN)
	private int rating;
	@DatabaseField(columnName = MORE_INFO_OPTION_COLUMN)
	private boolean moreInfoOption;
	@DatabaseField(columnName = MORE_INFO_OPTION_ON_COLUMN)
	private boolean moreInfoOptionOn;
	@DatabaseField(columnName = URL_COLUMN)
	private String url;
	@DatabaseField(columnName = RATING_ENABLED_COLUMN)
	private boolean ratingEnabled;
	@DatabaseField(columnName = PARTICIPANTS_COLUMN)
	private String participants;

	/**
	 * No foreign column is named, so ORMLite looks up the ProgramSession field that points back to
	 * ProgramModel. The collection is filled when the row is read through a DAO and is null on an
	 * instance built with new.
	 */
	@ForeignCollectionField
	private ForeignCollection<ProgramSession> foreignSessions;

	/**
	 * Localization rows link back to this program through their ownerId column.
	 */
	@ForeignCollectionField(foreignColumnName = "ownerId")
	private ForeignCollection<ProgramLocalization> localizationFields;

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}


	public LocationModel getLocation() {
		return location;
	}

	public void setLocation(LocationModel location) {
		this.location = location;
	}

	@Override
	public boolean isVisible() {
		// A program is hidden when its title is null or empty, and that includes the "" that
		// getTitle returns when no localization is current.
		return !TextUtils.isEmpty(getTitle());
	}

	/**
	 * This setter keeps the existing LocationModel and only changes its id, so any other holder of
	 * that same object also sees the new id. A new placeholder is created only when none is set,
	 * and only its id matters when ORMLite writes locationId.
	 */
	public void setLocation(int id) {
		if (location == null) {
			location = new LocationModel();
		}
		location.setId(id);
	}

	/**
	 * This follows the same placeholder pattern as setLocation(int): it reuses the current object
	 * when there is one and overwrites only its id.
	 */
	public void setTimeLineLocation(int id) {
		if (timeLineLocation == null) {
			timeLineLocation = new TimeLineLocationModel();
		}
		timeLineLocation.setId(id);
	}

	public MMUserModel getVirtualUser() {
		return virtualUser;
	}

	/**
	 * This follows the same placeholder pattern: an existing MMUserModel is mutated rather than
	 * replaced.
	 */
	public void setVirtualUser(int id) {
		if (virtualUser == null) {
			virtualUser = new MMUserModel();
		}
		this.virtualUser.setId(id);
	}


	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getColor() {
		// The result is null when no theme is set. A theme loaded only as a foreign id may also
		// give null until its color is filled.
		return theme == null ? null : theme.getColor();
	}

	public void setSessionsEnabled(boolean sessionsEnabled) {
		this.sessionsEnabled = sessionsEnabled;
	}

	public boolean isGeneral() {
		return general;
	}

	public void setGeneral(boolean general) {
		this.general = general;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isUsedForMeetings() {
		return isUsedForMeetings;
	}

	public void setIsUsedForMeetings(boolean isUsedForMeetings) {
		this.isUsedForMeetings = isUsedForMeetings;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public InvitationModel.State getState() {
		return state;
	}

	public void setState(InvitationModel.State state) {
		this.state = state;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	/**
	 * The returned comparator casts both arguments to ProgramModel, so sorting a list that holds
	 * any other type throws ClassCastException.
	 */
	public static Comparator<Object> getComparator(ProgramModel.SortParameter... sortParameters) {
		return new ProgramComparator(sortParameters);
	}

	@Override
	public int compareTo(ProgramModel another) {
		// This is the natural order by start time, for example 09:00 before 10:30 gives a negative
		// result. A null start time on either side throws NullPointerException.
		return getStartTime().compareTo(another.getStartTime());
	}


	/**
	 * An existing theme is reused and only its id is overwritten, so the color it held is kept
	 * even though the id now points at a different row.
	 */
	public void setTheme(int id) {
		if (theme == null) {
			theme = new ProgramTheme();
		}
		theme.setId(id);
	}

	public void setTheme(ProgramTheme theme) {
		this.theme = theme;
	}

	public ForeignCollection<ProgramSession> getForeignSessions() {
		return foreignSessions;
	}

	@Override
	public ForeignCollection<ProgramLocalization> getLocalizationFields() {
		return localizationFields;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	@Override
	public String getTitle() {
		// When currentLocalization is null the method returns "" instead of null, and isVisible
		// and toString both rely on that.
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isMoreInfoOption() {
		return moreInfoOption;
	}

	public void setMoreInfoOption(boolean moreInfoOption) {
		this.moreInfoOption = moreInfoOption;
	}

	public boolean isMoreInfoOptionOn() {
		return moreInfoOptionOn;
	}

	public void setMoreInfoOptionOn(boolean moreInfoOptionOn) {
		this.moreInfoOptionOn = moreInfoOptionOn;
	}

	public String getBriefInfo() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
	}

	public String getFullInfo() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getFullDescription();
	}

	public void setParticipants(String participants) {
		this.participants = participants;
	}

	public String getParticipants() {
		return participants;
	}

	@Override
	public String toString() {
		// The string form is the localized title, or "" when no localization is current.
		return getTitle();
	}



	public boolean isRatingEnabled() {
		return ratingEnabled;
	}

	public void setRatingEnabled(boolean ratingEnabled) {
		this.ratingEnabled = ratingEnabled;
	}

	private static class ProgramComparator implements Comparator<Object> {
		private SortParameter[] sortParameters;

		private ProgramComparator(SortParameter[] sortParameters) {
			this.sortParameters = sortParameters;
		}

		@Override
		public int compare(Object object1, Object object2) {
			// The first parameter alone decides the result, because each case returns at once.
			// With {BY_TITLE, BY_START_TIME}, two programs with equal titles give 0 and their
			// start times are never compared. An empty array skips the loop and returns 0.
			for (SortParameter sortParameter : sortParameters) {
				switch (sortParameter) {
					case BY_START_TIME:
						return ((ProgramModel) object1).getStartTime().compareTo(((ProgramModel) object2).getStartTime());
					case BY_TITLE:
						// The comparison ignores case, so "Keynote" and "keynote" give 0.
						return ((ProgramModel) object1).getTitle().compareToIgnoreCase(((ProgramModel) object2).getTitle());
				}
			}
			return 0;
		}
	}

	public enum SortParameter {
		BY_START_TIME,
		BY_TITLE,
	}
}
