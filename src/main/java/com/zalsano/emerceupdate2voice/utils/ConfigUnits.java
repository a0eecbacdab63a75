package com.zalsano.emerceupdate2voice.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

/**
 * Typed access to the key/value rows of the Config table, which the server's configuration and the
 * app's sync cursors fill. A missing key reads as null, false or 0.
 */
public class ConfigUnits {

    public static String getString(SQLiteDataHelper helper, String key) {
        return helper.getConfigValue(key);
    }

    /**
     * "true" (any case) and "1" count as true.
     */
    public static boolean getBoolean(SQLiteDataHelper helper, String key) {
        String value = helper.getConfigValue(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public static int getInt(SQLiteDataHelper helper, String key) {
        String value = helper.getConfigValue(key);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }

    public static float getFloat(SQLiteDataHelper helper, String key) {
        String value = helper.getConfigValue(key);
        return TextUtils.isEmpty(value) ? 0 : Float.parseFloat(value.trim());
    }

    /**
     * Stores the value under the key (null is stored as NULL). An existing row is changed only when
     * overwrite is true; without it the call only adds a missing key.
     */
    public static void saveToConfig(SQLiteDataHelper helper, String key, String value, boolean overwrite) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.beginTransaction();
        try {
            if (DatabaseUtils.queryNumEntries(db, "Config", "key = ?", new String[]{key}) == 0) {
                db.insert("Config", null, values);
            } else if (overwrite) {
                db.update("Config", values, "key = ?", new String[]{key});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
