/*
 * Shows the shopping list in an expandable list driven by three tabs of a shared tab layout: tab 0
 * leaves the screen, tab 1 groups items by ingredient and tab 2 by recipe. onCreateView loads the
 * ingredient grouping through ShoppingListData, hands the list and map to ShoppingListAdapter,
 * expands every group and wires the clear button. changeExpListDataFilter reloads data for a
 * grouping and swaps it into the same adapter. showShoppingListIsEmptyMessage shows either the
 * empty-list message or the clear button, never both.
 */
package ru.dalnoto.myrecipes_microwave.shopping;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Shopping;
import ru.dalnoto.myrecipes_microwave.classes.ShoppingListFilters;

public class ShoppingListFragment extends MyFragment
        implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener,  View.OnClickListener
{
    private final String CLASS_NAME = "SHOPING_LIST_FRAGMENT";

    protected int fragment_idx = FragmentsManager.FRM_SHOPPING;

    /**
     * Set once tab 0 has called onBackPressed, so further selections of tab 0 do not call it
     * again; reset in every onCreateView.
     */
    protected boolean isBackClicked = false;
    /**
     * Kept so the next onCreateView can remove it from the shared tab layout.
     */
    protected TabLayout.OnTabSelectedListener tabSelectedListener;

    ExpandableListView expListView;
    ShoppingListAdapter expListAdapter;
    List<MyListItem> expListTitle;
    HashMap<MyListItem, List<MyListItem>> expListDetail;

    // Конструктор класса
    public ShoppingListFragment() {
        //инициализация вкладки
        title_res_id = R.string.mnu_cart;
        layout_res_id = R.layout.shopping_list;
        tab_layout_index = FragmentsManager.TL_SHOPPING;
    }

    public static ShoppingListFragment getInstance() {
        // The cast picks the MainActivity overload, since a bare null would match both
        // single-argument factories.
        return getInstance((MainActivity) null);
    }

    public static ShoppingListFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        ShoppingListFragment fragment = new ShoppingListFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    public static ShoppingListFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        ShoppingListFragment fragment = new ShoppingListFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        onShow();
        isBackClicked = false;
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        final TabLayout tl = FragmentsManager.getFragmentTablayout(tab_layout_index);
        // The new listener is added only below, so it does not see this selection; the data is
        // loaded by ingredient to match the selected tab.
        tl.getTabAt(1).select();

        // The tab layout is shared, so the listener of an earlier onCreateView is removed before
        // the new one is added.
        tl.removeOnTabSelectedListener(tabSelectedListener);
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("TAB", "onTabSelected tab:" + tab.getText());
                // Position 0 acts as a back button, and isBackClicked stops a second back call.
                if ((tab.getPosition() == 0) && (!isBackClicked)){
                    onBackPressed();
                    isBackClicked = true;
                }
                if (tab.getPosition() == 1){
                    changeExpListDataFilter(ShoppingListFilters.FILTER_BY_INGREDIENTS);
                }
                if (tab.getPosition() == 2){
                    changeExpListDataFilter(ShoppingListFilters.FILTER_BY_RECIPES);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tl.addOnTabSelectedListener(tabSelectedListener);

        expListView = (ExpandableListView) rootView.findViewById(R.id.shoppingExpListView);
        expListDetail = ShoppingListData.loadData(getContext(), ShoppingListFilters.FILTER_BY_INGREDIENTS);
        // Titles follow the map's key order, which ShoppingListData fills by first appearance.
        expListTitle = new ArrayList<MyListItem>(expListDetail.keySet());
        expListAdapter = new ShoppingListAdapter(getActivity(), expListTitle, expListDetail);
        expListAdapter.setParentFragment(this);
        // An empty map shows the message and hides the clear button.
        showShoppingListIsEmptyMessage(expListDetail.isEmpty());
        expListView.setAdapter(expListAdapter);

        // Every group starts expanded.
        int count = expListAdapter.getGroupCount();
        for (int position = 0; position < count; position++) {
            expListView.expandGroup(position);
        }

        expListView.setOnGroupExpandListener(this);
        expListView.setOnGroupCollapseListener(this);
        expListView.setOnChildClickListener(this);

        Button btnClear = (Button) rootView.findViewById(R.id.btnClearShoppingList);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored items, reloads the now empty ingredient grouping into the
                // adapter, shows the empty message and moves the tabs back to the ingredient
                // grouping that was just loaded.
                Shopping shopping = new Shopping(getContext());
                shopping.clearShoppingList();
                changeExpListDataFilter(ShoppingListFilters.FILTER_BY_INGREDIENTS);
                showShoppingListIsEmptyMessage(true);
                tl.getTabAt(1).select();
                Snackbar.make(v, getString(R.string.shoppingCleared), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        return rootView;
    }

    public void showShoppingListIsEmptyMessage(boolean visible) {
        Log.d(CLASS_NAME, "call showShoppingListIsEmptyMessage visible:" + visible);
        // Looks the views up in rootView on each call, so onCreateView must have run first.
        TextView txtResult = (TextView) rootView.findViewById(R.id.txtShoppingListIsEmpty);
        txtResult.setVisibility(visible ? View.VISIBLE : View.GONE);

        Button btnClear = (Button) rootView.findViewById(R.id.btnClearShoppingList);
        btnClear.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void changeExpListDataFilter(int grouping_by){
        // The adapter's list and map are the same objects as this fragment's fields, so clearing
        // them empties the old data everywhere before the fields are reassigned.
        expListAdapter.clearListData();
        expListDetail = ShoppingListData.loadData(getContext(), grouping_by);
        expListTitle = new ArrayList<MyListItem>(expListDetail.keySet());

        expListAdapter.setListData(expListTitle, expListDetail);
        // Redraws the list from the new data, after which every group is expanded again.
        expListAdapter.notifyDataSetChanged();

        int count = expListAdapter.getGroupCount();
        for (int position = 0; position < count; position++) {
            expListView.expandGroup(position);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Log.d("TAB2", "call onChildClick groupPosition:" + groupPosition + " childPosition:" + childPosition);

        // Returning false leaves the click to the list's default handling.
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d("TAB2", "call onGroupCollapse " + groupPosition);

    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d("TAB2", "call onGroupExpand " + groupPosition);
    }

    /**
     * Receives taps on group open icons, which the adapter routes here.
     */
    @Override
    public void onClick(View v) {
        Log.d("TAB2", "call onClick " + v);
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call ShoppingListFragment.onStart");
        super.onStart();
        // Marks this fragment as the current one in FragmentsManager.
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Marks the cart entry as selected in the activity's navigation menu.
        activity.navigationView.getMenu().findItem(R.id.nav_cart).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call ShoppingListFragment.onBackPressed");
        // FragmentsManager restores the back stack keyed by this class's simple name; true reports
        // the press as handled.
        FragmentsManager.restoreBackStack(this.getClass().getSimpleName());
        return true;
    }
}
