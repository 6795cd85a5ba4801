/*
 * Application object that owns the app's single recipe database and its private preferences. On
 * creation it stores itself in Utility, opens the settings, and decides from string resources and
 * the installed flag whether to delete the old database file. It then opens the database through
 * ExternalDbOpenHelper and builds the User. Activities and fragments later read the public
 * database field. Logging through MyClass is switched on in the constructor, before onCreate runs.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;
import android.util.Log;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.classes.User;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

public class MyApplication extends Application {

    /*======================================================================================
    constant section
    ======================================================================================*/
    public static final String APP_PREFERENCES = "recipe_settings",
                               APP_PREFERENCES_INSTALLED = "IS_INSTALLED",
                               APP_PREFERENCES_RATES_LOADED = "RATES_LOADED";

    public SharedPreferences mSettings;

    /*======================================================================================
    variable section
    ======================================================================================*/
    private static final String CLASS_NAME = "MY_APPLICATION";
    public ExternalDbOpenHelper dbo;
    public SQLiteDatabase database;
    public User user;

    /*======================================================================================
    constructor section
    ======================================================================================*/
    public MyApplication() {
        super();
        // This runs before onCreate, so log calls made during start-up already pass the switch.
        MyClass.setEnableLogging(true);
    }

    /*======================================================================================
    overridable section
    ======================================================================================*/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Utility.setCtx(this);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Resource flags count as on only when the string is exactly "1". A stored installed value
        // of 0, or no stored value at all, means not installed. So the old database is removed in
        // test mode or on a fresh install. Example: sys_test_mode "0" with IS_INSTALLED 1 keeps
        // the existing file.
        boolean isTestMode = getString(R.string.sys_test_mode).compareTo("1")==0,
                isInstalled = mSettings.getInt(APP_PREFERENCES_INSTALLED, 0)!=0,
                isDeleteOldDb = isTestMode || !isInstalled;
        boolean useSdcard = getString(R.string.sys_useSdcard).compareTo("1")==0;
        // Integer.parseInt throws NumberFormatException if sys_dbversion is not a plain integer,
        // and that stops start-up.
        int dbVersion = Integer.parseInt(getString(R.string.sys_dbversion));
        dbo = ExternalDbOpenHelper.getInstance(this, getString(R.string.sys_dbname), dbVersion, useSdcard);
        // Deletion has to come before openDataBase below, so the database is opened only after the
        // old file is gone. The helper's held database is cleared and closed at the same point.
        if (isDeleteOldDb) {
            boolean isDeleted = deleteDatabase(dbo.getDatabaseFullPath());
            dbo.setDb(null);
            dbo.close();
            Log.d("DB", "Recipes database deleted: " + isDeleted);
        }
        database = dbo.openDataBase();
        dbo.getDatabaseTablesList();
        user = new User(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Closes the one handle that every activity and fragment shares through the database
        // field.
        database.close();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached and before onCreate, so
        // classes kept in extra dex files can be loaded from then on.
        MultiDex.install(this);
    }

    public SharedPreferences getPreferences() {
        return mSettings;
    }

}
