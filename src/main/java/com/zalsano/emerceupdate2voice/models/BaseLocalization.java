package com.zalsano.emerceupdate2voice.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * One language's texts of a localizable model: a row of its localization table, linked to the
 * model through the "owner" column that each subclass declares.
 */
public abstract class BaseLocalization extends ManyToManyRelation {

    @DatabaseField(columnName = "language")
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Links this row to the model with the given id.
     */
    public abstract void setOwnerId(int ownerId);
}
