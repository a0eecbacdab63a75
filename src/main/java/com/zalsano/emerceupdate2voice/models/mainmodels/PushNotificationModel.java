/*
 * Persists a received push notification in the PushNotification table. Each row holds a title,
 * message, metadata, event id, beacon and content action data, a new flag, a timestamp and a sha1
 * string. Values arrive through setters, and the timestamp, sha1 and action columns have setters
 * but no getters here. Unlike the other localizable models shown, the title is a stored column
 * rather than a localization value, and every notification reports itself visible.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.PushNotificationsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PushNotificationModel.TABLE_NAME)
public class PushNotificationModel extends BaseLocalizableModel<PushNotificationsLocalization> {

	public static final String TABLE_NAME = "PushNotification";
	public static final String TITLE_COLUMN = "title";
	public static final String MESSAGE_COLUMN = "message";
	public static final String IS_NEW_COLUMN = "is_new";
	public static final String EVENT_ID_COLUMN = "eventId";
	public static final String BEACON_ACTION_TYPE_COLUMN = "type";
	public static final String BEACON_ACTION_DATA_COLUMN = "data";
	public static final String CONTENT_ACTION_TYPE_COLUMN = "content_type";
	public static final String CONTENT_ACTION_DATA_COLUMN = "content_data";
	public static final String METADATA_COLUMN = "metadata";
	public static final String IS_FOR_USER_COLUMN = "is_for_user";
	public static final String TIMESTAMP_COLUMN = "push_timestamp";
	public static final String SHA1_COLUMN = "push_sha1";

	@DatabaseField(columnName = TIMESTAMP_COLUMN)
	private long timeStamp;

	@DatabaseField(columnName = SHA1_COLUMN)
	private String sha1;

	@DatabaseField(columnName = TITLE_COLUMN)
	private String title;

	@DatabaseField(columnName = MESSAGE_COLUMN)
	private String message;

	@DatabaseField(columnName = METADATA_COLUMN)
	private String metadata;

	@DatabaseField(columnName = IS_NEW_COLUMN)
	private boolean isNew;

	@DatabaseField(columnName = EVENT_ID_COLUMN)
	private int eventId;

	/**
	 * ORMLite stores this enum by its constant name by default, so renaming an
	 * ActionModel.ActionType constant breaks reading older rows.
	 */
	@DatabaseField(columnName = BEACON_ACTION_TYPE_COLUMN)
	private ActionModel.ActionType beaconActionType;

	@DatabaseField(columnName = BEACON_ACTION_DATA_COLUMN)
	private String beaconData;

	@DatabaseField(columnName = CONTENT_ACTION_DATA_COLUMN)
	private String contentData;

	/**
	 * The content action type is kept as a raw int, unlike the enum beacon type, so any int value
	 * is accepted and stored.
	 */
	@DatabaseField(columnName = CONTENT_ACTION_TYPE_COLUMN)
	private int contentActionType;

	@DatabaseField(columnName = IS_FOR_USER_COLUMN)
	private boolean isForUser;

	/**
	 * No foreign column is named, so ORMLite finds the back-reference field in
	 * PushNotificationsLocalization. The collection is null on an instance built with new.
	 */
	@ForeignCollectionField
	private ForeignCollection<PushNotificationsLocalization> localizations;

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	@Override
	public String getTitle() {
		// This returns the persisted title column directly rather than a localized value, so it
		// can be null and has no "" fallback.
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	@Override
	public boolean isVisible() {
		// A notification counts as visible whatever its title or localization.
		return true;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public void setBeaconActionType(ActionModel.ActionType beaconActionType) {
		this.beaconActionType = beaconActionType;
	}

	public void setBeaconData(String beaconData) {
		this.beaconData = beaconData;
	}

	public void setContentData(String contentData) {
		this.contentData = contentData;
	}

	public void setContentActionType(int contentActionType) {
		this.contentActionType = contentActionType;
	}

	@Override
	public ForeignCollection<PushNotificationsLocalization> getLocalizationFields() {
		return localizations;
	}
}
