package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image known to the backend: its download url and, where there is one, the url of the
 * original (full-size) picture. The file itself is kept per image id on the device.
 */
@DatabaseTable(tableName = "images")
public class ImageModel extends BaseDBModel {

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "originalUrl")
    private String originalUrl;

    public String getUrl() {
        return url;
    }

    public String getOriginalUrlColumn() {
        return originalUrl;
    }
}
