package ru.dalnoto.myrecipes_microwave.classes;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.Callable;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does under Robolectric: the stub server on the address the shipped
 * settings name, MainActivity launched as the launcher launches it, and the main looper idled
 * while the app's background work (Volley, downloads, the importer) goes on.
 */
public class AppHarness {
    public static final int PORT = 8765;
    public static StubServer server;

    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = new StubServer(PORT, new File("stubs/server/data"));
            server.start();
        }
        return server;
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Launches MainActivity, after clearing the screens that an earlier launch left in statics. */
    public static MainActivity launch() {
        FragmentsManager.fragments.clear();
        FragmentsManager.curFragment = FragmentsManager.FRM_NONE;
        FragmentsManager.prevFragment = FragmentsManager.FRM_NONE;
        FragmentsManager.lastTabLayout = FragmentsManager.TL_NONE;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The app's first start against the stub server, until the home screen shows. */
    public static MainActivity firstStart() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitForScreen(FragmentsManager.FRM_BEGIN);
        return activity;
    }

    public static void waitForScreen(final int fragment) {
        waitFor("screen " + fragment, new Callable<Boolean>() {
            public Boolean call() {
                View v = FragmentsManager.getCurFragment() == fragment
                        ? FragmentsManager.getFragment(fragment).getView() : null;
                return v != null && v.isShown();
            }
        });
    }

    /** Idles the main looper until the condition holds, for 30 s at most. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Lets the main looper and background work run for a while, with nothing to wait for. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
