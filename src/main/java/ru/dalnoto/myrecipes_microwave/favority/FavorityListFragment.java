/*
 * Shows the favorite recipes as a list: rows come from the database view v_favorites in ascending
 * sort order, and each row becomes a MyListItem holding that row as a JSON object. onCreateView
 * loads the rows through setDataSet and getDataSet, toggles the empty-list text, and then hands
 * the same list to a RecipesRecyclerAdapter. A tap reads recipe_id from the tapped item's JSON and
 * opens the recipe screen with that id. onStart and onShow mark this screen as current, check its
 * navigation menu item and select its tab. Back press restores the back stack keyed by the class's
 * simple name.
 */
package ru.dalnoto.myrecipes_microwave.favority;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.abstracts.MyRecycleViewItemTouchListener;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Utility;
import ru.dalnoto.myrecipes_microwave.recipes.RecipeFragment;
import ru.dalnoto.myrecipes_microwave.recipes.RecipesRecyclerAdapter;

public class FavorityListFragment extends MyFragment {

    private final String CLASS_NAME = "FAVORITY_LIST_FRAGMENT";
    /**
     * Shared by the adapter and the touch listener: click positions index straight into this list,
     * so it must match what the adapter shows.
     */
    private ArrayList<MyListItem> myDataset;

    /**
     * Reported to FragmentsManager.setCurFragment in onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_FAVORITY;

    private final String SQL_SELECT_FAVORITY_RECIPES = "SELECT * FROM v_favorites ORDER BY sort ASC";

    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public RecipesRecyclerAdapter getmAdapter() {
        return mAdapter;
    }

    public void setmAdapter(RecipesRecyclerAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    /**
     * Resource ids and the tab layout index here are fields read by the MyFragment base;
     * tab_layout_index also picks the tab layout in onShow.
     */
    public FavorityListFragment() {
        title_res_id = R.string.mnu_favority;
        layout_res_id = R.layout.tab_fav_recipes;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    /**
     * The cast to MainActivity selects the overload below, so the instance is built with a null
     * activity.
     */
    public static FavorityListFragment getInstance() {
        return getInstance((MainActivity)null);
    }

    /**
     * Arguments are an empty Bundle; the activity is stored directly on the instance field.
     */
    public static FavorityListFragment getInstance (MainActivity activity) {
        Bundle bundle = new Bundle();
        FavorityListFragment f = new FavorityListFragment();
        f.setArguments(bundle);
        f.activity = activity;
        return f;
    }

    /**
     * Sets only parent and leaves activity unassigned.
     */
    public static FavorityListFragment getInstance (MyFragment parent) {
        Bundle bundle = new Bundle();
        FavorityListFragment f = new FavorityListFragment();
        f.setArguments(bundle);
        f.parent = parent;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(CLASS_NAME, "call onCreateView inflater:" + inflater + " container:" + container + " rootView:" + rootView);
        // Runs before the view exists, so the menu item and tab are selected on every view
        // creation as well as in onStart.
        onShow();
        // rootView is rebuilt on every call (MyFragment would hand back the one it keeps), so the
        // recycler view, its single touch listener and the empty-state text are set up anew.
        rootView = null;
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recipesFavRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Must come before checkFavorityIsEmpty, which reads myDataset.size(). On the first call
        // mAdapter is still null, so only myDataset is filled.
        setDataSet();
        checkFavorityIsEmpty();

        mAdapter = new RecipesRecyclerAdapter(myDataset);
        mRecyclerView.setAdapter(mAdapter);

        // Positions from this listener are used directly as indexes into myDataset.
        mRecyclerView.addOnItemTouchListener(new MyRecycleViewItemTouchListener(getActivity(), mRecyclerView, new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    MyListItem item = myDataset.get(position);
                    JSONObject json_recipe = item.getJson();
                    // getInt throws JSONException when the row has no recipe_id. The catch below
                    // only prints it, so no recipe screen opens.
                    Log.d(CLASS_NAME, "call onClick " + json_recipe.getInt("recipe_id"));

                    ((RecipeFragment)FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE)).setRecipeID(json_recipe.getInt("recipe_id"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // Long press only logs the item; no action follows.
                MyListItem item = myDataset.get(position);
                Log.d(CLASS_NAME, "call onLongClick " + item);
            }
        }));

        return rootView;
    }

    /**
     * Needs rootView and myDataset to be set already. Zero items shows the text; one or more hides
     * it.
     */
    public void checkFavorityIsEmpty() {
        TextView txtFavorityIsEmpty = (TextView) rootView.findViewById(R.id.txtFavorityIsEmpty);
        txtFavorityIsEmpty.setVisibility(myDataset.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads from the database and pushes the new list into an existing adapter. It does not
     * refresh the empty-list text.
     */
    public void setDataSet() {
        myDataset = getDataSet();
        if (mAdapter != null) {
            mAdapter.setmDataset(myDataset);
        }
    }

    /**
     * Reopens the database through the application's dbo on every call and stores the handle in
     * the shared db field.
     */
    public ArrayList<MyListItem> getDataSet() {
        ArrayList<MyListItem> items = new ArrayList<>();

        db = ((MyApplication)getActivity().getApplicationContext()).dbo.reopenDataBase();

        Cursor cursor = db.rawQuery(SQL_SELECT_FAVORITY_RECIPES, null);

        cursor.getCount();
        // On an empty result moveToFirst leaves the cursor after the last row, so the isAfterLast
        // check skips the loop and an empty list is returned.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // Each row is converted by Utility.cursorToJSONObject, and the loop ends when
            // moveToNext returns false. For example, three rows give three items in sort order.
            do {
                MyListItem myListItem = new MyListItem();
                myListItem.setJson(Utility.cursorToJSONObject(cursor));
                items.add(myListItem);
            } while (cursor.moveToNext());
        }
        // Only the cursor is closed; the db handle stays open.
        cursor.close();

        return items;
    }

    @Override
    public void onStart() {

        Log.d(CLASS_NAME, "call FavorityListFragment.onStart");

        super.onStart();

        // Marks this screen as current before onShow updates the menu and tab.
        FragmentsManager.setCurFragment(fragment_idx);

        onShow();
    }

    /**
     * Dereferences activity, so it needs an instance that was given a MainActivity.
     */
    public void onShow() {
        super.onShow();

        activity.navigationView.getMenu().findItem(R.id.nav_favority).setChecked(true);
        FragmentsManager.getFragmentTablayout(tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_FAVORITY).select();
    }

    /**
     * Always returns true after restoring the back stack.
     */
    public boolean onBackPressed() {

        Log.d(CLASS_NAME, "call FavorityListFragment.onBackPressed");

        FragmentsManager.restoreBackStack(getClass().getSimpleName());

        return true;
    }

}
