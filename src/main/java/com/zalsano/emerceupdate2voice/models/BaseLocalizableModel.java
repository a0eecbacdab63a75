/*
 * Base for models that take text from per-language localization rows and may reference an
 * ImageModel. checkCurrentLocalization refreshes the cached currentLocalization only when called,
 * picking the row whose language equals Global.currentLanguage.
 */
package com.zalsano.emerceupdate2voice.models;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import java.util.Comparator;

public abstract class BaseLocalizableModel<T extends BaseLocalization> extends BaseDBModel {

    public static final String IMAGE_COLUMN = "image";

    /**
     * The column stores only the image id and defaults to -1, matching what getImageId returns
     * when image is null.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN, foreignAutoCreate = true,
            defaultValue = "-1")
    public ImageModel image;

    protected T currentLocalization;

    protected void checkCurrentLocalization() {
        // keep the cached localization if it still matches the current language, otherwise look up the matching one
        if (currentLocalization != null && currentLocalization.getLanguage().equals(Global.currentLanguage))
            return;

        // If no localization matches, currentLocalization is left as it was, possibly null or in
        // an older language.
        if (getLocalizationFields() != null) {
            for (T f : getLocalizationFields()) {
                if (f.getLanguage().equals(Global.currentLanguage)) {
                    currentLocalization = f;
                    return;
                }
            }
        }

    }


    public abstract String getTitle();

    public abstract boolean isVisible();

    public abstract ForeignCollection<T> getLocalizationFields();

    public ImageModel getImage() {
        return image;
    }

    public int getImageId() {
        return image == null ? -1 : image.getId();
    }

    public String getImageUrl() {
        return image == null ? "" : image.getUrl();
    }

    /**
     * An id of 0 is ignored; otherwise a new ImageModel holding only the id is made if none is
     * held, e.g. setImage(7) makes getImageId() return 7.
     */
    public void setImage(int imageId) {
        if (imageId == 0) return;
        if (image == null) image = new ImageModel();
        image.setId(imageId);
    }

    public static final ByTitleComparator BY_TITLE_COMPARATOR = new ByTitleComparator();

    /**
     * Case-insensitive order by getTitle(), e.g. "apple" before "Banana"; both titles must be
     * non-null.
     */
    public static class ByTitleComparator implements Comparator<BaseLocalizableModel> {
        @Override
        public int compare(BaseLocalizableModel lhs, BaseLocalizableModel rhs) {
            return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }
    }
}
