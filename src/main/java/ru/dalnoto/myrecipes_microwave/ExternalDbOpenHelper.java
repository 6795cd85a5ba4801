/*
 * Opens a prepackaged SQLite database by copying an asset of the same name into a directory,
 * either the app's databases folder or a package-named folder on external storage, and then
 * opening that copy directly. The constructor sets the shared static path and name and opens the
 * file at once. openDataBase, createDataBase, checkDataBase and copyDataBase form one chain: the
 * asset is copied only when the target file is empty or won't open. reopenDataBase restores a
 * closed connection. copyDatabaseToSdCard exports the file, and getDatabaseTablesList logs the
 * table names of the open connection.
 */
package ru.dalnoto.myrecipes_microwave;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

public class ExternalDbOpenHelper extends SQLiteOpenHelper {

    private final static String CLASS_NAME = "ExternalDbOpenHelper";

    /**
     * Formatted with the package name, so for a package p this gives
     * "//data//data//p//databases//"; the trailing separator lets getDatabaseFullPath append the
     * name directly.
     */
    private static final String LOCAL_DB_PATH = "//data//data//%s//databases//";

    /**
     * Static and overwritten by every constructor call, so the most recently built instance
     * decides the path that all instances use.
     */
    private static String DB_NAME;
    private static String DB_PATH;

    private static ExternalDbOpenHelper sInstance;


    private final Context context;

    /**
     * The connection opened directly on the file; openDataBase copies and opens only while this is
     * null.
     */
    private SQLiteDatabase database;

    /**
     * Chooses external storage over the app's databases directory, and in reopenDataBase whether
     * the helper-managed connection replaces the direct one.
     */
    private boolean isScardDB = false;

    public ExternalDbOpenHelper(Context context, String databaseName, int dbVer, boolean isScardDB) {
        super(context, databaseName, null, dbVer);
        Log.d(CLASS_NAME, "call ExternalDbOpenHelper " + "databaseName:" + databaseName + " dbVer:" + dbVer+" isScardDB:"+isScardDB);
        this.context = context;

        this.isScardDB = isScardDB;

        String pkgName = context.getPackageName();
        // On external storage the path is the storage root plus the package name, e.g.
        // "/storage/sdcard1/p/"; otherwise it is the formatted local path.
        DB_PATH = isScardDB ? getStorageDirectories()+"/"+pkgName+"/" : String.format(LOCAL_DB_PATH, pkgName);
        DB_NAME = databaseName;
        // Opening in the constructor means the asset copy happens during construction, before any
        // caller asks for the database.
        openDataBase();
    }

    public SQLiteDatabase getDb(){
        return database;
    }

    public void setDb(SQLiteDatabase db){
        database = db;
    }

    /**
     * The instance is built once; a later call returns it unchanged and ignores its arguments,
     * including a different name, version or storage choice.
     */
    public static synchronized ExternalDbOpenHelper getInstance(Context context, String databaseName, int dbVer, boolean isScardDB) {

        if (sInstance == null) {
            sInstance = new ExternalDbOpenHelper(context, databaseName, dbVer, isScardDB);
        }
        return sInstance;
    }


    /**
     * openDataBase opens the file directly (copying the asset if needed). In the app's own
     * directory that connection is closed and getWritableDatabase replaces it with the
     * helper-managed one, which can call onCreate or onUpgrade; on external storage, where the
     * helper would open another file, the direct connection is kept.
     */
    public SQLiteDatabase reopenDataBase() {
        Log.d(CLASS_NAME, "call reopenDataBase");
        if(database == null || !database.isOpen()) {
            // Clearing a closed connection is needed because openDataBase only opens again when
            // the field is null.
            database = null;
            database = openDataBase();
            if (!isScardDB) {
                database.close();
                database = getWritableDatabase();
            }
        }
        return database;
    }

    public SQLiteDatabase openDataBase() throws SQLException {
        Log.d(CLASS_NAME, "call openDataBase");
        String dbPath = getDatabaseFullPath();
        if(database == null) {
            createDataBase();
            database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    public void createDataBase() {
        Log.d(CLASS_NAME, "call createDataBase");
        // The asset is copied only when the file at the target path is empty or cannot be opened,
        // so a copy that already exists is never replaced by a newer asset.
        if (!checkDataBase()) {
            createDatabaseFile();
            try {
                copyDataBase();
            } catch (IOException e) {
                Log.d(CLASS_NAME, "Copying error");
                throw new Error("Error copying database!");
            }
        } else {
            Log.d(CLASS_NAME, "Database already exists");
        }
    }

    /**
     * A missing directory is created with its parents; if that fails an Error is thrown, which
     * stops the asset copy.
     */
    private void checkExistsDbDirectory() {
        Log.d(CLASS_NAME, "call checkExistsDbDirectory");
        File dbDir = new File(DB_PATH);
        if (!dbDir.exists()) {
            Log.d(CLASS_NAME, "Not exists directory " + DB_PATH+".. Create it");
            if (!dbDir.mkdirs()) {
                throw new Error("Error create DB directory on sdcard!");
            }
        }
    }

    /**
     * Returns true only when the file was newly created; an existing file or a failed creation
     * gives false, and createDataBase ignores the result.
     */
    private boolean createDatabaseFile() {
        Log.d(CLASS_NAME, "call createDatabaseFile");

        checkExistsDbDirectory();

        File dbFile = new File(getDatabaseFullPath());

        if(!dbFile.exists()){
            try {
                dbFile.createNewFile();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean checkDataBase() {
        Log.d(CLASS_NAME, "call checkDataBase");

        SQLiteDatabase checkDb = null;

        try {
            String dbPath = getDatabaseFullPath();
            // A missing file has length 0, so both a missing and an empty file count as no
            // database without trying to open them.
            if (new File(dbPath).length() > 0)
                checkDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLException e) {
            Log.d(CLASS_NAME, "Error while checking db." + " Message:" + e.getMessage());
        }

        if (checkDb != null) {
            checkDb.close();
        }

        // True only when the file opened as a database; an open error is logged and treated like a
        // missing file, so the asset is copied over it.
        return checkDb != null;
    }

    private void copyDataBase() throws IOException {
        Log.d(CLASS_NAME, "call copyDataBase");

        // The asset is looked up under DB_NAME, so the database name given to the constructor must
        // also be an asset file name.
        InputStream externalDbStream = context.getAssets().open(DB_NAME);
        String outFileName = getDatabaseFullPath();

        OutputStream localDbStream = null;
        try {
            localDbStream = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int bytesRead;

            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            while ((bytesRead = externalDbStream.read(buffer)) > 0) {
                localDbStream.write(buffer, 0, bytesRead);
            }

            localDbStream.flush();
        } finally {
            // The streams are closed also when a read or write throws, and the exception goes on
            // to createDataBase.
            externalDbStream.close();
            if (localDbStream != null) localDbStream.close();
        }
    }


    /**
     * Saves the current database file to the root of primary external storage under DB_NAME; if
     * the source is missing it does nothing. Returns false when the copy failed.
     */
    public boolean copyDatabaseToSdCard() {
        Log.d(CLASS_NAME, "call copyDatabaseToSdCard");
        InputStream stream_in = null;
        OutputStream stream_out = null;
        try {
            File db_source = new File(getDatabaseFullPath());
            if (db_source.exists()) {
                stream_in = new FileInputStream(db_source);
                // The export target is always the primary external storage root, not DB_PATH, so
                // it does not overwrite the working copy on secondary storage.
                File ext_out_file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/" + DB_NAME);
                ext_out_file.createNewFile();

                stream_out = new FileOutputStream(ext_out_file);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = stream_in.read(buffer)) > 0) {
                    stream_out.write(buffer, 0, length);
                }

                stream_out.flush();
            }
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage() + " in the specified directory.");
            // A missing file or folder fails the copy only.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            return false;
        } finally {
            IOUtils.closeQuietly(stream_in);
            IOUtils.closeQuietly(stream_out);
        }
        return true;
    }

    @Override
    public synchronized void close() {
        Log.d(CLASS_NAME, "call close");
        // The direct connection is closed and cleared first so that a later openDataBase opens a
        // new one; super.close then closes the helper-managed connection.
        if (database != null) {
            database.close();
            database = null;
        }


        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(CLASS_NAME, "call onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(CLASS_NAME, "call onUpgrade "+"oldVersion:"+oldVersion+" newVersion:"+newVersion);
    }

    /**
     * Concatenation only; DB_PATH already ends with a separator in both layouts.
     */
    public String getDatabaseFullPath(){
        return DB_PATH + DB_NAME;
    }

    public String getStorageDirectories() {
        String primaryExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The SECONDARY_STORAGE environment variable takes priority when it is set; of a list of
        // colon-separated paths, the first is used.
        String secondaryExternalStorage = System.getenv("SECONDARY_STORAGE");
        return secondaryExternalStorage == null ? primaryExternalStorage : secondaryExternalStorage.split(":")[0];
    }

    /**
     * Requires an open connection in database; each row of sqlite_master with type 'table' is
     * turned into JSON and its tbl_name logged.
     */
    public void getDatabaseTablesList(){
        Log.d(CLASS_NAME, "call getDatabaseTablesList");

        String selQuery = "SELECT * FROM sqlite_master WHERE " + "type='table';";
        Cursor curTable = database.rawQuery(selQuery, null);
        int cnt = curTable.getCount();
        curTable.moveToFirst();
        JSONObject row = null;
        // Iterates by the row count, not by the cursor's position, so an empty result logs
        // nothing.
        while(cnt>0){
            row = Utility.cursorToJSONObject(curTable);
            try {
                Log.d(CLASS_NAME, "table "+row.getString("tbl_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            curTable.moveToNext();
            cnt--;
        }
        curTable.close();
    }



    /**
     * Forwards debug logging to MyClass.Log.d so both classes log through one place.
     */
    public static class Log{

        public static int d(String tag, String msg){
            return MyClass.Log.d(tag, msg);
        }

    }


}
