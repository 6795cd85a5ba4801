/*
 * Shows recipes from the local view v_recipes, newest dt first, in a RecyclerView: either all of
 * them, or only those whose author_id equals the current user's user_author_id. setRecipesFilter
 * stores the mode and a WHERE fragment in conds, which getDataSet splices into the query. Calling
 * it before onCreateView sets the first load; calling it afterwards requeries and hands the new
 * list to the existing adapter. The view is built once and cached in rootView, so later
 * onCreateView calls only refresh the title and tab layout. Tapping a row passes its recipe_id to
 * the parent fragment's setSelectedRecipe.
 */
package ru.dalnoto.myrecipes_microwave.begin;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.abstracts.MyRecycleViewItemTouchListener;
import ru.dalnoto.myrecipes_microwave.classes.User;
import ru.dalnoto.myrecipes_microwave.classes.Utility;
import ru.dalnoto.myrecipes_microwave.recipes.RecipesRecyclerAdapter;

public class BeginListFragment extends MyFragment
{
    /**
     * Modes accepted by setRecipesFilter; filter_mode starts at -1, which matches neither, so
     * conds stays empty and every recipe is listed until a mode is set.
     */
    public static final int RECIPES_FILTER_ALL = 0;
    public static final int RECIPES_FILTER_MY = 1;

    private final String CLASS_NAME = "BEGIN_LIST_FRAGMENT";

    /**
     * The %s receives conds: an empty conds gives SELECT * FROM v_recipes  ORDER BY dt DESC, while
     * the my-recipes mode for author 5 gives SELECT * FROM v_recipes WHERE author_id=5 ORDER BY dt
     * DESC.
     */
    private final String SQL_SELECT_RECIPES_LIST = "SELECT * FROM v_recipes %s ORDER BY dt DESC";
    private String conds = "";
    private int filter_mode = -1;

    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rows currently shown, indexed by position in the click listener. It stays null until
     * onCreateView first runs, and setRecipesFilter uses that to tell whether a reload is needed;
     * when it does reload, it gives the same list to the adapter.
     */
    private ArrayList<MyListItem> myDataset;

    public RecipesRecyclerAdapter getmAdapter()
    {
        return mAdapter;
    }

    public void setmAdapter(RecipesRecyclerAdapter mAdapter)
    {
        this.mAdapter = mAdapter;
    }

    /**
     * Uses an empty argument bundle and sets parent directly; parent is the fragment that receives
     * setSelectedRecipe when a row is tapped.
     */
    public static BeginListFragment getInstance(MyFragment parent)
    {
        Bundle args = new Bundle();
        BeginListFragment myFragment = new BeginListFragment();
        myFragment.setArguments(args);

        myFragment.parent = parent;
        return myFragment;
    }

    public BeginListFragment()
    {
        // The layout behind rootView must contain the recipeSearchRecyclerView and
        // sliding_pane_layout views that are looked up below.
        layout_res_id = R.layout.tab_begin_recipes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity activity = (MainActivity) getActivity();
        // Title, action bar and tab layout are refreshed on every call, before the cached-view
        // check, so they are restored even when rootView is reused. Any mode other than
        // RECIPES_FILTER_ALL picks the mnu_my_recipes title.
        tabTitle = activity.getString(filter_mode == RECIPES_FILTER_ALL ? R.string.begin_list_title : R.string.mnu_my_recipes);
        changeActionBar(tabTitle);
        onShow();

        // The recycler, adapter and touch listener are created only once; a second call returns
        // the same rootView untouched.
        if(rootView == null)
        {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            ctx = getContext();

            activity.changeTablayout(MainActivity.TABLAYOUT_MAIN);
            // Loads rows with whatever conds holds at this moment, so the filter must already be
            // set for the first load to be filtered.
            myDataset = getDataSet();

            //==============
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recipeSearchRecyclerView);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new RecipesRecyclerAdapter(myDataset);
            mRecyclerView.setAdapter(mAdapter);

            //==============
            mRecyclerView.addOnItemTouchListener
                    (
                            new MyRecycleViewItemTouchListener(getContext()
                                    , mRecyclerView
                                    , new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener()
                            {
                                @Override
                                public void onClick(View view, int position)
                                {
                                    try
                                    {
                                        // getInt throws JSONException when the row has no
                                        // recipe_id; the catch below prints it, and
                                        // setSelectedRecipe is then not called.
                                        JSONObject rec_json = myDataset.get(position).getJson();
                                        Log.d(CLASS_NAME, "call onClick " + (rec_json.getInt("recipe_id")));
                                        Snackbar.make(rootView, "onClick рецепт " + (rec_json.getInt("recipe_id")), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                        parent.setSelectedRecipe(rec_json.getInt("recipe_id"));
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onLongClick(View view, int position)
                                {
                                    Log.d(CLASS_NAME, "call onLongClick " + (myDataset.get(position)));
                                    Snackbar.make(rootView, "onLongClick рецепт " + (myDataset.get(position)), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                }
                            })
                    );
            //==============
        }
        return rootView;
    }

    /**
     * An unknown mode leaves conds as it was. The my-recipes mode reads the user through
     * getContext(), so the fragment must be attached when it is called.
     */
    public void setRecipesFilter(int filter_mode)
    {
        this.filter_mode = filter_mode;
        if(filter_mode == RECIPES_FILTER_ALL)
        {
            conds = "";
        }
        else if(filter_mode == RECIPES_FILTER_MY)
        {
            User curr_user = ((MyApplication) getContext().getApplicationContext()).user;
            try
            {
                // If user_author_id is missing, the JSONException is caught and conds keeps its
                // previous value, so the list stays on the prior filter.
                conds = "WHERE author_id=" + curr_user.getData().getInt("user_author_id");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // The title follows the new mode, as in onCreateView, where the action bar can show it.
        if (activity != null) tabTitle = activity.getString(filter_mode == RECIPES_FILTER_ALL ? R.string.begin_list_title : R.string.mnu_my_recipes);
        changeActionBar(tabTitle);
        // Before onCreateView there is neither dataset nor adapter; the first load in onCreateView
        // then picks up the new conds.
        if(myDataset != null)
        {
            myDataset = getDataSet();
            mAdapter.setmDataset(myDataset);
            mAdapter.updateAdapterData();
        }
    }

    /**
     * Reopens the application's database, stored in db, and turns each row into a MyListItem
     * holding that row as JSON, preserving the dt-descending order. An empty result gives an empty
     * list: moveToFirst on an empty cursor leaves it after the last row, so the loop is skipped.
     */
    public ArrayList<MyListItem> getDataSet()
    {
        ArrayList<MyListItem> results = new ArrayList<MyListItem>();
        Cursor cursor;

        String sql = String.format(SQL_SELECT_RECIPES_LIST, conds);

        db = ((MyApplication) getContext().getApplicationContext()).dbo.reopenDataBase();
        cursor = db.rawQuery(sql, null);

        cursor.getCount();
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            do
            {
                MyListItem item = new MyListItem();
                item.setJson(Utility.cursorToJSONObject(cursor));
                results.add(item);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        return results;
    }

    /**
     * Does nothing until the view exists; otherwise it shows or hides sliding_pane_layout.
     */
    public void activateSearchPane(boolean isActivate)
    {
        if(rootView != null)
        {
            View sliding_pane_layout;
            sliding_pane_layout = rootView.findViewById(R.id.sliding_pane_layout);
            sliding_pane_layout.setVisibility(isActivate?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Requires the hosting context to be MainActivity; it switches to the main tab layout and
     * reapplies the current tabTitle.
     */
    @Override public void onShow()
    {
        MainActivity parent = (MainActivity) this.getContext();
        parent.changeTablayout(MainActivity.TABLAYOUT_MAIN);
        changeActionBar(tabTitle);
    }

}
