/*
 * Shows menus as an expandable list and opens the recipes screen filtered by the chosen menu. On
 * first view creation it loads the menu map from MenusListData, copies its keys into the group
 * list, and hands both, plus itself, to MenusListAdapter. The adapter and this fragment share
 * those two structures, so the positions the list reports index the same data. Taps on a childless
 * group, on a child row or on a group's open icon all lead to openMenuRecipes. onStart and onShow
 * keep the drawer item and the main tab row in step with this screen.
 */
package ru.dalnoto.myrecipes_microwave.menus;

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

public class MenusListFragment extends MyFragment
        implements  ExpandableListView.OnGroupExpandListener,
                    ExpandableListView.OnGroupCollapseListener,
                    ExpandableListView.OnChildClickListener,
                    View.OnClickListener
{
    private final String CLASS_NAME = "MENUS_LIST_FRAGMENT";

    MenusListAdapter expListAdapter;
    ExpandableListView expListView;
    List<MyListItem> expListTitle;
    HashMap<MyListItem, List<MyListItem>> expListDetail;


    /**
     * Index that this screen registers with FragmentsManager on each start.
     */
    protected int fragment_idx = FragmentsManager.FRM_MENUS;

    public MenusListFragment() {
        this.title_res_id = R.string.tab_menu;
        this.layout_res_id = R.layout.tab_cats_list;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static MenusListFragment getInstance() {
        // Delegates with no activity reference. Each of the other overloads sets either the
        // activity or the parent fragment, never both.
        return getInstance((MainActivity) null);
    }
    public static MenusListFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        MenusListFragment fragment = new MenusListFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }
    public static MenusListFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        MenusListFragment fragment = new MenusListFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyFragment.Log.d(CLASS_NAME, "call onCreateView rootView:" + rootView);
        // onShow runs on every view creation, before the cached rootView check, so the drawer and
        // tab selection are refreshed even when the old view is reused.
        onShow();
        // The list is built only once. A later call returns the same rootView with its existing
        // adapter and data, so the menu rows are not reloaded.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            expListView = (ExpandableListView) rootView.findViewById(R.id.expListView);
            expListDetail = MenusListData.loadData(getContext());
            // Group order follows the key order of the LinkedHashMap returned by loadData, which
            // is the query order.
            expListTitle = new ArrayList<MyListItem>(expListDetail.keySet());
            expListAdapter = new MenusListAdapter(getActivity(), expListTitle, expListDetail);
            // Must come before setAdapter so that group rows get this fragment as their icon click
            // handler.
            expListAdapter.setParentFragment(this);
            expListView.setAdapter(expListAdapter);
            expListView.setOnGroupExpandListener(this);
            expListView.setOnGroupCollapseListener(this);
            expListView.setOnChildClickListener(this);
        }
        return rootView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        MyFragment.Log.d(CLASS_NAME, "call onChildClick groupPosition:"+groupPosition+" childPosition:"+childPosition);
        MyListItem listItem = expListDetail.get(expListTitle.get(groupPosition)).get(childPosition);
        openMenuRecipes(listItem.getId());
        // Returns false, so the click is not reported as consumed.
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        MyFragment.Log.d(CLASS_NAME, "call onGroupCollapse " + groupPosition);
        MyListItem listItem = expListTitle.get(groupPosition);
        // A group with no children of its own opens its recipes. Tapping a group toggles it, and
        // both the collapse and expand handlers do this, so every tap on such a group navigates.
        if (listItem.getChildsCount()<=0)
            openMenuRecipes(listItem.getId());
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        MyFragment.Log.d(CLASS_NAME, "call onGroupExpand " + groupPosition);
        MyListItem listItem = expListTitle.get(groupPosition);
        if (listItem.getChildsCount()<=0)
            openMenuRecipes(listItem.getId());
    }

    @Override
    public void onClick(View view) {
        MyFragment.Log.d(CLASS_NAME, "call onClick " + view);
        MyListItem listItem = (MyListItem)view.getTag();
        // The tag was set to the group item in MenusListAdapter.getGroupView.
        openMenuRecipes(listItem.getId());
    }

    private void openMenuRecipes(int id) {
        MyFragment.Log.d(CLASS_NAME, "call openMenuRecipes "+id);
        try {
            // The cast expects FRM_RECIPES to yield a RecipesListFragment. Any exception here,
            // from the cast or elsewhere, is printed and swallowed, so the menu screen stays in
            // place.
            RecipesListFragment frg = (RecipesListFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPES);
            // Passes MENU_LIST and the menu id to setDataSet.
            frg.setDataSet(RecipesListFragment.MENU_LIST, id);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        MyFragment.Log.d(CLASS_NAME, "call CategoriesListFragment.onStart");
        super.onStart();
        // Registers this screen as current before onShow updates the drawer and the tab.
        FragmentsManager.setCurFragment(this.fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_menu).setChecked(true);
        // Selects the menus tab in the main tab row, since tab_layout_index is TL_MAIN from the
        // constructor.
        FragmentsManager.getFragmentTablayout(this.tab_layout_index).getTabAt(FragmentsManager.TL_MAIN_MENUS).select();
    }

    @Override
    public boolean onBackPressed() {
        MyFragment.Log.d(CLASS_NAME, "call CategoriesListFragment.onBackPressed");
        // Restores the back stack by this class's simple name, MenusListFragment. Returning true
        // marks the back press as handled.
        FragmentsManager.restoreBackStack(getClass().getSimpleName());
        return true;
    }

}
