/*
 * Stores the shopping list as item rows in tbl_shopping_list plus recipe portion rows in
 * tbl_shopping_list_recipes, and reads it back through the v_shopping_list or
 * v_shopping_list_by_recipe view. loadFromDB turns each view row into a MyListItem that carries
 * typed fields and a JSON copy of the whole row. The two check-state methods store checked as 1 or
 * 0, either for one item or for every item of an ingredient. addIngredient adds an item and then
 * its portions, and clearShoppingList empties both tables; each method reopens the database
 * through the application's helper first.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class Shopping extends MyClass {
  private Context ctx;
  private final String CLASS_NAME = "SHOPING";
  private final String SQL_SHOPPING_LIST_TABLE_NAME = "tbl_shopping_list";
  private final String SQL_SELECT_SHOPPING_LIST = "SELECT * FROM v_shopping_list";
  private final String SQL_SELECT_SHOPPING_LIST_BY_RECIPE = "SELECT * FROM v_shopping_list_by_recipe";
  /**
   * The first placeholder receives 1 or 0 and the second a comma-separated list of item ids; both
   * are formatted straight into the SQL text rather than bound as arguments.
   */
  private final String SQL_UPDATE_SHOPPING_LIST_CHECKED = "UPDATE " + SQL_SHOPPING_LIST_TABLE_NAME + " SET checked=%s WHERE item_id IN (%s)";
  private final String SQL_DELETE_SHOPPING_LIST = "DELETE FROM " + SQL_SHOPPING_LIST_TABLE_NAME;
  private final String SQL_DELETE_PORTIONS_SHOPPING_LIST = "DELETE FROM tbl_shopping_list_recipes";
  private final String SQL_INSERT_INGREDIENT_TO_SHOPPING_LIST = "INSERT INTO " + SQL_SHOPPING_LIST_TABLE_NAME + "(component_id, checked) VALUES(?,0)";
  private final String SQL_INSERT_PORTIONS_TO_SHOPPING_LIST = "INSERT INTO tbl_shopping_list_recipes VALUES(?,?)";
  private ExternalDbOpenHelper dbo;
  private SQLiteDatabase db;
  /**
   * Only the getter and setter below touch this list; loadFromDB returns a new list and does not
   * store it here.
   */
  private ArrayList<MyListItem> ShopList;

  public ArrayList<MyListItem> getShopList() {
    return ShopList;
  }

  public void setShopList(ArrayList<MyListItem> LIST) {
    this.ShopList = LIST;
  }

  public Shopping(Context ctx) {
    init(ctx);
  }

  private void init(Context ctx) {
    this.ctx = ctx;
    dbo = ((MyApplication)ctx.getApplicationContext()).dbo;
    db = dbo.reopenDataBase();
  }

  //filter: 0 - by ingridients, 1 - by recipes
  public ArrayList<MyListItem> loadFromDB(int filter)
  {
    Log.d(CLASS_NAME, "call loadFromDB filter:" + filter);
    ArrayList<MyListItem> LIST = new ArrayList<MyListItem>();
    // Any filter value other than FILTER_BY_INGREDIENTS, not just FILTER_BY_RECIPES, selects the
    // by-recipe view.
    String sql_query = (filter == ShoppingListFilters.FILTER_BY_INGREDIENTS) ? SQL_SELECT_SHOPPING_LIST : SQL_SELECT_SHOPPING_LIST_BY_RECIPE;
    MyListItem item;
    db = dbo.reopenDataBase();
    Cursor cursor = db.rawQuery(sql_query,null);
    JSONObject obj;
    cursor.moveToFirst();
    if(!cursor.isAfterLast()){
      do {
        // The JSON copy holds every column as a string and is attached to the item, so columns the
        // constructor does not take, such as component_id read by addIngredient, stay reachable.
        obj = Utility.cursorToJSONObject(cursor);
        item = new MyListItem(cursor.getInt(cursor.getColumnIndex("item_id")),
                                  cursor.getInt(cursor.getColumnIndex("recipe_id")),
                                  cursor.getString(cursor.getColumnIndex("ingredient")),
                                  (cursor.getInt(cursor.getColumnIndex("checked"))==1),
                                  cursor.getFloat(cursor.getColumnIndex("multqty")),
                                  cursor.getInt(cursor.getColumnIndex("unit_id")));
        item.setJson(obj);
        LIST.add(item);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return LIST;
  }

  //обновить состояние (выполнено/не выполнено) для элемента item_id в таблице tbl_shopping_list
  public void updateItemCheckState(int item_id, boolean state)
  {
    Log.d(CLASS_NAME, "call updateItemCheckState item_id:" + item_id + " state:" + state);
    db = dbo.reopenDataBase();
    ContentValues cv = new ContentValues();
    // Written as 1 or 0 so that it matches the == 1 test in loadFromDB.
    cv.put("checked", (state) ? 1 : 0);
    db.update(SQL_SHOPPING_LIST_TABLE_NAME, cv, "item_id = ?", new String[]{Integer.toString(item_id)});
  }

  //обновить состояние (выполнено/не выполнено) для всех элементов компонента ingredient_id
  public void updateGroupedItemCheckState(int ingredient_id, boolean state)
  {
    Log.d(CLASS_NAME, "call updateGroupedItemCheckState ingredient_id:" + ingredient_id + " state:" + state);
    // The ingredient id is appended to the SQL text, and the by-recipe view is queried because it
    // exposes an ingredient_id column for each item row.
    String sql_query = SQL_SELECT_SHOPPING_LIST_BY_RECIPE + " WHERE ingredient_id="+ingredient_id;
    String item_ids = "";
    db = dbo.reopenDataBase();
    Cursor cursor = db.rawQuery(sql_query,null);
    cursor.moveToFirst();
    if(!cursor.isAfterLast()){
      do {
        // Each id gets a leading comma, so ids 4 and 9 build ",4,9"; substring(1) below drops the
        // first comma to give "4,9".
        item_ids += ","+cursor.getInt(cursor.getColumnIndex("item_id"));
      } while (cursor.moveToNext());
    }
    cursor.close();
    // With no matching items the string stays empty and no UPDATE is run.
    if (!item_ids.isEmpty()) {
      //обновляем состояние всех элементов item_id в таблице tbl_shopping_list
      db = dbo.reopenDataBase();
      // For example, state true with ",4,9" produces "UPDATE tbl_shopping_list SET checked=1 WHERE
      // item_id IN (4,9)".
      sql_query = String.format(SQL_UPDATE_SHOPPING_LIST_CHECKED,
                                (state) ? 1 : 0,
                                item_ids.substring(1));
      db.execSQL(sql_query);
    }
  }

  /**
   * Inserts the item unchecked under the component_id from its JSON, and only if that succeeded
   * adds a (recipe_id, portions) row to tbl_shopping_list_recipes. Any exception in the first
   * insert, including a missing or non-integer component_id, is caught silently and skips the
   * second insert.
   */
  public void addIngredient(int recipe_id, int portions, MyListItem item)
  {
    Log.d(CLASS_NAME, "call addIngredient item:" + item);
    SQLiteStatement stmt = null;
    // Stays true unless execute returns normally, and so gates the portions insert below.
    boolean error = true;
    db = dbo.reopenDataBase();
    try {
      stmt = db.compileStatement(SQL_INSERT_INGREDIENT_TO_SHOPPING_LIST);
      stmt.clearBindings();
      stmt.bindLong(1, item.getJson().getInt("component_id"));
      stmt.execute();
      error = false;
    } catch (Exception e) {
    } finally {
      if (stmt != null) stmt.close();
    }
    if (!error) {
      try {
        stmt = db.compileStatement(SQL_INSERT_PORTIONS_TO_SHOPPING_LIST);
        stmt.clearBindings();
        stmt.bindLong(1, recipe_id);
        stmt.bindLong(2, portions);
        stmt.execute();
        stmt.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void clearShoppingList() {
    Log.d(CLASS_NAME, "call clearShoppingList");
    db = dbo.reopenDataBase();
    // Items are deleted first and portions second, as two separate statements.
    db.execSQL(SQL_DELETE_SHOPPING_LIST);
    db.execSQL(SQL_DELETE_PORTIONS_SHOPPING_LIST);
  }
}
