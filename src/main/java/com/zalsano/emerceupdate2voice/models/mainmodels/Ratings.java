/*
 * Maps a Ratings row holding a stars count and an order stored in the ratings_order column; the
 * class declares no getters or setters for either.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Ratings.TABLE_NAME)
public class Ratings extends BaseDBModel {

	public static final String TABLE_NAME = "Ratings";
	public static final String STARS_COUNT_COLUMN = "starsCount";
	public static final String ORDER_COLUMN = "ratings_order";

	@DatabaseField(columnName = STARS_COUNT_COLUMN)
	private int starsCount;

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;
}
