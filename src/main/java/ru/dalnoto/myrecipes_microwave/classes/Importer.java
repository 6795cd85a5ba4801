/*
 * Applies server data to the application's SQLite database: a zip archive of JSON files in
 * importData, and a JSON rating response in importUserRates. Each archive file is a JSON array for
 * the table named by the file; plain rows are inserted, while rows carrying an _action are deleted
 * or upserted by key when their _dt is newer than the last update. Every statement is built as
 * text from the SQL templates, with identifiers double-quoted by quoteIdentifier and values quoted
 * or left numeric by NOT_A_NUMBER. Progress and completion go to the optional ImporterInterface
 * set by registerCallback.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.utils.Decompressor2;

public class Importer extends MyClass {
    private static final String CLASS_NAME="IMPORTER";
    private static final String UPDATES_DATETIME_FORMAT="yyyy-MM-dd HH:mm:ss";

    /**
     * Both callbacks run on the thread that calls importData. callerCallback gets a table name
     * without its tbl_ prefix and a percentage of inserted rows, and finishCallback gets the dt
     * value read from _stat_.json.
     */
    public interface ImporterInterface {
        public void callerCallback(String param, int value);

        public void finishCallback(String param);

    }

    protected ImporterInterface _callback;

    /**
     * The {table}, {cond} and other placeholders are filled with String.replace, which replaces
     * every occurrence.
     */
    private final static String SQL_SELECT="SELECT * FROM {table} WHERE {cond};";
    private final static String SQL_DELETE="DELETE FROM {table} WHERE {cond};";
    private final static String SQL_UPDATE="UPDATE {table} SET {set_fields} WHERE {cond};";
    private final static String SQL_INSERT="INSERT INTO {table} ( {fields_list} ) VALUES ( {values_list} );";

    private final static String SQL_SELECT_CNT="SELECT COUNT(1) cnt FROM {table} WHERE {cond};";

    /**
     * Used by importUserRates, and by execUpdateRow to know when a title needs its title_lower
     * column.
     */
    private final static String SQL_TABLE_RECIPES="tbl_recipes";
    private final static String SQL_TABLE_COMMENTS="tbl_comments";
    /**
     * Finds what keeps a value from going into SQL unquoted as a number: only digits, '.' and a
     * leading '-' may. Anything else, and the empty string, is quoted. For example 42 stays 42,
     * 2026-01-10 becomes '2026-01-10', and O'Neil becomes 'O''Neil'.
     */
    private final static Pattern NOT_A_NUMBER=Pattern.compile("[^0-9\\.\\-]+|(?<!^)-");

    /**
     * fmt parses both the last_update argument and each row's _dt with the pattern above, in the
     * default time zone.
     */
    protected SimpleDateFormat fmt;
    protected File             archive;
    protected SQLiteDatabase   db;
    /**
     * totalRows comes from the rows value in _stat_.json and is the divisor of the progress
     * percentage; executedRows counts inserts so far. importData does not reset either of them.
     */
    protected int              totalRows=0;
    protected int              executedRows=0;
    /**
     * dt also comes from _stat_.json and is what finishCallback reports; error is set when
     * executeSqlCommands fails.
     */
    protected String           dt="";
    protected boolean          error=false;
    protected Context          ctx;

    /**
     * Rows with an _action are applied only when their _dt is after this; null means all of them
     * are applied.
     */
    protected Date             last_update_dt;


    /**
     * archive stays null here, so importData cannot be used on this instance; importUserRates can.
     */
    public Importer(Context context, SQLiteDatabase sqlite) {
        ctx=context;
        init(sqlite, null);

    }


    public Importer(Context context, SQLiteDatabase sqlite, File archive) {
        ctx=context;
        init(sqlite, archive);

    }


    private void init(SQLiteDatabase sqlite, File archive) {
        db=sqlite;
        this.archive=archive;
        fmt=new SimpleDateFormat(UPDATES_DATETIME_FORMAT);

    }


    public void registerCallback(ImporterInterface callback) {
        _callback=callback;

    }


    /**
     * An empty or unparsable last_update leaves last_update_dt as it was, which is null on a fresh
     * instance, so every action row is then applied.
     */
    public void importData(String last_update) {
        Log.d(CLASS_NAME, "call importData last_update_dt:"+last_update);
        try {
            if(!last_update.isEmpty())
                last_update_dt=fmt.parse(last_update);
        }
        catch(Exception ex) {
            Log.d(CLASS_NAME, ex.getMessage());
        }

        Decompressor2 dz=new Decompressor2(archive.getPath());

        // _stat_.json carries the rows total and dt; a missing key gives 0 or "" through optInt
        // and optString.
        String jsonData=dz.unzip("_stat_.json");
        try {
            JSONObject jso=new JSONObject(jsonData);
            totalRows=jso.optInt("rows");
            dt=jso.optString("dt");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        List<String> files=dz.getFilesList();

        // Переоткрыть БД приложения
        ExternalDbOpenHelper dbo=((MyApplication) ctx.getApplicationContext()).dbo;

        // The SQLiteDatabase passed to the constructor is replaced here by the one the helper
        // opens, and all later statements on this instance, including those of importUserRates,
        // use it.
        dbo.close();
        db=dbo.openDataBase();

        // All files go into one transaction. Failed statements are only logged, so the transaction
        // is marked successful unless a row throws, and the rows that did succeed are kept.
        db.beginTransaction();
        try {
            for(String fileName:files) {
                // Files whose name starts with '_', such as _stat_.json, hold no table data.
                if(fileName.substring(0, 1).equalsIgnoreCase("_"))
                    continue;
                // The file's base name is the target table, so tbl_recipes.json gives tbl_recipes.
                String tblName=FilenameUtils.getBaseName(fileName);

                jsonData=dz.unzip(fileName);
                if(jsonData==null)
                    continue;

                JSONArray jsarr;
                try {
                    jsarr=new JSONArray(jsonData);
                    // A JSONException anywhere in this loop, such as a missing _table or _key_val,
                    // ends the loop for this file, so its remaining rows are not read; the next
                    // file is still processed. An element that is not an object throws
                    // ClassCastException out of importData.
                    for(int i=0; i<jsarr.length(); i++) {
                        JSONObject rowJson=(JSONObject) jsarr.get(i);

                        String action=rowJson.optString("_action");
                        if(action.isEmpty()) {
                            insertRowInTable(tblName, rowJson);
                        }
                        else {
                            Date server_dt;
                            try {
                                // A missing _dt throws JSONException and is handled by the outer
                                // catch, while an unparsable one only skips this row through the
                                // ParseException catch.
                                server_dt=fmt.parse(rowJson.getString("_dt"));
                                // after() is strict, so a row stamped exactly at last_update_dt is
                                // skipped.
                                if(last_update_dt==null||server_dt.after(last_update_dt)) {
                                    // The row names its own table; the plain rows that follow still
                                    // go into the file's table.
                                    String actTblName=rowJson.getString("_table");
                                    String keyfields=rowJson.getString("_key_name");
                                    String keyfields_values=rowJson.getString("_key_val");

                                    // Any action other than del and set is ignored.
                                    switch(action) {
                                        case "del": {
                                            deleteDbRow(actTblName, keyfields, keyfields_values);
                                            break;
                                        }
                                        case "set": {
                                            // set is an upsert: it counts rows matching the key,
                                            // then updates the match or inserts a new row. For
                                            // example _key_name recipe_id with _key_val 7 checks
                                            // "recipe_id"=7.
                                            boolean exists=findRowInTable(actTblName, keyfields, keyfields_values);

                                            if(exists) {
                                                execUpdateRow(actTblName, keyfields, keyfields_values, rowJson);
                                            }
                                            else {
                                                insertRowInTable(actTblName, rowJson);
                                            }
                                            break;
                                        }

                                    }
                                }
                                else
                                    Log.d(CLASS_NAME, "Row skipped: "+rowJson.toString());
                            }
                            catch(ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

            }

            db.setTransactionSuccessful();
        } finally {
            // Ended also when a row throws (a zero row count, an empty key), so the database is
            // not left locked in an open transaction; the exception goes on to the caller.
            db.endTransaction();
        }

        // The archive is deleted once the transaction has ended, even if some statements failed;
        // an exception thrown from the loop skips both the deletion and the finish callback.
        archive.delete();

        importFinisCallback();

    }


    /**
     * Expects a data array of objects with type recipe or comment, id and rate, and writes each
     * rate into the myrate column of tbl_recipes by recipe_id or of tbl_comments by comment_id. A
     * missing rate becomes 0, and each update runs on its own outside any transaction.
     */
    public void importUserRates(String response) {
        Log.d(CLASS_NAME, "call importUserRates response:"+response);
        try {
            JSONObject json=new JSONObject(response);
            JSONArray arr=json.getJSONArray("data");

            String tableName="";
            String keyFields="";
            for(int i=0; i<arr.length(); i++) {
                String keyValues="";
                JSONObject json_row=arr.getJSONObject(i);
                Log.d(CLASS_NAME, "json: "+json_row);

                if(json_row.optString("type").equals("recipe")) {
                    tableName=SQL_TABLE_RECIPES;
                    keyFields="recipe_id";
                }
                if(json_row.optString("type").equals("comment")) {
                    tableName=SQL_TABLE_COMMENTS;
                    keyFields="comment_id";
                }
                keyValues=json_row.optString("id");
                JSONObject json_rate=new JSONObject();
                json_rate.put("myrate", json_row.optInt("rate"));

                execUpdateRow(tableName, keyFields, keyValues, json_rate);

            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends progress only when a callback has been registered.
     */
    private void showProgressText(String param, int value) {
        if(_callback!=null)
            _callback.callerCallback(param, value);

    }


    private void importFinisCallback() {
        if(_callback!=null)
            _callback.finishCallback(dt);

    }


    /**
     * A failure is only logged, so a missing row or a bad key changes nothing and the import goes
     * on.
     */
    private void deleteDbRow(String tblName, String keyfields, String keyfields_values) {
        Log.d(CLASS_NAME, "call deleteDbRow");

        String sql=SQL_DELETE.replace("{table}", quoteIdentifier(tblName));
        String cond=createCondExpr(keyfields, keyfields_values);
        sql=sql.replace("{cond}", cond);

        Log.d(CLASS_NAME, sql);

        try {
            db.execSQL(sql);
        }
        catch(Exception ex) {
            Log.d(CLASS_NAME, ex.getMessage());
        }

    }


    /**
     * Builds the SET list from every key not starting with '_', so metadata such as _action, _dt
     * and _table is never written. Returns false if a key could not be read or the statement
     * failed. Example: title Soup and time 15 on tbl_recipes give SET
     * "title"='Soup',"title_lower"=…,"time"=15, in the order JSONObject yields the keys.
     */
    private boolean execUpdateRow(String tblName, String keyfields, String keyfields_values, JSONObject json_data) {
        Log.d(CLASS_NAME, "call execUpdateRow");
        boolean success=true;
        String sql=SQL_UPDATE.replace("{table}", quoteIdentifier(tblName));
        String cond=createCondExpr(keyfields, keyfields_values);
        String fields="";
        String field_val;
        String quote="";
        Matcher matcher;
        String key;
        Iterator<String> iter=json_data.keys();
        while(iter.hasNext()) {
            key=iter.next();
            if(key.substring(0, 1).equalsIgnoreCase("_"))
                continue;
            try {
                field_val=json_data.getString(key);
                matcher=NOT_A_NUMBER.matcher(field_val);
                quote=(matcher.find()||field_val.isEmpty())?"'":"";
                field_val=field_val.replaceAll("'", "''");
                fields+=","+quoteIdentifier(key)+"="+quote+field_val+quote;
                // For tbl_recipes a title also sets title_lower from Utility.prepareForSearch,
                // which gets the already escaped text and is wrapped in the title's own quote.
                if(tblName.equalsIgnoreCase(SQL_TABLE_RECIPES)) {
                    if(key.equalsIgnoreCase("title"))
                        fields+=","+quoteIdentifier(key+"_lower")+"="+quote+Utility.prepareForSearch(field_val)+quote;

                }

            }
            catch(JSONException e) {
                success=false;
                e.printStackTrace();
            }
        }
        // Drops the leading comma; with no writable key the list is empty and this throws
        // StringIndexOutOfBoundsException out of the method.
        fields=fields.substring(1);
        sql=sql.replace("{cond}", cond);
        sql=sql.replace("{set_fields}", fields);

        Log.d(CLASS_NAME, sql);

        try {
            db.execSQL(sql);
        }
        catch(Exception ex) {
            success=false;
            Log.d(CLASS_NAME, ex.getMessage());
        }

        return success;

    }


    /**
     * Works like execUpdateRow but builds parallel column and value lists. Every tbl_ is stripped
     * and the prefix added back, so files named recipes and tbl_recipes both insert into
     * "tbl_recipes", and the stripped name is what the progress callback reports.
     */
    private boolean insertRowInTable(String tblName, JSONObject json_data) {
        Log.d(CLASS_NAME, "call insertRowInTable");
        boolean success=true;
        tblName=tblName.replace("tbl_", "");
        String fields="";
        String field_vals="";
        String field_val;
        String quote="";
        Matcher matcher;
        String key;
        Iterator<String> iter=json_data.keys();
        while(iter.hasNext()) {
            key=iter.next();
            if(key.substring(0, 1).equalsIgnoreCase("_"))
                continue;

            try {
                field_val=json_data.getString(key);
                matcher=NOT_A_NUMBER.matcher(field_val);
                quote=(matcher.find()||field_val.isEmpty())?"'":"";
                fields+=","+quoteIdentifier(key);
                field_val=field_val.replaceAll("'", "''");
                field_vals+=","+quote+field_val+quote;
                if(tblName.equalsIgnoreCase("recipes")) {
                    if(key.equalsIgnoreCase("title")) {
                        fields+=","+quoteIdentifier(key+"_lower");
                        field_vals+=","+quote+Utility.prepareForSearch(field_val)+quote;
                    }

                }
            }
            catch(JSONException e) {
                success=false;
                e.printStackTrace();
            }
        }
        // The INSERT runs only when every field could be read; otherwise the row is dropped and no
        // progress is reported for it.
        if(success) {
            fields=fields.substring(1);
            field_vals=field_vals.substring(1);
            String sql=SQL_INSERT.replace("{table}", quoteIdentifier("tbl_"+tblName));
            sql=sql.replace("{fields_list}", fields);
            sql=sql.replace("{values_list}", field_vals);

            Log.d(CLASS_NAME, sql);

            try {
                db.execSQL(sql);
            }
            catch(Exception ex) {
                success=false;
                Log.d(CLASS_NAME, ex.getMessage());
            }

            // Progress uses the count before this row: with totalRows 200 the first insert reports
            // 0, the 101st reports 50 and the last reports 99. It is sent even when the INSERT
            // failed.
            showProgressText(tblName, executedRows*100/totalRows);
            executedRows++;
        }

        return success;

    }


    /**
     * Runs the text as one statement through execSQL; a failure is only logged and sets error, and
     * empty input does nothing.
     */
    private void executeSqlCommands(String sql_cmds) {
        Log.d(CLASS_NAME, "call executeSqlCommands sql_cmds: "+sql_cmds);
        if(sql_cmds.isEmpty())
            return;
        try {
            db.execSQL(sql_cmds);
        }
        catch(Exception ex) {
            error=true;
            Log.d(CLASS_NAME, ex.getMessage());
        }

    }


    /**
     * COUNT returns one row for any match count, so the isAfterLast check only guards an empty
     * cursor; the result is true when at least one row matches the key.
     */
    private boolean findRowInTable(String tblName, String keyfields, String keyfields_values) {
        String sql=SQL_SELECT_CNT.replace("{table}", quoteIdentifier(tblName));
        String cond=createCondExpr(keyfields, keyfields_values);
        sql=sql.replace("{cond}", cond);

        Log.d(CLASS_NAME, sql);

        Cursor c=db.rawQuery(sql, null);
        c.moveToFirst();
        int cnt=0;
        if(!c.isAfterLast()) {
            int colIndex=c.getColumnIndex("cnt");
            cnt=c.getInt(colIndex);
        }
        c.close();
        return cnt>0;

    }


    /**
     * Pairs comma-separated key names with comma-separated values by position: recipe_id,lang with
     * 7,ru gives "recipe_id"=7 AND "lang"='ru'. Names are trimmed but values are not, so "7, ru"
     * quotes ' ru'. There must be at least as many values as names, or the indexing throws; extra
     * values are ignored.
     */
    private String createCondExpr(String keyfields, String keyfields_values) {
        String cond="";
        String[] keys=keyfields.split(",");
        String[] values=keyfields_values.split(",");
        for(int i=0; i<keys.length; i++) {
            // Non-numeric values are quoted and escaped
            String quote=(NOT_A_NUMBER.matcher(values[i]).find()||values[i].isEmpty())?"'":"";
            cond+=quoteIdentifier(keys[i].trim())+"="+quote+values[i].replaceAll("'", "''")+quote;
            if((i+1)<keys.length)
                cond+=" AND ";
        }

        return cond;

    }


    /**
     * Wraps a name in double quotes and doubles any quote inside it, so my"tbl becomes "my""tbl"
     * and any table or column name stays a single SQL identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\""+name.replace("\"", "\"\"")+"\"";

    }

}
