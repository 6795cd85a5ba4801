/*
 * Recipe holds one recipe row from the local SQLite database as a JSONObject, along with lists of
 * its ingredients and cooking steps. It keeps that in-memory data and the tables in step when
 * favorites, notes, rates and comments change. The id constructor loads the row first, which sets
 * recipe_id, and then loads the composition, steps and the current user's comment, all of which
 * query by that id. Nearly every method reopens the database through the helper held by the
 * application object before running its SQL. Comment and rate changes are written locally and then
 * handed to the APIClient given to setClient.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.ExternalDbOpenHelper;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class Recipe extends MyClass {
	private Context ctx;
	private ExternalDbOpenHelper dbo;
	private SQLiteDatabase db;

	/**
	 * Used as the log tag for every Log.d call in the class.
	 */
	private final String CLASS_NAME = "RECIPE";
	private final String SQL_TABLE_NAME = "tbl_recipes";
	private final String SQL_COMMENTS_TABLE_NAME = "tbl_comments";

	/**
	 * The templates are filled by String.format, with the %s placeholders taking values in the
	 * order they are passed.
	 */
	private final String SQL_SELECT_RECIPE = "SELECT * FROM v_recipes WHERE recipe_id=%s";
	private final String SQL_INSERT_TO_FAVORITY = "INSERT INTO tbl_favorites(recipe_id) VALUES(%s)";
	private final String SQL_DELETE_FROM_FAVORITY = "DELETE FROM tbl_favorites WHERE recipe_id=%s";
	private final String SQL_SELECT_COMPOSITION = "SELECT * FROM v_recipe_composition WHERE recipe_id=%s";
	private final String SQL_SELECT_COOKING = "SELECT * FROM v_recipe_cooking WHERE recipe_id=%s";
	private final String SQL_SELECT_MENU_TYPES = "SELECT * FROM v_recipe_menus WHERE recipe_id=%s";
	private final String SQL_SELECT_APPLIANCE = "SELECT * FROM v_recipe_appliances WHERE recipe_id=%s";
	private final String SQL_SELECT_MYCOMMENT = "SELECT * FROM tbl_comments WHERE recipe_id=%s AND author_id=%s";
	/**
	 * Takes, in order, a column list, the recipe id, the author id to exclude and a trailing
	 * clause. loadComments passes "*" and appends LIMIT/OFFSET, while getCommentsCount passes
	 * "COUNT(1) cnt".
	 */
	private final String SQL_SELECT_COMMENT_PAGE = "SELECT %s FROM v_comments WHERE recipe_id=%s AND author_id<>%s %s";
	private final String SQL_SELECT_RANDOM_ID = "SELECT * FROM v_recipes ORDER BY RANDOM() LIMIT 1";

	private final String SQL_UPDATE_RECIPE_MYRATE = "UPDATE tbl_recipes SET myrate=%s WHERE recipe_id=%s";
	private final String SQL_UPDATE_RECIPE_RATES = "UPDATE tbl_recipes SET `rlike`=%s, rdislike=%s WHERE recipe_id=%s";

	private final String SQL_UPDATE_RECIPE_COMMENT_RATE = "UPDATE tbl_comments SET myrate=%s WHERE comment_id=%s";
	/**
	 * Swaps the user's previous vote inside the total: rate 5 with myrate 1 and a new vote of -1
	 * gives 5 - 1 + (-1) = 3. It therefore has to run before myrate is overwritten.
	 */
	private final String SQL_UPDATE_COMMENT_RATE = "UPDATE tbl_comments SET rate = rate - myrate + %s WHERE comment_id=%s";
	private final String SQL_UPDATE_COMMENT_ID = "UPDATE tbl_comments SET comment_id=%s WHERE comment_id=%s";

	/**
	 * Filled by loadFromDB from the loaded row or by setRecipeID; every per-recipe query and
	 * update reads it.
	 */
	private int recipe_id;
	/**
	 * The v_recipes row as JSON; it stays null when no row matched or nothing was loaded.
	 */
	private JSONObject json;
	private ArrayList<MyListItem> composition;
	private ArrayList<MyListItem> cooking;
	/**
	 * The current user's row from tbl_comments, or an empty JSONObject when the user has none.
	 */
	private JSONObject mycomment;
	private APIClient client;

	public final static int COMMENTS_SORT_BY_DATE = 0;
	public final static int COMMENTS_SORT_BY_RATE = 1;
	public final static int USER_COMMENTS_BASE = 30000; // comments by the users have ids = USER_COMMENTS_BASE + last_comment_id

	/*****************************************
	 *             CONSTRUCTORS
	 *****************************************/
	public Recipe (Context ctx) {
		// Only prepares the database handles; json, composition, cooking and mycomment stay null
		// until they are set or loaded.
		init(ctx);
	}
	/**
	 *
	 * @param ctx
	 * @param id recipe_id
	 */
	public Recipe (Context ctx, int id) {
		init(ctx);

		// Must come first, because loadFromDB sets this.recipe_id, which the three loads below use
		// in their queries.
		json = loadFromDB(id);
		composition = loadComposition();
		cooking = loadCooking();
		mycomment = loadMyComment();
	}

	/******************************************
	 *           PUBLIC METHODS
	 ******************************************/

	public int getRecipeID() {
		return recipe_id;
	}
	public void setRecipeID(int id) {
		recipe_id = id; }

	/**
	 * Get recipe data in JSONObject
	 * @return
	 */
	public JSONObject getJson() {
		return json;
	}
	public void setJson(JSONObject j) {
		json = j; }

	/**
	 * Get recipe composition
	 * @return
	 */
	public ArrayList<MyListItem> getComposition() {
		return composition;
	}
	public void setComposition(ArrayList<MyListItem> c) {
		composition = c; }

	/**
	 * Get recipe cooking steps
	 * @return
	 */
	public ArrayList<MyListItem> getCooking() {
		return cooking;
	}
	public void setCooking(ArrayList<MyListItem> c) {
		cooking = c; }

	/**
	 * Get current user comment for the recipe
	 * @return
	 */
	public JSONObject getMycomment() {
		return mycomment;
	}
	public void setMycomment(JSONObject c) {
		mycomment = c; }

	public APIClient getClient() {
		return client;
	}
	public void setClient(APIClient h) {
		client = h;
	}

	/**
	 * Get recipe data from DB
	 */
	public JSONObject loadFromDB(int recipe_id) {
		Log.d(CLASS_NAME, "call loadFromDB recipe_id:" + recipe_id);
		JSONObject json = null;
		String sql = String.format(SQL_SELECT_RECIPE, recipe_id);
		// The db field is replaced by each reopen, so later methods use the handle from the most
		// recent call.
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		// When no row matches, the method returns null and leaves recipe_id unchanged.
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			json = Utility.cursorToJSONObject(cur);
			try {
				this.recipe_id = json.getInt("recipe_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cur.close();
		return json;
	}

	/**
	 * Get Random recipe_id from the current DB
	 * @return
	 */
	public int getRandomRecipeId() {
		Log.d(CLASS_NAME, "call getRandomRecipeId");
		// Stays -1 when the recipes query returns no rows.
		int id = -1;
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(SQL_SELECT_RANDOM_ID, null);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			id = cur.getInt(cur.getColumnIndex("recipe_id"));
		}
		cur.close();
		return id;
	}

	/**
	 * Add the recipe to favorites or remove it from them
	 * @param state
	 */
	public void updateFavority(boolean state) {
		Log.d(CLASS_NAME, "call updateFavority state:" + state);
		String sql;
		// true inserts the recipe into tbl_favorites; false deletes it from there.
		if (state) {
			sql = String.format(SQL_INSERT_TO_FAVORITY, recipe_id);
		}
		else {
			sql = String.format(SQL_DELETE_FROM_FAVORITY, recipe_id);
		}
		db = dbo.reopenDataBase();
		try {
			// The in-memory fav flag is set first and shares the try with the SQL, so an exception
			// while updating json also skips the database write.
			json.put("fav", state ? 1 : 0);
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Get recipe composition from DB
	 */
	public ArrayList<MyListItem> loadComposition() {
		Log.d(CLASS_NAME, "call loadComposition");
		ArrayList<MyListItem> list = new ArrayList<>();
		String sql = String.format(SQL_SELECT_COMPOSITION, recipe_id);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and an
		// empty list is returned.
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			JSONObject json = Utility.cursorToJSONObject(cur);
			// Passes component_id, recipe_id, component text, false, qty and unit_id in that
			// order. The whole row is also attached as JSON, and createShareBodyText reads unit_id
			// and unit from it.
			MyListItem item = new MyListItem(
				cur.getInt(cur.getColumnIndex("component_id")),
				cur.getInt(cur.getColumnIndex("recipe_id")),
				cur.getString(cur.getColumnIndex("component")),
				false,
				cur.getFloat(cur.getColumnIndex("qty")),
				cur.getInt(cur.getColumnIndex("unit_id"))
			);
			item.setJson(json);
			list.add(item);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}

	/**
	 * Get recipe cooking steps from DB
	 */
	public ArrayList<MyListItem> loadCooking() {
		Log.d(CLASS_NAME, "call loadCooking");
		ArrayList<MyListItem> list = new ArrayList<>();
		String sql = String.format(SQL_SELECT_COOKING, recipe_id);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			JSONObject json = Utility.cursorToJSONObject(cur);
			// The step number num goes where loadComposition passes qty, and -1 goes where it
			// passes a unit id.
			MyListItem item = new MyListItem(
				cur.getInt(cur.getColumnIndex("direction_id")),
				cur.getInt(cur.getColumnIndex("recipe_id")),
				cur.getString(cur.getColumnIndex("steptext")),
				false,
				cur.getInt(cur.getColumnIndex("num")),
				-1
			);
			item.setJson(json);
			list.add(item);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}

	/**
	 * Joins the menu names into one comma-separated string and returns an empty string when there
	 * are none. For example, rows "Soup" and "Lunch" build ", Soup, Lunch", which is trimmed to
	 * "Soup, Lunch".
	 */
	public String loadMenuTypes() {
		Log.d(CLASS_NAME, "call loadMenuTypes");
		String items = "";
		String sql = String.format(SQL_SELECT_MENU_TYPES, recipe_id);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			items += ", " + cur.getString(cur.getColumnIndex("name"));
			cur.moveToNext();
		}
		if (items.length() > 0) {
			items = items.substring(2); // remove first ", "
		}
		cur.close();
		return items;
	}

	/**
	 * Builds the same kind of comma-joined list as loadMenuTypes, here from the appliance names.
	 */
	public String loadAppliance() {
		Log.d(CLASS_NAME, "call loadAppliance");
		String items = "";
		String sql = String.format(SQL_SELECT_APPLIANCE, recipe_id);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			items += ", " + cur.getString(cur.getColumnIndex("name"));
			cur.moveToNext();
		}
		if (items.length() > 0) {
			items = items.substring(2); // remove first ", "
		}
		cur.close();
		return items;
	}

	public JSONObject loadMyComment() {
		Log.d(CLASS_NAME, "call loadMyComment");
		// The author id comes from the application's user data; if the key is missing it stays -1
		// and the query looks for author_id -1.
		User user = ((MyApplication) ctx.getApplicationContext()).user;
		int author_id = -1;
		try {
			author_id = user.getData().getInt("user_author_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject json = new JSONObject();
		String sql = String.format(SQL_SELECT_MYCOMMENT, recipe_id, author_id);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			json = Utility.cursorToJSONObject(cur);
		}
		cur.close();
		return json;
	}

	/**
	 * Get 1 page of the comments from DB
	 * @return
	 */
	public ArrayList<MyListItem> loadComments(int pagenum, int order_by) {
		Log.d(CLASS_NAME, "call loadComments page_num:" + pagenum + " sort:" + order_by);
		User user = ((MyApplication) ctx.getApplicationContext()).user;
		int author_id = -1;
		try {
			author_id = user.getData().getInt("user_author_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The page size comes from an integer resource and is shared with getCommentsPagesCount.
		int pagelimit = ctx.getResources().getInteger(R.integer.commnets_page_size);
		ArrayList<MyListItem> list = new ArrayList<>();
		// The current user's own comments are excluded. Date sort lists all the rest, while rate
		// sort keeps only rate>0. With a page size of 10 and pagenum 2, this gives LIMIT 10 OFFSET
		// 20.
		String sql = String.format(
			SQL_SELECT_COMMENT_PAGE + " LIMIT %s OFFSET %s", "*",
			recipe_id, author_id,
			order_by == COMMENTS_SORT_BY_DATE ? "ORDER BY dt DESC" : "AND rate>0 ORDER BY rate DESC",
			pagelimit, pagenum * pagelimit
		);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			JSONObject json = Utility.cursorToJSONObject(cur);
			MyListItem item = new MyListItem(
				cur.getInt(cur.getColumnIndex("comment_id")),
				cur.getInt(cur.getColumnIndex("recipe_id")),
				cur.getString(cur.getColumnIndex("comment")),
				false,
				0.0f,
				-1
			);
			item.setJson(json);
			list.add(item);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}

	/**
	 * Get total comments count for the current recipe
	 * @param order_by
	 * @return
	 */
	public int getCommentsCount(int order_by, int author_id) {
		Log.d(CLASS_NAME, "call getCommentsCount sort:" + order_by);
		int result = 0;
		String sql = String.format(
			SQL_SELECT_COMMENT_PAGE, "COUNT(1) cnt",
			recipe_id, author_id,
			order_by == COMMENTS_SORT_BY_DATE ? "ORDER BY dt DESC" : "AND rate>0 ORDER BY rate DESC"
		);
		db = dbo.reopenDataBase();
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		if (!cur.isAfterLast()) {
			result = cur.getInt(0);
		}
		cur.close();
		return result;
	}

	/**
	 * Get total comment pages count for current recipe
	 * @param order_by
	 * @return
	 */
	public int getCommentsPagesCount(int order_by) {
		Log.d(CLASS_NAME, "call getCommentsPagesCount sort:" + order_by);
		User user = ((MyApplication) ctx.getApplicationContext()).user;
		// Uses optInt, so a missing key gives -1 instead of throwing.
		int author_id = user.getData().optInt("user_author_id", -1);
		int pagesize = ctx.getResources().getInteger(R.integer.commnets_page_size);
		// Rounds up: 21 comments with a page size of 10 give 2.1, which becomes 3 pages, and 0
		// comments give 0 pages.
		int num_pages = (int)Math.ceil((float) getCommentsCount(order_by, author_id) / (float)pagesize);
		return num_pages;
	}

	/**
	 * Update recipe notes in DB and in the recipe data
	 * @param notes
	 */
	public void updateNotes(String notes) {
		Log.d(CLASS_NAME, "call updateNotes " + notes);
		try {
			json.put("notes", notes);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Writes the notes as a bound parameter, so the text is not spliced into the SQL.
		ContentValues values = new ContentValues();
		values.put("notes", notes);
		db = dbo.reopenDataBase();
		db.update(SQL_TABLE_NAME, values, "recipe_id = ?", new String[]{Integer.toString(recipe_id)});
	}

	public int getRecipeMyRate() {
		Log.d(CLASS_NAME, "call getRecipeMyRate");
		int result = 0;
		// Returns 0 when the recipe is not loaded or has no myrate value.
		if (json != null)
			result = json.optInt("myrate", 0);
		return result;
	}

	/**
	 * Set the user's own recipe rate and send it to the server if a listener is passed
	 * @param rate
	 */
	public void setRecipeMyRate(int rate, Response.Listener listener) {
		Log.d(CLASS_NAME, "call setRecipeMyRate rate:" + rate);
		try {
			// Stores the rate in json and in the table, and sends it to the server only when a
			// listener is given.
			json.put("myrate", rate);
			String sql = String.format(SQL_UPDATE_RECIPE_MYRATE, rate, recipe_id);
			db = dbo.reopenDataBase();
			db.execSQL(sql);
			if (listener != null)
				client.sendRecipeRate(recipe_id, rate, listener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Update recipe like and dislike rates
	 * @param rate_like
	 * @param rate_dislike
	 */
	public void updateRecipeRates(int rate_like, int rate_dislike) {
		Log.d(CLASS_NAME, "call updateRecipeRates rlike:" + rate_like + " rdislike:" + rate_dislike);
		try {
			json.put("rlike", rate_like);
			json.put("rdislike", rate_dislike);
			String sql = String.format(SQL_UPDATE_RECIPE_RATES, rate_like, rate_dislike, recipe_id);
			db = dbo.reopenDataBase();
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the user's comment locally, either as an update or an insert, and then always sends it
	 * through the client.
	 */
	public void updateMyComment(String comment_body, Response.Listener listener) {
		Log.d(CLASS_NAME, "call updateMyComment comment:" + comment_body);
		int author_id = -1, comment_id = -1;
		String username = "";
		// Builds a fresh User from the context instead of reading the application's user as the
		// load methods do.
		User user = new User(ctx);
		try {
			mycomment.put("comment", comment_body);
			comment_id = mycomment.getInt("comment_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			author_id = user.getData().getInt("user_author_id");
			username = user.getData().getString("user_nick");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("comment", comment_body);
		db = dbo.reopenDataBase();
		// Ids below USER_COMMENTS_BASE are never edited here; a new local row is inserted instead,
		// whose id comes from the table's autoincrement counter.
		if (comment_id > 0 && comment_id >= USER_COMMENTS_BASE) { // allow update comments starts from "USER_COMMENTS_BASE" value
			db.update(SQL_COMMENTS_TABLE_NAME, values, "comment_id = ?", new String[]{Integer.toString(comment_id)});
		}
		else {
			int id = Utility.getDbAutoincrementVal(db, SQL_COMMENTS_TABLE_NAME);
			// A negative counter is treated as 0, so the first user comment gets id
			// USER_COMMENTS_BASE.
			if (id < 0)
				id = 0;
			// Today's date is stored in dt as yyyy-MM-dd text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String strDate = sdf.format(new Date());
			// A counter value of 7 gives id 30007, and the counter is then set to 8 below.
			int new_id = USER_COMMENTS_BASE + id;
			values.put("comment_id", new_id);
			values.put("author_id", author_id);
			values.put("recipe_id", recipe_id);
			values.put("user_name", username);
			values.put("dt", strDate);
			db.insert(SQL_COMMENTS_TABLE_NAME, null, values);
			try {
				// Storing the new id in mycomment makes the next call update this row instead of
				// inserting another.
				mycomment.put("comment_id", new_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Utility.setDbAutoincrementVal(db, SQL_COMMENTS_TABLE_NAME, id + 1);
		}

		client.sendRecipeComment(recipe_id, comment_body, listener);
	}

	/**
	 * Find the first comment_id with author_id 0 for the recipe
	 * @param recipe_id
	 * @return
	 */
	public int findPreviousComment(int recipe_id) {
		Log.d(CLASS_NAME, "call findPreviousComment recipe_id:" + recipe_id);
		int result = -1;
		// Looks for a comment by author_id 0 for the recipe, using the db handle left by the
		// previous reopen.
		String sql = String.format(SQL_SELECT_MYCOMMENT, recipe_id, 0);
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		if (!cur.isAfterLast()) {
			result = cur.getInt(cur.getColumnIndex("comment_id"));
		}
		cur.close();
		return result;
	}

	public void deleteMyComment(int comment_id, Response.Listener listener) {
		Log.d(CLASS_NAME, "call deleteMyComment comment_id:" + comment_id);
		// A comment_id of -1 means nothing was found, so the method does nothing; this also ends
		// the recursion below.
		if (comment_id != -1) {
			db = dbo.reopenDataBase();
			db.delete(SQL_COMMENTS_TABLE_NAME, "comment_id = ?", new String[]{Integer.toString(comment_id)});

			try {
				// Resets mycomment to id 0 with empty text, which makes a later updateMyComment
				// insert a new row.
				mycomment.put("comment_id", 0);
				mycomment.put("comment", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.deleteRecipeComment(comment_id, recipe_id, listener);

			// trying to get "previous" comment for this recipe
			if (comment_id > USER_COMMENTS_BASE) { // USER_COMMENTS_BASE - const from autoincrement of comment_id
				comment_id = findPreviousComment(recipe_id); // получаем предыдущий id комментария юзера, если он есть
				deleteMyComment(comment_id, new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						Log.d(CLASS_NAME, "call recipe.deleteMyComment.onResponse:" + result);
					}
				});
			}
		}
	}

	/**
	 * Set a checkbox state for the passed recipe component
	 * @param id
	 * @param check
	 */
	public void checkCompositionItem(int id, boolean check) {
		// id is a position in the composition list, not a component_id, and an out-of-range
		// position throws.
		MyListItem item = composition.get(id);
		item.setChecked(check);
	}

	/**
	 * Create a text body for a new message for the passed recipe
	 * @param multiplier
	 * @return
	 */
	public String createShareBodyText(float multiplier) {
		Log.d(CLASS_NAME, "call createShareBodyText");
		String result = "";
		if (json != null) {
			Units units = new Units(ctx);
			// Fills the placeholders in the recipeShareBody string resource one by one.
			result = ctx.getString(R.string.recipeShareBody).replace("{recipe_name}", json.optString("title"));
			// Scales and rounds the portions: 4 portions with a multiplier of 1.5 give "6".
			result = result.replace("{recipe_portions}", Integer.toString(Math.round(json.optInt("portions") * multiplier)));
			result = result.replace("{package_name}", ctx.getPackageName());
			String composition = "";
			MyListItem item;
			String item_text;
			for (int i = 0; i < this.composition.size(); i++) {
				item = this.composition.get(i);

				try{
					item_text = "";
					float item_val = item.getQty() * multiplier;
					if (item_val > 0) {
						// Whole amounts print without decimals and others with one decimal: qty 2
						// × 2 gives "4", and qty 0.5 × 3 gives "1.5". A zero amount leaves only
						// the unit.
						item_text = item_val % 1 > 0 ? String.format("%.1f", item_val) : Integer.toString((int) item_val);
					}
					// The plural form of the unit is chosen from the amount rounded up, so 1.5
					// picks the form for 2.
					item_text += " " + units.findUnitPlural(item.getJson().getInt("unit_id"), (int) Math.ceil(item_val), item.getJson().getString("unit"));

					composition += String.format(" - %s - %s<br/>", item.getTitle(), item_text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			result = result.replace("{recipe_ingredients}", composition);
			String cooking = "";
			for (int i = 0; i < this.cooking.size(); i++) {
				item = this.cooking.get(i);
				// Each step is written as " num. text<br/>" from the JSON attached in loadCooking.
				cooking += String.format(" %d. %s<br/>", item.getJson().optInt("num"), item.getJson().optString("steptext"));
			}
			result = result.replace("{recipe_directions}", cooking);
		}
		return result;
	}

	/**
	 * Update local recipe comment rates
	 * @param comment_id
	 * @param rate
	 */
	public void setRecipeCommentRate(int comment_id, int rate, Response.Listener listener) {
		Log.d(CLASS_NAME, "call setRecipeCommentRate comment_id:" + comment_id + " rate:" + rate);
		// The total must be adjusted while the old myrate is still stored; the next statement then
		// saves the new vote as myrate.
		String sql = String.format(SQL_UPDATE_COMMENT_RATE, rate, comment_id);
		db = dbo.reopenDataBase();
		db.execSQL(sql);

		sql = String.format(SQL_UPDATE_RECIPE_COMMENT_RATE, rate, comment_id);
		db = dbo.reopenDataBase();
		db.execSQL(sql);

		client.sendOtherCommentRate(comment_id, rate, listener);
	}

	/*******************************************
	 *            PRIVATE METHODS
	 ******************************************/

	private void init(Context ctx) {
		this.ctx = ctx;
		// The database helper is shared through the application object, so every Recipe works on
		// the same database.
		dbo = ((MyApplication) ctx.getApplicationContext()).dbo;
		db = dbo.reopenDataBase();
	}
}
