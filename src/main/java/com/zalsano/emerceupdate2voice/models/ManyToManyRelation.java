/*
 * Gives relation rows a database-generated int key; allowGeneratedIdInsert also lets a row be
 * inserted with an explicitly set key.
 */
package com.zalsano.emerceupdate2voice.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public abstract class ManyToManyRelation {

    public static final String GENERATED_ID_COLUMN = "generatedId";

    @DatabaseField(columnName = GENERATED_ID_COLUMN, generatedId = true, allowGeneratedIdInsert = true)
    private int generatedId;
}
