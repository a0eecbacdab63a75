package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Shared localization table for item kinds without one of their own (teams, qualifications, my
 * content, interactions, ratings): the title and description of an item, named by its id and
 * action type, in one language.
 */
@DatabaseTable(tableName = "Localizations")
public class Localizations extends ManyToManyRelation {

    @DatabaseField(columnName = "itemId")
    private int itemId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    @DatabaseField(columnName = "language")
    private String language;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;
}
