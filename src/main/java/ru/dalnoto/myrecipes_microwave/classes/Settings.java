/*
 * Reads and writes single name/value rows of tbl_settings through the database helper held by the
 * application object. getRecord returns the val column for a name, or null when no row matches;
 * setRecord first looks the name up and then either updates that row or inserts a new one, so a
 * name written only through setRecord keeps one row. Each method reopens the database before it
 * queries.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class Settings extends MyClass {
  private Context ctx;
  private SQLiteDatabase db;
  private final String CLASS_NAME = "SETTINGS";
  private final String SQL_TABLE_NAME = "tbl_settings";
  private final String SQL_SELECT_RECORD = "SELECT * FROM tbl_settings WHERE name=?";
  private ExternalDbOpenHelper dbo;

  public Settings(Context ctx) {
    init(ctx);
  }

  private void init(Context ctx) {
    this.ctx = ctx;
    dbo = ((MyApplication)ctx.getApplicationContext()).dbo;
  }

  public String getRecord(String name) {
    Log.d(CLASS_NAME, "call getRecord " + name);
    db = dbo.reopenDataBase();
    Cursor cursor = db.rawQuery(SQL_SELECT_RECORD,new String[]{name});
    String val = null;
    JSONObject obj;
    cursor.moveToFirst();
    // An empty result leaves val as null; the cursor is closed either way.
    if (!cursor.isAfterLast()) {
      obj = Utility.cursorToJSONObject(cursor);
      // A row whose val is NULL yields an empty string here, because the JSON copy leaves null
      // columns out and optString falls back to empty.
      val = obj.optString("val");
    }
    cursor.close();
    Log.d(CLASS_NAME, name + ": " + val);
    return val;
  }

  /**
   * Returns the existing row's key_id after an update, or else the rowid from insert, which
   * SQLiteDatabase.insert reports as -1 when the insert fails.
   */
  public int setRecord(String name, String val) {
    db = dbo.reopenDataBase();
    Cursor cursor = db.rawQuery(SQL_SELECT_RECORD,new String[]{name});
    int key_id= -1;
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      key_id = cursor.getInt(cursor.getColumnIndex("key_id"));
    }
    cursor.close();
    db = dbo.reopenDataBase();
    ContentValues cv = new ContentValues();
    cv.put("val", val);
    if (key_id>=0) {
      db.update(SQL_TABLE_NAME, cv, "name = ?", new String[]{name});
    } else {
      cv.put("name", name);
      key_id = (int)db.insert(SQL_TABLE_NAME, null, cv);
    }
    return key_id;
  }

}
