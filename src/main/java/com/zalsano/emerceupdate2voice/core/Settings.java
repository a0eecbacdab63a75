/*
 * Wraps the private "settings" shared preferences file behind typed getters and putters.
 * get(Context) stores the application context in a static field, and get() builds a fresh wrapper
 * over that stored context, so get(Context) must have run before any call to get(). Every wrapper
 * reads and writes the same named preferences file, so instances need not be kept or shared.
 */
package com.zalsano.emerceupdate2voice.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key/value settings (login state, user id and token, language, push state), kept in
 * shared preferences.
 */
public class Settings {

    private static final String PREFERENCES_NAME = "settings";

    private static Context appContext;

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Settings of the running application; CoreApplication hands its context in at start.
     */
    public static Settings get() {
        // Uses whichever context the last get(Context) stored; until then the static field is
        // null.
        return new Settings(appContext);
    }

    public static Settings get(Context context) {
        // Keeps the application context rather than the passed one, so the static field never
        // holds on to a single screen.
        appContext = context.getApplicationContext();
        return new Settings(appContext);
    }

    public String getString(String key) {
        // Gives null for a key that was never stored.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // nothing is returned and no failure is reported here.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
