/*
 * Maps one categories row with a sequence number and its localized rows in localizationFields.
 * getTitle reads the current localization after checkCurrentLocalization, and isVisible hides any
 * category whose title comes out null or empty.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.CategoryLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category that groups sponsors, facilities, tourist info and FAQ sections, with a logo and a
 * localized title, sorted by sequence.
 */
@DatabaseTable(tableName = "categories")
public class CategoryModel extends BaseLocalizableModel<CategoryLocalization> {

    @DatabaseField(columnName = "sequence")
    private int order;

    @ForeignCollectionField
    private ForeignCollection<CategoryLocalization> localizationFields;

    @Override
    public String getTitle() {
        // Lets the base class settle currentLocalization before it is read below.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        // Null and "" both count as empty, so a category with no title in the current
        // localization, or no current localization at all, is hidden.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<CategoryLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
