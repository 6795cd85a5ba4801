/*
 * Reads a two-level category tree from the v_categories view of the application database. loadData
 * must run first, because it opens the database into the static field that GetCatsList queries. It
 * fetches the root rows, whose parent_id is -1, and then runs one query per root to get that
 * root's children. A LinkedHashMap keeps the roots in query order. Deeper levels are not loaded;
 * each row only carries its childCount.
 */
package ru.dalnoto.myrecipes_microwave.categories;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class CategoriesListData {

    private static SQLiteDatabase db;

    /**
     * The %s is filled with an int id, so parent 5 gives "SELECT * FROM v_categories WHERE
     * parent_id=5".
     */
    private static final String SQL_SELECT_CATEGORIES = "SELECT * FROM v_categories WHERE parent_id=%s";

    public static List<MyListItem> GetCatsList(int parent_id) {
        List<MyListItem> list = new ArrayList<>();
        String sql = String.format(SQL_SELECT_CATEGORIES, parent_id);
        Cursor cursor = db.rawQuery(sql, null);
        cursor.getCount();
        cursor.moveToFirst();
        // On an empty result moveToFirst leaves the cursor after the last row, so this check
        // returns an empty list without reading anything.
        if (!cursor.isAfterLast()) {
            do {
                int childCount = cursor.getInt(cursor.getColumnIndex("childCount"));
                JSONObject data = new JSONObject();
                try {
                    // field1 travels in the item's JSON, where the adapter tests it to draw a
                    // border. A null column value makes put drop the key, so optString later
                    // returns "".
                    data.put("field1",cursor.getString(cursor.getColumnIndex("field1")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MyListItem listItem = new MyListItem(
                        cursor.getInt(cursor.getColumnIndex("category_id")),
                        cursor.getInt(cursor.getColumnIndex("parent_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        childCount
                );
                listItem.setJson(data);
                list.add(listItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public static LinkedHashMap<MyListItem, List<MyListItem>> loadData(Context context) {
        LinkedHashMap<MyListItem, List<MyListItem>> expandableListDetail = new LinkedHashMap<>();
        // The handle is stored in the static field shared by every later GetCatsList call.
        db = ((MyApplication)context.getApplicationContext()).dbo.reopenDataBase();
        List<MyListItem> parent_list;
        parent_list = GetCatsList(-1);
        for(MyListItem parent: parent_list) {
            Log.d("CATEGORIES LIST DATA", parent.getTitle());
            List<MyListItem> child_list;
            child_list = GetCatsList(parent.getId());
            // Each root gets an entry, even when its child list is empty.
            expandableListDetail.put(parent, child_list);
        }
        return expandableListDetail;
    }
}
