/*
 * Builds the home tab: a card for one featured recipe and a line with a random fact, which changes
 * on each tap of the chevron. The recipe id comes from the settings_popular_recipe record, falling
 * back to a random recipe when it is not positive. The card is filled from that recipe's JSON and
 * opens RecipeFragment with the same id when tapped. The view is built once and cached in
 * rootView, while onShow, run from both onCreateView and onStart, re-marks the navigation item and
 * tab each time.
 */
package ru.dalnoto.myrecipes_microwave.begin;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.classes.Fact;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Recipe;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.classes.Utility;
import ru.dalnoto.myrecipes_microwave.recipes.RecipeFragment;

public class BeginStartFragment extends MyFragment
{
    private final String CLASS_NAME = "BEGIN_START_FRAGMENT";

    /**
     * Passed to FragmentsManager.setCurFragment in onStart so this fragment is recorded as the
     * current one.
     */
    protected int fragment_idx = FragmentsManager.FRM_BEGIN;
    private Fact fact;
    TextView txtFactDescription;
    /**
     * Comma-separated ids of facts shown since the last reset, growing e.g. "" then "7" then
     * "7,12"; it is passed to getRandomFact on every pick.
     */
    private String showed_fact_ids = "";

    /**
     * Set in onCreateView and read later by the card's click listener, so a tap opens the same
     * recipe the card shows.
     */
    private int recipe_id = 0;

    /**
     * tab_layout_index selects which tab layout onShow uses when it selects the begin tab.
     */
    public BeginStartFragment()
    {
        title_res_id = R.string.tab_home;
        layout_res_id = R.layout.tab_begin_start;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    /**
     * Passes a null activity, so activity has to be set some other way before onShow, which
     * dereferences it.
     */
    public static BeginStartFragment getInstance()
    {
        return getInstance((MainActivity) null);
    }

    public static BeginStartFragment getInstance(MainActivity activity)
    {
        Bundle args = new Bundle();
        BeginStartFragment myFragment = new BeginStartFragment();
        myFragment.setArguments(args);

        myFragment.activity = activity;
        return myFragment;
    }

    /**
     * Sets parent instead of activity; the argument bundle is empty in every overload.
     */
    public static BeginStartFragment getInstance(MyFragment parent)
    {
        Bundle args = new Bundle();
        BeginStartFragment myFragment = new BeginStartFragment();
        myFragment.setArguments(args);

        myFragment.parent = parent;
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before the cached-view check, so navigation and tab selection are refreshed even
        // when rootView is reused.
        onShow();
        if(rootView == null)
        {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            //========================================================[ Вспомогательные объекты ]=======================================
            fact = new Fact(activity);
            //========================================================[ Визуальные элменты ]=============================================
            ImageView imgRecipeImage = (ImageView) rootView.findViewById(R.id.imgRecipeImage);
            TextView txtCommentCount = (TextView) rootView.findViewById(R.id.txtRecipeComentCount);
            TextView txtPopularRicipeTitle = (TextView) rootView.findViewById(R.id.txtPopularRicipeTitle);
            TextView txtRecipeTime = (TextView) rootView.findViewById(R.id.txtRecipeTime);
            TextView txtRecipeIngredients = (TextView) rootView.findViewById(R.id.txtRecipeIngredients);
            TextView txtRecipeCaloric = (TextView) rootView.findViewById(R.id.txtRecipeCaloric);
            txtFactDescription = (TextView) rootView.findViewById(R.id.txtFactDescription);
            ImageView imgChevronRight = (ImageView) rootView.findViewById(R.id.imgChevronRight);
            imgChevronRight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d(CLASS_NAME, "call imgChevronRight.onClick");
                    getNextRandomFact();
                }
            });

            //========================================================[ Загружаем рецепт по popular_recipe, указанной в таблице settings ] ==============
            Settings settings = new Settings(activity);
            String popular_recipe_idx = settings.getRecord("settings_popular_recipe");
            // The setting must be numeric text; parseInt sits outside the try below, so a parse
            // failure is not caught here.
            recipe_id = Integer.parseInt(popular_recipe_idx);
            // A zero or negative id falls back to a random recipe id obtained from Recipe.
            if(recipe_id <= 0)
            {
                recipe_id = new Recipe(activity).getRandomRecipeId();
            }


            //========================================================[ заполним таб Бегин ]=======================================
            Recipe recipe = new Recipe(activity, recipe_id);
            // An exception at any step is printed and the later fields are left as the layout set
            // them, since the remaining steps are skipped.
            try
            {
                String imgUrl = recipe.getJson().optString("imgUrl");

                // Picasso shows the alert drawable while loading and the recipe drawable if the
                // load fails. fit with centerCrop fills the view and crops the overflow.
                Picasso.with(getActivity())
                        .load(imgUrl)
                        .fit().centerCrop()
                        .placeholder(R.drawable.alert)
                        .error(R.drawable.recipe)
                        .into(imgRecipeImage);
                txtCommentCount.setText(Integer.toString(recipe.getCommentsCount(0,0)) );

                String time = Utility.minutesToSring(recipe.getJson().optInt("duration"));
                txtPopularRicipeTitle.setText(recipe.getJson().optString("title"));
                txtRecipeTime.setText(time);
                txtRecipeIngredients.setText(Integer.toString( recipe.getComposition().size() ));
                // The caloric value is shown as its raw string followed by the textKkal label,
                // e.g. 250 then the label.
                txtRecipeCaloric.setText(recipe.getJson().optString("caloric") + " " + getString(R.string.textKkal));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ConstraintLayout incPopularRecipe = (ConstraintLayout) rootView.findViewById(R.id.incPopularRecipe);
            incPopularRecipe.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // changeContentFragment may return null, and then no id is set; otherwise the
                    // recipe chosen in onCreateView is handed over.
                    RecipeFragment recipeForm = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                    if(recipeForm != null)
                    {
                        recipeForm.setRecipeID(recipe_id);
                    }
                }
            });

            //=======================================================[ Покажем первый факт ]===========================
            getNextRandomFact();
        }
        return rootView;
    }

    @Override
    public void onStart()
    {
        Log.d(CLASS_NAME, "call BeginStartFragment.onStart");
        super.onStart();
        // Records this fragment as current before onShow updates navigation.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override public void onShow()
    {
        super.onShow();
        // Needs activity set: it checks the begin item in the drawer menu, then selects the
        // TL_MAIN_BEGIN tab.
        activity.navigationView.getMenu().findItem(R.id.nav_begin).setChecked(true);
        FragmentsManager.getFragmentTablayout(tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_BEGIN).select();
    }

    @Override
    public boolean onBackPressed()
    {
        Log.d(CLASS_NAME, "call BeginStartFragment.onBackPressed");
        // Restores the back stack under this class's simple name, BeginStartFragment, and always
        // returns true.
        FragmentsManager.restoreBackStack(this.getClass().getSimpleName());
        return true;
    }

    /**
     * Calls getRandomFact at most 11 times. An id of zero or more ends the loop at once. A
     * negative id clears the list and retries while attempts is still above zero before its
     * decrement, which allows 10 retries. The text shown comes from fact.getDescr() after the last
     * call, whatever that call returned.
     */
    private void getNextRandomFact()
    {
        Log.d(CLASS_NAME, "call getNextRandomFact");
        int attempts = 10;
        int fact_id;
        do
        {
            // pick a fact not shown yet; when none is left, reset the shown list and retry
            fact_id = fact.getRandomFact(showed_fact_ids);
            if(fact_id < 0) showed_fact_ids = "";
            else showed_fact_ids += (showed_fact_ids.isEmpty() ? "" : ",") + fact_id;
        }
        while(fact_id < 0 && attempts-- > 0);
        txtFactDescription.setText(fact.getDescr());
    }
}
