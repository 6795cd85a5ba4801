/*
 * Collects every tbl_settings row whose name begins with "user" into one JSON object that maps
 * each name to its val. The constructor creates the empty object, binds the database helper and
 * loads at once. Calling loadUserData again overwrites keys already present but keeps keys whose
 * rows are gone; LIKE in SQLite matches ASCII letters without regard to case.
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

public class User extends MyClass {
  private Context ctx;
  private final String CLASS_NAME = "USER";
  private final String SQL_SELECT_USERINFO = "SELECT * FROM tbl_settings WHERE name LIKE 'user%'";
  private ExternalDbOpenHelper dbo;
  private SQLiteDatabase db;
  private JSONObject data;

  public JSONObject getData() {
    return data;
  }

  public void setData(JSONObject data) {
    this.data = data;
  }

  public User(Context ctx) {
    // Created before loadUserData runs so the load has an object to put into.
    data = new JSONObject();
    init(ctx);
    loadUserData();
  }

  private void init(Context ctx) {
    this.ctx = ctx;
    dbo = ((MyApplication)ctx.getApplicationContext()).dbo;
  }

  public void loadUserData() {
    Log.d(CLASS_NAME, "call loadUserData");
    db = dbo.reopenDataBase();
    Cursor cursor = db.rawQuery(SQL_SELECT_USERINFO,null);
    JSONObject obj;
    cursor.moveToFirst();
    if(!cursor.isAfterLast()){
      do {
        obj = Utility.cursorToJSONObject(cursor);
        try {
          // A NULL name or val is left out of obj, so getString throws; only that row is skipped,
          // and its stack trace is printed.
          data.put(obj.getString("name"), obj.getString("val"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
  }

}
