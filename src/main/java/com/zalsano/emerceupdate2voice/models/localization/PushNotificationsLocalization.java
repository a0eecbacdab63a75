package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.PushNotificationModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title and message of a push notification in one language, for notifications that carry no plain
 * title of their own.
 */
@DatabaseTable(tableName = "PushNotificationsLocalization")
public class PushNotificationsLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedTitle")
    private String title;

    @DatabaseField(columnName = "localizedMessage")
    private String message;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private PushNotificationModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new PushNotificationModel();
        this.ownerId.setId(ownerId);
    }
}
