package com.zalsano.emerceupdate2voice.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This model is purposed to simulate composite primary key for multi-relation based models.
 */
@DatabaseTable
public abstract class BaseDoubleCompIdDBModel {

    /**
     * Column holding the synthetic key built from the two id parts.
     */
    public static final String COMPOSITE_ID_COLUMN = "composite_id";

    /**
     * With useGetSet the ORM reads the key through getId(), so the stored value is derived from
     * the two parts, not from the field.
     */
    @DatabaseField(id = true, columnName = COMPOSITE_ID_COLUMN, useGetSet = true)
    private String id;

    /**
     * Built from the parts, for example 12 and 7 give "12_7"; the field written by setId is never
     * read here.
     */
    public String getId() {
        return getIdPart1() + "_" + getIdPart2();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get first primary key part for an object
     * @return model first id
     */
    protected abstract int getIdPart1();

    /**
     * Get second primary key part for an object
     * @return model second id
     */
    protected abstract int getIdPart2();
}
