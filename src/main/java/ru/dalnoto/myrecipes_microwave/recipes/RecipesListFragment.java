/*
 * Fragment that lists the recipes of one category or one menu in a RecyclerView. Rows are read
 * from v_recipes by matching the id against a comma-separated column. setDataSet stores the type
 * and id and loads the rows, and onCreateView builds the adapter from them. A tap opens
 * RecipeFragment with the row's recipe_id, blocks further taps until the view is recreated, and
 * counts taps per list type to show an interstitial ad. onShow keeps the navigation item, the
 * selected tab and the action bar title in step with the list.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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
import ru.dalnoto.myrecipes_microwave.classes.Category;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Menu;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

public class RecipesListFragment extends MyFragment {
	private final String CLASS_NAME = "RECIPES_LIST_FRAGMENT";

	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private RecipesRecyclerAdapter mAdapter;
	private MyRecycleViewItemTouchListener itemTouchListener;

	protected int fragment_idx = FragmentsManager.FRM_RECIPES;

	/**
	 * Commas are added around the stored list so LIKE matches whole ids only: cats '3,15' becomes
	 * ',3,15,', which '%,5,%' misses and '%,15,%' finds.
	 */
	private final String SQL_SELECT_CAT_RECIPES = "SELECT * FROM v_recipes WHERE ','||cats||',' LIKE '%,{category_id},%'";
	private final String SQL_SELECT_MENU_RECIPES = "SELECT * FROM v_recipes WHERE ','||menus||',' LIKE '%,{menu_id},%'";

	/**
	 * Holds a category id or a menu id, depending on list_type; it stays -1 until setDataSet gets
	 * a non-negative id.
	 */
	private int cat_id = -1;
	public static final int CATS_LIST = 0;
	public static final int MENU_LIST = 1;
	private int list_type = -1;

	private ArrayList<MyListItem> myDataset = new ArrayList<MyListItem>();
	/**
	 * Tap counters indexed by list_type, one for each list kind.
	 */
	private int[] ads_counter  = new int[2];

	public RecipesRecyclerAdapter getmAdapter() {
		return mAdapter;
	}
	public RecipesRecyclerAdapter setmAdapter(RecipesRecyclerAdapter mAdapter) {
		this.mAdapter = mAdapter;
		return this.mAdapter;
	}

	public static RecipesListFragment getInstance() {
		return RecipesListFragment.getInstance((MainActivity) null);
	}
	public static RecipesListFragment getInstance(MainActivity activity) {
		Bundle args = new Bundle();

		RecipesListFragment fragment = new RecipesListFragment();
		fragment.setArguments(args);
		fragment.activity = activity;

		return fragment;
	}
	public static RecipesListFragment getInstance(MyFragment parent) {
		Bundle args = new Bundle();

		RecipesListFragment fragment = new RecipesListFragment();
		fragment.setArguments(args);
		fragment.parent = parent;

		return fragment;
	}

	public RecipesListFragment() {
		super();

		title_res_id = R.string.begin_list_title;
		layout_res_id = R.layout.tab_cats_recipes;

		tab_layout_index = FragmentsManager.TL_MAIN;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(CLASS_NAME, "call onCreateView rootView:"+rootView);

		// Re-enables taps that an earlier tap blocked before switching to a recipe.
		isBackClicked = false;
		this.onShow();

		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
		}

		// Reloads the rows from the stored type and id. This must run before the adapter is built,
		// because it points myDataset at a new list.
		setDataSet(list_type, cat_id);

		// получаем экземпляр RecyclerView
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recipesRecyclerView);
		mRecyclerView.setHasFixedSize(true); // улучашает производительность

		// используем linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// создаем адапретер
		mAdapter = new RecipesRecyclerAdapter(myDataset);
		mRecyclerView.setAdapter(mAdapter);

		// The root view, and so the list, is kept, so the listener of an earlier call is removed.
		if (itemTouchListener != null) mRecyclerView.removeOnItemTouchListener(itemTouchListener);
		mRecyclerView.addOnItemTouchListener(itemTouchListener =
				 new MyRecycleViewItemTouchListener(getActivity(),
				 mRecyclerView,
				 new MyRecycleViewItemTouchListener.RecyclerViewItemClickListener() {
				 @Override
				 public void onClick(View view, int position) {
					 Log.d(CLASS_NAME, "call mRecyclerView.onClick position:"+position);
					 // Ignores taps once the first one has switched to the recipe.
					 if (isBackClicked) return;
					 try {
						 // On a JSON error isBackClicked stays false, but the tap is still counted
						 // below.
						 JSONObject json = myDataset.get(position).getJson();
						 Log.d(CLASS_NAME, "call onClick "+json.getInt("recipe_id"));
						 ((RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE)).setRecipeID(json.getInt("recipe_id"));

						 isBackClicked = true;
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
					 String tag = (list_type == RecipesListFragment.CATS_LIST) ? "CatRecipesList" : "MenuRecipesList";
					 // The pre-increment compares the tap count with the page threshold. With a
					 // threshold of 3, taps 1 and 2 show nothing, and tap 3 shows the ad and
					 // resets the counter.
					 if (++ads_counter[list_type] >= activity.adm.getPageAdsCounter(tag)) {
						 activity.adm.showInterstitial(tag, null);
						 ads_counter[list_type] = 0;
					 }
				 }

				 @Override
				 public void onLongClick(View view, int position) {
					 Log.d(CLASS_NAME, "call onLongClick "+myDataset.get(position));
				 }
				 }
				 )
				);

		return rootView;
	}

	public void setDataSet(int list_type, int item_id)
	{
		Log.d(CLASS_NAME, "call setDataSet list_type:"+list_type+" item_id:"+item_id);
		// A negative id leaves the current type, id and rows unchanged.
		if (item_id < 0) return;

		this.list_type = list_type;
		cat_id = item_id;

		// The old list object is emptied before myDataset is pointed at the newly loaded one.
		if (myDataset != null) myDataset.clear();
		myDataset = getDataSet(list_type, item_id);
	}
	private ArrayList<MyListItem> getDataSet(int list_type, int item_id)
	{
		Log.d(CLASS_NAME, "call getDataSet list_type:"+list_type+" item_id:"+item_id);
		ArrayList<MyListItem> result = new ArrayList<MyListItem>();

		String sql_str = "";
		// Any list_type other than CATS_LIST or MENU_LIST leaves sql_str empty.
		sql_str = (list_type == CATS_LIST) ? SQL_SELECT_CAT_RECIPES.replace("{category_id}", ""+item_id) : sql_str;
		sql_str = (list_type == MENU_LIST) ? SQL_SELECT_MENU_RECIPES.replace("{menu_id}", ""+item_id) : sql_str;

		// Reopens the database through the application's dbo and keeps it in the inherited db
		// field.
		db = ((MyApplication) activity.getApplicationContext()).dbo.reopenDataBase();
		Cursor rs = db.rawQuery(sql_str, null);
		rs.getCount();

		// Each row becomes a MyListItem holding the row as JSON. An empty cursor skips the loop
		// and gives an empty list.
		for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {
			MyListItem item = new MyListItem();
			item.setJson(Utility.cursorToJSONObject(rs));
			result.add(item);
		}

		rs.close();

		return result;
	}

	@Override
	public void onStart() {
		Log.d(CLASS_NAME, "call onStart");
		super.onStart();
		FragmentsManager.setCurFragment(fragment_idx);
		this.onShow();
	}

	@Override
	public void onShow() {
		Log.d(CLASS_NAME, "call onShow");
		super.onShow();
		activity.navigationView.getMenu().findItem(R.id.nav_categories).setChecked(true);
		TabLayout tablayout = FragmentsManager.getFragmentTablayout(tab_layout_index);
		// Any list_type other than CATS_LIST, including the initial -1, selects the menus tab.
		int idx = (this.list_type == CATS_LIST) ? FragmentsManager.TL_MAIN_CATS : FragmentsManager.TL_MAIN_MENUS ;
		if (tablayout.getSelectedTabPosition() != idx)
		{
			// The tab is tagged NO_CLICK before select(), so the tag is already in place when
			// selection listeners fire.
			tablayout.getTabAt(idx).setTag("NO_CLICK");
			tablayout.getTabAt((list_type == CATS_LIST) ? FragmentsManager.TL_MAIN_CATS : FragmentsManager.TL_MAIN_MENUS).select();
		}
		// The title defaults to the tab_menu string and becomes the category or menu name when
		// list_type matches. A missing name gives an empty title.
		if (cat_id > 0)
		{
			String title = getString(R.string.tab_menu);
			if (list_type == CATS_LIST)
			{
				Category cat = new Category(activity, cat_id);
				title = cat.getJson().optString("name");
			}
			if (list_type == MENU_LIST)
			{
				Menu menu = new Menu(activity, cat_id);
				title = menu.getJson().optString("name");
			}
			this.changeActionBar(title);
		}
	}

	@Override
	public boolean onBackPressed() {
		Log.d(CLASS_NAME, "call onBackPressed");
		// Back is handled by restoring the back stack under this class's simple name, and true is
		// returned in every case.
		FragmentsManager.restoreBackStack(this.getClass().getSimpleName());
		return true;
	}
}
