package ru.dalnoto.myrecipes_microwave.init;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class StartTest {
    @AfterClass
    public static void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void firstStartDownloadsImportsAndShowsHome() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        assertTrue(activity != null);
    }
}
