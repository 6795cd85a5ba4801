/*
 * Loads one category row from the v_categories view into a JSONObject on construction, using the
 * database from the application's shared helper. init has to run before loadFromDB, because
 * loadFromDB reopens the database through the helper that init stores.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class Category extends MyClass {
    private final static String CLASS_NAME = "CATEGORY";
    /**
     * The category id is put into the SQL text by String.format instead of being passed as a bound
     * argument.
     */
    private final String SQL_SELECT_CATEGORY = "SELECT * FROM v_categories WHERE category_id=%s";
    private JSONObject json;
    private Context ctx;
    private int category_id;
    private SQLiteDatabase db;
    private ExternalDbOpenHelper dbo;

    public Category(Context ctx, int category_id) {
        init(ctx);
        this.json = loadFromDB(category_id);
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * It has a void return type, so this is an ordinary method, not a constructor; it only runs
     * init and loads no row.
     */
    public void Category(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        this.dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
        this.db = this.dbo.reopenDataBase();
    }

    /**
     * Загружает данные о категории из БД
     *
     * @param category_id - id категории
     * @return JSONObject
     */
    public JSONObject loadFromDB(int category_id) {
        Log.d(CLASS_NAME, "call loadFromDB category_id:" + category_id);
        String query = String.format(SQL_SELECT_CATEGORY, category_id);
        JSONObject res = null;
        // The database is reopened before every query instead of reusing the handle from init.
        this.db = this.dbo.reopenDataBase();
        Cursor cursor = this.db.rawQuery(query, null);
        // With no matching row this returns null and leaves category_id unchanged, so getJson can
        // return null.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            res = Utility.cursorToJSONObject(cursor);
            try {
                this.category_id = res.getInt("category_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return res;
    }
}
