/*
 * Drives the recipe search screen: a panel that slides in, a tree of filter checkboxes, a row of
 * removable filter buttons and a RecyclerView of matching recipes. A checkbox tap goes to onClick,
 * which updates the item's checked state, the parent counters (setSelectedCountOnParent,
 * checkListItems, checkForFullParent), the shared flags, the catsFilter and ingredientsFilter maps
 * and filterButtons. setRecipesFilter then rebuilds the SQL condition from all of that state, and
 * getDataSet runs the query and updates the result count. Typing in the action-bar SearchView
 * reruns the same path. setRecipesFilter uses mAdapter, so it can only run after onCreateView has
 * built the views.
 */
package ru.dalnoto.myrecipes_microwave.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.abstracts.MyRecycleViewItemTouchListener;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.OnSwipeTouchListener;
import ru.dalnoto.myrecipes_microwave.classes.Utility;
import ru.dalnoto.myrecipes_microwave.recipes.RecipeFragment;
import ru.dalnoto.myrecipes_microwave.recipes.RecipesRecyclerAdapter;

/**
 * A single fragment instance keeps its root view and all filter state for as long as it lives, and
 * it is registered as the listener for the expandable filter list.
 */
public class SearchFragment extends MyFragment
        implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        View.OnClickListener {
    /**
     * Log tag used by every log call in this class.
     */
    private final String CLASS_NAME = "SEARCH_FRAGMENT";

    public static final int RECIPES_FILTER_ALL = 0,
            RECIPES_FILTER_MY = 1,
            RECIPES_FILTER_NAME = 2;
    /**
     * The %s receives conds: either empty, which selects every recipe, or a "WHERE 0 OR ..."
     * clause. Rows come newest first by dt.
     */
    private final String SQL_SELECT_RECIPES_LIST =
            "SELECT * " +
                    "FROM v_recipes " +
                    "%s " +
                    "ORDER BY dt DESC";
    /**
     * Rebuilt from nothing on each setRecipesFilter call and read by getDataSet, so a query always
     * reflects the state at the last rebuild.
     */
    private String conds = "";

    private int filter_mode = -1;

    /**
     * The raw search box text. setRecipesFilter splits it into words, each one a separate title
     * match.
     */
    private String textNameFilter = "";
    /**
     * Both flags mirror a checkbox. isMyRecipesFilter also tells getDataSet whether to bind the
     * single ? parameter that setRecipesFilter adds for it.
     */
    private boolean isFavorityFilter = false;
    private boolean isMyRecipesFilter = false;
    /**
     * Used as sets: the key is the selected item and the value is always 1. Only the keys' ids
     * reach the SQL.
     */
    private HashMap<MyListItem, Integer> catsFilter = new HashMap<MyListItem, Integer>(),
            ingredientsFilter = new HashMap<MyListItem, Integer>();

    /**
     * One button view per active filter item, kept in step with the views inside lnFiltersButtons.
     * Its size decides whether the clear-all icon shows.
     */
    private HashMap<MyListItem, RelativeLayout> filterButtons = new HashMap<>();

    /**
     * Rows of the last query. Click handlers index it by adapter position, so setRecipesFilter
     * swaps it in together with the adapter's data.
     */
    private ArrayList<MyListItem> myDataset;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecipesRecyclerAdapter mAdapter;
    private SearchListAdapter expListAdapter;
    private ExpandableListView elvSearchFilters;
    /**
     * Top-level groups, built from the keys of expListDetail, which maps each group to its child
     * items.
     */
    private List<MyListItem> expListTitle;
    private HashMap<MyListItem, List<MyListItem>> expListDetail;

    private TextView txtSearchResCount;
    private ImageView imgClearAllFilters;

    private ConstraintLayout clSearchPane;
    private View lnSearchPanel,
            txtEmptySpace;

    private SearchView mSearchView;

    public static SearchFragment getInstance() { return getInstance((MainActivity) null); }

    /**
     * Keeps the hosting activity in the field inherited from MyFragment, where onCreateOptionsMenu
     * and the swipe listeners read it.
     */
    public static SearchFragment getInstance(MainActivity activity) {
        Bundle bundle = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(bundle);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Stores a parent fragment instead of an activity, so the activity field stays unset on this
     * path.
     */
    public static SearchFragment getInstance(MyFragment parentFragment) {
        Bundle bundle = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(bundle);
        fragment.parent = parentFragment;
        return fragment;
    }

    /**
     * setHasOptionsMenu makes the framework call onCreateOptionsMenu, where the search box gets
     * wired.
     */
    public SearchFragment() {
        super();
        this.title_res_id = R.string.mnu_cart;
        this.layout_res_id = R.layout.search_panel;
        this.tab_layout_index = FragmentsManager.TL_NONE;
        setHasOptionsMenu(true);
    }

    /**
     * Expands the search action and requests focus, then hides the soft keyboard and clears focus,
     * so the box opens without the keyboard popping up. Every keystroke and every submit stores
     * the text and reruns the query on the calling thread. Returning false leaves the SearchView's
     * default handling in place.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(CLASS_NAME,"call onCreateOptionsMenu");
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.expandActionView ();
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setFocusable(true);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        mSearchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(CLASS_NAME,"onQueryTextSubmit " + query);
                textNameFilter = query;
                setRecipesFilter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(CLASS_NAME,"onQueryTextChange " + newText);
                textNameFilter = newText;
                setRecipesFilter();
                return false;
            }
        });
        mSearchView.clearFocus();
    }

    /**
     * Views and listeners are built only while rootView is null. Later calls reuse the cached
     * view, so state such as checked filters and buttons survives the fragment being shown again.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        onShow();
        isBackClicked = false;
        if (rootView == null) { // генерируем фрагмент только первый раз
            rootView = super.onCreateView(inflater, parent, savedInstanceState);

            txtSearchResCount = rootView.findViewById(R.id.txtSearchResCount);

            imgClearAllFilters = rootView.findViewById(R.id.imgClearAllFilters);
            imgClearAllFilters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(CLASS_NAME, "call imgClearAllFilters.onClick");
                    // Works on a copy because callOnClick and removeFilterButton remove entries
                    // from filterButtons. Changing the live HashMap while looping over it would
                    // throw ConcurrentModificationException.
                    HashMap<MyListItem, RelativeLayout> tmpFilterButtons = (HashMap)filterButtons.clone();
                    for(Map.Entry<MyListItem, RelativeLayout> entry : tmpFilterButtons.entrySet()) {
                        final MyListItem item = entry.getKey();
                        // Clicking the checkbox runs the same path as a user tap, so flags,
                        // counters and the SQL filter are all updated, not only the button row.
                        // An item whose checkbox was never shown goes through its button's
                        // delete icon.
                        if (item.getCheckedImage() != null) {
                            item.getCheckedImage().callOnClick();
                            removeFilterButton(item);
                        } else {
                            entry.getValue().findViewById(R.id.imgFilterDelete).callOnClick();
                        }
                    }
                }
            });

            clSearchPane = rootView.findViewById(R.id.clSearchPane);
            lnSearchPanel = rootView.findViewById(R.id.lnSearchPanel);
            // The listener only logs. It exists so the panel is clickable and takes taps on it
            // itself.
            lnSearchPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(CLASS_NAME, "call lnSearchPanel.onClick");
                }
            });
            lnSearchPanel.setVisibility(View.VISIBLE);
            txtEmptySpace = rootView.findViewById(R.id.txtEmptySpace);

                // A tap on the empty area slides the panel out of view.
                txtEmptySpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(CLASS_NAME, "call txtEmptySpace.onClick");
                    hidePanel(true);
                }
            });

            txtEmptySpace.setVisibility(txtEmptySpace.VISIBLE);

            elvSearchFilters = (ExpandableListView) rootView.findViewById(R.id.elvSearchFilters);
            // A right swipe over the filters hides the panel. A left swipe over the results brings
            // it back.
            elvSearchFilters.setOnTouchListener(new OnSwipeTouchListener(activity) {
                @Override
                public void onSwipeRight() {
                    Log.d(CLASS_NAME,"call onSwipeRight");
                    hidePanel(true);
                }
            });

            // Group order on screen follows the key order of the map returned by loadData.
            expListDetail = SearchListData.loadData(getContext());
            expListTitle = new ArrayList(expListDetail.keySet());
            expListAdapter = new SearchListAdapter(getActivity(), expListTitle, expListDetail);
            expListAdapter.setParentFragment(this);
            expListAdapter.setParentExpandableListView(elvSearchFilters);

            elvSearchFilters.setAdapter(expListAdapter);
            elvSearchFilters.setOnGroupExpandListener(this);
            elvSearchFilters.setOnGroupCollapseListener(this);
            elvSearchFilters.setOnGroupClickListener(this);

            elvSearchFilters.setOnChildClickListener(this);

            // The first query runs with conds still empty, so every recipe is listed and the count
            // is shown.
            myDataset = getDataSet();
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recipeSearchRecyclerView);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mRecyclerView.setOnTouchListener(new OnSwipeTouchListener(activity) {
                @Override
                public void onSwipeLeft() {
                    Log.d(CLASS_NAME,"call onSwipeLeft");
                    hidePanel(false);
                }
            });

            mAdapter = new RecipesRecyclerAdapter(myDataset);
            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.addOnItemTouchListener(new MyRecycleViewItemTouchListener(getContext(), mRecyclerView, new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    try {
                        JSONObject jsonItem = myDataset.get(position).getJson();
                        // The recipe_id column of the tapped row selects the recipe the opened
                        // RecipeFragment shows.
                        Log.d(CLASS_NAME,"call mRecyclerView.onClick " + jsonItem.getInt("recipe_id"));
                        // The index FRM_RECIPE is passed to FragmentsManager, and the result is cast to
                        // RecipeFragment, so it must stay the recipe fragment's index.
                        RecipeFragment fragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                        fragment.setRecipeID(jsonItem.getInt("recipe_id"));
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                    // A long press only shows a snackbar naming the row, with an action that has
                    // no handler.
                    Log.d(CLASS_NAME,"call mRecyclerView.onLongClick " + myDataset.get(position));
                    Snackbar.make(rootView, "onLongClick рецепт " + myDataset.get(position), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }));

        }
        // If the panel was left hidden, coming back slides it in again.
        if (lnSearchPanel.getVisibility() != View.VISIBLE) {
            hidePanel(false);
        }
        return rootView;
    }

    /**
     * The null check lets the count be set before the view has been inflated.
     */
    public void showResultsCount(int cnt) {
        Log.d(CLASS_NAME,"call showResultsCount " + cnt);
        if (txtSearchResCount != null) {
            txtSearchResCount.setText("" + cnt);
        }
    }

    private void showClearAllFiltersButton() {
        Log.d(CLASS_NAME,"call showClearAllFiltersButton");
        if (filterButtons.size() > 0) {
            imgClearAllFilters.setVisibility(View.VISIBLE);
        } else {
            imgClearAllFilters.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one removable button for the item and tags its root with the item, so the delete
     * handler can find the item again from the view tree.
     */
    public void addFilterButton(final MyListItem item) {
        Log.d(CLASS_NAME,"call addFilterButton item:" + item.getTitle());
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        LinearLayout  lnFiltersButtons = rootView.findViewById(R.id.lnFiltersButtons);
        RelativeLayout rlFilterButtonPanel = (RelativeLayout) li.inflate(R.layout.search_filter_button, null);
        rlFilterButtonPanel.setTag(item);
        filterButtons.put(item, rlFilterButtonPanel);
        String btnTitle = item.getTitle();
        TextView txtButtonTitle = rlFilterButtonPanel.findViewById(R.id.txtButtonTitle);
        txtButtonTitle.setText(btnTitle);
        ImageView imgDelFilter = rlFilterButtonPanel.findViewById(R.id.imgFilterDelete);
        imgDelFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete icon sits two levels below the button's root layout, which carries
                // the item tag. This relies on the nesting in search_filter_button.
                View parent = (View)((View)view.getParent()).getParent();
                Log.d(CLASS_NAME, "call imgFilterDelete.onClick "
                                        + ((TextView)((View)view.getParent()).findViewById(R.id.txtButtonTitle)).getText()
                );
                final MyListItem item = (MyListItem)parent.getTag();
                ImageView imgFilter = item.getCheckedImage();
                // If the item's checkbox is on screen, clicking it runs the full toggle. Without
                // that image, state, flags and parent counters are reset by hand, the button goes
                // and the list is redrawn and queried again.
                if (imgFilter != null) {
                    // The button is removed first. The click then unchecks the item, and the
                    // removeFilterButton inside onClick finds no entry, which that method
                    // tolerates.
                    removeFilterButton(item);
                    imgFilter.callOnClick();
                } else {
                    item.setChecked(false);
                    if (item.getType() == SearchListData.FILTER_FAVORITY) isFavorityFilter = false;
                    if (item.getType() == SearchListData.FILTER_MY_RECIPES) isMyRecipesFilter = false;
                    setSelectedCountOnParent(item, -1, false);
                    removeFilterButton(item);
                    expListAdapter.notifyDataSetChanged();
                    setRecipesFilter();
                }
            }
        });

        lnFiltersButtons.addView(rlFilterButtonPanel);
        this.showClearAllFiltersButton();
    }

    /**
     * Safe on items without a button: it detaches the view only if one is found, then drops the
     * key and refreshes the clear-all icon.
     */
    public void removeFilterButton(final MyListItem item) {
        Log.d(CLASS_NAME,"call removeFilterButton item:" + item.getTitle());
        RelativeLayout rlFilterButtonPanel = filterButtons.get(item);
        if (rlFilterButtonPanel != null) {
            LinearLayout  lnFiltersButtons = rootView.findViewById(R.id.lnFiltersButtons);
            lnFiltersButtons.removeView(rlFilterButtonPanel);
        }
        filterButtons.remove(item);
        this.showClearAllFiltersButton();
    }

    /**
     * hide=true slides clSearchPane from 0 to 90% of the parent's width over 500 ms, then sets the
     * panel and empty space to GONE. hide=false makes them visible first, so they can be seen
     * while sliding back from 90% to 0. setFillAfter keeps the pane at its end position once the
     * animation ends.
     */
    public void hidePanel(final boolean hide) {
        Log.d(CLASS_NAME,"call hidePanel flag:" + hide);
        if (!hide) {
            lnSearchPanel.setVisibility(View.VISIBLE);
            txtEmptySpace.setVisibility(View.VISIBLE);
        }
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, hide ? 0.0f : 0.9f, // fromXDelta
                Animation.RELATIVE_TO_PARENT, hide ? 0.9f : 0.0f, // toXDelta
                Animation.RELATIVE_TO_SELF, 0, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0// toYDelta
        );
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hide) {
                    lnSearchPanel.setVisibility(View.GONE);
                    txtEmptySpace.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animation.setDuration(500);

        animation.setFillAfter( true );
        clSearchPane.startAnimation(animation);

    }

    /**
     * Every part starts with OR and the clause opens with "WHERE 0", so a recipe is listed when
     * any one active filter matches. Example: favorites on and text "soup" give "WHERE 0 OR fav=1
     * OR title_lower LIKE '%soup%'". With nothing active, conds stays empty and all recipes come
     * back.
     */
    public void setRecipesFilter() {
        Log.d(CLASS_NAME,"call setRecipesFilter filter_mode:" + filter_mode);
        conds = "";
        if (isFavorityFilter) {
            conds += "OR fav=1";
        }
        if (isMyRecipesFilter) {
            // the author id of the user logged in is bound in getDataSet
            conds += " OR author_id=?";
        }
        if (!textNameFilter.isEmpty()) {
            String[] strs = Utility.prepareForSearch(textNameFilter).split(" ");
            for (int i = 0; i < strs.length; i++) {
                // quotes are doubled so the search text stays inside the SQL literal
                conds += " OR title_lower LIKE '%" + strs[i].replace("'", "''") + "%'";
            }
        }
        // cats holds a comma-separated list of ids. Putting a comma before and after both sides
        // makes the match exact. Example: cats "3,15" becomes ",3,15,", which matches '%,15,%' but
        // not '%,5,%'.
        if (catsFilter.size() > 0) {
            String conds2 = "";
            Iterator it = catsFilter.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                MyListItem key = (MyListItem) pair.getKey();
                conds2 += "','||cats||',' LIKE '%," + key.getId() + ",%'";
                if (it.hasNext()) conds2 += " OR ";
            }
            conds += " OR (" + conds2 + ")";
        }
        // The same comma-wrapped exact-id match, run against the components column for the chosen
        // ingredients.
        if (ingredientsFilter.size() > 0) {
            String conds2 = "";
            Iterator it = ingredientsFilter.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                MyListItem key = (MyListItem) pair.getKey();
                conds2 += "','||components||',' LIKE '%," + key.getId() + ",%'";
                if (it.hasNext()) conds2 += " OR ";
            }
            conds += " OR (" + conds2 + ")";
        }
        Log.d(CLASS_NAME,"conds: " + conds);
        if (!conds.isEmpty()) {
            conds = "WHERE 0 " + conds;
        }
        // Requery, then hand the new rows to the adapter so positions in myDataset match what is
        // on screen.
        myDataset = getDataSet();
        mAdapter.setmDataset(myDataset);
        mAdapter.updateAdapterData();
    }

    /**
     * Formats conds into the template and reopens the database through the application object. The
     * user's author id is bound only when isMyRecipesFilter is set, because that is the only case
     * where conds holds a ?. Each row becomes JSON inside a MyListItem, and the total is shown
     * before returning.
     */
    public ArrayList<MyListItem> getDataSet() {
        Log.d(CLASS_NAME,"call getDataSet");
        ArrayList<MyListItem> results = new ArrayList<MyListItem>();
        String sql = String.format(SQL_SELECT_RECIPES_LIST, conds);
        Log.d(CLASS_NAME, "SQL: " + sql);
        db = ((MyApplication)getContext().getApplicationContext()).dbo.reopenDataBase();
        Cursor c = db.rawQuery(sql, isMyRecipesFilter ? new String[]{
                ((MyApplication)getContext().getApplicationContext()).user.getData().optString("user_author_id")} : null);
        int recipes_cx = c.getCount();
        // With no rows, moveToFirst leaves the cursor after the last row, so the loop is skipped
        // and the count is 0.
        c.moveToFirst();
        if (c.isAfterLast() == false) {
            do {
                MyListItem li = new MyListItem();
                JSONObject jsonRes = Utility.cursorToJSONObject(c);
                li.setJson(jsonRes);
                results.add(li);
            } while (c.moveToNext());
        }
        c.close();
        showResultsCount(recipes_cx);
        return results;
    }

    public void onShow() {
        super.onShow();
    }

    /**
     * Handles a tap on a checkbox image tagged with its MyListItem. It flips the state and the
     * icon, then acts by type: favorites and own recipes set a flag and a button. A group or
     * subgroup checks its whole subtree and gets one button. A leaf updates the counters of its
     * ancestors, which may fold several buttons into the parent's. The query always reruns at the
     * end.
     */
    @Override
    public void onClick (View view) {
        Log.d(CLASS_NAME,"call onClick " + view);
        ImageView imgView = (ImageView) view;
        final MyListItem item = (MyListItem)imgView.getTag();
        boolean wasChecked = item.getChecked();
        item.setChecked(!wasChecked);
        imgView.setImageResource(item.getChecked() ? R.drawable.check_circle : R.drawable.checkbox_blank_circle_outline);
        Log.d(CLASS_NAME,"filter type:" + item.getType());
        switch (item.getType()) {
            case SearchListData.FILTER_FAVORITY: // favorites
                isFavorityFilter = item.getChecked();
                if (isFavorityFilter) {
                    addFilterButton(item);
                } else {
                    removeFilterButton(item);
                }
                setRecipesFilter();
                break;

            case SearchListData.FILTER_MY_RECIPES: // my recipes
                isMyRecipesFilter = item.getChecked();
                if (isMyRecipesFilter) {
                    addFilterButton(item);
                } else {
                    removeFilterButton(item);
                }

                break;

            case SearchListData.FILTER_CATS:

            case SearchListData.FILTER_INGREDIENTS:

            case SearchListData.FILTER_INGREDIENTS_GROUP: {
                BaseExpandableListAdapter adapter = null;
                if (item.getChildsCount() > 0) {
                    // Top-level items keep no child list in getData, so their children come from
                    // expListDetail and expListAdapter redraws them. Nested items hold the child
                    // list in getData and their second-level adapter in getData1.
                    if (item.getData() == null) {
                        adapter = expListAdapter;
                    } else {
                        adapter = (SecondLevelAdapter) item.getData1();
                    }
                    List<MyListItem> data = (List) (item.getData() == null ? expListDetail.get(item) : item.getData());
                    if (item.getChecked()) {
                        addFilterButton(item);
                    } else {
                        removeFilterButton(item);
                    }
                    checkListItems(data, item.getChecked());

                    // When categories have only one level, a checked group is itself the category
                    // filter entry.
                    if (item.getType() == SearchListData.FILTER_CATS && ctx.getResources().getInteger(R.integer.categories_levels) == 1) {
                        if (item.getChecked()) {
                            catsFilter.put(item, 1);
                        } else {
                            catsFilter.remove(item);
                        }
                    }
                } else {
                    if (wasChecked != item.getChecked()) {
                        // The count goes up by 1 or down by 1 on every ancestor, and the parent's
                        // own second-level adapter is redrawn.
                        setSelectedCountOnParent(item, (item.getChecked() ? 1 : -1), true);
                        adapter = (SecondLevelAdapter) item.getParent().getData1();
                    }
                }
                if (adapter != null) adapter.notifyDataSetChanged();
                expListAdapter.notifyDataSetChanged();
                break;
            }
        }
        setRecipesFilter();
    }

    /**
     * Walks up the tree, adding direction to each ancestor's checked-children count and marking
     * the ancestor checked while the count is positive. Example: a parent with 3 children and 2
     * checked; checking the third brings the count to 3, checkForFullParent sees a full parent,
     * and with addFilter the parent replaces the item, so one parent button stands for all three.
     * Leaves, or a parent that just became full, then update the filter maps and buttons.
     */
    private void setSelectedCountOnParent(MyListItem item, int direction, boolean addFilter) {
        Log.d(CLASS_NAME,"call setSelectedCountOnParent item:" + item);
        MyListItem parent = item.getParent();
        boolean parentFull = false;
        if (parent != null) {
            // A decrement is applied only while the count is positive, so it never drops below
            // zero.
            if (direction > 0 || (parent.getCheckedChildsCount() > 0 && direction < 0)) {
                parent.setCheckedChildsCount(parent.getCheckedChildsCount() + direction);
            }
            parent.setChecked(parent.getCheckedChildsCount() > 0);
            // Ancestors higher up are updated before this level decides whether the parent is
            // full.
            setSelectedCountOnParent(parent, direction, addFilter);
            if (parent.getData() != null) {
                parentFull = checkForFullParent(item, direction);
            }
            if (addFilter) {
                if (parent.getData() != null && parentFull) {
                    item = parent;
                }
            }
        }
        if (item.getChildsCount() == 0 || parentFull) {
            switch (item.getType()) {
                case SearchListData.FILTER_CATS: // category
                    if (item.getChecked()) {
                        catsFilter.put(item, 1);
                        if (addFilter) addFilterButton(item);
                    } else {
                        removeFilterButton(item);
                        catsFilter.remove(item);
                    }
                    break;
                case SearchListData.FILTER_INGREDIENTS:
                case SearchListData.FILTER_INGREDIENTS_GROUP:
                    if (item.getChecked()) {
                        // Only real ingredients enter the SQL map. A checked ingredient group gets
                        // a button but no entry of its own.
                        if (item.getType() == SearchListData.FILTER_INGREDIENTS) ingredientsFilter.put(item, 1);
                        if (addFilter) addFilterButton(item);
                    } else {
                        removeFilterButton(item);
                        ingredientsFilter.remove(item);
                    }
                    break;
            }
        }
    }

    /**
     * Called only for parents that hold a child list. On a check that fills the parent (children
     * count equals checked count), every child goes into its filter map and loses its own button,
     * and true is returned so the caller shows the parent instead. Any other check returns false.
     */
    public boolean checkForFullParent(MyListItem child, int direction) {
        MyListItem parent = child.getParent();
        boolean fulled = false;
        List<MyListItem> items;
        if (direction > 0 && parent.getChildsCount() == parent.getCheckedChildsCount()) {
            fulled = true;
            items = (List)parent.getData();
            for (MyListItem li : items) {
                switch (li.getType()) {
                    case SearchListData.FILTER_CATS:
                        catsFilter.put(li, 1);
                        break;
                    case SearchListData.FILTER_INGREDIENTS:
                        ingredientsFilter.put(li, 1);
                        break;
                }
                if (filterButtons.get(li) != null) {
                    removeFilterButton(li);
                }
            }
        }
        // Going from full to one unchecked child: the parent's button and filter entry are
        // replaced by one button per child. The unchecked child is then removed again by the
        // caller's own non-checked branch.
        if (direction < 0 && parent.getChildsCount() - parent.getCheckedChildsCount() == 1) {
            removeFilterButton(parent);
            catsFilter.remove(parent);
            items = (List)parent.getData();
            for (MyListItem li : items) {
                switch (li.getType()) {
                    case SearchListData.FILTER_CATS:
                        catsFilter.put(li, 1);
                        break;
                    case SearchListData.FILTER_INGREDIENTS:
                        ingredientsFilter.put(li, 1);
                        break;
                }
                addFilterButton(li);
            }
        }
        return fulled;
    }

    /**
     * Sets every item in the tree under data to checked. Only leaves whose state really changed and
     * that have a parent id other than -1 update the parent counters, so checking an already
     * checked leaf counts it only once.
     */
    private void checkListItems(List<MyListItem> data, boolean checked) {
        if (data != null) {
            for (MyListItem item : data) {
                boolean wasChecked = item.getChecked();
                item.setChecked(checked);
                // Recursion runs depth first, so nested levels are set before this item's counters
                // are touched.
                final List<MyListItem> items = (List)item.getData();
                // дошли до конечных подэлементов, инкрементим или декрементим
                checkListItems(items, checked);
                if (items == null) {
                    if (wasChecked != checked && item.getParentId() != -1) {
                        setSelectedCountOnParent(item, checked ? 1 : -1, false);
                    }
                }
            }
        }
    }

    /**
     * Forwards the tapped row view to onClick, which casts it to ImageView and reads its
     * MyListItem tag, so child rows must be such tagged images. Returning false lets the list
     * continue its default handling.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        Log.d(CLASS_NAME,"call onChildClick groupPosition:" + groupPosition + " childPosition:" + childPosition + " id:" + id);
        onClick (v);
        return false;
    }

    public void onGroupCollapse(int groupPosition) {
        Log.d(CLASS_NAME,"call onGroupCollapse " + groupPosition);
    }

    public void onGroupExpand(int groupPosition) {
        Log.d(CLASS_NAME,"call onGroupExpand " + groupPosition);
    }

    /**
     * Toggles the group itself and returns the result of expandGroup or collapseGroup. That result
     * is normally true, which tells the list the click was handled.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Log.d(CLASS_NAME,"call onGroupClick " + groupPosition + " id:" + id);
        if (parent.isGroupExpanded(groupPosition)) {
            return parent.collapseGroup(groupPosition);
        } else {
            return parent.expandGroup(groupPosition);
        }
    }

    /**
     * Registers this fragment's index with FragmentsManager as the current one, then runs the show
     * logic.
     */
    public void onStart() {
        Log.d(CLASS_NAME,"call SearchFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
    }

    /**
     * Restores the back stack entry named after this class and returns true, so the back press
     * counts as handled here.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call SearchFragment.onBackPressed");
        FragmentsManager.restoreBackStack(SearchFragment.this.getClass().getSimpleName());
        return true;
    }
}
