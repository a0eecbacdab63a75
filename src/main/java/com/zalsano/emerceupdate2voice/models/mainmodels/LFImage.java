/*
 * Maps one row of the LFImage table through ORMLite, holding one foreign ImageModel per screen
 * density alongside the inherited BaseLFAttribute fields. getImage picks the image that matches a
 * requested LFUtils.Dpi.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseLFAttribute;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LFImage.TABLE_NAME)
public class LFImage extends BaseLFAttribute {
    public static final String TABLE_NAME = "LFImage";

    public static final String IMAGE_MDPI_COLUMN = "imageMdpi"; //ImageModel
    public static final String IMAGE_HDPI_COLUMN = "imageHdpi"; //ImageModel
    public static final String IMAGE_XHDPI_COLUMN = "imageXHdpi"; //ImageModel
    public static final String IMAGE_XXHDPI_COLUMN = "imageXXHdpi"; //ImageModel

    public static final int TYPE_BG_IMAGE                   = 21;
    public static final int TYPE_MAIN_IMAGE                 = 22;
    public static final int TYPE_ADDITIONAL_IMAGE           = 23;

    /**
     * Each density column defaults to -1 when no value is written. With foreignAutoCreate, ORMLite
     * inserts an ImageModel whose id is unset when this row is created, so the images need not be
     * saved first.
     */
    @DatabaseField(columnName = IMAGE_MDPI_COLUMN, defaultValue = "-1", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private ImageModel imageMdpi;

    @DatabaseField(columnName = IMAGE_HDPI_COLUMN, defaultValue = "-1", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private ImageModel imageHdpi;

    @DatabaseField(columnName = IMAGE_XHDPI_COLUMN, defaultValue = "-1", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private ImageModel imageXHdpi;

    @DatabaseField(columnName = IMAGE_XXHDPI_COLUMN, defaultValue = "-1", foreign = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private ImageModel imageXXHdpi;

    /**
     * The switch covers four densities. Any other Dpi constant falls through to return null, and a
     * null dpi throws NullPointerException, as any Java switch on a null enum does. For example,
     * getImage(XHDPI) returns imageXHdpi, which is itself null if that density was never set.
     */
    public ImageModel getImage(LFUtils.Dpi dpi) {
        switch (dpi) {
            case HDPI:
                return imageHdpi;
            case MDPI:
                return imageMdpi;
            case XHDPI:
                return imageXHdpi;
            case XXHDPI:
                return imageXXHdpi;
        }
        return null;
    }
}
