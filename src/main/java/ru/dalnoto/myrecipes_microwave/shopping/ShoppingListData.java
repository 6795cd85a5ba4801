/*
 * Builds the grouped shopping list: loads items from Shopping for the chosen grouping and buckets
 * them by recipe id and name, or by group id and name when grouping by ingredients. Each group key
 * is created from the first item carrying its id. Because the result is a LinkedHashMap, groups
 * keep the order in which their first item appears. The Shopping instance is static and created on
 * the first call, so later calls reuse the one built with that first context.
 */
package ru.dalnoto.myrecipes_microwave.shopping;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.Shopping;
import ru.dalnoto.myrecipes_microwave.classes.ShoppingListFilters;

public class ShoppingListData {
    private static SQLiteDatabase db;
    private static Shopping shopping;

    public static LinkedHashMap<MyListItem, List<MyListItem>> loadData(Context context, int grouping_by) {
        String group_id_name = "recipe_id";
        String group_name_key = "recipe_name";
        LinkedHashMap<MyListItem, List<MyListItem>> expListDetail = new LinkedHashMap<MyListItem, List<MyListItem>>();

        MyApplication application = (MyApplication) context.getApplicationContext();
        // Reopens the application's database before loading and keeps the handle in the static db
        // field.
        db = application.dbo.reopenDataBase();

        if (shopping == null) {
            shopping = new Shopping(context);
        }
        List<MyListItem> ingredients = shopping.loadFromDB(grouping_by);

        LinkedHashMap<Integer, MyListItem> grouped_list = new LinkedHashMap<>();

        // Recipe keys are the default; only FILTER_BY_INGREDIENTS switches to the group keys.
        if (grouping_by == ShoppingListFilters.FILTER_BY_INGREDIENTS) {
            group_id_name = "group_id";
            group_name_key = "group_name";
        }

        for (MyListItem item : ingredients) {
            try {
                int group_id = item.getJson().getInt(group_id_name);
                MyListItem group = grouped_list.get(group_id);
                // Each group is built once: on its first item the whole list is scanned for items
                // with the same id. For ids 5, 7, 5, group 5 gets the first and third items, then
                // group 7 the second.
                if (group == null) {
                    group = new MyListItem(group_id, item.getJson().getString(group_name_key));
                    List<MyListItem> group_items = new ArrayList<MyListItem>();
                    expListDetail.put(group, group_items);

                    for (MyListItem sub_item : ingredients) {
                        if (group_id == sub_item.getJson().getInt(group_id_name)) {
                            group_items.add(sub_item);
                        }
                    }
                    grouped_list.put(group_id, group);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // grouped_list only served to find groups already created.
        grouped_list.clear();
        return expListDetail;
    }
}
