/*
 * Reads the menu rows from the v_menus view into MyListItem objects and shapes them into the group
 * map that the menus adapter expects. loadData must run first, because it opens the database into
 * the static db field that GetMenusList queries.
 */
package ru.dalnoto.myrecipes_microwave.menus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class MenusListData {

    private static final String CLASS_NAME = "MENUS_LIST_DATA";
    private static final String SQL_SELECT_MENUS = "SELECT * FROM v_menus";

    private static SQLiteDatabase db;

    public static List<MyListItem> GetMenusList() {
        List<MyListItem> outlist = new ArrayList<MyListItem>();
        Cursor curr = db.rawQuery(SQL_SELECT_MENUS, null);
        curr.getCount();
        // On an empty result, moveToFirst leaves the cursor after the last row, so the isAfterLast
        // test returns an empty list instead of reading a row that is not there.
        curr.moveToFirst();
        if (!curr.isAfterLast())
            do {
                MyListItem item = new MyListItem(
                        curr.getInt(curr.getColumnIndex("menu_id")),
                        -1,
                        curr.getString(curr.getColumnIndex("name")),
                        0
                );
                outlist.add(item);
            } while (curr.moveToNext());
        curr.close();
        return outlist;
    }


    public static LinkedHashMap<MyListItem, List<MyListItem>> loadData(Context context) {
        LinkedHashMap<MyListItem, List<MyListItem>> expandableListDetail = new LinkedHashMap<MyListItem, List<MyListItem>>();
        db = ((MyApplication)context.getApplicationContext()).dbo.reopenDataBase();
        for (MyListItem item : GetMenusList()) {
            android.util.Log.d(CLASS_NAME, item.getTitle());
            // The LinkedHashMap keeps the query's row order for the group list. Every value is
            // null, so no menu gets child rows.
            expandableListDetail.put(item, null);
        }
        return expandableListDetail;
    }
}
