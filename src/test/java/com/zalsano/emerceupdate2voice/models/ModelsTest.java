/*
 * Checks that a program's title, read through an ORMLite DAO over an in-memory SQLite database,
 * comes from the localization row whose language matches Global.currentLanguage. The test creates
 * the three tables, inserts one program and its two title rows with plain SQL, then switches the
 * static language and reads the same id twice. @After puts the language back to the first
 * available one, because that static field outlives the test, and then closes the database.
 */
package com.zalsano.emerceupdate2voice.models;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.models.localization.ProgramLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * SQLiteDatabase.create(null) makes a database held only in memory, so each test instance
     * starts with no tables.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    private final ConnectionSource source = new AndroidConnectionSource(db);

    @After
    public void close() {
        Global.currentLanguage = Global.AVAILABLE_LANGUAGES.get(0);
        db.close();
    }

    @Test
    public void localizedModelShowsTheCurrentLanguage() throws Exception {
        TableUtils.createTable(source, ImageModel.class);
        TableUtils.createTable(source, ProgramModel.class);
        TableUtils.createTable(source, ProgramLocalization.class);
        // The program gets id 1 so both localization rows below, which have owner 1, belong to it.
        db.execSQL("INSERT INTO Programs (_id, image) VALUES (1, -1)");
        db.execSQL("INSERT INTO ProgramLocalization (owner, language, localizedProgramsTitle) VALUES (1, 'en', 'Opening')");
        db.execSQL("INSERT INTO ProgramLocalization (owner, language, localizedProgramsTitle) VALUES (1, 'nl', 'Opening NL')");
        Dao<ProgramModel, Integer> programs = DaoManager.createDao(source, ProgramModel.class);

        // queryForId runs again after each switch, so the title follows the language current when
        // it is read: nl gives the second row's title and en gives the first.
        Global.currentLanguage = "nl";
        assertEquals("Opening NL", programs.queryForId(1).getTitle());
        Global.currentLanguage = "en";
        assertEquals("Opening", programs.queryForId(1).getTitle());
    }
}
