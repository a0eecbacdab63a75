/*
 * Maps one content entry tied to an event, holding a sort order, a link, a QR code value, a file
 * link and an isMy flag; isMy is the only field that can be changed from outside, through setMy.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MyContent.TABLE_NAME)
public class MyContent extends BaseDBModel {

    public static final String TABLE_NAME = "MyContent";
    public static final String IS_MY = "isMy";
    public static final String ORDER_COLUMN = "mycontent_order";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String URL_COLUMN = "url";
    public static final String QR_CODE_COLUMN = "qrCode";
    public static final String FILE_URL_COLUMN = "fileUrl";
    public static final int PDF_EXTRA_VALUE = 1000000;

    @DatabaseField(columnName = IS_MY)
    private boolean isMy;

    /**
     * order, eventId and qrCode have no accessors in this class; ORMLite still reads and writes
     * them through their annotated columns.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    @DatabaseField(columnName = QR_CODE_COLUMN)
    private String qrCode;

    @DatabaseField(columnName = FILE_URL_COLUMN)
    private String fileUrl;

    public MyContent() {
    }

    public String getUrl() {
        return url;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isMy() {
        return isMy;
    }

    public void setMy(boolean isMy) {
        this.isMy = isMy;
    }
}
