/*
 * Persists a Themes row whose only own column is a color string, which ProgramModel.getColor
 * returns.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramTheme.TABLE_NAME)
public class ProgramTheme extends BaseDBModel {

	public static final String TABLE_NAME = "Themes";
	public static final String COLOR_COLUMN = "color";
	@DatabaseField(columnName = COLOR_COLUMN)
	private String color;

	public String getColor() {
		return color;
	}
}
