package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value the networking users can be filtered by (a company, position, expertise or sector),
 * with whether it is checked.
 */
@DatabaseTable(tableName = "UsersFilter")
public class UsersFilterModel {

    /**
     * The user field a filter value applies to.
     */
    public enum Type {
        COMPANY,
        POSITION,
        EXPERTISE,
        SECTOR
    }

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "checked")
    private boolean checked;

    @DatabaseField(columnName = "type")
    private Type type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
