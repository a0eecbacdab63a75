/*
 * Holds one language's auction title and description in table AuctionLocalization, linked to its
 * AuctionModel through the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.AuctionModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AuctionLocalization")
public class AuctionLocalization extends BaseLocalization {

    /**
     * Must match the tableName given in the annotation above.
     */
    public static final String TABLE_NAME = "AuctionLocalization";

    public static final String TITLE_COLUMN = "localizedAuctionTitle";
    public static final String DESCRIPTION_COLUMN = "localizedAuctionDescription";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    /**
     * Only the owner's id is stored; the AuctionModel object here may carry nothing but that id.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private AuctionModel ownerId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Links this row to an auction by id: an AuctionModel holding only the id is created on first
     * call and reused afterwards, so setOwnerId(12) writes 12 to the owner column without loading
     * auction 12.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new AuctionModel();
        this.ownerId.setId(ownerId);
    }
}
