/*
 * Shows the category tree and, when a category is chosen, switches the content to the recipe list
 * for that category. The view is built once and kept in rootView, so loading the data and wiring
 * the adapter and listeners happen only on the first onCreateView. A child opens on click. A root
 * with no children opens when it is expanded or collapsed. Any root opens through the icon on its
 * row, which reaches onClick. onShow checks the categories menu item and selects the categories
 * tab whenever the view is requested and whenever the fragment starts.
 */
package ru.dalnoto.myrecipes_microwave.categories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.recipes.RecipesListFragment;

public class CategoriesListFragment extends MyFragment implements
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener,
        View.OnClickListener
{

    private final String CLASS_NAME = "CATS_LIST_FRAGMENT";

    CategoriesListAdapter expListAdapter;
    ExpandableListView expListView;
    List<MyListItem> expListTitle;
    HashMap<MyListItem, List<MyListItem>> expListDetail;

    /**
     * This index is passed to FragmentsManager.setCurFragment in onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_CATEGORIES;

    public CategoriesListFragment() {
        super();
        title_res_id = R.string.tab_categories;
        layout_res_id = R.layout.tab_cats_list;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static CategoriesListFragment getInstance() {
        // The cast picks the MainActivity overload, because a bare null would match both
        // reference-typed overloads and not compile.
        return getInstance((MainActivity) null);
    }

    public static CategoriesListFragment getInstance(final MainActivity activity) {
        Bundle args = new Bundle();
        CategoriesListFragment f = new CategoriesListFragment();
        f.setArguments(args);
        f.activity = activity;
        return f;
    }
    public static CategoriesListFragment getInstance(final MyFragment parent) {
        Bundle args = new Bundle();
        CategoriesListFragment f = new CategoriesListFragment();
        f.setArguments(args);
        f.parent = parent;
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("CATS_LIST_FRAGMENT", "call onCreateView rootView:"+rootView);

        // onShow runs before the cached-view check, so the menu and tab are marked even when the
        // existing rootView is returned.
        onShow();

        // The view is kept on the instance, so the database is queried only on the first call.
        if (rootView == null) {
            rootView = super.onCreateView(inflater,container,savedInstanceState);
            expListView = (ExpandableListView) rootView.findViewById(R.id.expListView);

            expListDetail = CategoriesListData.loadData(getContext());
            // The titles are copied in the map's insertion order, which is the root query order,
            // so group positions match the adapter's lookups.
            expListTitle = new ArrayList(expListDetail.keySet());
            expListAdapter = new CategoriesListAdapter(getActivity(), expListTitle, expListDetail);
            expListAdapter.setParentFragment(this);
            expListView.setAdapter(expListAdapter);
            expListView.setOnGroupExpandListener(this);
            expListView.setOnGroupCollapseListener(this);
            expListView.setOnChildClickListener(this);
        }
        return rootView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        Log.d("CATS_LIST_FRAGMENT", "call onChildClick groupPosition:"+groupPosition+" childPosition:"+childPosition);
        // The child is resolved from its positions the same way the adapter does. Returning false
        // leaves the click unconsumed.
        openCategoryRecipes(expListDetail.get(expListTitle.get(groupPosition)).get(childPosition).getId());
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d("CATS_LIST_FRAGMENT", "call onGroupCollapse "+groupPosition);
        MyListItem item = expListTitle.get(groupPosition);
        // A childless group acts as a leaf category, so expanding or collapsing it opens its
        // recipes. onGroupExpand below applies the same rule.
        if (item.getChildsCount()<=0) {
            openCategoryRecipes(item.getId());
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d("CATS_LIST_FRAGMENT", "call onGroupExpand "+groupPosition);
        MyListItem item = expListTitle.get(groupPosition);
        if (item.getChildsCount()<=0) {
            openCategoryRecipes(item.getId());
        }
    }

    @Override
    public void onClick(View view) {
        Log.d("CATS_LIST_FRAGMENT", "call onClick "+view);
        MyListItem item;
        item = (MyListItem) view.getTag();
        // The tag is the group item attached by the adapter in getGroupView.
        openCategoryRecipes(item.getId());

    }

    private void openCategoryRecipes(int category_id) {
        Log.d("CATS_LIST_FRAGMENT", "call openCategoryRecipes "+category_id);
        try {
            // Switches the content to the recipes fragment, then tells it to show this category's
            // recipes. Any exception, such as a failed cast, is printed and swallowed.
            RecipesListFragment recipesListFragment = (RecipesListFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPES);
            recipesListFragment.setDataSet(RecipesListFragment.CATS_LIST, category_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onStart() {
        Log.d("CATS_LIST_FRAGMENT", "call CategoriesListFragment.onStart");
        super.onStart();
        // Records this fragment as current before onShow updates the menu and tab.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_categories).setChecked(true);
        FragmentsManager.getFragmentTablayout(tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_CATS).select();
    }

    @Override
    public boolean onBackPressed() {
        Log.d("CATS_LIST_FRAGMENT", "call CategoriesListFragment.onBackPressed");
        FragmentsManager.restoreBackStack( getClass().getSimpleName() );
        // Returns true after asking FragmentsManager to restore the back stack keyed by this
        // class's simple name.
        return true;
    }
}
