/*
 * Reads single facts from the v_facts view of the application's database and keeps the loaded
 * fact_id and descr in the object. init takes the database helper from the application object, and
 * each query reopens the database through it before running.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class Fact extends MyClass {
    private final String CLASS_NAME="FACT";
    private final String SQL_SELECT_FACT="SELECT * FROM v_facts WHERE fact_id=%s";
    /**
     * The %s takes a comma-separated list of ids to leave out, such as "3,7", and ORDER BY
     * RANDOM() with LIMIT 1 picks one of the remaining rows.
     */
    private final String SQL_SELECT_RANDOM_ID="SELECT * FROM v_facts WHERE fact_id NOT IN (%s) ORDER BY RANDOM() LIMIT 1";

    private int fact_id;
    private String descr;

    private Context         ctx;
    private ExternalDbOpenHelper dbo;
    private SQLiteDatabase      db;


    public Fact(Context context) {
        init(context);
    }


    public Fact(Context context, int fact_id) {
        init(context);
        loadFromDB(fact_id);
    }

    public int getFact_id() {
        return fact_id;

    }

    public void setFact_id(int fact_id) {
        this.fact_id=fact_id;

    }


    public String getDescr() {
        return descr;

    }

    public void setDescr(String descr) {
        this.descr=descr;

    }


    private void init(Context context) {
        ctx=context;
        // The application context must be the MyApplication subclass, or this cast throws
        // ClassCastException.
        dbo=((MyApplication) ctx.getApplicationContext()).dbo;
        db=dbo.reopenDataBase();

    }

    /**
     * When no row has the id, fact_id and descr keep their earlier values, and the result is true
     * in either case.
     */
    public boolean loadFromDB(int fact_id) {
        Log.d(CLASS_NAME, "call loadFromDB fact_id:"+fact_id);
        String   sql=String.format(SQL_SELECT_FACT, fact_id);
        db=dbo.reopenDataBase();
        Cursor   c=db.rawQuery(sql, null);

        if(c.getCount()>0) {
            c.moveToFirst();
            this.fact_id=c.getInt(c.getColumnIndex("fact_id"));
            this.descr=c.getString(c.getColumnIndex("descr"));
        }
        c.close();
        return true;

    }


    /**
     * Returns the picked id, or -1 when every fact is excluded or the view is empty; fact_id and
     * descr are overwritten only on a hit. An empty exclusion list is turned into "0" so the IN
     * list is never empty.
     */
    public int getRandomFact(String exclude_fact_ids) {
        Log.d(CLASS_NAME, "call getRandomFact exclude_fact_ids: "+exclude_fact_ids);
        if(exclude_fact_ids.isEmpty())
            exclude_fact_ids="0";
        db=dbo.reopenDataBase();
        int fact_id=-1;
        String sql=String.format(SQL_SELECT_RANDOM_ID, exclude_fact_ids);
        Cursor c=db.rawQuery(sql, null);
        if(c.getCount()>0) {
            c.moveToFirst();
            this.fact_id=c.getInt(c.getColumnIndex("fact_id"));
            this.descr=c.getString(c.getColumnIndex("descr"));
            fact_id=this.fact_id;

        }
        c.close();
        return fact_id;

    }

}
