/*
 * Maps one Auctions row linked to an exhibitor and a facility through foreign id columns. Its
 * localized rows arrive in the localizationFields foreign collection, which getLocalizationFields
 * hands to the base class. getTitle calls checkCurrentLocalization and then reads
 * currentLocalization, and isVisible builds on getTitle, so visibility follows the current
 * language.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.AuctionLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An auction held by an exhibitor or at a facility; its title and description are localized.
 */
@DatabaseTable(tableName = "Auctions")
public class AuctionModel extends BaseLocalizableModel<AuctionLocalization> {

    /**
     * Stored as the exhibitor's id; until the foreign object is refreshed, only that id is filled
     * in.
     */
    @DatabaseField(columnName = "exhibitor", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ExhibitorModel exhibitor;

    @DatabaseField(columnName = "facility", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private FacilityModel facility;

    @ForeignCollectionField
    private ForeignCollection<AuctionLocalization> localizationFields;

    public ExhibitorModel getExhibitor() {
        return exhibitor;
    }

    public FacilityModel getFacility() {
        return facility;
    }

    @Override
    public String getTitle() {
        // Must run before currentLocalization is read, so that the title comes from the
        // localization the base class picks.
        checkCurrentLocalization();
        // With no current localization the title is empty rather than null; otherwise it is
        // whatever the localization holds.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        // TextUtils.isEmpty treats null and "" alike, so an auction lacking a title in the current
        // localization, or lacking a current localization, counts as hidden.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<AuctionLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
