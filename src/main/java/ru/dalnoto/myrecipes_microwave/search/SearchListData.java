/*
 * Loads the search filter tree from the app database. loadData reads the heading names from a
 * string array, then fills the category heading with a recursive category tree and the ingredient
 * heading with ingredient groups and their ingredients. The context and database are kept in
 * static fields that the Get* methods read, so loadData must run before any of them. Every item
 * gets a type constant, a parent link and a child count, which the adapters use to draw rows.
 */
package ru.dalnoto.myrecipes_microwave.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class SearchListData extends MyClass {

	private static final String CLASS_NAME = "SEARCH_LIST_DATA";
	private static Context _ctx;
	private static SQLiteDatabase db;
	
	/**
	 * loadData picks a heading's loader by the heading's index in the string array, so index 2
	 * gets categories and index 3 gets ingredient groups.
	 */
	public static final int FILTER_FAVORITY = 0;
	public static final int FILTER_MY_RECIPES = 1;
	public static final int FILTER_CATS = 2;
	public static final int FILTER_INGREDIENTS_GROUP = 4;
	public static final int FILTER_INGREDIENTS = 3;

	private static final String SQL_SELECT_CATEGORIES = "SELECT * FROM v_categories WHERE parent_id=%s";
	private static final String SQL_SELECT_INGREDIENTS_GROUPS = "SELECT * FROM v_ingredients_groups WHERE cnt>0";
	private static final String SQL_SELECT_INGREDIENTS = "SELECT * FROM v_ingredients WHERE group_id=%s ORDER BY sort";
	
	/**
	 * Builds one level of categories whose parent_id equals id, recursing into each category that
	 * reports children; id -1 selects the root level.
	 */
	public static List<MyListItem> GetCatsList(int id, MyListItem parent) {
		int cnt = 0;
		List<MyListItem> lst = new ArrayList<MyListItem>();
		String sql = String.format(SQL_SELECT_CATEGORIES, id);
		Cursor c = db.rawQuery(sql, null);
		c.getCount();
		// moveToFirst followed by the isAfterLast check skips the loop when the result is empty.
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				int childsCount = 0;
				childsCount = c.getInt(c.getColumnIndex("childCount"));
				Log.d(CLASS_NAME, "Name: "+c.getString(c.getColumnIndex("name"))+" childs: "+String.valueOf(childsCount));
				// When categories_levels is 1, every category counts as having one child, so each
				// is recursed into and each root category adds 1 to the heading total.
				if (_ctx.getResources().getInteger(R.integer.categories_levels) == 1) childsCount = 1;
				Log.d(CLASS_NAME, "Name: "+c.getString(c.getColumnIndex("name"))+" childs: "+String.valueOf(childsCount));
				int _id = c.getInt(c.getColumnIndex("category_id"));
				MyListItem it = new MyListItem(_id, c.getInt(c.getColumnIndex("parent_id")), c.getString(c.getColumnIndex("name")), childsCount);
				// Only the root call sums the counts. For example, root categories with 2, 0 and 5
				// children give 7, which is stored on the heading passed as parent.
				if (id == -1) cnt+=childsCount;
				if (childsCount > 0) it.setData(GetCatsList(_id, it));
				it.setType(FILTER_CATS);
				it.setParent(parent);
				lst.add(it);
			} while (c.moveToNext());
		}
		c.close();
		// parent must be non-null when id is -1.
		if (id==-1) parent.setChildsCount(cnt);
		return lst;
	}

	public static List<MyListItem> GetIngredientsList(int id, MyListItem parent) {
		List<MyListItem> lst = new ArrayList<MyListItem>();
		String sql = String.format(SQL_SELECT_INGREDIENTS, id);
		
		Cursor c = db.rawQuery(sql, null);
		c.getCount();
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				int _id = c.getInt(c.getColumnIndex("ingredient_id"));
				// The group id becomes the ingredient's parent id, and ingredients are created
				// with zero children.
				MyListItem it = new MyListItem(_id, id, c.getString(c.getColumnIndex("name")), 0);
				it.setType(FILTER_INGREDIENTS);
				it.setParent(parent);
				lst.add(it);
			} while (c.moveToNext());
		}
		c.close();
		return lst;
	}

	public static List<MyListItem> GetIngredientsGroupsList(MyListItem parent) {
		List<MyListItem> lst = new ArrayList<MyListItem>();
		String sql = String.format(SQL_SELECT_INGREDIENTS_GROUPS);
		
		Cursor c = db.rawQuery(sql, null);
		c.getCount();
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				int _id = c.getInt(c.getColumnIndex("group_id"));
				// The cnt column becomes the group's child count; the query keeps only groups
				// whose cnt is above zero.
				MyListItem it = new MyListItem(_id, 0, c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("cnt")));
				// Each group's ingredients are loaded at once, with one query per group.
				it.setData(GetIngredientsList(_id, it));
				it.setType(FILTER_INGREDIENTS_GROUP);
				it.setParent(parent);
				lst.add(it);
			} while (c.moveToNext());
		}
		c.close();
		return lst;
	}

	public static LinkedHashMap<MyListItem, List<MyListItem>> loadData(Context ctx) {
		_ctx = ctx;
		// Reopens the shared database and stores it in the static field that the Get* methods
		// query.
		db = ((MyApplication)ctx.getApplicationContext()).dbo.reopenDataBase();
		
		LinkedHashMap<MyListItem, List<MyListItem>> eListData = new LinkedHashMap<MyListItem, List<MyListItem>>();

		String[] catsArr = ctx.getResources().getStringArray(R.array.searchFilters);
		String groupName;
		List<MyListItem> data = null;
		for (int i = 0; i < catsArr.length; i++) {
			groupName = catsArr[i];
			data = null;
			// The heading id is the current map size, which is its position in the string array as
			// headings are added in order.
			int gId = eListData.size();
			boolean _chkble = true;
			int ll = groupName.length();
			if (groupName.substring(ll-1).equalsIgnoreCase("-")) { // разметка для отключения заголовка приходит в конце строки
				groupName = groupName.substring(0, groupName.length()-1); // и убираем её
				_chkble = false;
			}
			MyListItem flItem = new MyListItem(gId, groupName);
			flItem.setIsCheckable(_chkble); // скрываем чекбокс
			int cnt = 0;
			// Only the FILTER_CATS and FILTER_INGREDIENTS positions load data; any other heading
			// maps to null and keeps a child count of zero.
			switch(gId) {
				case FILTER_CATS:
					data = GetCatsList(-1, flItem); 
					break;
				case FILTER_INGREDIENTS:
					data = GetIngredientsGroupsList(flItem); 
					break;
			}
			if (data != null) {
				for (MyListItem li: data) cnt+=li.getChildsCount(); // высчитываем количество
			}
			// For categories this sum equals the total GetCatsList already stored on the heading.
			flItem.setChildsCount(cnt);
			// The type equals the heading's position, so the ingredient heading at index 3 is
			// typed FILTER_INGREDIENTS while its groups are typed FILTER_INGREDIENTS_GROUP.
			flItem.setType(eListData.size());
			eListData.put(flItem, data);
		}
		return eListData;
	}

}
