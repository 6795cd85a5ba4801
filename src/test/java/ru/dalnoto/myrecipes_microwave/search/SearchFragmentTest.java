/*
 * Robolectric tests of the search screen: they open it from the toolbar's search item, type or
 * submit words in its SearchView, tick rows of the filter panel, and check which recipe titles are
 * listed, in what order and under which count. openSearch must run first in each test, because it
 * sets the activity, root and panel fields that every other helper reads. The results from typed
 * words and from ticked filters are combined, and each active filter is shown as a removable
 * button in a row above the list. Unlike the recipe tests, the server is stopped only once, after
 * the whole class.
 */
package ru.dalnoto.myrecipes_microwave.search;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.util.TypedValue;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.recipes.RecipesRecyclerAdapter;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnoto.myrecipes_microwave.classes.FragmentsManager.*;

/** Issue 8: the search box, the filter panel and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class SearchFragmentTest {
    private static final String OMELETTE = "Омлет в кружке за 5 минут", PIE = "Шарлотка с яблоками в микроволновке",
            CHICKEN = "Куриное филе с брокколи в сливочном соусе",
            POTATOES = "Картофель по-деревенски с чесноком и паприкой", BEEF = "Говядина, тушённая с черносливом";
    /**
     * The order with no words and no filters; assertResults compares order too, so filtered
     * results must keep this newest-first order.
     */
    private static final String[] ALL = {POTATOES, CHICKEN, OMELETTE, PIE, BEEF}; // newest first

    private MainActivity activity;
    /**
     * The search fragment's root view, set by openSearch.
     */
    private View root;
    /**
     * The filter panel; its group rows are the sections favourites, my recipes, categories and
     * ingredients.
     */
    private ExpandableListView panel;

    @AfterClass
    public static void stop() {
        // Runs once after all tests in the class, not after each one.
        AppHarness.stopServer();
    }

    @Test
    public void theSearchItemOpensEveryRecipeWithItsCountAndTheFilterPanel() throws Exception {
        openSearch(AppHarness.firstStart());
        assertResults(ALL);
        assertTrue(panel.isShown());
        List<String> sections = new ArrayList<>();
        // Reads the title of each group row laid out in the panel, in display order.
        for (int i = 0; i < panel.getChildCount(); i++) sections.add(text(panel.getChildAt(i), R.id.listTitle));
        assertEquals(asList("Избранное", "Мои рецепты", "Категории", "Ингредиенты"), sections);
    }

    @Test
    public void typedOrSubmittedWordsListTheRecipesWhoseTitleHoldsAnyOfThem() throws Exception {
        openSearch(AppHarness.firstStart());
        query("Омлет, КАРТОФЕЛЬ в", false); // punctuation, case and short words go
        // Each remaining word matches one title, and the two hits keep the newest-first order.
        assertResults(POTATOES, OMELETTE);
        query("чесноком", true); // in the title the update gave recipe 4
        assertResults(POTATOES);
        query("говядина", false); // its time takes two smaller lines; the row then shows a short one
        query("омлет", false);
        TextView time = ((RecyclerView) root.findViewById(R.id.recipeSearchRecyclerView)).getChildAt(0).findViewById(R.id.txtRecipeDur);
        // The time text of the omelette row must be 13 sp, converted to pixels with the display
        // metrics and compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, activity.getResources().getDisplayMetrics()),
                time.getTextSize(), 0.01);
        // An empty query brings back every recipe.
        query("", false);
        assertResults(ALL);
    }

    @Test
    public void favouritesMyRecipesAndTitleFiltersAddUpAndTheirButtonsRemoveThem() throws Exception {
        activity = AppHarness.firstStart();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_profile));
        AppHarness.waitForScreen(FRM_LOGIN);
        View login = getFragment(FRM_LOGIN).getView();
        ((EditText) login.findViewById(R.id.edProfileLogin)).setText("cook_anna"); // author of recipes 1 and 3
        ((EditText) login.findViewById(R.id.edPasswd)).setText("secret1");
        // Logs in through the login form, so the "my recipes" filter has an author to match.
        login.findViewById(R.id.btnSubmitLogin).performClick();
        AppHarness.waitForScreen(FRM_PROFILE);
        openSearch(activity);
        query("шарлотка", false); // open the pie, star it and come back
        tapFirstResult(PIE);
        // Stars the pie on its recipe screen, which makes it the only favourite.
        getFragment(FRM_RECIPE).getView().findViewById(R.id.iconFavority).performClick();
        activity.onBackPressed();
        AppHarness.waitForScreen(FRM_SEARCH);
        query("", false);

        check("Избранное");
        assertResults(PIE);
        check("Мои рецепты");
        // Filters add up: the favourite pie plus the two recipes of the logged-in author.
        assertResults(CHICKEN, OMELETTE, PIE);
        query("говядина", false);
        // A typed word adds its match to the ticked filters instead of narrowing them.
        assertResults(CHICKEN, OMELETTE, PIE, BEEF);
        assertEquals(asList("Избранное", "Мои рецепты"), buttons());
        removeButton("Избранное");
        // Removing the favourites filter drops the pie, because no other active filter matches it.
        assertResults(CHICKEN, OMELETTE, BEEF);
        assertEquals(asList("Мои рецепты"), buttons());
        // The button's removal also unticks the favourites section in the panel.
        assertFalse(section(0).getChecked());
        removeButton("Мои рецепты");
        assertResults(BEEF);
        // Only the typed word is left; the clear-all icon is hidden though the query still filters
        // the list.
        assertEquals(View.GONE, root.findViewById(R.id.imgClearAllFilters).getVisibility());
    }

    @Test
    public void aCategoryGroupChecksItsChildrenAndShowsAsOneFilterWhileAllAreChecked() throws Exception {
        openSearch(AppHarness.firstStart());
        panel.expandGroup(2);
        // Waits until the expanded category rows are laid out, so find can reach them.
        waitForRows(panel, 7);
        MyListItem hot = (MyListItem) panel.getExpandableListAdapter().getChild(2, 0);
        check("Горячие блюда");
        assertResults(POTATOES, CHICKEN, BEEF);
        assertEquals(asList("Горячие блюда"), buttons());
        // Ticking the group ticks both of its children, and section 2 also reports 2 checked.
        assertEquals(asList(2, 2), asList(hot.getCheckedChildsCount(), section(2).getCheckedChildsCount()));
        // Clicking the title instead of the check icon toggles the whole group off again.
        find("Горячие блюда").performClick(); // the title toggles the group too
        idle();
        assertResults(ALL);
        assertEquals(asList(0, 0), asList(hot.getCheckedChildsCount(), section(2).getCheckedChildsCount()));

        ((View) find("Горячие блюда").getParent()).findViewById(R.id.listIndicator).performClick(); // expand it
        idle();
        check("Мясо и птица");
        assertResults(CHICKEN, BEEF);
        assertEquals(asList("Мясо и птица"), buttons());
        // With one child ticked the group counts as checked, but its button shows the child.
        assertTrue(hot.getChecked());
        check("Овощи и гарниры"); // all children: one button for the group
        assertResults(POTATOES, CHICKEN, BEEF);
        // Once every child is ticked, the two child buttons are replaced by one button for the
        // group.
        assertEquals(asList("Горячие блюда"), buttons());
        check("Мясо и птица"); // one child less: a button a child again
        assertResults(POTATOES);
        // Unticking one child splits the group button back into a button for the remaining child.
        assertEquals(asList("Овощи и гарниры"), buttons());
        assertEquals(1, hot.getCheckedChildsCount());
        check("Мясо и птица");
        assertEquals(asList("Горячие блюда"), buttons());
        // The clear-all icon removes every panel filter and unticks the group.
        root.findViewById(R.id.imgClearAllFilters).performClick();
        idle();
        assertResults(ALL);
        assertEquals(emptyList(), buttons());
        assertFalse(hot.getChecked());
        assertEquals(View.GONE, root.findViewById(R.id.imgClearAllFilters).getVisibility());
    }

    @Test
    public void ingredientsFilterByGroupAndByIngredient() throws Exception {
        openSearch(AppHarness.firstStart());
        panel.expandGroup(3);
        waitForRows(panel, 8);
        check("Молочные продукты и яйца"); // eggs, milk, cheese, cream
        assertResults(CHICKEN, OMELETTE, PIE);
        ((View) find("Мясо и птица").getParent()).findViewById(R.id.listIndicator).performClick();
        idle();
        // A single ingredient adds its recipes to those of the dairy group.
        check("Говядина");
        assertResults(CHICKEN, OMELETTE, PIE, BEEF);
        assertEquals(asList("Молочные продукты и яйца", "Говядина"), buttons());
        removeButton("Молочные продукты и яйца");
        // Only beef is left, because no other active filter matches the three dairy recipes.
        assertResults(BEEF);
    }

    @Test
    public void thePanelHidesOnATapBesideItOrASwipeAndComesBackOnASwipe() throws Exception {
        openSearch(AppHarness.firstStart());
        View pane = root.findViewById(R.id.lnSearchPanel);
        // A tap on the empty space beside the panel hides it.
        root.findViewById(R.id.txtEmptySpace).performClick();
        waitForAnimation();
        assertEquals(View.GONE, pane.getVisibility());
        // A leftward swipe of 200 px over the results brings the panel back.
        swipe(root.findViewById(R.id.recipeSearchRecyclerView), -200);
        waitForAnimation();
        assertTrue(pane.isShown());
        swipe(panel, 200);
        waitForAnimation();
        assertEquals(View.GONE, pane.getVisibility());
        // With the panel hidden the first result can still be tapped and opened.
        tapFirstResult(POTATOES);
    }

    @Test
    public void collapsingTheSearchBoxGoesBack() throws Exception {
        openSearch(AppHarness.firstStart());
        // Collapsing the search view leaves the search screen and restores the home title.
        activity.searchMenuItem.collapseActionView();
        AppHarness.waitForScreen(FRM_BEGIN);
        assertEquals("Главная", activity.getSupportActionBar().getTitle());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the tool bar's search item. */
    private void openSearch(MainActivity started) {
        activity = started;
        // The search item exists only once the options menu has been built, so it is waited for
        // before the click.
        AppHarness.waitFor("the options menu", () -> activity.searchMenuItem != null);
        activity.findViewById(R.id.action_search).performClick();
        AppHarness.waitForScreen(FRM_SEARCH);
        assertTrue(activity.searchMenuItem.isActionViewExpanded());
        root = getFragment(FRM_SEARCH).getView();
        panel = root.findViewById(R.id.elvSearchFilters);
        // Waits until all four panel sections are laid out.
        waitForRows(panel, 4);
    }

    private void query(String words, boolean submit) {
        ((SearchView) activity.searchMenuItem.getActionView()).setQuery(words, submit);
        // Lets the query's results be applied before the caller asserts.
        idle();
    }

    private void tapFirstResult(String title) {
        RecyclerView results = root.findViewById(R.id.recipeSearchRecyclerView);
        waitForRows(results, 1);
        View row = results.getChildAt(0);
        // The touch point is the row's centre in the RecyclerView's coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        results.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at one point form a tap on the first row.
        results.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.waitForScreen(FRM_RECIPE);
        assertEquals(title, text(getFragment(FRM_RECIPE).getView(), R.id.recipe_name));
    }

    private static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        // The move goes halfway before the up; a negative dx swipes left, a positive one right.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx, 100, 0));
    }

    private static void idle() {
        // The condition is true at once; the tests call this after each action and before reading
        // the screen.
        AppHarness.waitFor("idle", () -> true);
    }

    private static void waitForAnimation() {
        // Gives the panel's show or hide animation 600 ms of looper time to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idle();
    }

    private static void waitForRows(ViewGroup list, int n) {
        AppHarness.waitFor(n + " rows", () -> list.getChildCount() >= n);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MyListItem section(int pos) {
        return (MyListItem) panel.getExpandableListAdapter().getGroup(pos);
    }

    /** The title of the panel row with this text, at any level. */
    private TextView find(String title) {
        // Searches breadth first through the panel's laid-out views, so only rows that are visible
        // or expanded can be found.
        List<View> views = new ArrayList<>(asList(panel));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v.getId() == R.id.listTitle && ((TextView) v).getText().toString().equals(title)) return (TextView) v;
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++)
                views.add(((ViewGroup) v).getChildAt(j));
        }
        // Fails the test when no laid-out row has this title.
        throw new AssertionError("no row " + title);
    }

    /** Taps the check icon of the panel row with this title. */
    private void check(String title) {
        ((View) find(title).getParent()).findViewById(R.id.listCheckedIcon).performClick();
        idle();
    }

    private List<String> buttons() {
        // Reads each filter button's title in the row's order.
        ViewGroup row = root.findViewById(R.id.lnFiltersButtons);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) titles.add(text(row.getChildAt(i), R.id.txtButtonTitle));
        return titles;
    }

    private void removeButton(String title) {
        ViewGroup row = root.findViewById(R.id.lnFiltersButtons);
        // A title with no button gives index -1, and the lookup then fails.
        row.getChildAt(buttons().indexOf(title)).findViewById(R.id.imgFilterDelete).performClick();
        idle();
    }

    /** The results in the list and their count above it. */
    private void assertResults(String... titles) {
        RecyclerView results = root.findViewById(R.id.recipeSearchRecyclerView);
        List<String> shown = new ArrayList<>();
        // Reads the adapter's data set instead of the laid-out rows, so results scrolled out of
        // view are counted too.
        for (MyListItem item : ((RecipesRecyclerAdapter) results.getAdapter()).getmDataset())
            shown.add(item.getJson().optString("title"));
        assertEquals(asList(titles), shown);
        // The count text above the list must equal the number of expected titles.
        assertEquals(String.valueOf(titles.length), text(root, R.id.txtSearchResCount));
    }
}
