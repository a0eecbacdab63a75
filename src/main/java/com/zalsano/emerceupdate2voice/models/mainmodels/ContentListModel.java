package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.ContentListLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entry of a content list (a menu of a submodule): it opens a module, a content page or a web
 * container named by its content, or is a divider. Entries nest under a parent entry.
 */
@DatabaseTable(tableName = "Contentlist")
public class ContentListModel extends BaseLocalizableModel<ContentListLocalization> {

    /**
     * The columns a content list cursor is read with.
     */
    public static final String[] COLUMN_NAMES_TO_SELECT = {"_id", "localized_title", "image", "content_type", "content"};

    /**
     * Kind of entry, stored in content_type as its code.
     */
    public enum ContentType {
        MODULE(1),
        WEB_CONTAINER(2),
        CONTENT_PAGE(3),
        DIVIDER(4);

        private final int code;

        ContentType(int code) {
            this.code = code;
        }

        public int get() {
            return code;
        }

        /**
         * The stored code, so that a type written into SQL matches the content_type column.
         */
        @Override
        public String toString() {
            return String.valueOf(code);
        }
    }

    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "content")
    private String content;

    @DatabaseField(columnName = "content_type")
    private int contentType;

    @DatabaseField(columnName = "_order")
    private int order;

    @DatabaseField(columnName = "parentId")
    private int parentId;

    @DatabaseField(columnName = "submoduleId", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private SubmoduleModel submodule;

    @ForeignCollectionField
    private ForeignCollection<ContentListLocalization> localizationFields;

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ContentListLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
