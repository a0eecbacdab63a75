/*
 * Maps a Qualifications row whose one own column, sequence, holds an int order; the class declares
 * no accessors for it.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = QualificationsModel.TABLE_NAME)
public class QualificationsModel extends BaseDBModel {

	public static final String TABLE_NAME = "Qualifications";
	public static final String ORDER_COLUMN = "sequence";

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;
}
