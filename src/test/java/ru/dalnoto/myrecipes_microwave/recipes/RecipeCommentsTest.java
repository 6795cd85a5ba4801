/*
 * Robolectric tests drive the recipe screen of MainActivity against the AppHarness test server.
 * They cover the comment list with its paging and two sorts, votes on single comments, the
 * recipe's own like and dislike, and the user's own comment. Each test starts the app, reaches
 * recipe 1 either logged in through openRecipeLoggedIn or anonymously through the
 * RecipeFragmentTest helpers, then clicks views and calls frames() to let the UI settle. Checks
 * read the shown text and drawables, the stored data through a fresh Recipe, and the server's
 * request log counted by requests(). The server is stopped after every test.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.AppHarness;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.drawableRes;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.fragment;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.frames;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.latestDialog;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.logInFromDrawer;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.openPopularRecipe;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.text;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.until;
import static ru.dalnoto.myrecipes_microwave.recipes.RecipeFragmentTest.view;

/** Comments, the recipe's rating and the user's own comment on recipe 1 (7 comments by others). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class RecipeCommentsTest {
    /**
     * Set by each test that opens the app; myCommentId needs it to build a Recipe.
     */
    private MainActivity activity;

    @After
    public void stop() {
        // Runs after every test, including failed ones.
        AppHarness.stopServer();
    }

    /** Logs in from the drawer's profile item, then opens the popular recipe from home. */
    private MainActivity openRecipeLoggedIn() throws Exception {
        activity = AppHarness.firstStart();
        logInFromDrawer(activity);
        // Home is selected and awaited before its popular-recipe card is looked up, because
        // getFragment(FRM_BEGIN).getView() must already exist for findViewById to work.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_begin));
        AppHarness.waitForScreen(FragmentsManager.FRM_BEGIN);
        FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView().findViewById(R.id.incPopularRecipe).performClick();
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        // Lets the recipe fragment finish drawing its comments before callers read views.
        frames();
        return activity;
    }

    /** "author date: rate" of each comment shown. */
    private static List<String> comments() {
        // Rows come in the order of lnComments' children, so the list mirrors only the current
        // page as displayed, e.g. "Ольга Лебедева 08.01.26: 4" first when sorted by date.
        List<String> out = new ArrayList<>();
        ViewGroup list = view(R.id.lnComments);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            out.add(((TextView) c.findViewById(R.id.txtCommentAuthor)).getText() + " "
                    + ((TextView) c.findViewById(R.id.txtCommentDate)).getText() + ": "
                    + ((TextView) c.findViewById(R.id.txtCommentRate)).getText());
        }
        return out;
    }

    private static View comment(int i) {
        // The index is zero-based within the current page, so comment(3) is the fourth row shown,
        // not the fourth comment overall.
        return ((ViewGroup) view(R.id.lnComments)).getChildAt(i);
    }

    private static int requests(String cmd) {
        int n = 0;
        // Lines must equal the text exactly, so after two comment votes requests("comment_rate")
        // gives 2, and a logged line with extra text would not count.
        for (String r : AppHarness.server.requestLog()) if (r.equals("POST /api cmd=" + cmd)) n++;
        return n;
    }

    /**
     * Position 0 sorts by date and 1 by usefulness, as the tests below use it.
     */
    private static void sortBy(int position) {
        ((Spinner) view(R.id.spinnerUseful)).setSelection(position);
        frames();
    }

    /** Opens the comment dialog with the given view, types the text and presses OK. */
    private static void writeMyComment(int opener, String comment) {
        view(opener).performClick();
        frames();
        // The dialog just opened by the click; the second latestDialog() call reaches the same
        // one.
        EditText edit = latestDialog().findViewById(R.id.editCommentText);
        edit.setText(comment);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
    }

    private int myCommentId() {
        // Reads a fresh Recipe, so this checks the stored data rather than the fragment. It gives
        // -1 once the stored comment has no comment_id.
        return new Recipe(activity, 1).getMycomment().optInt("comment_id", -1);
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void commentsPageByPageSortedAndVotedOn() throws Exception {
        openRecipeLoggedIn();
        // By date, newest first, five per page: seven comments make a full first page.
        assertEquals("[Ольга Лебедева 08.01.26: 4, Дмитрий Петров 06.01.26: 0, Наталья Белова 03.01.26: 2, "
                + "Сергей Морозов 27.12.25: -2, Елена Волкова 24.12.25: 1]", comments().toString());
        assertEquals(View.VISIBLE, view(R.id.clNavigation).getVisibility());
        view(R.id.btnCommentNavNext).performClick();
        frames();
        assertEquals("2", text(R.id.txtPaqeNumber));
        // Page two holds the remaining two of the seven.
        assertEquals("[Иван Смирнов 22.12.25: 3, Марина Кузнецова 21.12.25: 5]", comments().toString());
        view(R.id.btnCommentNavPrev).performClick();
        frames();
        assertEquals("1", text(R.id.txtPaqeNumber));

        // a vote on Sergey's comment: the total at once, and the server is told
        ImageView like = comment(3).findViewById(R.id.imgCommentLike);
        // The total changes from -2 to -1 with no frames() call, so the UI updates before the
        // server answers; the request is then awaited separately.
        like.performClick();
        assertEquals("Сергей Морозов 27.12.25: -1", comments().get(3));
        assertEquals(R.drawable.big_likef, drawableRes(like));
        AppHarness.waitFor("comment_rate sent", () -> requests("comment_rate") == 1);

        // by usefulness: the useful ones, one page
        sortBy(1);
        // Only positive ratings are listed, so Sergey at -1 and Dmitry at 0 drop out, leaving five
        // on one page and no navigation bar.
        assertEquals("[Марина Кузнецова 21.12.25: 5, Ольга Лебедева 08.01.26: 4, Иван Смирнов 22.12.25: 3, "
                + "Наталья Белова 03.01.26: 2, Елена Волкова 24.12.25: 1]", comments().toString());
        assertEquals(View.GONE, view(R.id.clNavigation).getVisibility());
        // back to by date: two pages again
        sortBy(0);
        assertEquals(View.VISIBLE, view(R.id.clNavigation).getVisibility());
        view(R.id.btnCommentNavNext).performClick();
        frames();
        assertEquals("2", text(R.id.txtPaqeNumber));
    }

    @Test
    public void likeAsksToLogInThenVotesAndShowsTheNewTotals() throws Exception {
        // Opened without logging in, so the like below first shows the login prompt.
        activity = openPopularRecipe();
        view(R.id.iconBigLike).performClick();
        frames();
        assertEquals("Для этого нужно войти в профиль. Войти сейчас?",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt leads to the login, after which the app returns to the recipe and
        // applies the pending like: 42 becomes 43.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.logIn("cook_anna", "secret1");
        AppHarness.waitForScreen(FragmentsManager.FRM_RECIPE);
        until("like applied", () -> text(R.id.txtLike).equals("43"));
        assertEquals(R.drawable.big_likef, drawableRes(view(R.id.iconBigLike)));
        // The user's vote is stored as 1 for recipe 1.
        assertEquals(1, new Recipe(activity, 1).getRecipeMyRate());
        // the recipe shown again is not another view
        assertEquals(1, requests("addviews"));

        // logged in: straight to the server
        view(R.id.iconBigDislike).performClick();
        // Switching to dislike takes the like back: likes fall 43 to 42 and dislikes reach 4.
        until("dislike applied", () -> text(R.id.txtDislike).equals("4"));
        assertEquals("42", text(R.id.txtLike));
        assertEquals(R.drawable.big_dislikef, drawableRes(view(R.id.iconBigDislike)));
        assertEquals(R.drawable.big_like, drawableRes(view(R.id.iconBigLike)));
        // the same vote again is not sent
        view(R.id.iconBigDislike).performClick();
        frames();
        // Two requests, the like and the first dislike; the repeated dislike adds none.
        assertEquals(2, requests("recipe_rate"));
    }

    @Test
    public void myCommentIsAddedEditedAndDeleted() throws Exception {
        activity = openPopularRecipe();
        assertEquals("Вы ещё не оставили отзыв об этом рецепте", text(R.id.txtMyComment));
        view(R.id.addCommentButton).performClick();
        frames();
        // This positive button belongs to the login prompt, not to the comment dialog.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.logIn("cook_anna", "secret1");
        // Waits for the comment dialog to reopen after login; checking for editCommentText tells
        // it apart from the login prompt.
        until("comment dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.editCommentText) != null);
        ((EditText) latestDialog().findViewById(R.id.editCommentText)).setText("Очень вкусно");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals("Очень вкусно", text(R.id.txtMyComment));
        assertEquals(View.GONE, view(R.id.addCommentButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgMyCommentEdit).getVisibility());
        // 30013 is the id the server gave the new comment.
        assertEquals(30013, myCommentId());
        until("sent", () -> "Отзыв отправлен".equals(ShadowToast.getTextOfLatestToast()));

        writeMyComment(R.id.imgMyCommentEdit, "Очень вкусно, но солоновато");
        assertEquals("Очень вкусно, но солоновато", text(R.id.txtMyComment));
        assertEquals(30013, myCommentId());
        assertEquals("Очень вкусно, но солоновато", new Recipe(activity, 1).getMycomment().optString("comment"));
        // Two recipe_mycomment requests: the add and the edit, which keeps id 30013.
        AppHarness.waitFor("edit sent", () -> requests("recipe_mycomment") == 2);

        view(R.id.imgMyCommentDelete).performClick();
        frames();
        assertEquals("Удалить ваш отзыв?", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals("Вы ещё не оставили отзыв об этом рецепте", text(R.id.txtMyComment));
        assertEquals(View.VISIBLE, view(R.id.addCommentButton).getVisibility());
        // After deletion the stored comment has no comment_id, so -1 comes back.
        assertEquals(-1, myCommentId());
        until("deleted", () -> "Отзыв удалён".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestDialog().isShowing()); // the server's reply is not shown
    }

    @Test
    public void editingOnlyMyCommentsTextKeepsMyLike() throws Exception {
        // The like is set first so the later comment edits can be checked against it.
        openRecipeLoggedIn();
        view(R.id.iconBigLike).performClick();
        until("liked", () -> text(R.id.txtLike).equals("43"));
        writeMyComment(R.id.addCommentButton, "Вкусно");
        writeMyComment(R.id.imgMyCommentEdit, "Вкусно и быстро");
        // Only after both comment requests arrive can the test prove that no rate request went
        // with them.
        AppHarness.waitFor("comment sent", () -> requests("recipe_mycomment") == 2);
        frames();
        assertEquals("43", text(R.id.txtLike));
        assertEquals(R.drawable.big_likef, drawableRes(view(R.id.iconBigLike)));
        // Still the single request from the like; sending the comment text must not resend the
        // vote.
        assertEquals(1, requests("recipe_rate"));
        assertEquals(1, new Recipe(activity, 1).getRecipeMyRate());
    }

    // ------------------------------------------------------------------ the rules

    @Test
    public void pageCountsMatchThePagesListedInBothSorts() throws Exception {
        activity = AppHarness.firstStart();
        Recipe recipe = new Recipe(activity, 1);
        // -1 counts every author; seven comments at five per page give two pages.
        assertEquals(7, recipe.getCommentsCount(Recipe.COMMENTS_SORT_BY_DATE, -1));
        assertEquals(2, recipe.getCommentsPagesCount(Recipe.COMMENTS_SORT_BY_DATE));
        // Pages are zero-based, so page 1 is the second page with the last two comments.
        assertEquals(2, recipe.loadComments(1, Recipe.COMMENTS_SORT_BY_DATE).size());
        // by usefulness only comments rated above 0 are listed, and counted
        assertEquals(5, recipe.loadComments(0, Recipe.COMMENTS_SORT_BY_RATE).size());
        // The count by usefulness matches the five listed, so the page count agrees: one page.
        assertEquals(5, recipe.getCommentsCount(Recipe.COMMENTS_SORT_BY_RATE, -1));
        assertEquals(1, recipe.getCommentsPagesCount(Recipe.COMMENTS_SORT_BY_RATE));
        // the user's own comment is not counted: cook_anna (101) commented recipe 2
        Recipe two = new Recipe(activity, 2);
        assertEquals(2, two.getCommentsCount(Recipe.COMMENTS_SORT_BY_DATE, -1));
        // Passing user 101 leaves out that user's own comment: 2 becomes 1.
        assertEquals(1, two.getCommentsCount(Recipe.COMMENTS_SORT_BY_DATE, 101));
    }

    @Test
    public void aChangedVoteReplacesTheOldOneAndARepeatedOneIsIgnored() throws Exception {
        openRecipeLoggedIn();
        // Elena's comment, rated 1, the last on the first page by date
        comment(4).findViewById(R.id.imgCommentLike).performClick();
        // A like raises Elena's rating from 1 to 2.
        assertEquals("Елена Волкова 24.12.25: 2", comments().get(4));
        // like taken back, dislike added: 2 - 1 + (-1) = 0
        comment(4).findViewById(R.id.imgCommentDisLike).performClick();
        assertEquals("Елена Волкова 24.12.25: 0", comments().get(4));
        assertEquals(R.drawable.big_dislikef, drawableRes(comment(4).findViewById(R.id.imgCommentDisLike)));
        // Repeating the same dislike keeps 0 and sends nothing.
        comment(4).findViewById(R.id.imgCommentDisLike).performClick();
        assertEquals("Елена Волкова 24.12.25: 0", comments().get(4));
        AppHarness.waitFor("two votes sent", () -> requests("comment_rate") == 2);
        // After two requests arrive, frames() and a second check make sure no late third request
        // follows.
        frames();
        assertEquals(2, requests("comment_rate"));
        List<String> stored = new ArrayList<>();
        for (MyListItem c : new Recipe(activity, 1).loadComments(0, Recipe.COMMENTS_SORT_BY_DATE))
            stored.add(c.getJson().getString("rate") + "/" + c.getJson().getString("myrate"));
        // The stored row keeps the new total 0 and the user's vote -1.
        assertEquals("0/-1", stored.get(4));
        // no longer useful
        sortBy(1);
        // Elena at 0 now leaves the useful list: four comments instead of five.
        assertEquals(4, comments().size());
        assertFalse(comments().toString(), comments().toString().contains("Елена"));
    }

    @Test
    public void aNewCommentAfterADeletedOneTakesTheNextId() throws Exception {
        openRecipeLoggedIn();
        writeMyComment(R.id.addCommentButton, "Первый");
        // The first comment gets 30013, as in the other tests.
        assertEquals(30013, myCommentId());
        view(R.id.imgMyCommentDelete).performClick();
        frames();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        writeMyComment(R.id.addCommentButton, "Второй");
        // After deletion the next comment gets 30014, so the deleted id is not reused.
        assertEquals(30014, myCommentId());
        // The fragment's own Recipe shows the new text too, not only a freshly loaded one.
        assertEquals("Второй", fragment().recipe.getMycomment().optString("comment"));
    }
}
