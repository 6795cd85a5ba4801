/*
 * Static helpers for database reads and writes (a cursor row to JSON, the last inserted rowid,
 * SQLITE_SEQUENCE counters), duration and search-text formatting, list view sizing, fade
 * animations, and user messages through Snackbar, Toast, dialog and share intent. showToast,
 * showAlert, minutesToSring and the display-size methods read the static ctx, so setCtx has to be
 * called before them. showToast also casts ctx to an Activity. getDisplaySize picks one of three
 * ways to read the screen size according to the running API level.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class Utility extends MyClass {
  /**
   * Shared by every helper that needs resources or system services; it holds whichever Context was
   * set last.
   */
  static Context ctx;

  public static Context getCtx() {
    return ctx;
  }

  public static void setCtx(Context ctx) {
    Utility.ctx = ctx;
  }

  private static final String CLASS_NAME = "UTILITY";

  //конвертация курсора в JSON объект
  public static JSONObject cursorToJSONObject(Cursor cursor) {
    // Copies only the cursor's current row, storing each column as its string form, so numbers
    // come back as strings. NULL columns are absent, because put with a null value removes the
    // key, and with duplicate column names the later one wins.
    JSONObject record = new JSONObject();
    int totalColumn = cursor.getColumnCount();
    for( int i=0 ;  i< totalColumn ; i++ )
    {
      try {
        record.put(cursor.getColumnName(i), cursor.getString(i));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return record;
  }

  //перевод минут в часы и минуты
  public static String minutesToSring(int val)
  {
    Log.d(CLASS_NAME, "call minutesToSring minutes:" + val);
    String res = "";
    // val / 60 is integer division, so 135 gives 2 hours and 15 minutes. 60 gives the hour part
    // with a trailing space and no minutes, and 0 or any negative value gives an empty string.
    int hours = Math.round(val / 60);
    int minutes = val % 60;
    if (hours > 0) res = hours + " " + ctx.getString(R.string.recipeDurationHour) + " ";
    if (minutes > 0) res += minutes + " " + ctx.getString(R.string.recipeDurationMin);
    return res;
  }

  //подготовка текста для поиска
  public static String prepareForSearch(String str)
  {
    Log.d(CLASS_NAME,"call prepareForSearch str:"+str);
    // Trace: "A cup of milk, 2 eggs!" becomes "a cup of milk  2 eggs " here, then "a cup of milk 2
    // eggs " after collapsing spaces, then "a cup of milk  eggs " once the digit is dropped, and
    // finally "cup milk eggs".
    str = Pattern.compile("[\\.,!?\\(\\)]+").matcher(str).replaceAll(" ").toLowerCase();
    str = Pattern.compile(" +").matcher(str).replaceAll(" ");
    // Spaces are collapsed before digits and other symbols are removed, so the removal can leave
    // double spaces; the empty words this creates fail the length test below. One escaped letter
    // is then replaced by another.
    str = Pattern.compile("(?i)[^a-z\u0430-\u044f\u0451 ]").matcher(str).replaceAll("").replace("\u0451","\u0435");
    // The text is cut to 255 characters before splitting, so the last word may be truncated.
    if (str.length() > 255) {
      str = str.substring(0, 255);
    }
    String res = "";
    String words[] = str.split(" ");
    for (int i = 0; i < words.length; i++) {
      // Words of one or two characters are dropped.
      if(words[i].length() > 2) {
        res += " " + words[i];
      }
    }
    res = res.trim();
    return res;
  }

  //высота List view в соответствии с кол-вом вложенных элементов
  public static void setListViewHeightBasedOnChildren(ListView listView) {
    Log.d(CLASS_NAME, "call setListViewHeightBasedOnChildren");
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null)
      return;
    listView.requestLayout();
    // Example: three rows measured at 48 px, 8 px top and bottom padding and a 1 px divider give
    // 16 + 144 + 2 = 162.
    int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
    for (int i = 0; i < adapter.getCount(); i++) {
      // A null convertView makes the adapter build a fresh view for each row, and every row is
      // measured with measure(0, 0), that is with no width or height limit.
      View listItem = adapter.getView(i, null, listView);
      if (listItem instanceof ViewGroup)
      {
        listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      listItem.measure(0, 0);
      totalHeight += listItem.getMeasuredHeight();
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    // A divider is counted between each two rows, n - 1 of them for n rows.
    params.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  /**
   * Sums rows like the method above, but measures each row with a width spec built from the list's
   * width and sets layout params on the first row only. It adds one divider per row rather than
   * one per gap, so three 48 px rows with a 1 px divider and no padding give 147.
   */
  public static void setListViewHeightBasedOnChildren1(ListView listView) {
    Log.d(CLASS_NAME, "call setListViewHeightBasedOnChildren1");
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null)
      return;
    // The mode is UNSPECIFIED, so the width carries no constraint; the list's width is 0 before
    // layout.
    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),View.MeasureSpec.UNSPECIFIED);
    int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
    for (int i = 0; i < adapter.getCount(); i++) {
      View listItem = adapter.getView(i, null, listView);
      if (i == 0)
        listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      listItem.measure(desiredWidth,0);
      totalHeight += listItem.getMeasuredHeight();
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount()));
    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  //плавное затухание\проявление вью
  public static void fadeAnimationView(final View rootView, final long duration, final Runnable func) {
    // Fades rootView out over duration milliseconds, runs func (if any) when the fade-out ends,
    // then fades back in over the same duration.
    Log.d(CLASS_NAME, "call fadeAnimationView duration:" + duration);
    //плавное исчезновение
    AlphaAnimation fadeOut = fadeAnimation(1.0f, 0.0f, duration);
    rootView.startAnimation(fadeOut);
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        //выполнение доп функции, переданной в параметре
        if (func!=null) { func.run();  }
        //плавное появление
        AlphaAnimation fadeIn;
        // fillAfter on the fade-out keeps the view transparent while func runs, and the fade-in
        // starts from that same alpha of 0.
        fadeIn = fadeAnimation(0.0f, 1.0f, duration);
        rootView.startAnimation(fadeIn);
      }
      @Override
      public void onAnimationStart(Animation animation) {}
      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
  }

  //вывод информационного сообщения в Snackbar
  public static void showSnackbar(View v, String msg, int colorBkgnd) {
    Log.d(CLASS_NAME,"call showSnackbar text:"+msg);
    //вывод информационного сообщения в Snackbar
    try {
      // Any exception from making or showing the Snackbar is printed and ignored.
      Snackbar snackbar = Snackbar.make(v, msg, Snackbar.LENGTH_LONG);
      snackbar.getView().setBackgroundColor(colorBkgnd);
      snackbar.setAction("Action", null).show();
    } catch (Exception e) { e.printStackTrace(); }
  }

  //вывод информационного сообщения в Toast
  public static void showToast(String msg, int colorBkgnd) {
    Log.d(CLASS_NAME,"call showToast text:"+msg);
    // Throws ClassCastException when the static ctx is not an Activity.
    Activity activity = (Activity) ctx;
    LayoutInflater inflater = activity.getLayoutInflater();
    View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
    TextView tv = (TextView)layout.findViewById(R.id.txtToastText);
    tv.setText(msg);
    layout.getBackground().setColorFilter(colorBkgnd, PorterDuff.Mode.MULTIPLY);
    // makeText sets the duration; setView then swaps in the inflated layout, so the text the user
    // sees comes from txtToastText.
    Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
    toast.setView(layout);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  //вывод сообщения в диалоге
  public static void showAlert(String msg_title, String msg_text, boolean cancelable)
  {
    Log.d(CLASS_NAME,"call showAlert title:"+msg_title +" text:"+msg_text);
    // Built on the static ctx, which must be an Activity context for the dialog to be shown.
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(msg_title)
            .setMessage(msg_text)
            .setCancelable(cancelable)
            .setNegativeButton("\u041e\u041a", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

  //поделиться
  public static void share(Activity activity, String title, String subject, String text) {
    Log.d(CLASS_NAME, "call share title:" + title + " subject:" + subject + " text:" + text);
    Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
            .setChooserTitle(title)
            .setType("text/html")
            .setSubject(subject)
            .setText(text)
            .getIntent();
    // resolveActivity returns null when no installed app handles the intent. The error toast then
    // goes through showToast, which inflates with the static ctx rather than this activity.
    if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(shareIntent);
    } else {
      Utility.showToast(activity.getString(R.string.recipeShareError), activity.getResources().getColor(R.color.colorAccent));
    }
  }

  //получение id последней вставленной записи в таблице
  public static int getDbLastInserId(SQLiteDatabase db)
  {
    Log.d(CLASS_NAME, "call getDbLastInserId");
    // The value is per connection, so it is only meaningful on the same db that did the insert.
    Cursor cursor = db.rawQuery("SELECT last_insert_rowid()",null);
    cursor.moveToFirst();
    // -1 comes back only if the query returns no row; when this connection has not inserted
    // anything yet, SQLite returns 0.
    int key = -1;
    if(!cursor.isAfterLast()){
      key = cursor.getInt(0);
    }
    cursor.close();
    return key;
  }

  //получение значения автоинкрементного ID для любой таблицы
  public static int getDbAutoincrementVal(SQLiteDatabase db, String tablename)
  {
    Log.d(CLASS_NAME, "call getDbAutoincrementVal tablename:" + tablename);
    // Returns -1 when the table has no row in SQLITE_SEQUENCE, which holds only tables declared
    // with AUTOINCREMENT once they have received a row.
    Cursor cursor = db.rawQuery(String.format("SELECT * FROM SQLITE_SEQUENCE WHERE name='%s'",tablename),null);
    cursor.moveToFirst();
    int id = -1;
    if(!cursor.isAfterLast()){
      id = cursor.getInt(cursor.getColumnIndex("seq"));
    }
    cursor.close();
    return id;
  }

  //установка значения автоинкрементного ID для любой таблицы
  public static void setDbAutoincrementVal(SQLiteDatabase db, String tablename, int val)
  {
    Log.d(CLASS_NAME, "call setDbAutoincrementVal tablename:" + tablename + " val:" + val);
    // Changes only an existing sequence row. SQLite then gives the next AUTOINCREMENT row an id
    // above both seq and the largest rowid in use, so val 100 yields 101 unless a larger rowid
    // already exists.
    db.execSQL(String.format("UPDATE SQLITE_SEQUENCE SET seq=%s WHERE name='%s'",val,tablename));
  }

  //генерация проявления\затухания вью
  private static AlphaAnimation fadeAnimation(float startAlpha, float endAlpha, long duration)
  {
    Log.d(CLASS_NAME, "call fadeAnimation startAlpha:" + startAlpha + " endAlpha:" + endAlpha + " duration:" + duration);
    AlphaAnimation animation;
    animation = new AlphaAnimation(startAlpha, endAlpha);
    animation.setDuration(duration);
    animation.setFillAfter(true);//keep the result after the animation
    return animation;
  }

  /**
   * API 17 and above use getRealMetrics, the full display size; API 13 to 16 use getSize, which
   * can exclude system decoration; older versions read getWidth and getHeight.
   */
  public static Point getDisplaySize() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return getDisplaySizeMinSdk17();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      return getDisplaySizeMinSdk13();
    } else {
      return getDisplaySizeMinSdk1();
    }
  }

  @TargetApi(17)
  private static Point getDisplaySizeMinSdk17() {
    Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    Point pt = new Point();
    pt.x = metrics.widthPixels;
    pt.y = metrics.heightPixels;
    return pt;
  }

  @TargetApi(13)
  private static Point getDisplaySizeMinSdk13() {
    Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point pt = new Point();
    display.getSize(pt);
    return pt;
  }

  private static Point getDisplaySizeMinSdk1() {
    Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point pt = new Point();
    pt.x = display.getWidth();
    pt.y = display.getHeight();
    return pt;
  }

}
