package ru.dalnoto.myrecipes_microwave.settings;

import android.widget.CheckBox;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class SettingsFragmentTest {
    @AfterClass
    public static void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void checkboxesShowAndStoreSettingsThatTakeEffect() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        Settings settings = new Settings(activity);
        settings.setRecord("settings_send_stats", "0");
        assertTrue(activity.getSendStatistics()); // read as "1" when the app started

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_settings));
        AppHarness.waitForScreen(FragmentsManager.FRM_SETTINGS);
        SettingsFragment f = (SettingsFragment) FragmentsManager.getFragment(FragmentsManager.FRM_SETTINGS);
        CheckBox updates = f.getView().findViewById(R.id.chkCheckUpdates);
        CheckBox stats = f.getView().findViewById(R.id.chkSendStatistics);
        assertTrue(updates.isChecked());
        assertFalse(stats.isChecked());
        assertFalse(activity.getSendStatistics());

        stats.performClick();
        assertEquals("1", settings.getRecord("settings_send_stats"));
        assertTrue(activity.getSendStatistics());
        stats.performClick();
        assertEquals("0", settings.getRecord("settings_send_stats"));
        assertFalse(activity.getSendStatistics());

        updates.performClick();
        assertEquals("0", settings.getRecord("settings_check_updates"));
        int before = AppHarness.server.requestLog().size();
        AppHarness.restart(activity);
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);
        List<String> log = AppHarness.server.requestLog();
        for (String r : log.subList(before, log.size()))
            assertFalse(r, r.equals("GET /") || r.contains("/data/"));
    }
}
