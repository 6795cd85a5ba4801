/*
 * Reads the row whose menu_id is the given id from the v_menus view, using the database the
 * application's dbo reopens, and keeps it as JSON. getJson returns that JSON, or null when no row
 * has the id.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

/**
 * Loads one menu row from the v_menus view and keeps it as JSON.
 */
public class Menu extends MyClass {
    private final static String CLASS_NAME = "MENU";
    private final String SQL_SELECT_MENU = "SELECT * FROM v_menus WHERE menu_id=?";
    private JSONObject json;

    public Menu(Context ctx, int menu_id) {
        Log.d(CLASS_NAME, "call Menu menu_id:" + menu_id);
        SQLiteDatabase db = ((MyApplication) ctx.getApplicationContext()).dbo.reopenDataBase();
        // The id is passed as a bound argument rather than written into the SQL text.
        Cursor cursor = db.rawQuery(SQL_SELECT_MENU, new String[]{Integer.toString(menu_id)});
        // Only the first row is read.
        if (cursor.moveToFirst()) {
            json = Utility.cursorToJSONObject(cursor);
        }
        cursor.close();
    }

    public JSONObject getJson() {
        return json;
    }
}
