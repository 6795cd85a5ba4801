package ru.dalnoto.myrecipes_microwave.shopping;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Recipe;
import ru.dalnoto.myrecipes_microwave.classes.Shopping;
import ru.dalnoto.myrecipes_microwave.recipes.RecipeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ShoppingListTest {
    private static final String DAIRY = "# Молочные продукты и яйца", OMELET = "# Омлет в кружке за 5 минут",
            CHARLOTTE = "# Шарлотка с яблоками в микроволновке";

    @AfterClass
    public static void stop() {
        AppHarness.stopServer();
    }

    /** Lets a screen change's fade run out, as a user's next tap comes later. */
    private static void pause() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /** Opens the recipe as the lists do, taps + plus times, checks the ingredient rows given, taps the cart button. */
    private static void addFromRecipe(MainActivity activity, int recipeId, int plus, int... rows) {
        if (FragmentsManager.getCurFragment() == FragmentsManager.FRM_RECIPE) {
            activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_begin));
            pause();
        }
        ((RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE)).setRecipeID(recipeId);
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        View root = FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE).getView();
        final ListView lv = root.findViewById(R.id.listIngredients);
        AppHarness.waitFor("ingredient rows", () -> lv.getChildCount() > 0);
        for (int i = 0; i < plus; i++) root.findViewById(R.id.iconIncPortion).performClick();
        for (int r : rows) lv.getChildAt(r).findViewById(R.id.checkBox).performClick();
        root.findViewById(R.id.addToCartButton).performClick();
        pause();
    }

    /** The shopping list from the toolbar's cart. */
    private static View openList(MainActivity activity) {
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.action_shopping));
        AppHarness.waitForScreen(FragmentsManager.FRM_SHOPPING);
        pause();
        return FragmentsManager.getFragment(FragmentsManager.FRM_SHOPPING).getView();
    }

    private static void tab(int position) {
        FragmentsManager.getFragmentTablayout(FragmentsManager.TL_SHOPPING).getTabAt(position).select();
        pause();
    }

    /** The list laid out whole. */
    private static ExpandableListView list() {
        ExpandableListView lv = FragmentsManager.getFragment(FragmentsManager.FRM_SHOPPING).getView()
                .findViewById(R.id.shoppingExpListView);
        lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 720, 4000);
        return lv;
    }

    /** Shown rows: "# group", or "name|qty" with " v" when checked, " ~" when struck through, " grey" when checked in grey. */
    private static List<String> rows() {
        ExpandableListView lv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            TextView title = v.findViewById(R.id.listTitle);
            if (title != null) {
                out.add("# " + title.getText());
                continue;
            }
            TextView name = v.findViewById(R.id.expandedListItem);
            CheckBox cb = v.findViewById(R.id.checkBox);
            int checkedColor = CompoundButtonCompat.getButtonTintList(cb)
                    .getColorForState(new int[]{android.R.attr.state_checked}, 0);
            out.add(name.getText() + "|" + ((TextView) v.findViewById(R.id.txtQty)).getText()
                    + (checkedColor == Color.GRAY ? (cb.isChecked() ? " grey" : " ?")
                    : (cb.isChecked() ? " v" : "") + ((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? " ~" : "")));
        }
        return out;
    }

    /** Taps the checkbox of the n-th item row (group rows not counted). */
    private static void tapItem(int n) {
        ExpandableListView lv = list();
        for (int i = 0; i < lv.getChildCount(); i++) {
            CheckBox cb = lv.getChildAt(i).findViewById(R.id.checkBox);
            if (cb != null && n-- == 0) {
                cb.performClick();
                return;
            }
        }
        throw new AssertionError("no item row");
    }

    /** Adds ingredient lines (component ids) of a recipe with the portions chosen, as the recipe screen calls Shopping. */
    private static void add(MainActivity activity, int recipeId, int portions, Integer... componentIds) throws Exception {
        Shopping shopping = new Shopping(activity);
        for (MyListItem item : new Recipe(activity, recipeId).getComposition())
            if (Arrays.asList(componentIds).contains(item.getId()))
                shopping.addIngredient(recipeId, portions, item);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void listShowsAddedIngredientsByIngredientAndByRecipe() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        View root = openList(activity);
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtShoppingListIsEmpty).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnClearShoppingList).getVisibility());
        assertEquals(Arrays.asList(), rows());

        activity.onBackPressed();
        pause();
        addFromRecipe(activity, 1, 1, 0, 1);   // omelet for 2: eggs 2x2, milk 50x2
        addFromRecipe(activity, 2, 0, 1);      // charlotte for 6: eggs 3
        root = openList(activity);
        assertEquals(View.GONE, root.findViewById(R.id.txtShoppingListIsEmpty).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnClearShoppingList).getVisibility());
        assertEquals(Arrays.asList(DAIRY, "Молоко|100 миллилитров", "Яйцо куриное|7 штук"), rows());

        tab(2);
        assertEquals(Arrays.asList(OMELET, "Яйцо куриное|4 штуки", "Молоко|100 миллилитров",
                CHARLOTTE, "Яйцо куриное|3 штуки"), rows());
    }

    @Test
    public void checkingARowStrikesItAndIsKept() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        addFromRecipe(activity, 1, 0, 1);
        openList(activity);
        tapItem(0);
        assertEquals(Arrays.asList(DAIRY, "Молоко|50 миллилитров v ~"), rows());

        activity.onBackPressed();
        pause();
        openList(activity);
        assertEquals(Arrays.asList(DAIRY, "Молоко|50 миллилитров v ~"), rows());
        tapItem(0);
        assertEquals(Arrays.asList(DAIRY, "Молоко|50 миллилитров"), rows());
        ShadowLog.clear();
        tab(2);                          // one listener on the tabs, however often the list opened
        assertEquals(1, ShadowLog.getLogsForTag("TAB").size());
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        addFromRecipe(activity, 1, 0, 0, 1);
        View root = openList(activity);
        tab(2);
        root.findViewById(R.id.btnClearShoppingList).performClick();
        pause();
        assertEquals(Arrays.asList(), rows());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtShoppingListIsEmpty).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnClearShoppingList).getVisibility());
    }

    @Test
    public void firstTabAndBackReturnToTheRecipe() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        addFromRecipe(activity, 3, 0, 0);
        openList(activity);
        tab(0);
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);

        openList(activity);
        activity.onBackPressed();
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        assertEquals(3, ((RecipeFragment) FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE)).recipe.getRecipeID());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void quantitiesAreScaledByThePortionsChosenAndSummed() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        add(activity, 2, 3, 6);          // charlotte (6 portions) for 3: eggs 3 -> 1.5
        add(activity, 3, 5, 14, 15);     // chicken (2 portions) for 5: garlic 1 -> 2.5, salt to taste
        add(activity, 4, 3, 18, 20);     // potatoes (3 portions) for 3: garlic 3, salt to taste
        openList(activity);
        assertEquals(Arrays.asList("# Овощи и фрукты", "Чеснок|5,5 зубчиков", DAIRY, "Яйцо куриное|1,5 штуки",
                "# Бакалея и специи", "Соль| по вкусу"), rows());

        // the list cleared and filled again is scaled by the new portions
        new Shopping(activity).clearShoppingList();
        add(activity, 1, 1, 1);          // omelet for 1: eggs 2
        add(activity, 2, 12, 6);         // charlotte for 12: eggs 6
        tab(2);
        assertEquals(Arrays.asList(OMELET, "Яйцо куриное|2 штуки", CHARLOTTE, "Яйцо куриное|6 штук"), rows());
    }

    @Test
    public void anIngredientFromSeveralRecipesIsPartlyCheckedUntilAllAre() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        add(activity, 1, 1, 1, 2);
        add(activity, 2, 6, 6);
        openList(activity);
        tab(2);
        tapItem(0);                      // the omelet's eggs
        tab(1);
        assertEquals(Arrays.asList(DAIRY, "Молоко|50 миллилитров", "Яйцо куриное|5 штук grey"), rows());

        tapItem(1);                      // shown checked: the tap unchecks the eggs of both recipes
        tab(2);
        assertEquals(Arrays.asList(OMELET, "Яйцо куриное|2 штуки", "Молоко|50 миллилитров",
                CHARLOTTE, "Яйцо куриное|3 штуки"), rows());
        tab(1);
        tapItem(1);                      // checks the eggs of both recipes
        assertEquals(Arrays.asList(DAIRY, "Молоко|50 миллилитров", "Яйцо куриное|5 штук v ~"), rows());
        tab(2);
        assertEquals(Arrays.asList(OMELET, "Яйцо куриное|2 штуки v ~", "Молоко|50 миллилитров",
                CHARLOTTE, "Яйцо куриное|3 штуки v ~"), rows());
    }
}
