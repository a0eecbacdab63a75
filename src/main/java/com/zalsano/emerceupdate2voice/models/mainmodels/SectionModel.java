/*
 * Persists a sections row that belongs to a category through a foreign key, with an open flag and
 * an int order in the sequence column. Title and description come from the current localization
 * and each falls back to "" when none is current. A section counts as visible only when its title
 * is non-empty.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.SectionLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SectionModel.TABLE_NAME)
public class SectionModel extends BaseLocalizableModel<SectionLocalization> {

	public static final String TABLE_NAME = "sections";
	public static final String CATEGORY_COLUMN = "category";
	public static final String IS_OPEN_COLUMN = "is_open";
	public static final String ORDER_COLUMN = "sequence";

	@ForeignCollectionField
	private ForeignCollection<SectionLocalization> localizationsFields;

	/**
	 * Only the category's _id is stored, so a section read from the table carries a category with
	 * just its id unless it is refreshed.
	 */
	@DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
	private CategoryModel category;

	@DatabaseField(columnName = IS_OPEN_COLUMN)
	private boolean isOpen;

	/**
	 * The order is stored under the sequence column, the same column name QualificationsModel uses
	 * for its order.
	 */
	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public ForeignCollection<SectionLocalization> getLocalizationFields() {
		return localizationsFields;
	}

	@Override
	public boolean isVisible() {
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public String getTitle() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}


	/**
	 * This uses the same "" fallback as getTitle. A non-empty description alone does not make the
	 * section visible, because isVisible checks only the title.
	 */
	public String getDescription() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getDescription();
	}
}
