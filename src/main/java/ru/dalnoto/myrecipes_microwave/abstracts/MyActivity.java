/*
 * Base activity that, on creation, copies the application-wide SQLite database handle into a
 * public field for its subclasses and offers a lookup of view ids by resource name. Its nested Log
 * routes debug output through MyClass, so the global logging switch applies here too.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MyActivity extends AppCompatActivity {

    /*======================================================================================
    variable section
    ======================================================================================*/
    public SQLiteDatabase db;

    /*======================================================================================
    overridable section
    ======================================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MyApplication opens this database in its own onCreate, which runs before any activity is
        // created, so the handle is already set when this runs.
        db = ((MyApplication) getApplicationContext()).database;
    }

    /**
     * Resources.getIdentifier returns 0 when no id resource has that name, so 0 means not found;
     * -1 comes back only if the lookup itself throws.
     */
    protected int getResourceIdByName(String resName) {
        int res_id = -1;
        try {
            res_id = this.getResources().getIdentifier(resName, "id", this.getPackageName());
        } catch (Exception ex) {
            Log.d("Error", ex.getMessage());
        }
        return res_id;
    }

    /*======================================================================================
    local class section
    ======================================================================================*/
    public static class Log {
        public static int d(String tag, String msg) {
            return MyClass.Log.d(tag, msg);
        }
    }

}
