/*
 * Tests the database layer under Robolectric with Russian resources: the asset database the
 * application opens on a fresh install, Settings and User over its rows, Units over imported
 * plurals, and the Importer fed with zip archives built on the fly. Each archive holds one JSON
 * file per table plus a _stat_.json with a row count and a date. The lastUpdate passed to the
 * import decides which dated action rows apply. Every read and import goes through the
 * application's dbo helper and its reopenDataBase, while the ExternalDbOpenHelper tests build
 * their own helpers on the same file name.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The database asset as the application opens it on a fresh install, and the classes over it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class DatabaseTest {

    /**
     * The Robolectric application cast to MyApplication, which exposes the dbo helper and the
     * database field these tests read.
     */
    private MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows; a
     * number comes back in string form, so count(*) of one row gives "1".
     */
    private String query(String sql, String... args) {
        Cursor c = app().dbo.reopenDataBase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closing in finally releases the cursor even when getString throws.
            c.close();
        }
    }

    /**
     * Builds test.zip in the cache directory from alternating entry names and bodies, so
     * ("a.json", "[]", "b.json", "{}") makes two entries; each call overwrites the same file, and
     * an odd count of arguments runs past the array's end.
     */
    private File archive(String... nameAndJson) throws Exception {
        File file = new File(app().getCacheDir(), "test.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < nameAndJson.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndJson[i]));
                // UTF-8 bytes, so the Cyrillic titles and unit names reach the Importer as
                // written.
                zip.write(nameAndJson[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * An empty lastUpdate stands for a first load; a date string stands for a later start that has
     * already imported data.
     */
    private void importArchive(String lastUpdate, String... nameAndJson) throws Exception {
        SQLiteDatabase db = app().dbo.reopenDataBase();
        new Importer(app(), db, archive(nameAndJson)).importData(lastUpdate);
    }

    @Test
    public void freshInstallOpensTheAssetWithItsSchemaAndSettings() {
        assertTrue(app().database.isOpen());
        // user_version 1 and the shopping list view show that the asset itself was opened, not a
        // new empty database.
        assertEquals("1", query("PRAGMA user_version"));
        assertEquals("view", query("SELECT type FROM sqlite_master WHERE name='v_shopping_list'"));
        // The setting exists but is empty on a fresh install, unlike a name that is missing, which
        // gives null.
        assertEquals("", new Settings(app()).getRecord("setting_last_update"));
    }

    @Test
    public void settingsUpdateAnExistingNameInsertANewOneAndUserLoadsTheUserRows() {
        Settings settings = new Settings(app());
        // user_nick already has a row, so this updates it; the count on the next lines proves no
        // second row was added, while new_name gets a row of its own.
        settings.setRecord("user_nick", "Анна");
        settings.setRecord("new_name", "x");
        assertEquals("Анна", settings.getRecord("user_nick"));
        assertEquals("x", settings.getRecord("new_name"));
        assertEquals("1", query("SELECT count(*) FROM tbl_settings WHERE name='user_nick'"));
        // A name with no row gives null rather than an empty string.
        assertNull(settings.getRecord("missing_name"));

        User user = new User(app());
        // User holds user_token and the updated nick but not the new_name row added above.
        assertEquals("Анна", user.getData().optString("user_nick"));
        assertTrue(user.getData().has("user_token"));
        assertTrue(!user.getData().has("new_name"));
    }

    @Test
    public void importFillsTheViewsAndUnitsGiveTheirPluralWords() throws Exception {
        importArchive("",
                "_stat_.json", "{\"rows\": 7, \"dt\": \"2026-01-10 12:00:00\"}",
                "tbl_recipes.json", "[{\"recipe_id\": 7, \"title\": \"Омлет В Кружке\", \"portions\": 2}]",
                "tbl_categories.json", "[{\"category_id\": 1, \"parent_id\": -1, \"name\": \"Завтраки\"},"
                        + "{\"category_id\": 2, \"parent_id\": 1, \"name\": \"Омлеты\"}]",
                "tbl_recipe_categories.json", "[{\"recipe_id\": 7, \"category_id\": 2}]",
                "tbl_units.json", "[{\"unit_id\": 1, \"name\": \"г\"}, {\"unit_id\": 2, \"name\": \"ст. л.\"}]",
                "tbl_units_plurals.json", "[{\"unit_id\": 1, \"quantity\": \"one\", \"val\": \"грамм\"},"
                        + "{\"unit_id\": 1, \"quantity\": \"few\", \"val\": \"грамма\"},"
                        + "{\"unit_id\": 1, \"quantity\": \"many\", \"val\": \"граммов\"}]");

        assertEquals("Омлет В Кружке", query("SELECT title FROM v_recipes WHERE recipe_id=7"));
        // title_lower is the title passed through Utility.prepareForSearch, so the view's search
        // column matches what the app's own search would produce.
        assertEquals(Utility.prepareForSearch("Омлет В Кружке"), query("SELECT title_lower FROM v_recipes WHERE recipe_id=7"));
        // cats lists the recipe's categories from tbl_recipe_categories, here the single category
        // 2.
        assertEquals("2", query("SELECT cats FROM v_recipes WHERE recipe_id=7"));
        // childCount counts categories whose parent_id is this one: only category 2 has parent 1,
        // giving 1.
        assertEquals("1", query("SELECT childCount FROM v_categories WHERE category_id=1"));

        Units units = new Units(app());
        // findUnitPlural picks the Russian plural form for the count: 21 ends in 1 and takes the
        // one form, 3 the few form, 5 the many form.
        assertEquals("грамм", units.findUnitPlural(1, 21, "г"));
        assertEquals("грамма", units.findUnitPlural(1, 3, "г"));
        assertEquals("граммов", units.findUnitPlural(1, 5, "г"));
        // Unit 2 has no plural rows, so the name passed in comes back unchanged.
        assertEquals("ст. л.", units.findUnitPlural(2, 5, "ст. л."));
    }

    @Test
    public void updateRowsApplyOnlyWhenNewerThanTheLastUpdate() throws Exception {
        importArchive("",
                "_stat_.json", "{\"rows\": 3, \"dt\": \"2026-01-10 12:00:00\"}",
                "tbl_recipes.json", "[{\"recipe_id\": 1, \"title\": \"Первый\"}, {\"recipe_id\": 2, \"title\": \"Второй\"}]",
                "tbl_facts.json", "[{\"fact_id\": 1, \"descr\": \"Факт\"}]");
        // Each action row names its table, key column and key value; the two %s fill the _dt of
        // the set and the del row.
        String update = "[{\"_action\": \"set\", \"_dt\": \"%s\", \"_table\": \"tbl_recipes\", \"_key_name\": \"recipe_id\","
                + " \"_key_val\": \"1\", \"recipe_id\": 1, \"title\": \"Новый\"},"
                + "{\"_action\": \"del\", \"_dt\": \"%s\", \"_table\": \"tbl_recipes\", \"_key_name\": \"recipe_id\", \"_key_val\": \"2\"}]";

        importArchive("2026-01-20 12:00:00",
                "_stat_.json", "{\"rows\": 2, \"dt\": \"2026-01-20 12:00:00\"}",
                "tbl_recipes.json", String.format(update, "2026-01-15 09:00:00", "2026-01-15 09:00:00"));
        // The last update is later than the rows' _dt, so neither row applies: both recipes stay
        // and recipe 1 keeps its first title.
        assertEquals("2", query("SELECT count(*) FROM tbl_recipes"));
        assertEquals("Первый", query("SELECT title FROM tbl_recipes WHERE recipe_id=1"));

        importArchive("2026-01-10 12:00:00",
                "_stat_.json", "{\"rows\": 2, \"dt\": \"2026-01-20 12:00:00\"}",
                "tbl_recipes.json", String.format(update, "2026-01-15 09:00:00", "2026-01-15 09:00:00"));
        // With a last update earlier than _dt the set row replaces recipe 1 and title_lower is
        // computed again from the new title.
        assertEquals("Новый", query("SELECT title FROM tbl_recipes WHERE recipe_id=1"));
        assertEquals(Utility.prepareForSearch("Новый"), query("SELECT title_lower FROM tbl_recipes WHERE recipe_id=1"));
        // The del row removed recipe 2, and tbl_facts, absent from this archive, keeps its row.
        assertNull(query("SELECT title FROM tbl_recipes WHERE recipe_id=2"));
        assertEquals("1", query("SELECT count(*) FROM tbl_facts"));
    }

    @Test
    public void anActionRowLeavesTheFilesTableToThePlainRowsAndAFailingRowEndsTheTransaction() throws Exception {
        // The action row sits in tbl_facts.json but its _table sends it to tbl_recipes, while the
        // plain row after it still lands in tbl_facts.
        importArchive("",
                "_stat_.json", "{\"rows\": 2, \"dt\": \"2026-01-10 12:00:00\"}",
                "tbl_facts.json", "[{\"_action\": \"set\", \"_dt\": \"2026-01-15 09:00:00\", \"_table\": \"tbl_recipes\","
                        + " \"_key_name\": \"recipe_id\", \"_key_val\": \"9\", \"recipe_id\": 9, \"title\": \"Суп\"},"
                        + "{\"fact_id\": 5, \"descr\": \"Факт\"}]");
        assertEquals("Суп", query("SELECT title FROM tbl_recipes WHERE recipe_id=9"));
        assertEquals("Факт", query("SELECT descr FROM tbl_facts WHERE fact_id=5"));

        try {   // a zero row count: the progress divides by it
            importArchive("", "_stat_.json", "{\"rows\": 0}", "tbl_facts.json", "[{\"fact_id\": 6, \"descr\": \"Ещё\"}]");
            fail();
        } catch (ArithmeticException expected) {
        }
        // After the exception no transaction is left open on the database and fact 6 was not
        // stored.
        assertFalse(app().dbo.reopenDataBase().inTransaction());
        assertNull(query("SELECT descr FROM tbl_facts WHERE fact_id=6"));
    }

    @Test
    public void anEmptyFileGetsTheAssetAndExternalStorageKeepsItsOwnFile() throws Exception {
        // Closes the application's helper so its file can be cut to zero bytes beneath it.
        ExternalDbOpenHelper dbo = app().dbo;
        String name = new File(dbo.getDatabaseFullPath()).getName();
        dbo.close();
        new FileOutputStream(dbo.getDatabaseFullPath()).close(); // a copy cut short
        // A new internal helper on the emptied file ends up with the full schema again, shown by
        // the shopping list view.
        SQLiteDatabase db = new ExternalDbOpenHelper(app(), name, 1, false).reopenDataBase();
        assertEquals("view", query(db, "SELECT type FROM sqlite_master WHERE name='v_shopping_list'"));
        db.close();

        // With the external flag set the helper keeps its own file, and the opened database's path
        // is that file's path.
        ExternalDbOpenHelper sdcard = new ExternalDbOpenHelper(app(), name, 1, true);
        try {
            sdcard.close();
            db = sdcard.reopenDataBase();
            assertEquals(sdcard.getDatabaseFullPath(), db.getPath());
            assertEquals("view", query(db, "SELECT type FROM sqlite_master WHERE name='v_shopping_list'"));
        } finally {
            // Both helpers are closed in finally so no connection stays open on either file, even
            // when an assertion fails.
            sdcard.close();
            new ExternalDbOpenHelper(app(), name, 1, false).close();
        }
    }

    @Test
    public void exportCopiesTheDatabaseOrFailsAndTheAppGoesOn() {
        ExternalDbOpenHelper dbo = app().dbo;
        // The export lands in the external storage root under the database's own file name.
        File copy = new File(Environment.getExternalStorageDirectory(), new File(dbo.getDatabaseFullPath()).getName());
        assertTrue(dbo.copyDatabaseToSdCard());
        assertEquals(new File(dbo.getDatabaseFullPath()).length(), copy.length());
        // Equal lengths checked the first copy; a directory put at the copy's path makes the
        // second export return false instead of throwing.
        assertTrue(copy.delete() && copy.mkdir()); // a folder in the way
        assertFalse(dbo.copyDatabaseToSdCard());
    }

    /**
     * Same as the other query helper but for a given database and without arguments;
     * try-with-resources closes the cursor.
     */
    private static String query(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
