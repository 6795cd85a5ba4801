/*
 * Tests login, registration, password recovery, profile saving and logout through their screens
 * against the stub server. Helpers reach a field by screen constant and view id through
 * FragmentsManager, and tap, focus and drawer each idle the main looper for a second after acting
 * so the fragment can react. Server traffic is measured by counting "POST /api cmd=..." entries in
 * the request log, and post plays another device with a plain HTTP connection that keeps its
 * session cookie. The jobs section walks the main paths and the rules section the validation order
 * and error branches.
 */
package ru.dalnoto.myrecipes_microwave.profile;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.recipes.RecipeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class AccountTest {
    private static final int LOGIN = FragmentsManager.FRM_LOGIN, REGISTER = FragmentsManager.FRM_REGISTER,
            PROFILE = FragmentsManager.FRM_PROFILE;
    private static final String ANNA = "Анна Соколова", ANNA_MAIL = "anna.sokolova@example.com";
    /**
     * fill matches values to these ids by position: the register form has email, nick, login,
     * password and repeat, the profile form email, nick, new password and repeat.
     */
    private static final int[] FORM = {R.id.edProfileEmail, R.id.edProfileNick, R.id.edProfileLogin, R.id.edPasswd, R.id.edPasswd2},
            PROFILE_FORM = {R.id.edProfileEmail, R.id.edProfileNick, R.id.edNewPasswd, R.id.edNewPasswd2};

    @AfterClass
    public static void stop() {
        AppHarness.stopServer();
    }

    // ---------------------------------------------------------------- helpers

    private static void pause() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /**
     * The root view of the fragment FragmentsManager holds for the screen; the fragment must
     * already exist.
     */
    private static View view(int screen) { return FragmentsManager.getFragment(screen).getView(); }

    private static String text(int screen, int id) { return ((TextView) view(screen).findViewById(id)).getText().toString(); }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private static boolean shown(int screen, int id) { return view(screen).findViewById(id).getVisibility() == View.VISIBLE; }

    private static void type(int screen, int id, String value) { ((EditText) view(screen).findViewById(id)).setText(value); }

    private static void fill(int screen, int[] ids, String... values) {
        // The loop runs over ids, so extra values are ignored: the step rows below end with the
        // expected message, which fill skips.
        for (int i = 0; i < ids.length; i++) type(screen, ids[i], values[i]);
    }

    private static void tap(int screen, int id) {
        // performClick runs the handler at once; the pause after it lets posted work on the main
        // looper finish.
        view(screen).findViewById(id).performClick();
        pause();
    }

    /** Moves the focus from one field to another, as a tap on the next field does. */
    private static void focus(int screen, int from, int to) {
        // Focusing from and then to makes from lose focus, which is what starts the live checks on
        // that field.
        view(screen).findViewById(from).requestFocus();
        view(screen).findViewById(to).requestFocus();
        pause();
    }

    private static void drawer(MainActivity activity, int item) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(item));
        pause();
    }

    private static String setting(String name) { return new Settings(RuntimeEnvironment.getApplication()).getRecord(name); }

    private static String header(MainActivity activity, int id) {
        // The first header view of the navigation drawer, where the user's name and email show.
        return ((TextView) activity.navigationView.getHeaderView(0).findViewById(id)).getText().toString();
    }

    /** How many requests of this API command the server has had. */
    private static int count(String cmd) {
        int n = 0;
        // Only exact entries count, so "POST /api cmd=login" does not match a request with another
        // cmd.
        for (String r : AppHarness.server.requestLog()) if (r.equals("POST /api cmd=" + cmd)) n++;
        return n;
    }

    /** The text of the snackbar shown, or null. */
    private static String snackbar(View v) {
        // A depth-first search of the view tree; the first snackbar text found wins, and a view
        // that is no ViewGroup ends its branch.
        if (v.getId() == android.support.design.R.id.snackbar_text) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = snackbar(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The resource of a field's end icon, 0 when none. */
    private static int endIcon(int screen, int id) {
        // Index 2 of the compound drawables is the end one; the shadow tells which resource it was
        // created from.
        Drawable d = ((TextView) view(screen).findViewById(id)).getCompoundDrawables()[2];
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private static int myrate(String table, String key, int id) {
        try (Cursor c = ((MyApplication) RuntimeEnvironment.getApplication()).dbo.reopenDataBase()
                .rawQuery("SELECT myrate FROM " + table + " WHERE " + key + "=?", new String[]{"" + id})) {
            // -99 marks that no row has this key, apart from any real vote value.
            return c.moveToFirst() ? c.getInt(0) : -99;
        }
    }

    /** A POST to the server's API as another device sends it; cookie[0] carries the session. */
    private static void post(String[] cookie, String... fields) throws Exception {
        // The server's own base URL plus "api", so the request goes wherever the server listens.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server.baseUrl() + "api").openConnection();
        c.setDoOutput(true);
        if (cookie[0] != null) c.setRequestProperty("Cookie", cookie[0]);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header completes the request; the cookie's name and value, before the first ;,
        // are kept for the next post.
        if (c.getHeaderField("Set-Cookie") != null) cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
        // Closing the response stream ends the exchange.
        c.getInputStream().close();
    }

    /** Opens the profile from the drawer, which shows the login screen to a user logged out. */
    private static void openLogin(MainActivity activity) {
        // A logged-out user gets the login screen from the profile item, which the wait makes sure
        // of.
        drawer(activity, R.id.nav_profile);
        AppHarness.waitForScreen(LOGIN);
    }

    private static MainActivity loggedIn(String login, String passwd) throws Exception {
        // A first start with data imported, then a login through the form that must end on the
        // profile screen.
        MainActivity activity = AppHarness.firstStart();
        openLogin(activity);
        AppHarness.logIn(login, passwd);
        AppHarness.waitForScreen(PROFILE);
        return activity;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void logIn() throws Exception {
        AppHarness.startServer();
        String[] session = {null};                               // votes cast earlier on another device
        // A session made outside the app logs in and casts a recipe vote and a comment vote for
        // the same user.
        post(session, "cmd", "login", "login", "cook_anna", "passwd", "secret1");
        post(session, "cmd", "recipe_rate", "recipe_id", "2", "rate", "-1");
        post(session, "cmd", "comment_rate", "comment_id", "1", "rate", "1");
        MainActivity activity = AppHarness.firstStart();
        openLogin(activity);
        // An empty form is refused on the device with a message.
        tap(LOGIN, R.id.btnSubmitLogin);
        assertEquals("Заполните все поля", text(LOGIN, R.id.txtErrorMessage));

        AppHarness.logIn("cook_anna", "wrong1");
        View decor = activity.getWindow().getDecorView();
        // A wrong password shows the snackbar and leaves the login form in place.
        AppHarness.waitFor("snackbar", () -> "Неверный логин или пароль".equals(snackbar(decor)));
        assertTrue(shown(LOGIN, R.id.clLoginFormContainer));

        AppHarness.logIn("cook_anna", "secret1");
        AppHarness.waitForScreen(PROFILE);
        // The stub server's user has author id 101, and a token is stored with it.
        assertEquals("101", setting("user_author_id"));
        assertFalse(setting("user_token").isEmpty());
        assertEquals(ANNA, header(activity, R.id.txtUsername));
        assertEquals(ANNA_MAIL, header(activity, R.id.txtEmail));
        // The votes cast from the other session reach the local tables after login: -1 for recipe
        // 2 and 1 for comment 1.
        AppHarness.waitFor("my votes", () -> myrate("tbl_recipes", "recipe_id", 2) == -1
                && myrate("tbl_comments", "comment_id", 1) == 1);
    }

    @Test
    public void forgotPassword() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        // The log is shared with earlier tests of the class, so counts are taken relative to this
        // start.
        int sent = count("forgot");
        openLogin(activity);
        tap(LOGIN, R.id.btnForgotPasswd);
        assertEquals("Введите логин, чтобы восстановить пароль", text(LOGIN, R.id.txtErrorMessage));
        // Without a login no recovery request is sent.
        assertEquals(sent, count("forgot"));

        type(LOGIN, R.id.edProfileLogin, "cook_anna");
        tap(LOGIN, R.id.btnForgotPasswd);
        AppHarness.waitFor("toast", () -> "Новый пароль отправлен на вашу почту".equals(toast()));
        // A granted request blocks the button for a countdown that starts at 59 seconds.
        assertEquals("Повторный запрос возможен через 59 с", text(LOGIN, R.id.txtErrorMessage));
        // the countdown runs on a java.util.Timer, in real time, which Robolectric's clock does not drive
        AppHarness.waitFor("countdown", () -> text(LOGIN, R.id.txtErrorMessage).endsWith(" 58 с"));
        tap(LOGIN, R.id.btnForgotPasswd);                        // blocked: no request
        // Pressing while blocked sends nothing, so only the first request counts.
        assertEquals(sent + 1, count("forgot"));
        activity.onBackPressed();                                // the countdown goes on away from the screen
        long back = System.currentTimeMillis();
        AppHarness.waitFor("two ticks", () -> System.currentTimeMillis() - back > 2500);
        openLogin(activity);
        String left = text(LOGIN, R.id.txtErrorMessage);
        // The check came after 58 was shown; more than 2.5 s away means at least two more ticks,
        // so at most 56 is left.
        assertTrue(left, left.matches("Повторный запрос возможен через \\d+ с") && Integer.parseInt(left.replaceAll("\\D", "")) <= 56);

        ((LoginFragment) FragmentsManager.getFragment(LOGIN)).delay = 0;  // the rest of the minute
        // The message hides once the countdown ends, and the button sends again.
        AppHarness.waitFor("unblocked", () -> !shown(LOGIN, R.id.txtErrorMessage));
        type(LOGIN, R.id.edProfileLogin, "nobody_here");
        tap(LOGIN, R.id.btnForgotPasswd);
        // An unknown login gets the failure toast, though the request is still made.
        AppHarness.waitFor("toast", () -> "Не удалось восстановить пароль".equals(toast()));
        assertEquals(sent + 2, count("forgot"));
    }

    @Test
    public void eyeShowsAndHidesThePassword() throws Exception {
        openLogin(AppHarness.firstStart());
        EditText passwd = view(LOGIN).findViewById(R.id.edPasswd);
        assertTrue(passwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(LOGIN, R.id.imgShowPasswd);
        // The eye swaps the password transformation off and back on at each tap.
        assertFalse(passwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(LOGIN, R.id.imgShowPasswd);
        assertTrue(passwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void register() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        openLogin(activity);
        tap(LOGIN, R.id.btnRegister);
        AppHarness.waitForScreen(REGISTER);
        fill(REGISTER, FORM, "new.cook@example.com", "Новый повар", "new_cook", "secret2", "secret2");
        tap(REGISTER, R.id.btnSubmitLogin);
        AppHarness.waitForScreen(PROFILE);
        // Registration stores the login and a token and opens the profile with the new user's
        // data.
        assertEquals("new_cook", setting("user_login"));
        assertFalse(setting("user_token").isEmpty());
        assertEquals("new_cook", text(PROFILE, R.id.edProfileLogin));
        assertEquals("Новый повар", header(activity, R.id.txtUsername));
    }

    @Test
    public void profileShowsAndSavesTheUser() throws Exception {
        MainActivity activity = loggedIn("marina_k", "marina2025");
        assertEquals("marina_k", text(PROFILE, R.id.edProfileLogin));
        assertEquals("Марина Кузнецова", text(PROFILE, R.id.edProfileNick));
        assertEquals("marina.k@example.com", text(PROFILE, R.id.edProfileEmail));

        // New email, nick and a new password with its repeat are saved together.
        fill(PROFILE, PROFILE_FORM, "marina.new@example.com", "Марина К", "marina2026", "marina2026");
        tap(PROFILE, R.id.btnSaveProfile);
        // The saved values reach the settings and the drawer header.
        AppHarness.waitFor("saved", () -> "Профиль сохранён".equals(toast()));
        assertEquals("Марина К", setting("user_nick"));
        assertEquals("marina.new@example.com", setting("user_email"));
        assertEquals("Марина К", header(activity, R.id.txtUsername));
        assertEquals("marina.new@example.com", header(activity, R.id.txtEmail));

        tap(PROFILE, R.id.btnLogout);
        AppHarness.waitForScreen(LOGIN);
        // Logging in with the new password proves the server stored it.
        AppHarness.logIn("marina_k", "marina2026");                         // the server has the new password
        AppHarness.waitForScreen(PROFILE);
        assertEquals("Марина К", text(PROFILE, R.id.edProfileNick));
    }

    @Test
    public void logOut() throws Exception {
        MainActivity activity = loggedIn("cook_anna", "secret1");
        tap(PROFILE, R.id.btnLogout);
        AppHarness.waitForScreen(LOGIN);
        // Logout leaves the author id and token as empty strings, and the header shows the guest
        // texts.
        assertEquals("", setting("user_author_id"));
        assertEquals("", setting("user_token"));
        assertEquals("Гость", header(activity, R.id.txtUsername));
        assertEquals("Вход не выполнен", header(activity, R.id.txtEmail));
        // Going home and back to the profile lands on the login screen again.
        drawer(activity, R.id.nav_begin);
        openLogin(activity);
    }

    @Test
    public void aStoredTokenLogsInAgainOnALaterStart() throws Exception {
        MainActivity activity = loggedIn("cook_anna", "secret1");
        // The later start must make exactly one more login request, using the stored token.
        int logins = count("login");
        MainActivity later = AppHarness.restart(activity);
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);
        // The client's user id turns to 101 once the token login answers, and the header and
        // profile show the user.
        AppHarness.waitFor("login by token", () -> later.client.getUserID() == 101);
        assertEquals(logins + 1, count("login"));
        assertEquals(ANNA, header(later, R.id.txtUsername));
        drawer(later, R.id.nav_profile);
        AppHarness.waitForScreen(PROFILE);
        assertEquals("cook_anna", text(PROFILE, R.id.edProfileLogin));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void loginBranches() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        int logins = count("login");
        openLogin(activity);
        AppHarness.logIn("   ", "  ");                                     // blank counts as empty: no request
        assertEquals("Заполните все поля", text(LOGIN, R.id.txtErrorMessage));
        assertEquals(logins, count("login"));

        AppHarness.stopServer();                                 // no server: the form again, with the snackbar
        AppHarness.logIn("cook_anna", "secret1");
        View decor = activity.getWindow().getDecorView();
        AppHarness.waitFor("snackbar", () -> "Неверный логин или пароль".equals(snackbar(decor)));
        assertTrue(shown(LOGIN, R.id.clLoginFormContainer));
        // A failed login leaves the client's user id at -1.
        assertEquals(-1, activity.client.getUserID());
        AppHarness.startServer();

        // a vote while logged out waits for the login, which then returns to the recipe, not the profile
        drawer(activity, R.id.nav_begin);
        ((RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE)).setRecipeID(4);
        // Recipe 4 opened directly through FragmentsManager, with the user logged out.
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        tap(FragmentsManager.FRM_RECIPE, R.id.iconBigLike);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitForScreen(LOGIN);
        AppHarness.logIn("cook_anna", "secret1");
        // After login the app returns to the recipe, sends the pending vote once and stores it as
        // 1.
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        AppHarness.waitFor("the vote", () -> count("recipe_rate") == 1);
        assertEquals(1, myrate("tbl_recipes", "recipe_id", 4));

        // the user's votes are fetched once per install
        AppHarness.waitFor("get_my_rates", () -> count("get_my_rates") == 1);
        // A logout and a second login do not fetch the votes again.
        drawer(activity, R.id.nav_profile);
        AppHarness.waitForScreen(PROFILE);
        tap(PROFILE, R.id.btnLogout);
        AppHarness.waitForScreen(LOGIN);
        AppHarness.logIn("cook_anna", "secret1");
        AppHarness.waitForScreen(PROFILE);
        assertEquals(1, count("get_my_rates"));
    }

    @Test
    public void registerChecksInTheirOrder() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        int registers = count("register");
        openLogin(activity);
        tap(LOGIN, R.id.btnRegister);
        AppHarness.waitForScreen(REGISTER);
        String mail = "cook@example.com";
        // Each row fixes the field that failed before it, so the checks show in this order: empty
        // fields, email, nick length 3, login length 5, password length 6, match; the last element
        // is the expected message.
        String[][] steps = {
                {"", "", "", "", "", "Заполните все поля"},
                {"anna@", "An", "abc", "123", "124", "Неверный формат email"},
                {mail, "An", "abc", "123", "124", "Имя должно быть не короче 3 символов"},
                {mail, "Ann", "abc", "123", "124", "Логин должен быть не короче 5 символов"},
                {mail, "Ann", "abcde", "12345", "124", "Пароль должен быть не короче 6 символов"},
                {mail, "Ann", "abcde", "123456", "123457", "Пароли не совпадают"}};
        for (String[] step : steps) {
            fill(REGISTER, FORM, step);
            tap(REGISTER, R.id.btnSubmitLogin);
            assertEquals(step[5], text(REGISTER, R.id.txtErrorMessage));
        }

        // the live checks: taken email and nick, free login
        fill(REGISTER, FORM, ANNA_MAIL, "Ольга Лебедева", "free_login", "123456", "123456");
        // Each focus move checks the field just left on the server: a taken email and nick get the
        // exclamation icon, a free login the check icon.
        focus(REGISTER, R.id.edProfileEmail, R.id.edProfileNick);
        AppHarness.waitFor("email icon", () -> endIcon(REGISTER, R.id.edProfileEmail) == R.drawable.exclamation);
        assertEquals("Такой email уже зарегистрирован", toast());
        focus(REGISTER, R.id.edProfileNick, R.id.edProfileLogin);
        AppHarness.waitFor("nick icon", () -> endIcon(REGISTER, R.id.edProfileNick) == R.drawable.exclamation);
        focus(REGISTER, R.id.edProfileLogin, R.id.edPasswd);
        AppHarness.waitFor("login icon", () -> endIcon(REGISTER, R.id.edProfileLogin) == R.drawable.check);
        tap(REGISTER, R.id.btnSubmitLogin);
        // A field marked taken blocks the submit before any register request.
        assertEquals("Исправьте отмеченные поля", text(REGISTER, R.id.txtErrorMessage));
        assertEquals(registers, count("register"));

        // nick characters (MyInputFilter): an insertion with a character not allowed is dropped whole
        EditText nick = view(REGISTER).findViewById(R.id.edProfileNick);
        nick.setText("Повар");
        nick.append(" №1");
        // " №1" is rejected as a whole, its space too, and a toast says why.
        assertEquals("Повар", nick.getText().toString());
        assertEquals("Недопустимый символ", toast());
        nick.append(" Cook_1.-");
        // Space, Latin letters, digits, underscore, dot and dash are accepted.
        assertEquals("Повар Cook_1.-", nick.getText().toString());

        // the server's refusal and a network error show their messages, with the form again
        fill(REGISTER, FORM, mail, "Повар", "olga_chef", "123456", "123456");
        focus(REGISTER, R.id.edProfileEmail, R.id.edProfileNick);
        focus(REGISTER, R.id.edProfileNick, R.id.edPasswd);
        // Both fields must show the check icon before the submit goes to the server.
        AppHarness.waitFor("icons", () -> endIcon(REGISTER, R.id.edProfileNick) == R.drawable.check
                && endIcon(REGISTER, R.id.edProfileEmail) == R.drawable.check);
        tap(REGISTER, R.id.btnSubmitLogin);
        // The server refuses this registration with its unknown error message, and the form stays
        // on screen.
        AppHarness.waitFor("server error", () -> "Неизвестная ошибка".equals(text(REGISTER, R.id.txtErrorMessage)));
        assertTrue(shown(REGISTER, R.id.clLoginFormContainer));
        AppHarness.stopServer();
        tap(REGISTER, R.id.btnSubmitLogin);
        // With the server stopped the error becomes the network one, again with the form shown.
        AppHarness.waitFor("network error", () -> "Ошибка сети. Попробуйте позже.".equals(text(REGISTER, R.id.txtErrorMessage)));
        assertTrue(shown(REGISTER, R.id.clLoginFormContainer));
    }

    @Test
    public void profileChecksInTheirOrder() throws Exception {
        loggedIn("petrov_d", "petrov2025");
        int saves = count("save_profile");
        String mail = "d.petrov@example.com";
        String[][] steps = {
                {"", "Дмитрий", "", "", "Заполните все поля"},
                {"petrov@", "Д", "123", "", "Неверный формат email"},
                {mail, "Дм", "123", "", "Имя должно быть не короче 3 символов"},
                {mail, "Дмитрий", "12345", "", "Пароль должен быть не короче 6 символов"},
                {mail, "Дмитрий", "123456", "123457", "Пароли не совпадают"}};
        // As in registration, each row fixes the earlier failure; the fifth element is the
        // expected message, and an empty new password is allowed.
        for (String[] step : steps) {
            fill(PROFILE, PROFILE_FORM, step);
            tap(PROFILE, R.id.btnSaveProfile);
            assertEquals(step[4], text(PROFILE, R.id.txtProfileErrorMessage));
        }
        fill(PROFILE, PROFILE_FORM, ANNA_MAIL, "Дмитрий", "", "");
        focus(PROFILE, R.id.edProfileEmail, R.id.edProfileNick);
        // Another user's email is marked taken, and the save is refused without a request.
        AppHarness.waitFor("email icon", () -> endIcon(PROFILE, R.id.edProfileEmail) == R.drawable.exclamation);
        tap(PROFILE, R.id.btnSaveProfile);
        assertEquals("Исправьте отмеченные поля", text(PROFILE, R.id.txtProfileErrorMessage));
        assertEquals(saves, count("save_profile"));

        // the user's own email is not taken; without a new password the form saves
        fill(PROFILE, PROFILE_FORM, mail, "Дмитрий П", "", "");
        focus(PROFILE, R.id.edProfileEmail, R.id.edProfileNick);
        // The user's own email counts as free, and with no new password the profile saves with one
        // request.
        AppHarness.waitFor("email icon", () -> endIcon(PROFILE, R.id.edProfileEmail) == R.drawable.check);
        tap(PROFILE, R.id.btnSaveProfile);
        AppHarness.waitFor("saved", () -> "Профиль сохранён".equals(toast()));
        assertEquals(saves + 1, count("save_profile"));
    }
}
