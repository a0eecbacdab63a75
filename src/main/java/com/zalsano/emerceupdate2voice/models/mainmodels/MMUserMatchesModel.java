/*
 * Maps one row of the match table, linking an owning user id to another user record and flagging
 * whether the match is new. The two id parts handed to the base class are the owner's id and the
 * other user's id, so both come from the user pair.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDoubleCompIdDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMUserMatchesModel.TABLE_NAME)
public class MMUserMatchesModel extends BaseDoubleCompIdDBModel {
    public static final String TABLE_NAME = "MMUserMatches";
    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String IS_NEW_COLUMN = "is_new";

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUserId;

    @DatabaseField(columnName = OTHER_USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel otherUser;

    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    public MMUserMatchesModel() {
    }

    /**
     * Builds a stub MMUserModel holding only the other user's id, which is enough for the foreign
     * column to store that id; the stub's other fields stay unset.
     */
    public MMUserMatchesModel(int thisUserId, int otherUserId, boolean isNew) {
        super();

        this.thisUserId = thisUserId;
        this.otherUser = new MMUserModel();
        this.otherUser.setId(otherUserId);
        this.isNew = isNew;
    }

    @Override
    protected int getIdPart1() {
        return thisUserId;
    }

    @Override
    protected int getIdPart2() {
        return otherUser.getId();
    }

    public boolean isNew() {
        return isNew;
    }
}
