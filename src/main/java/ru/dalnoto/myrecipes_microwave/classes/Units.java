/*
 * Finds the stored word for a measuring unit that fits a given quantity. findUnitPlural asks
 * Android's plural resources for the unit_plurals form of the quantity, then uses that string,
 * together with the unit id, as the lookup key in tbl_units_plurals. It returns the stored val, or
 * the caller's default when no row matches.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class Units extends MyClass {
  private Context ctx;
  private ExternalDbOpenHelper dbo;
  private SQLiteDatabase db;
  private final String SQL_SELECT_UNITS_PLURALS = "SELECT * FROM tbl_units_plurals WHERE unit_id=%s AND quantity='%s'";

  public Units(Context ctx) {
    init(ctx);
  }

  private void init(Context ctx) {
    this.ctx = ctx;
    dbo = ((MyApplication)ctx.getApplicationContext()).dbo;
  }

  public String findUnitPlural(int unit_id, int quantity, String pluralDefault) {
    // The resource string picked by the quantity's plural category becomes the value searched for
    // in the quantity column; quantity is also passed as its format argument.
    String res = ctx.getResources().getQuantityString(R.plurals.unit_plurals, quantity, quantity);
    // Both values are formatted into the SQL text, and res sits inside single quotes.
    String sql = String.format(SQL_SELECT_UNITS_PLURALS, unit_id, res);
    db = dbo.reopenDataBase();
    Cursor cursor = db.rawQuery(sql, null);
    if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
      String quantStr;
      String unitStr;
      do {
        quantStr = cursor.getString(cursor.getColumnIndex("quantity"));
        unitStr = cursor.getString(cursor.getColumnIndex("val"));
      } while (cursor.moveToNext() && quantStr.compareTo(res) != 0);
      cursor.close();
      return unitStr;
    }
    cursor.close();
    return pluralDefault;
  }

}
