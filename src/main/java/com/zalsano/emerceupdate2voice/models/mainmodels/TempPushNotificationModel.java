/*
 * Maps one row of the TempPushNotification table through ORMLite. It holds a single string in the
 * push_sha1 column that can be set but has no getter here.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TempPushNotificationModel.TABLE_NAME)
public class TempPushNotificationModel extends BaseDBModel {
    public static final String TABLE_NAME = "TempPushNotification";

    public static final String SHA1_COLUMN = "push_sha1";

    @DatabaseField(columnName = SHA1_COLUMN)
    private String sha1;

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
