/*
 * Base for models keyed by an int in the _id column, with equality and hash code based on that id.
 */
package com.zalsano.emerceupdate2voice.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BaseDBModel {

    public static final String ID_COLUMN = "_id";

    @DatabaseField(id = true, columnName = ID_COLUMN)
    private int _id;

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Different subclasses never compare equal, even when both have id 5.
        if (o == null || getClass() != o.getClass()) return false;

        BaseDBModel that = (BaseDBModel) o;

        if (_id != that._id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Equal objects share an id, so they share this hash.
        return _id;
    }
}
