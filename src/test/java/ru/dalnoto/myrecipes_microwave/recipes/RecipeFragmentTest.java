/*
 * Robolectric tests that drive the recipe screen the way a user would: AppHarness starts the app,
 * taps and navigation open a recipe, and assertions read views of the RecipeFragment that
 * FragmentsManager currently holds. The static helpers find views in that fragment, run the main
 * looper and draw the window (frames), and poll conditions (until) so that server replies, Picasso
 * images and animations have landed before anything is checked. Some tests also check stored data
 * through new Recipe, Shopping and Settings objects, so both the screen and what the app saved are
 * covered. The server is stopped after every test, and a test that needs preset server data starts
 * it and posts views before the app starts.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Recipe;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.classes.Shopping;
import ru.dalnoto.myrecipes_microwave.classes.ShoppingListFilters;
import ru.dalnoto.myrecipes_microwave.classes.Units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe screen opened from the home screen's popular recipe (recipe 1), as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class RecipeFragmentTest {
    /**
     * Set by each test; backTo and later assertions use this activity, so a test must assign it
     * before calling backTo.
     */
    private MainActivity activity;

    /** A fresh server a test: its votes and views must not leak into the next test. */
    @After
    public void stop() {
        // Runs after every test, so votes, favourites and view counts posted to the server in one
        // test do not change the next one.
        AppHarness.stopServer();
    }

    // ------------------------------------------------------------------ helpers

    /** First start, then a tap on the popular recipe card of the home screen. */
    static MainActivity openPopularRecipe() throws Exception {
        MainActivity activity = AppHarness.firstStart();
        // Which recipe opens depends on the server's view counts at start: with none added it is
        // the omelette, while applianceLineIsHiddenForARecipeWithoutAppliances posts two views of
        // recipe 2 first and gets the pie.
        FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView().findViewById(R.id.incPopularRecipe).performClick();
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        // Without these frames the first layout pass and image requests may not have run yet when
        // the caller starts asserting.
        frames();
        return activity;
    }

    /** The test user logs in from the drawer's profile item. */
    static void logInFromDrawer(MainActivity activity) {
        // Calls the activity's listener directly instead of opening the drawer and touching the
        // item.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_profile));
        AppHarness.logIn("cook_anna", "secret1");
        // Waits until the client holds user id 101, so the vote and note requests that follow are
        // sent as that user.
        AppHarness.waitFor("logged in", () -> activity.client.getUserID() == 101);
    }

    /**
     * Looks the fragment up on each call instead of caching it, so after going back and opening
     * another row the helpers read the recipe fragment shown now.
     */
    static RecipeFragment fragment() {
        return (RecipeFragment) FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(int id) {
        // The cast to the caller's type is unchecked, so a wrong type fails only where the result
        // is assigned or used.
        return (T) fragment().getView().findViewById(id);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Lets the clock run on and draws the window as the screen would, so that layout passes,
     * animations (their end listeners) and smooth scrolls go on.
     */
    static void frames() {
        // Each call runs five rounds of 100 ms, 500 ms of main-looper time in all, drawing after
        // each round.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A fragment no longer attached to an activity has no window; then only the clock
            // advances.
            View decor = fragment().getActivity() == null ? null : fragment().getActivity().getWindow().getDecorView();
            // Before the first layout the decor view is 0 wide, and Bitmap.createBitmap rejects a
            // zero size, so drawing is skipped until the view has a size.
            if (decor != null && decor.getWidth() > 0)
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** True once Picasso has put the server's picture into the view. */
    static boolean loaded(ImageView image) {
        // Compares the drawable's simple class name instead of using instanceof; a null drawable
        // or a plain resource placeholder counts as not loaded.
        return image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    static void until(String what, Callable<Boolean> condition) {
        // Each poll first advances the clock and draws, so the condition sees what that time
        // produced.
        AppHarness.waitFor(what, () -> { frames(); return condition.call(); });
    }

    static int drawableRes(ImageView image) {
        // Gives the resource id Robolectric recorded for the drawable; a drawable not created from
        // a resource gives 0.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static AlertDialog latestDialog() {
        // Returns the most recently shown dialog of any kind; the cast assumes it is the support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether a snackbar with this text is in the window. */
    static boolean snackbar(View v, String text) {
        // Searches depth first through the whole view tree under v, so a snackbar anywhere in the
        // window is found.
        if (v.getId() == android.support.design.R.id.snackbar_text && ((TextView) v).getText().toString().equals(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (snackbar(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Other users open the recipe on the server (their views count towards the popular one). */
    static void otherUsersView(int recipeId, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Each view is a separate POST straight to the harness server's api endpoint, not
            // through the app's client, so it counts as another user's view.
            HttpURLConnection other = (HttpURLConnection) new URL(AppHarness.server.baseUrl() + "api").openConnection();
            other.setDoOutput(true);
            other.getOutputStream().write(("cmd=addviews&recipe_id=" + recipeId).getBytes("UTF-8"));
            // Reading the reply makes the request complete before the next one starts, so all
            // views are recorded before the caller goes on.
            other.getInputStream().close();
        }
    }

    /** The breakfast menu's recipe list: the omelette (row 0) and the pie (row 1). */
    private static RecyclerView breakfastMenu(MainActivity activity) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_menu));
        AppHarness.waitForScreen(FragmentsManager.FRM_MENUS);
        ExpandableListView menus = FragmentsManager.getFragment(FragmentsManager.FRM_MENUS).getView().findViewById(R.id.expListView);
        // At least three group rows must be laid out before group 0 can be clicked by its child
        // view.
        AppHarness.waitFor("menus", () -> menus.getChildCount() >= 3);
        menus.performItemClick(menus.getChildAt(0), 0, 0);
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPES);
        RecyclerView rows = FragmentsManager.getFragment(FragmentsManager.FRM_RECIPES).getView().findViewById(R.id.recipesRecyclerView);
        // Both rows 0 and 1 must exist, because the tests open either of them.
        AppHarness.waitFor("rows", () -> rows.getChildCount() >= 2);
        return rows;
    }

    private static void openRow(RecyclerView rows, int pos) {
        // AppHarness.tap is given a row position; the test then waits for the recipe screen to be
        // shown.
        AppHarness.tap(rows, pos);
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        frames();
    }

    private void backTo(RecyclerView rows) {
        // Going back rebuilds the recipe list, so the row count is waited for again before a row
        // is tapped.
        activity.onBackPressed();
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPES);
        AppHarness.waitFor("rows", () -> rows.getChildCount() >= 2);
    }

    /**
     * Builds one "name: quantity" string per ingredient row, for example "Молоко: 50 миллилитров";
     * the double space in the salt row shows that its quantity text begins with a space.
     */
    private static List<String> ingredientRows() {
        ListView lv = view(R.id.listIngredients);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children of the ListView are read, so rows scrolled out of view
        // would be missing.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            rows.add(((CheckBox) row.findViewById(R.id.checkBox)).getText() + ": " + ((TextView) row.findViewById(R.id.txtQty)).getText());
        }
        return rows;
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void detailsShowTheRecipe() throws Exception {
        activity = openPopularRecipe();
        assertEquals("Омлет в кружке за 5 минут", text(R.id.recipe_name));
        assertEquals("Анна Соколова", text(R.id.txtAuthor));
        assertEquals("7", text(R.id.txtMessagesCount));
        assertEquals("42", text(R.id.txtLike));
        assertEquals("3", text(R.id.txtDislike));
        assertEquals("5 мин", text(R.id.txtRecipeDur));
        assertEquals("Завтрак", text(R.id.txtMenu));
        assertEquals("Микроволновая печь", text(R.id.txtRecipeAppliance));
        assertEquals(View.VISIBLE, view(R.id.txtRecipeAppliance).getVisibility());
        assertTrue(text(R.id.txtRecipeDescription).startsWith("Пышный омлет прямо в кружке: завтрак,"));
        // These totals are for the whole recipe: 190 g and 304 kcal.
        assertEquals("190 г / 304 ккал", text(R.id.txtRecipeCalInfo));
        assertEquals("белки 23.0г, жиры 22.0г, углеводы 3.0г", text(R.id.txtRecipeCalInfo1));
        // photo and avatar come from the server
        until("photo and avatar", () -> loaded(view(R.id.imgPhoto)) && loaded(view(R.id.imgAuthor)));

        // per 100 g: 190 g is 1.9 times 100 g
        ((Spinner) view(R.id.spinnerDoze)).setSelection(1);
        // The clock must run so the spinner's selection listener fires; the text is then polled.
        until("per 100 g", () -> text(R.id.txtRecipeCalInfo).equals("100 г / 160 ккал"));
        // Each value is divided by 1.9: 304/1.9 = 160 kcal, 23.0/1.9 = 12.1, 22.0/1.9 = 11.58
        // shown as 11.6, 3.0/1.9 = 1.58 shown as 1.6.
        assertEquals("белки 12.1г, жиры 11.6г, углеводы 1.6г", text(R.id.txtRecipeCalInfo1));
    }

    @Test
    public void applianceLineIsHiddenForARecipeWithoutAppliances() throws Exception {
        // other users made recipe 2 the most viewed one before this start
        AppHarness.startServer();
        // The server is started before the app so these two views are in place when the first
        // start asks for the most viewed recipe.
        otherUsersView(2, 2);
        activity = openPopularRecipe();
        assertEquals("Шарлотка с яблоками в микроволновке", text(R.id.recipe_name));
        assertEquals("Завтрак, Праздничный стол", text(R.id.txtMenu));
        // Both the appliance text and its icon are hidden, not only emptied.
        assertEquals(View.GONE, view(R.id.txtRecipeAppliance).getVisibility());
        assertEquals(View.GONE, view(R.id.iconRecipeAppliance).getVisibility());
    }

    @Test
    public void aRecipeOpenedAfterAnotherShowsItsOwnState() throws Exception {
        activity = AppHarness.firstStart();
        logInFromDrawer(activity);
        RecyclerView rows = breakfastMenu(activity);
        // Opening the pie first and checking its hidden appliance line sets up the later check
        // that the pie does not take on the omelette's state.
        openRow(rows, 1);
        assertEquals(View.GONE, view(R.id.txtRecipeAppliance).getVisibility());
        backTo(rows);

        // the omelette: appliances, per 100 g, a note, a like, the second page of comments
        openRow(rows, 0);
        assertEquals(View.VISIBLE, view(R.id.iconRecipeAppliance).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.txtRecipeAppliance).getVisibility());
        ((Spinner) view(R.id.spinnerDoze)).setSelection(1);
        view(R.id.addNotesButton).performClick();
        frames();
        ((EditText) latestDialog().findViewById(R.id.editText)).setText("Без соли");
        // Confirms the dialog with the note text "Без соли".
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view(R.id.iconBigLike).performClick();
        // The like count starts at 42, so 43 shows the server accepted the vote.
        until("liked", () -> text(R.id.txtLike).equals("43"));
        view(R.id.btnCommentNavNext).performClick();
        frames();
        // The comments are now on page 2, a state that must not carry over to the next recipe.
        assertEquals("2", text(R.id.txtPaqeNumber));
        backTo(rows);

        // the pie: its own numbers per 100 g (157 g is 1.57 times 100 g), no note, no vote, page 1
        openRow(rows, 1);
        assertEquals("Шарлотка с яблоками в микроволновке", text(R.id.recipe_name));
        // The per-100 g choice made on the omelette stays selected for the pie, while the note,
        // vote and comment page below start fresh.
        assertEquals("На 100 г", ((Spinner) view(R.id.spinnerDoze)).getSelectedItem());
        assertEquals("100 г / 178 ккал", text(R.id.txtRecipeCalInfo));
        assertEquals("", text(R.id.txtNotesText));
        assertEquals(View.VISIBLE, view(R.id.addNotesButton).getVisibility());
        // Both vote icons show their not-voted drawables, although the omelette was liked.
        assertEquals(R.drawable.big_like, drawableRes(view(R.id.iconBigLike)));
        assertEquals(R.drawable.big_dislike, drawableRes(view(R.id.iconBigDislike)));
        assertEquals("1", text(R.id.txtPaqeNumber));
        assertEquals(1, ((ViewGroup) view(R.id.lnComments)).getChildCount());
    }

    @Test
    public void favouriteIconAddsAndRemoves() throws Exception {
        activity = openPopularRecipe();
        ImageView icon = view(R.id.iconFavority);
        // The icon starts with the not-favourite drawable; each click switches both the drawable
        // and the stored flag.
        assertEquals(R.drawable.favority, drawableRes(icon));
        icon.performClick();
        assertEquals(R.drawable.favority1, drawableRes(icon));
        // A new Recipe object reads the stored data again, so "fav" = 1 shows the click was saved
        // and not just drawn.
        assertEquals(1, new Recipe(activity, 1).getJson().getInt("fav"));
        icon.performClick();
        assertEquals(R.drawable.favority, drawableRes(icon));
        assertEquals(0, new Recipe(activity, 1).getJson().getInt("fav"));
    }

    @Test
    public void shareSendsTitlePortionsScaledIngredientsAndSteps() throws Exception {
        activity = openPopularRecipe();
        // a messenger that takes shared text
        ResolveInfo messenger = new ResolveInfo();
        // A fake activity that accepts ACTION_SEND with type text/html is registered, so the share
        // intent resolves to something and is recorded as started.
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Share";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/html");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, messenger);

        view(R.id.iconIncPortion).performClick();
        // Two taps raise the portions from 1 to 3, so every quantity is tripled: eggs 2 to 6, milk
        // 50 to 150, cheese 30 to 90.
        view(R.id.iconIncPortion).performClick();
        view(R.id.iconShare).performClick();
        // The intent the share click started; its extras hold the subject and the text body.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertNotNull(shared);
        assertEquals("Рецепт: Омлет в кружке за 5 минут", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Омлет в кружке за 5 минут\nПорций: 3\n"));
        assertTrue(body, body.contains("- Яйцо куриное - 6 штук\n- Молоко - 150 миллилитров\n- Сыр твёрдый - 90 граммов\n- Соль - по вкусу\n"));
        // The steps in the body are numbered from 1, and the last one here is step 4.
        assertTrue(body, body.contains("\n1. Возьмите кружку") && body.contains("\n4. Готовьте 1 минуту"));
    }

    @Test
    public void portionsRescaleIngredientsWithinOneToTen() throws Exception {
        activity = openPopularRecipe();
        assertEquals("1", text(R.id.txtPortionsCount));
        // The unit word after the count changes with the number: "порция" for 1, "порции" for 2,
        // "порций" for 10.
        assertEquals("порция", text(R.id.txtPortions));
        assertEquals("[Яйцо куриное: 2 штуки, Молоко: 50 миллилитров, Сыр твёрдый: 30 граммов, Соль:  по вкусу]", ingredientRows().toString());
        // At 1 portion the decrease is ignored, so the count stays at 1.
        view(R.id.iconDecPortion).performClick();
        assertEquals("1", text(R.id.txtPortionsCount));
        view(R.id.iconIncPortion).performClick();
        frames();
        assertEquals("2", text(R.id.txtPortionsCount));
        assertEquals("порции", text(R.id.txtPortions));
        assertEquals("[Яйцо куриное: 4 штуки, Молоко: 100 миллилитров, Сыр твёрдый: 60 граммов, Соль:  по вкусу]", ingredientRows().toString());
        // Twelve taps from 2 would reach 14, but the count stops at 10 and the quantities are ten
        // times those for one portion.
        for (int i = 0; i < 12; i++) view(R.id.iconIncPortion).performClick();
        frames();
        assertEquals("10", text(R.id.txtPortionsCount));
        assertEquals("порций", text(R.id.txtPortions));
        assertEquals("[Яйцо куриное: 20 штук, Молоко: 500 миллилитров, Сыр твёрдый: 300 граммов, Соль:  по вкусу]", ingredientRows().toString());
    }

    @Test
    public void checkedIngredientsGoToTheShoppingList() throws Exception {
        activity = openPopularRecipe();
        view(R.id.addToCartButton).performClick();
        // With no ingredient checked nothing is added and only this toast is shown.
        assertEquals("Отметьте ингредиенты, которые нужно купить", ShadowToast.getTextOfLatestToast());

        view(R.id.iconIncPortion).performClick();
        view(R.id.iconIncPortion).performClick();
        frames();
        ListView lv = view(R.id.listIngredients);
        lv.getChildAt(0).findViewById(R.id.checkBox).performClick();
        // Rows 0 and 2 are the eggs and the cheese; they are saved with their quantities for 3
        // portions, 6.0 and 90.0.
        lv.getChildAt(2).findViewById(R.id.checkBox).performClick();
        view(R.id.addToCartButton).performClick();
        List<String> bought = new ArrayList<>();
        for (MyListItem item : new Shopping(activity).loadFromDB(ShoppingListFilters.FILTER_BY_RECIPES))
            bought.add(item.getTitle() + " " + item.getQty());
        assertEquals("[Яйцо куриное 6.0, Сыр твёрдый 90.0]", bought.toString());
        // The confirming snackbar appears after the add, so it is polled while frames run.
        until("snackbar", () -> snackbar(activity.getWindow().getDecorView(), "Ингредиенты добавлены в список покупок"));

        // all of them, the others too
        new Shopping(activity).clearShoppingList();
        // The list was emptied first, so the count of 4 below comes only from ticking every
        // ingredient, salt included.
        view(R.id.chkAllChecker).performClick();
        view(R.id.addToCartButton).performClick();
        assertEquals(4, new Shopping(activity).loadFromDB(ShoppingListFilters.FILTER_BY_RECIPES).size());
    }

    @Test
    public void cookingStepsAreNumberedWithTheirPhotos() throws Exception {
        activity = openPopularRecipe();
        ViewGroup steps = view(R.id.lnCooking);
        // One child view per cooking step, four for this recipe.
        assertEquals(4, steps.getChildCount());
        for (int i = 0; i < 4; i++) {
            View step = steps.getChildAt(i);
            assertEquals("Шаг " + (i + 1), ((TextView) step.findViewById(R.id.titleStep)).getText().toString());
            // steps 2 and 4 have a photo
            assertEquals(i == 1 || i == 3, step.findViewById(R.id.imgStepPhoto) != null);
        }
        // The third step's text begins with grating the cheese, which ties the step order to the
        // recipe's data.
        assertTrue(((TextView) steps.getChildAt(2).findViewById(R.id.txtStepInfo)).getText().toString().startsWith("Натрите сыр"));
        until("step photos", () -> loaded(steps.getChildAt(1).findViewById(R.id.imgStepPhoto))
                && loaded(steps.getChildAt(3).findViewById(R.id.imgStepPhoto)));
    }

    @Test
    public void notesAreSavedAndShown() throws Exception {
        activity = openPopularRecipe();
        assertEquals(View.VISIBLE, view(R.id.addNotesButton).getVisibility());
        view(R.id.addNotesButton).performClick();
        frames();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Молоко заменить сливками");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        // After saving, the note is shown in its text view and the add button is hidden.
        assertEquals("Молоко заменить сливками", text(R.id.txtNotesText));
        assertEquals(View.GONE, view(R.id.addNotesButton).getVisibility());
        // The note is also stored with recipe 1, as a fresh Recipe object shows.
        assertEquals("Молоко заменить сливками", new Recipe(activity, 1).getJson().getString("notes"));

        // the dialog opens again with the saved text
        view(R.id.txtNotesText).performClick();
        frames();
        // Tapping the shown note reopens the dialog with the saved text already filled in.
        assertEquals("Молоко заменить сливками", ((EditText) latestDialog().findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void tabsScrollToBlocksAndTheFirstGoesBack() throws Exception {
        activity = openPopularRecipe();
        TabLayout tabs = activity.findViewById(R.id.tabs1);
        ScrollView scroll = view(R.id.recipeScrollView);
        // Tab 3 scrolls to the cooking block, tab 2 to the ingredients, tab 1 to the photo, and
        // tab 0 leaves the recipe for the home screen.
        tabs.getTabAt(3).select();
        until("scrolled to cooking", () -> scroll.getScrollY() > 0);
        // The cooking offset is kept so the next check can prove the ingredients lie above it but
        // below the top.
        int cooking = scroll.getScrollY();
        tabs.getTabAt(2).select();
        until("scrolled to ingredients", () -> scroll.getScrollY() < cooking && scroll.getScrollY() > 0);
        tabs.getTabAt(1).select();
        // The photo tab scrolls exactly to the top of the photo block.
        until("scrolled to the photo", () -> scroll.getScrollY() == view(R.id.clPhotoBlock).getTop());
        tabs.getTabAt(0).select();
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);
    }

    @Test
    public void openingIsReportedOnceAndTheMostViewedBecomesPopular() throws Exception {
        activity = AppHarness.firstStart();
        // meanwhile other users looked at recipe 3 twice
        otherUsersView(3, 2);
        // Tapping without openPopularRecipe keeps the two views just posted between the start and
        // the tap.
        FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView().findViewById(R.id.incPopularRecipe).performClick();
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        // The card still opens the omelette, because it was chosen at start before the two views
        // were posted.
        assertEquals("Омлет в кружке за 5 минут", text(R.id.recipe_name));
        Settings settings = new Settings(activity);
        // After the app reports its own view, the saved popular recipe becomes "3", the one others
        // viewed.
        until("popular recipe", () -> settings.getRecord("settings_popular_recipe").equals("3"));
        int views = 0;
        for (String r : AppHarness.server.requestLog()) if (r.equals("POST /api cmd=addviews")) views++;
        // Three addviews requests in all: the two posted by otherUsersView and exactly one from
        // the app opening the recipe.
        assertEquals(3, views);
    }

    // ------------------------------------------------------------------ the rules

    @Test
    public void quantitiesScaleToOneDecimalWithTheUnitWordForTheRoundedUpAmount() throws Exception {
        activity = AppHarness.firstStart();
        Units units = new Units(activity);
        List<String> words = new ArrayList<>();
        // The word follows the count: 1 and 21 take "грамм", 3 takes "грамма", 11 and 25 take
        // "граммов", because 11 ends in 1 but still takes the last form.
        for (int n : new int[]{1, 21, 3, 11, 25}) words.add(n + " " + units.findUnitPlural(1, n, "г"));
        assertEquals("[1 грамм, 21 грамм, 3 грамма, 11 граммов, 25 граммов]", words.toString());
        // a unit without plural words keeps its name
        assertEquals("по вкусу", units.findUnitPlural(8, 2, "по вкусу"));
        // recipe 3 is for 2 portions; for 3 of them everything is 1.5 times as much
        String body = new Recipe(activity, 3).createShareBodyText(1.5f);
        // This body separates lines with "<br/>", unlike the shared intent text checked above.
        assertTrue(body, body.contains("Порций: 3<br/>"));
        // 400 g for 2 portions times 1.5 is 600 g, written with no decimals.
        assertTrue(body, body.contains(" - Куриное филе - 600 граммов<br/>"));
        // 1 carrot times 1.5 is written with a decimal comma, "1,5", and the word is chosen for
        // 1.5 rounded up to 2, "штуки".
        assertTrue(body, body.contains(" - Морковь - 1,5 штуки<br/>"));
        // The same rule gives "зубчика" for 1.5 garlic cloves, the form used for 2.
        assertTrue(body, body.contains(" - Чеснок - 1,5 зубчика<br/>"));
        assertTrue(body, body.contains(" - Соль -  по вкусу<br/>"));
    }
}
