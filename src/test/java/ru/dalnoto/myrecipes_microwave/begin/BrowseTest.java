/*
 * Robolectric tests that drive MainActivity through AppHarness against the harness's HTTP server.
 * They cover the home screen, category and menu lists, recipe rows and their interstitial counts,
 * text fit on a narrow screen, favourites, the drawer header, and moving between screens. Each
 * test starts the app with AppHarness.firstStart, acts by calling activity methods or clicking
 * views, and waits for the expected screen or row count before asserting. Ad calls are counted
 * from the log lines Ads writes under the tag ADS.
 */
package ru.dalnoto.myrecipes_microwave.begin;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnoto.myrecipes_microwave.classes.FragmentsManager.*;

/** Issue 6: the home screen, categories, menus, recipe lists, favourites, drawer, tabs and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class BrowseTest {
    /**
     * Recipe titles exactly as the server's data shows them; the list assertions compare against
     * these strings.
     */
    private static final String OMELETTE = "Омлет в кружке за 5 минут", PIE = "Шарлотка с яблоками в микроволновке",
            CHICKEN = "Куриное филе с брокколи в сливочном соусе",
            POTATOES = "Картофель по-деревенски с чесноком и паприкой", BEEF = "Говядина, тушённая с черносливом";
    /**
     * Set by each test after start-up; the non-static helpers read it.
     */
    private MainActivity activity;

    /**
     * Stops the shared server once, after every test in the class has run.
     */
    @AfterClass
    public static void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void homeShowsTheServersPopularRecipeAndFactsWithoutRepeats() throws Exception {
        // The server has to be running before addView posts to it, which happens before the app
        // starts.
        AppHarness.startServer();
        for (int i = 0; i < 20; i++) addView(5); // the server now names recipe 5 as the popular one
        activity = AppHarness.firstStart();
        View home = view(FRM_BEGIN);
        // Expects the card for recipe 5, in order: title, time, ingredient count, calories and
        // comment count.
        assertEquals(asList(BEEF, "1 ч 20 мин", "6", "458 ккал", "1"), texts(home, R.id.txtPopularRicipeTitle,
                R.id.txtRecipeTime, R.id.txtRecipeIngredients, R.id.txtRecipeCaloric, R.id.txtRecipeComentCount));
        // The photo loads on its own, so the test waits for it instead of checking it straight
        // away.
        waitForPhoto(home, R.id.imgRecipeImage);
        Set<String> facts = new HashSet<>();
        // The first fact is read without a click and then three chevron clicks follow, so four
        // distinct texts show there are no repeats within four steps.
        for (int i = 0; i < 4; i++) {
            if (i > 0) home.findViewById(R.id.imgChevronRight).performClick();
            facts.add(text(home, R.id.txtFactDescription));
        }
        assertEquals(4, facts.size()); // the four facts left after the update, each once
        // Clicking the card must open the popular recipe's own screen.
        home.findViewById(R.id.incPopularRecipe).performClick();
        assertRecipeOpened(BEEF);
    }

    @Test
    public void categoriesShowChildCountsAndOpenTheirRecipes() throws Exception {
        activity = AppHarness.firstStart();
        // Waits for the three top-level categories, all collapsed.
        ExpandableListView list = (ExpandableListView) select(R.id.nav_categories, FRM_CATEGORIES, R.id.expListView, 3);
        assertEquals(asList("Горячие блюда (2)", "Завтраки", "Десерты и выпечка"), rowTitles(list));
        list.performItemClick(list.getChildAt(0), 0, 0); // a group with children only expands
        // Expanding the first group adds its two sub-categories, which makes five rows.
        waitForRows(list, 5);
        // Expanding must not leave the categories screen.
        assertEquals(FRM_CATEGORIES, FragmentsManager.getCurFragment());
        assertEquals(asList("Горячие блюда (2)", "Мясо и птица", "Овощи и гарниры", "Завтраки",
                "Десерты и выпечка"), rowTitles(list));
        // a sub-category: 4 is the last id of the comma lists "1,4" of recipes 3 and 5
        list.performItemClick(list.getChildAt(1), 1, 0);
        // A sub-category's list is titled with the sub-category's own name.
        assertRecipeList("Мясо и птица", CHICKEN, BEEF);
        // Back returns from the recipe list to the categories screen.
        back(FRM_CATEGORIES);
        // the open icon of a group: 1 is the first id of "1,4" and "1,5"
        waitForRows(list, 5);
        list.getChildAt(0).findViewById(R.id.listOpenIcon).performClick();
        // The parent group's list takes in the recipes of both its sub-categories.
        assertRecipeList("Горячие блюда", CHICKEN, POTATOES, BEEF);
        back(FRM_CATEGORIES);
        waitForRows(list, 5);
        // With the group still expanded, row 3 is the childless breakfast group, which opens its
        // list straight away.
        list.performItemClick(list.getChildAt(3), 3, 3); // a group without children
        assertRecipeList("Завтраки", OMELETTE);
    }

    @Test
    public void aMenuOpensItsRecipesUnderItsName() throws Exception {
        activity = AppHarness.firstStart();
        ExpandableListView list = (ExpandableListView) select(R.id.nav_menu, FRM_MENUS, R.id.expListView, 3);
        // The three menus, waited for by select.
        assertEquals(asList("Завтрак", "Обед", "Праздничный стол"), rowTitles(list));
        // Row 1 is the lunch menu.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertRecipeList("Обед", CHICKEN, POTATOES, BEEF);
        // Opening a menu's recipes also selects tab 2, the menus tab.
        assertEquals(2, getFragmentTablayout(TL_MAIN).getSelectedTabPosition());
    }

    @Test
    public void recipeRowsShowTheRecipeAndEveryNthTapAsksForAnInterstitial() throws Exception {
        activity = AppHarness.firstStart();
        ExpandableListView menus = (ExpandableListView) select(R.id.nav_menu, FRM_MENUS, R.id.expListView, 3);
        menus.performItemClick(menus.getChildAt(2), 2, 2);
        // The order of the asserted titles fixes which child is beef and which is pie on the next
        // line.
        RecyclerView rows = assertRecipeList("Праздничный стол", PIE, BEEF);
        View beef = rows.getChildAt(1), pie = rows.getChildAt(0);
        // Fields of the beef row, in order: author, message count, calories, likes, dislikes and
        // cooking time.
        assertEquals(asList("Ольга Лебедева", "1", "458", "8", "0", "1 ч 20 мин"), texts(beef, R.id.txtAuthor,
                R.id.txtMessagesCount, R.id.txtColories, R.id.txtLike, R.id.txtDislike, R.id.txtRecipeDur));
        // An outline star means the recipe is not a favourite yet.
        assertEquals(R.drawable.star_outline, imageRes(beef, R.id.iconFavority));
        waitForPhoto(beef, R.id.imgPhoto);
        // past an hour the time takes two smaller lines
        float small = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, activity.getResources().getDisplayMetrics());
        assertEquals(small, ((TextView) beef.findViewById(R.id.txtRecipeDur)).getTextSize(), 0.01);
        // Pie takes 15 minutes, so its time fits on one line at a larger size.
        assertTrue(((TextView) pie.findViewById(R.id.txtRecipeDur)).getTextSize() > small); // 15 мин

        // the server's config: every 2nd tap on a menu's list, every 3rd on a category's
        tapAndBack(rows, 1, BEEF);
        // After one tap on the menu's list there is no interstitial yet.
        assertEquals(0, interstitials("MenuRecipesList"));
        tapAndBack(rows, 0, PIE);
        // The second tap on a menu's list asks for the first interstitial.
        assertEquals(1, interstitials("MenuRecipesList"));
        ExpandableListView cats = (ExpandableListView) select(R.id.nav_categories, FRM_CATEGORIES, R.id.expListView, 3);
        // Row 1 of the collapsed categories is the breakfast group, which has no children and
        // opens its list directly.
        cats.performItemClick(cats.getChildAt(1), 1, 1);
        rows = assertRecipeList("Завтраки", OMELETTE);
        tapAndBack(rows, 0, OMELETTE);
        tapAndBack(rows, 0, OMELETTE);
        // Two taps are still below the category list's interval of three.
        assertEquals(0, interstitials("CatRecipesList"));
        tapAndBack(rows, 0, OMELETTE);
        assertEquals(1, interstitials("CatRecipesList"));
        // Each page keeps its own count, so the category taps added nothing to the menu list's
        // count.
        assertEquals(1, interstitials("MenuRecipesList"));
    }

    /**
     * Native graphics mode measures text with real glyph widths, which the fit checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recipeRowsShowEveryTextWholeOnANarrowScreen() throws Exception {
        activity = AppHarness.firstStart();
        SQLiteDatabase db = ((MyApplication) activity.getApplication()).dbo.reopenDataBase();
        // Recipe 2 gets two-digit and one-digit counts.
        db.execSQL("UPDATE tbl_recipes SET rlike=?, rdislike=? WHERE recipe_id=?", new Object[]{11, 2, 2});
        // Recipe 1 gets the widest three-digit counts, to test the narrowest case.
        db.execSQL("UPDATE tbl_recipes SET rlike=?, rdislike=? WHERE recipe_id=?", new Object[]{999, 999, 1});
        ExpandableListView menus = (ExpandableListView) select(R.id.nav_menu, FRM_MENUS, R.id.expListView, 3);
        menus.performItemClick(menus.getChildAt(0), 0, 0);
        RecyclerView rows = assertRecipeList("Завтрак", OMELETTE, PIE);
        // Row 1 shows the values written for recipe_id 2, so row 1 is recipe 2 and row 0 is recipe
        // 1.
        assertEquals(asList("11", "2"), texts(rows.getChildAt(1), R.id.txtLike, R.id.txtDislike));
        for (int i = 0; i < 2; i++) {
            // Every short field must fit on one line; the recipe name may take two.
            for (int id : new int[]{R.id.txtAuthor, R.id.txtMessagesCount, R.id.txtColories, R.id.txtLike, R.id.txtDislike, R.id.txtRecipeDur})
                assertWhole(rows.getChildAt(i).findViewById(id), 1);
            assertWhole(rows.getChildAt(i).findViewById(R.id.recipe_name), 2);
        }
    }

    /** The text is laid out in at most this many lines, none of them cut or wider than the view. */
    private static void assertWhole(TextView view, int lines) {
        // Checks the laid-out text as drawn, not just the string the view holds.
        Layout layout = view.getLayout();
        // The width left for text, with the total padding on both sides taken off.
        int room = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
        assertTrue(view.getText() + ": " + layout.getLineCount() + " lines", layout.getLineCount() <= lines);
        // An ellipsis count of 0 means no characters were cut, and the width check means no line
        // runs past the room.
        for (int i = 0; i < layout.getLineCount(); i++)
            assertTrue(view.getText() + " in " + room + " px", layout.getEllipsisCount(i) == 0 && layout.getLineWidth(i) <= room);
    }

    @Test
    public void favouritesListTheStarredRecipesOrSayThereAreNone() throws Exception {
        activity = AppHarness.firstStart();
        // Passing 0 rows skips the row wait, since the list starts empty.
        RecyclerView rows = (RecyclerView) select(R.id.nav_favority, FRM_FAVORITY, R.id.recipesFavRecyclerView, 0);
        assertTrue(view(FRM_FAVORITY).findViewById(R.id.txtFavorityIsEmpty).isShown());
        assertEquals(0, rows.getAdapter().getItemCount());
        // Goes back home and opens the popular recipe's card; whichever recipe it is becomes the
        // one starred.
        View card = select(R.id.nav_begin, FRM_BEGIN, R.id.incPopularRecipe, 0);
        String popular = text(card, R.id.txtPopularRicipeTitle);
        card.performClick(); // star the popular recipe
        assertRecipeOpened(popular);
        // The star on the recipe screen adds the recipe to favourites.
        view(FRM_RECIPE).findViewById(R.id.iconFavority).performClick();

        // Now the favourites list must hold exactly that one row.
        rows = (RecyclerView) select(R.id.nav_favority, FRM_FAVORITY, R.id.recipesFavRecyclerView, 1);
        assertEquals(popular, text(rows.getChildAt(0), R.id.recipe_name));
        // A filled star marks the recipe as a favourite.
        assertEquals(R.drawable.star, imageRes(rows.getChildAt(0), R.id.iconFavority));
        // With a row present, the empty message is gone from the layout entirely, not just hidden.
        assertEquals(View.GONE, view(FRM_FAVORITY).findViewById(R.id.txtFavorityIsEmpty).getVisibility());
        AppHarness.tap(rows, 0); // the list was shown twice: one tap still opens the recipe once
        assertRecipeOpened(popular);
    }

    @Test
    public void drawerHeaderShowsTheUserOrTheDefaultsAndTheVersionOpensTheConfiguration() throws Exception {
        activity = AppHarness.firstStart();
        // The drawer's first header view holds the user name, email and version.
        View header = activity.navigationView.getHeaderView(0);
        // The values a guest sees, plus the app's version name and code.
        assertEquals(asList("Гость", "Вход не выполнен", "v1.0 (1)"),
                texts(header, R.id.txtUsername, R.id.txtEmail, R.id.txtAppVersionName));
        // Clicking the version opens a dialog whose message includes display values such as
        // densityDpi.
        header.findViewById(R.id.txtAppVersionName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("densityDpi"));
        dialog.dismiss();

        // When no one is logged in, the profile item leads to the login screen; passing id 0 means
        // no view is looked up.
        select(R.id.nav_profile, FRM_LOGIN, 0, 0);
        // Logs in with an account the test server knows.
        AppHarness.logIn("cook_anna", "secret1");
        AppHarness.waitForScreen(FRM_PROFILE);
        // The header now shows the logged-in account's name and email.
        assertEquals(asList("Анна Соколова", "anna.sokolova@example.com"), texts(header, R.id.txtUsername, R.id.txtEmail));
    }

    @Test
    public void drawerItemsTabsTheCartAndBackSwitchScreens() throws Exception {
        activity = AppHarness.firstStart();
        // Pairs each drawer item with the screen it should open, ending on home.
        int[][] items = {{R.id.nav_categories, FRM_CATEGORIES}, {R.id.nav_menu, FRM_MENUS}, {R.id.nav_favority, FRM_FAVORITY},
                {R.id.nav_settings, FRM_SETTINGS}, {R.id.nav_cart, FRM_SHOPPING}, {R.id.nav_profile, FRM_LOGIN},
                {R.id.nav_feedback, FRM_FEEDBACK}, {R.id.nav_begin, FRM_BEGIN}};
        for (int[] item : items) {
            select(item[0], item[1], 0, 0);
            // The message is the item's resource name, so a failure shows which item was left
            // unchecked.
            assertTrue(activity.getResources().getResourceEntryName(item[0]),
                    activity.navigationView.getMenu().findItem(item[0]).isChecked());
        }
        TabLayout tabs = getFragmentTablayout(TL_MAIN);
        // Pairs each tab index with its screen; the last step leaves the categories screen open
        // before the cart.
        int[][] tabScreens = {{1, FRM_CATEGORIES}, {2, FRM_MENUS}, {3, FRM_FAVORITY}, {0, FRM_BEGIN}, {1, FRM_CATEGORIES}};
        for (int[] t : tabScreens) {
            tabs.getTabAt(t[0]).select();
            AppHarness.waitForScreen(t[1]);
        }
        // The toolbar's cart action opens the shopping screen.
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.action_shopping));
        AppHarness.waitForScreen(FRM_SHOPPING);
        // Back goes to the screen shown before the cart, then home, and the toolbar title follows
        // each step.
        back(FRM_CATEGORIES);
        assertEquals("Категории", activity.getSupportActionBar().getTitle());
        back(FRM_BEGIN);
        assertEquals("Главная", activity.getSupportActionBar().getTitle());
    }

    // ------------------------------------------------------------------ helpers

    private static void addView(int recipeId) throws Exception {
        // Sends a form POST to the server's api endpoint to record one view of the given recipe.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server.baseUrl() + "api").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("cmd=addviews&_disable_login=1&recipe_id=" + recipeId).getBytes("UTF-8"));
        }
        // Anything other than HTTP 200 means the view was not recorded, and the test stops here.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static View view(int frm) {
        // The root view of the fragment that FragmentsManager holds for this screen constant.
        return FragmentsManager.getFragment(frm).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(text(root, id));
        return texts;
    }

    /** The image view shows a picture the server sent, not the placeholder or the error image. */
    private static void waitForPhoto(View root, int id) {
        AppHarness.waitFor("photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso hands results over 200 ms late
            // A resource id of -1 means the drawable was not made from a resource, so it is a
            // downloaded picture rather than the placeholder or the error image.
            return imageRes(root, id) == -1;
        });
    }

    private static int imageRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Picks the drawer item; returns the screen's view with this id, once it has this many rows. */
    private View select(int navId, int screen, int id, int rows) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(navId));
        AppHarness.waitForScreen(screen);
        // Id 0 means no view is wanted and null is returned; rows above 0 need the view to be a
        // ViewGroup.
        View v = id == 0 ? null : view(screen).findViewById(id);
        if (rows > 0) waitForRows((ViewGroup) v, rows);
        return v;
    }

    private void back(int screen) {
        activity.onBackPressed();
        AppHarness.waitForScreen(screen);
    }

    private static void waitForRows(ViewGroup list, int n) {
        // Counts only the child views that are laid out, so n must fit on the screen.
        AppHarness.waitFor(n + " rows", () -> list.getChildCount() >= n);
    }

    private static List<String> rowTitles(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.listTitle);
            // Group rows have listTitle and child rows have expandedListItem; the title comes from
            // whichever the row holds.
            titles.add((t != null ? t : (TextView) list.getChildAt(i).findViewById(R.id.expandedListItem)).getText().toString());
        }
        return titles;
    }

    /** The recipe list shows under this title with these recipes, in the view's order. */
    private RecyclerView assertRecipeList(String title, String... recipes) {
        AppHarness.waitForScreen(FRM_RECIPES);
        RecyclerView rows = view(FRM_RECIPES).findViewById(R.id.recipesRecyclerView);
        waitForRows(rows, recipes.length);
        assertEquals(title, activity.getSupportActionBar().getTitle());
        List<String> shown = new ArrayList<>();
        // Reads only the rows that are laid out, so every expected recipe has to fit on the
        // screen.
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(text(rows.getChildAt(i), R.id.recipe_name));
        assertEquals(asList(recipes), shown);
        return rows;
    }

    private void assertRecipeOpened(String title) {
        AppHarness.waitForScreen(FRM_RECIPE);
        assertEquals(title, text(view(FRM_RECIPE), R.id.recipe_name));
    }

    private void tapAndBack(RecyclerView rows, int pos, String title) {
        AppHarness.tap(rows, pos);
        assertRecipeOpened(title);
        back(FRM_RECIPES);
        // After going back, the list is laid out again, so the wait lasts until the tapped
        // position exists once more.
        waitForRows(rows, pos + 1);
    }

    private static int interstitials(String page) {
        int n = 0;
        // Ads logs this line before it checks whether an ad is loaded, so each request is counted
        // even when no ad shows.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADS"))
            if (item.msg.equals("call showInterstitial " + page)) n++;
        return n;
    }
}
