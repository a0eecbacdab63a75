package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An action that the backend attaches to a notification or to nearby items (ActionNearBy.actionId
 * names it); ActionType lists the kinds of action and their codes.
 */
@DatabaseTable(tableName = "Actions")
public class ActionModel extends BaseDBModel {

    /**
     * Kinds of action, each with the code the backend sends for it.
     */
    public enum ActionType {
        ACTION_LOAD_URL(1),
        ACTION_PLAY_VIDEO(2),
        ACTION_SHOW_IMAGE(3),
        ACTION_SHOW_CONTENT_PAGE(4);

        private final int code;

        ActionType(int code) {
            this.code = code;
        }

        public int get() {
            return code;
        }
    }
}
