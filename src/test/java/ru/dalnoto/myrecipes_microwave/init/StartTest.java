/*
 * Tests the app's start against the stub server: the first start that fetches config.json, the
 * data archive with its md5 and the update archive, imports them and shows the home screen; later
 * starts with update checks off or on; and the failure paths of a missing server, an md5 mismatch
 * and a cancelled download. Each test reads the server's request log to see what was fetched, and
 * queries the database and settings to see what was imported. resetServer clears the broken-md5
 * and slow-download switches after each test because the server object is static and can outlive
 * it.
 */
package ru.dalnoto.myrecipes_microwave.init;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class StartTest {
    /**
     * The title recipe 4 carries only once the update archive is applied; the base archive has
     * another one.
     */
    private static final String RECIPE4_UPDATED = "Картофель по-деревенски с чесноком и паприкой";

    @AfterClass
    public static void stop() {
        AppHarness.stopServer();
    }

    @After
    public void resetServer() {
        // A test may leave the server stopped, so the switches are reset only when one exists.
        if (AppHarness.server != null) { AppHarness.server.setBrokenMd5(false); AppHarness.server.setSlowDownload(0); }
    }

    @Test
    public void firstStartDownloadsImportsAndShowsHome() throws Exception {
        MainActivity activity = AppHarness.firstStart();

        List<String> log = AppHarness.server.requestLog();
        // Log entries are method and path strings; the whole log goes in the message so a failure
        // shows what was fetched.
        assertTrue(log.toString(), log.contains("GET /config.json")
                && log.contains("GET /data/recipes_202601.zip") && log.contains("GET /data/recipes_202601.zip.md5")
                && log.contains("GET /data/update_202601.zip"));
        // the archive's rows, and the update on top of them (nothing was loaded before)
        assertEquals("5", sql("SELECT COUNT(*) FROM tbl_recipes"));
        // The changed title proves the update was applied over the base archive, and the four
        // facts count what both left.
        assertEquals(RECIPE4_UPDATED, sql("SELECT title FROM tbl_recipes WHERE recipe_id=4"));
        assertEquals("4", sql("SELECT COUNT(*) FROM tbl_facts"));
        // setting_last_update holds the update's date once it is imported.
        assertEquals("2026-01-20 12:00:00", setting("setting_last_update"));
        // The installed flag is set to 1 only after a successful first start; the
        // unreachable-server test expects it to stay 0.
        assertEquals(1, app().getPreferences().getInt(MyApplication.APP_PREFERENCES_INSTALLED, 0));

        // The home fragment shows the popular recipe and a fact, and the toolbar, app bar and tabs
        // are visible once past the init screen.
        View home = FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView();
        assertEquals("Омлет в кружке за 5 минут", text(home, R.id.txtPopularRicipeTitle));
        assertFalse(text(home, R.id.txtFactDescription).isEmpty());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(View.VISIBLE, activity.appbar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs0).getVisibility());
    }

    @Test
    public void laterStartWithUpdatesOffShowsHomeWithoutDownload() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        // With settings_check_updates at "0" the next start must not fetch config or data.
        new Settings(activity).setRecord("settings_check_updates", "0");
        // Only requests after this point belong to the later start.
        int before = AppHarness.server.requestLog().size();

        AppHarness.restart(activity);
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);

        for (String r : AppHarness.server.requestLog().subList(before, AppHarness.server.requestLog().size()))
            assertFalse(r, r.equals("GET /") || r.contains("/data/")); // config.json: the ads' config
    }

    /** Installs from a server without updates, then puts the update on the server. */
    private static MainActivity installWithoutUpdate() throws Exception {
        // A temporary data folder gets meta.json, users.json and the archive folder, and no other
        // entry of the source data.
        File data = Files.createTempDirectory("stubdata").toFile(), src = new File("stubs/server/data");
        copy(new File(src, "meta.json"), new File(data, "meta.json"));
        copy(new File(src, "users.json"), new File(data, "users.json"));
        new File(data, "archive").mkdir();
        for (File f : new File(src, "archive").listFiles()) copy(f, new File(data, "archive/" + f.getName()));
        AppHarness.stopServer();
        // The new server takes the same port, so the settings still point at it.
        AppHarness.server = new StubServer(AppHarness.PORT, data);
        AppHarness.server.start();
        MainActivity activity = AppHarness.firstStart();
        // The base-only state: the archive's date, the old title of recipe 4 and fact 5, which the
        // update later removes.
        assertEquals("2026-01-10 12:00:00", setting("setting_last_update"));
        assertEquals("Картофель по-деревенски в микроволновке", sql("SELECT title FROM tbl_recipes WHERE recipe_id=4"));
        assertEquals("1", sql("SELECT COUNT(*) FROM tbl_facts WHERE fact_id=5"));
        AppHarness.stopServer();
        // The full data is served again for the caller's restart.
        AppHarness.startServer();
        return activity;
    }

    @Test
    public void laterStartWithUpdatesOnAppliesNewerUpdate() throws Exception {
        AppHarness.restart(installWithoutUpdate());
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);

        List<String> log = AppHarness.server.requestLog();
        // The later start fetches the update but not the base archive again.
        assertTrue(log.toString(), log.contains("GET /data/update_202601.zip"));
        assertFalse(log.toString(), log.contains("GET /data/recipes_202601.zip"));
        assertEquals(RECIPE4_UPDATED, sql("SELECT title FROM tbl_recipes WHERE recipe_id=4"));
        // Fact 5 is gone after the update, and recipe 4 has its new title.
        assertEquals("0", sql("SELECT COUNT(*) FROM tbl_facts WHERE fact_id=5"));
        assertEquals("5", sql("SELECT COUNT(*) FROM tbl_recipes"));
        assertEquals("2026-01-20 12:00:00", setting("setting_last_update"));
    }

    @Test
    public void unreachableServerShowsDialog() {
        AppHarness.stopServer(); // nothing listens on the port the settings name
        AppHarness.launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Сервер приложения не доступен!", message(dialog));
        // The installed flag stays 0 when the server cannot be reached.
        assertEquals(0, app().getPreferences().getInt(MyApplication.APP_PREFERENCES_INSTALLED, 0));
    }

    @Test
    public void md5MismatchOffersDownloadAgain() throws Exception {
        // The md5 the server serves no longer matches the archive, and nothing is imported.
        AppHarness.startServer().setBrokenMd5(true);
        AppHarness.launch();
        AlertDialog dialog = waitForDialog();
        assertEquals(activity().getString(R.string.dlg_NetMd5Error), message(dialog));
        assertEquals("0", sql("SELECT COUNT(*) FROM tbl_recipes"));

        AppHarness.server.setBrokenMd5(false);
        // The dialog's positive button downloads again, this time with a matching md5.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // download again
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);
        int archiveGets = 0;
        for (String r : AppHarness.server.requestLog()) if (r.equals("GET /data/recipes_202601.zip")) archiveGets++;
        // One request from the failed attempt and one from the retry.
        assertEquals(2, archiveGets);
        assertEquals("5", sql("SELECT COUNT(*) FROM tbl_recipes"));
    }

    @Test
    public void cancelledUpdateDownloadGoesOnWithTheDataImported() throws Exception {
        MainActivity activity = installWithoutUpdate();
        // A slowed download keeps the cancel button on screen long enough to press it.
        AppHarness.server.setSlowDownload(2000);
        AppHarness.restart(activity);
        final InitFragment init = (InitFragment) FragmentsManager.getFragment(FragmentsManager.FRM_INIT);
        // flt set and the cancel button shown mean the update download has started.
        AppHarness.waitFor("download running", () -> init.flt != null && init.btnCancelDownload.isShown());

        init.btnCancelDownload.performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(activity().getString(R.string.dlg_DownloadCancel), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // go on without the update
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);

        // The task is cancelled, its temporary zip removed, no importer started and the update's
        // md5 never requested.
        assertTrue(init.flt.isCancelled());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "recipes_temp/recipes.zip").exists());
        assertNull(init.importer);
        assertFalse(AppHarness.server.requestLog().contains("GET /data/update_202601.zip.md5"));
        // The database and last update date stay at the base archive, and home still shows its
        // data.
        assertEquals("2026-01-10 12:00:00", setting("setting_last_update"));
        assertEquals("Картофель по-деревенски в микроволновке", sql("SELECT title FROM tbl_recipes WHERE recipe_id=4"));
        assertEquals("Омлет в кружке за 5 минут", text(FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView(), R.id.txtPopularRicipeTitle));
    }

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    private static MainActivity activity() {
        // The activity held by the init fragment, used here to read string resources.
        return FragmentsManager.getFragment(FragmentsManager.FRM_INIT).activity;
    }

    /**
     * Expects a query that returns a row: the result of moveToFirst is not checked before
     * getString.
     */
    private static String sql(String query) {
        try (Cursor c = app().dbo.reopenDataBase().rawQuery(query, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static String setting(String name) {
        return new Settings(app()).getRecord(name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog may be an earlier one already dismissed or not an AlertDialog, so both
     * type and visibility are waited for.
     */
    private static AlertDialog waitForDialog() {
        AppHarness.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // The dialog's text is read from the framework's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void copy(File from, File to) throws Exception {
        // Replaces any file already at the target.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
