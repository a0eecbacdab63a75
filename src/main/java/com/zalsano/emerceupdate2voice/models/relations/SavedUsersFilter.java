package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.zalsano.emerceupdate2voice.models.mainmodels.UsersFilterModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A filter value the user chose for the networking users list, stored with its type's name. Temp
 * rows hold the choice being edited until it is applied or rolled back.
 */
@DatabaseTable(tableName = "SavedUsersFilter")
public class SavedUsersFilter extends ManyToManyRelation {

    @DatabaseField(columnName = "value")
    private String value;

    @DatabaseField(columnName = "type")
    private UsersFilterModel.Type type;

    @DatabaseField(columnName = "temp")
    private boolean temp;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(UsersFilterModel.Type type) {
        this.type = type;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }
}
