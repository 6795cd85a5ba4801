package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does under Robolectric: the stub server on the address the shipped
 * settings name, MainActivity launched as the launcher launches it, and the main looper idled
 * while the app's background work (Volley, downloads, the importer) goes on.
 */
public class AppHarness {
    /** The port the shipped settings name; a run may choose another with -Dstub.port. */
    public static final int PORT = Integer.getInteger("stub.port", 8765);
    /**
     * Shared by every test in the JVM until stopServer; a test that needs other data assigns its
     * own server here directly.
     */
    public static StubServer server;

    /**
     * Builds a server only when none runs; otherwise returns the running one, whatever data
     * directory it was built over.
     */
    public static StubServer startServer() {
        if (server == null) {
            server = new StubServer(PORT, new File("stubs/server/data"));
            server.start();
        }
        return server;
    }

    public static void stopServer() {
        // Safe to call with no server running; the next startServer builds a fresh one over
        // stubs/server/data.
        if (server != null) server.stop();
        server = null;
    }

    /**
     * Launches MainActivity, after clearing the screens that an earlier launch left in statics.
     * With a port other than the shipped one, the settings are pointed at it first.
     */
    public static MainActivity launch() {
        linkDatabasesDir();
        // Must equal PORT's default. Only another port needs the settings rewritten, and that must
        // happen before the activity starts, or its first request goes to the shipped address.
        if (PORT != 8765) {
            Settings settings = new Settings(RuntimeEnvironment.getApplication());
            String url = "http://127.0.0.1:" + PORT + "/";
            settings.setRecord("setting_servers", url);
            settings.setRecord("setting_api_url", url + "api");
        }
        // These statics outlive the previous activity; left in place, getFragment could hand back
        // a screen bound to it.
        FragmentsManager.fragments.clear();
        FragmentsManager.curFragment = FragmentsManager.FRM_NONE;
        FragmentsManager.prevFragment = FragmentsManager.FRM_NONE;
        FragmentsManager.lastTabLayout = FragmentsManager.TL_NONE;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * As on a device, the app's databases directory is /data/data/<package>/databases, where
     * ExternalDbOpenHelper keeps its file; Robolectric gives the app another data directory.
     */
    private static void linkDatabasesDir() {
        Context app = RuntimeEnvironment.getApplication();
        Path dir = app.getDatabasePath("recipes.db").getParentFile().toPath();
        Path target = Paths.get("/data/data", app.getPackageName(), "databases");
        try {
            // Once linked, later launches leave the link alone. Files.delete needs the directory
            // present and empty, or the IOException surfaces as UncheckedIOException.
            if (!Files.isSymbolicLink(dir)) {
                Files.createDirectories(target);
                Files.delete(dir);
                Files.createSymbolicLink(dir, target);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app's first start against the stub server, until the home screen shows. */
    public static MainActivity firstStart() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitForScreen(FragmentsManager.FRM_BEGIN);
        return activity;
    }

    /**
     * A later start: the activity is destroyed and the application created again, as a new
     * process would, then MainActivity is launched.
     */
    public static MainActivity restart(MainActivity activity) {
        activity.finish();
        // Idling lets the activity's destruction run before the application is created again.
        shadowOf(Looper.getMainLooper()).idle();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        return launch();
    }

    /** Fills the login screen, once it shows, and presses its submit button. */
    public static void logIn(String login, String passwd) {
        // The form's views exist only once the screen shows.
        waitForScreen(FragmentsManager.FRM_LOGIN);
        View form = FragmentsManager.getFragment(FragmentsManager.FRM_LOGIN).getView();
        ((EditText) form.findViewById(R.id.edProfileLogin)).setText(login);
        ((EditText) form.findViewById(R.id.edPasswd)).setText(passwd);
        form.findViewById(R.id.btnSubmitLogin).performClick();
    }

    /** A finger's tap on a list's row. */
    public static void tap(ViewGroup list, int pos) {
        View row = list.getChildAt(pos);
        // The coordinates are in the list's frame. A row 400 wide at top 120 and 60 high is tapped
        // at x 200, y 150.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well short of a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void waitForScreen(final int fragment) {
        waitFor("screen " + fragment, new Callable<Boolean>() {
            public Boolean call() {
                // The fragment must be both current and shown, so a screen that is still attached
                // but already replaced does not count.
                View v = FragmentsManager.getCurFragment() == fragment
                        ? FragmentsManager.getFragment(fragment).getView() : null;
                return v != null && v.isShown();
            }
        });
    }

    /**
     * Runs the main looper until the condition holds, for 30 s at most, the app's clock moving on
     * with real time (Picasso, for one, delivers its images after a delay on that clock).
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // 20 ms on the app's clock and then 20 ms of sleep keep the two clocks roughly
                // together; the deadline is 30000 ms of real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) return;
                // fail's AssertionError is not an Exception, so it passes the catch below as it
                // is. Exceptions from the condition or the sleep are wrapped with the description.
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }
}
