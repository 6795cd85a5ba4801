/*
 * Drives the feedback screen end to end against the stub server: opening it from the drawer,
 * filling name, email and message, pressing send, and reading either the feedback the server
 * recorded or the toast the fragment shows. Each send waits for the toast count to grow rather
 * than for a text, so two equal messages in a row are both seen. The validation test checks each
 * rule and the field that gets the focus, and the failure test walks a refusal, a stopped server
 * and no network.
 */
package ru.dalnoto.myrecipes_microwave.feedback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class FeedbackFragmentTest {
    /**
     * The toast expected both when the server refuses a message and when it cannot be reached.
     */
    private static final String SEND_ERROR = "Не удалось отправить сообщение. Попробуйте позже.";

    @AfterClass
    public static void stop() {
        // The server is held in a static field by AppHarness and shared by the tests of the class,
        // so it is stopped once at the end.
        AppHarness.stopServer();
    }

    @Test
    public void formFilledFromProfileIsSentAndClosed() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        // log in on the profile screen, which stores the profile
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_profile));
        AppHarness.logIn("cook_anna", "secret1");
        final Settings settings = new Settings(activity);
        // A non-empty user_nick means the login reply has reached the settings, which the form
        // reads when it opens.
        AppHarness.waitFor("login", () -> !settings.getRecord("user_nick").isEmpty());

        FeedbackFragment f = open(activity);
        // The name and email fields come filled from the stored profile.
        assertEquals("Анна Соколова", f.edUserName.getText().toString());
        assertEquals("anna.sokolova@example.com", f.edUserEmail.getText().toString());
        f.edUserMessage.setText("Спасибо за рецепты!");
        f.btnSendFeedback.performClick();
        AppHarness.waitFor("sent panel", () -> f.clFeedbackSended.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.clFeedbackForm.getVisibility());
        // The server has exactly one message, keyed by name, email and msg.
        assertEquals(1, AppHarness.server.feedback().size());
        Map<String, String> sent = AppHarness.server.feedback().get(0);
        assertEquals("Анна Соколова", sent.get("name"));
        assertEquals("anna.sokolova@example.com", sent.get("email"));
        assertEquals("Спасибо за рецепты!", sent.get("msg"));

        f.btnFeedbackClose.performClick();
        // Closing brings the form back in place of the sent panel and empties only the message.
        assertEquals(View.VISIBLE, f.clFeedbackForm.getVisibility());
        assertEquals(View.GONE, f.clFeedbackSended.getVisibility());
        assertEquals("", f.edUserMessage.getText().toString());
    }

    /** Empty fields first (focus on the first empty one), then name, email and message rules. */
    @Test
    public void checksRunInOrder() throws Exception {
        FeedbackFragment f = open(AppHarness.firstStart());
        String empty = "Заполните все поля";
        // Each row fixes the earlier failure to reach the next rule: empty fields are checked
        // first, in field order, then name length, email format and message length, and the focus
        // goes to the field at fault.
        check(f, "", "", "", empty, f.edUserName);
        check(f, "Ан", "", "", empty, f.edUserEmail);
        check(f, "Ан", "x", "", empty, f.edUserMessage);
        check(f, "Ан", "bad", "abc", "Имя должно быть не короче 3 символов", f.edUserName);
        check(f, "Анна", "bad", "abc", "Неверный формат email", f.edUserEmail);
        check(f, "Анна", "anna@example.com", "abcd", "Сообщение слишком короткое", f.edUserMessage);
        // No check passed, so nothing reached the server.
        assertTrue(AppHarness.server.feedback().isEmpty());
    }

    @Test
    public void refusalServerErrorAndNoNetworkShowToasts() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        FeedbackFragment f = open(activity);
        fill(f, "Анна", "anna@example.com", "     "); // passes the app's checks, the server refuses it
        // The server refuses the message and the fragment shows the generic send error.
        assertEquals(SEND_ERROR, sendAndWaitToast(f));

        AppHarness.stopServer();
        fill(f, "Анна", "anna@example.com", "Спасибо!");
        // With the server stopped the network error gives the same toast.
        assertEquals(SEND_ERROR, sendAndWaitToast(f));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the fragment answers with its own toast before sending, and the form
        // stays on screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Нужно подключение к интернету", sendAndWaitToast(f));
        assertEquals(View.VISIBLE, f.clFeedbackForm.getVisibility());
    }

    /**
     * Selects the drawer item, waits until the feedback fragment is current and shown, then
     * returns the instance FragmentsManager holds.
     */
    private static FeedbackFragment open(MainActivity activity) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_feedback));
        AppHarness.waitForScreen(FragmentsManager.FRM_FEEDBACK);
        return (FeedbackFragment) FragmentsManager.getFragment(FragmentsManager.FRM_FEEDBACK);
    }

    private static void fill(FeedbackFragment f, String name, String email, String msg) {
        f.edUserName.setText(name);
        f.edUserEmail.setText(email);
        f.edUserMessage.setText(msg);
    }

    private static void check(FeedbackFragment f, String name, String email, String msg, String toast, EditText focused) {
        fill(f, name, email, msg);
        // The assertion message lists the three inputs so a failure shows which step broke.
        assertEquals(name + "/" + email + "/" + msg, toast, sendAndWaitToast(f));
        assertTrue(focused.isFocused());
    }

    private static String sendAndWaitToast(FeedbackFragment f) {
        // Counting toasts before the click lets the wait tell a new toast from one shown earlier.
        final int before = ShadowToast.shownToastCount();
        f.btnSendFeedback.performClick();
        AppHarness.waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }
}
