/*
 * Persists a Ranges row holding an int value. Its display title is the current localization's
 * alias, and the row counts as hidden when that alias is null or empty.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.RangeLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RangeModel.TABLE_NAME)
public class RangeModel extends BaseLocalizableModel<RangeLocalization> {

	public static final String TABLE_NAME = "Ranges";
	public static final String VALUE_COLUMN = "value";

	@ForeignCollectionField(columnName = "owner")
	private ForeignCollection<RangeLocalization> localizationFields;

	@DatabaseField(columnName = VALUE_COLUMN)
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public ForeignCollection<RangeLocalization> getLocalizationFields() {
		return localizationFields;
	}

	@Override
	public boolean isVisible() {
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public String getTitle() {
		checkCurrentLocalization();
		// The title comes from the alias rather than a title field, and is "" when no localization
		// is current, which makes isVisible hide the range.
		return currentLocalization == null ? "" : currentLocalization.getAlias();
	}
}
