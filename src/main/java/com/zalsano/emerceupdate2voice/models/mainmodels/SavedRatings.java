/*
 * Stores a rating given to one item, identified by its item id plus an int action type, together
 * with the rating value, a message and a sent flag. The sent flag and the message have setters but
 * no getters here, so code outside this class only writes them through those setters.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SavedRatings.TABLE_NAME)
public class SavedRatings extends BaseDBModel {

	public static final String TABLE_NAME = "SavedRatings";
	public static final String ITEM_ID_COLUMN = "itemId";
	public static final String ACTION_TYPE_COLUMN = "actionType";
	public static final String RATING_COLUMN = "rating";
	public static final String SENT_COLUMN = "sent";
	public static final String MESSAGE_COLUMN = "message";

	@DatabaseField(columnName = ITEM_ID_COLUMN)
	private int itemId;

	@DatabaseField(columnName = ACTION_TYPE_COLUMN)
	private int actionType;

	@DatabaseField(columnName = RATING_COLUMN)
	private int rating;

	/**
	 * Keeping the sent flag as a column makes the sent state part of the stored row, so it
	 * outlasts the in-memory object.
	 */
	@DatabaseField(columnName = SENT_COLUMN)
	private boolean sent;

	@DatabaseField(columnName = MESSAGE_COLUMN)
	private String message;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
