/*
 * Feeds an ExpandableListView with shopping list groups and their items, taken from a title list
 * and a map from each group to its items. Each child row shows the item title, a quantity with its
 * unit, and a check box. Ticking the box strikes through both texts, updates the item and saves
 * the state through Shopping, by ingredient id for merged rows or by item id otherwise. Merged
 * rows with some but not all entries checked get a grey tick. Group rows show an expand or
 * collapse indicator and send taps on their open icon to the fragment given by setParentFragment.
 */
package ru.dalnoto.myrecipes_microwave.shopping;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.Shopping;
import ru.dalnoto.myrecipes_microwave.classes.Units;

public class ShoppingListAdapter extends BaseExpandableListAdapter {
    private final String CLASS_NAME = "SHOPPING_LIST_ADAPTER";

    private Context context;
    /**
     * Group order; each entry must be a key in expListDetail, because the child lookups use the
     * map result directly.
     */
    private List<MyListItem> expListTitle;
    private HashMap<MyListItem, List<MyListItem>> expListDetail;
    /**
     * Becomes the click listener of every group's open icon; null until setParentFragment is
     * called.
     */
    private ShoppingListFragment fragment;
    /**
     * Saves check-box changes made in child rows.
     */
    private Shopping shopping;

    public ShoppingListAdapter(Context context, List<MyListItem> expListTitle,
                               HashMap<MyListItem, List<MyListItem>> expListDetail) {
        this.context = context;
        this.setListData(expListTitle, expListDetail);

        shopping = new Shopping(context);
    }

    public void setParentFragment (ShoppingListFragment fragment){
        this.fragment = fragment;
    }

    public void setListData(List<MyListItem> expListTitle,
                            HashMap<MyListItem, List<MyListItem>> expListDetail)
    {
        // Keeps the caller's list and map themselves, not copies; after swapping data the caller
        // must call notifyDataSetChanged, as the fragment's changeExpListDataFilter does.
        this.expListTitle = expListTitle;
        this.expListDetail = expListDetail;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        Log.d(CLASS_NAME,
                "call getChild listPosition:" + listPosition +
                        " expListPosition:" + expandedListPosition);
        return this.expListDetail.get(this.expListTitle.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        Log.d(CLASS_NAME,
                "call getChildId listPosition:" + listPosition +
                        " expandedListPosition:" + expandedListPosition);
        // Child ids are unique only within a group, and hasStableIds returns false, so the list
        // does not rely on them across data changes.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d(CLASS_NAME,
                "call getChildView listPosition:" + listPosition +
                        " expandedListPosition:" + expandedListPosition);
        // Inflates only when there is no recycled row; a recycled row keeps its old strike flags
        // and listener, which is why both are set again below on every call.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.shopping_list_item, null);
        }
        MyListItem item = (MyListItem) getChild(listPosition, expandedListPosition);
        String expandedListText = item.getTitle();
        final TextView expListTextView = (TextView) convertView
                .findViewById(R.id.expandedListItem);
        expListTextView.setText(expandedListText);
        setStrikeFlagForView(expListTextView, item.getChecked());

        TextView txtQty = (TextView) convertView.findViewById(R.id.txtQty);

        try {
            float qty = item.getQty();
            String qty_txt = "";
            // Zero or negative quantities show no number, only the unit. A fractional value such
            // as 1.5 gives "1.5" through %.1f, with the default locale's decimal mark, while 2.0
            // gives "2".
            if (qty > 0) {
                qty_txt = (qty % 1 > 0) ? String.format("%.1f", qty) : Integer.toString((int)qty);
            }
            Units units = new Units(context);
            // The quantity is rounded up for choosing the plural form, so 1.5 is passed as 2; the
            // unit id and the stored unit name both come from the item's JSON.
            String unit_txt = units.findUnitPlural(item.getJson().getInt("unit_id"), (int)Math.ceil(qty) , item.getJson().getString("unit"));
            qty_txt = qty_txt + " " + unit_txt;
            txtQty.setText(qty_txt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setStrikeFlagForView(txtQty, item.getChecked());

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        // The tag carries the item to the click handler and to isPartChecked.
        checkBox.setTag(item);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean checked = checkBox.isChecked();
                setStrikeFlagForView(expListTextView, checked);
                setStrikeFlagForView(txtQty, checked);
                MyListItem item = (MyListItem) v.getTag();
                item.setChecked(checked);
                try {
                    // A cnt above 1 marks a row merged from several entries of one ingredient, so
                    // all of them are updated by ingredient id; otherwise only this item's id is
                    // updated.
                    if (item.getJson().getInt("cnt") > 1) {
                        shopping.updateGroupedItemCheckState(item.getJson().getInt("ingredient_id"), checked);
                    } else {
                        shopping.updateItemCheckState(item.getId(), checked);
                    }
                    isPartChecked(checkBox);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Order matters: isPartChecked may set the item to checked, and setChecked then shows that
        // value, so a partly checked row appears ticked in grey.
        isPartChecked(checkBox);
        checkBox.setChecked(item.getChecked());
        return convertView;
    }

    /**
     * Returns true when a merged row has some but not all entries checked, for example cnt 3 with
     * checked_cnt 1. A cnt of 3 with checked_cnt 0 or 3, or any cnt of 1, is not partial. A
     * partial row is marked checked and tinted grey in both states; otherwise the checked tint is
     * R.color.checkBoxColor and the unchecked tint grey.
     */
    public boolean isPartChecked(CheckBox checkBox){
        boolean part_checked = false;

        MyListItem item = (MyListItem) checkBox.getTag();
        try {
            int total_cnt = item.getJson().getInt("cnt");
            int checked_cnt = item.getJson().getInt("checked_cnt");

            if ((total_cnt > 1) && (checked_cnt > 0) && (checked_cnt < total_cnt)) {
                part_checked = true;
                item.setChecked(true);
                setCheckBoxColor(checkBox, Color.GRAY, Color.GRAY);
            } else{
                setCheckBoxColor(checkBox, ContextCompat.getColor(context, R.color.checkBoxColor), Color.GRAY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return part_checked;
    }

    public void setCheckBoxColor(CheckBox chb, int color_yes, int color_no){
        // State sets are matched in order, so the checked entry must come first; the empty set
        // matches every other state.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {} // any other state
        };

        int[] colors = new int[] {
                color_yes,
                color_no,
        };

        // CompoundButtonCompat applies the tint list on older platform versions as well.
        CompoundButtonCompat.setButtonTintList(chb, new ColorStateList(states, colors));
    }

    private void setStrikeFlagForView(final TextView textView, boolean strikeThrough) {
        if (strikeThrough) {
            // OR sets and AND-NOT clears only the strike-through bit, so the view's other paint
            // flags stay as they were.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    @Override
    public int getChildrenCount(int listPosition) {
        Log.d(CLASS_NAME,
                "call getChildrenCount listPosition:" + listPosition);
        return this.expListDetail.get(this.expListTitle.get(listPosition))
                .size();
    }

    @Override
    public MyListItem getGroup(int listPosition) {
        return this.expListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        // Group ids are plain positions and change when the data is swapped.
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Log.d(CLASS_NAME,
                "call getGroupView listPosition:" + listPosition +
                        " isExpanded:" + isExpanded);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.shopping_list_group, null);
        }
        MyListItem item = getGroup(listPosition);
        String listTitle = item.getTitle();

        ImageView listShoppingIndicator = (ImageView)convertView.findViewById(R.id.listShoppingIndicator);
        ImageView listOpenIcon = (ImageView)convertView.findViewById(R.id.listOpenIcon);

        if (isExpanded){
            listShoppingIndicator.setImageResource(R.drawable.minus_circle_outline);
        } else{
            listShoppingIndicator.setImageResource(R.drawable.plus_circle_outline);
        }

        listOpenIcon.setTag(item);
        // The tag lets the fragment's onClick tell which group's icon was tapped.
        listOpenIcon.setOnClickListener(fragment);

        TextView listTitleTextView = (TextView) convertView
                .findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);

        return convertView;
    }

    /**
     * Empties the caller's own list and map, since setListData keeps references to them.
     */
    public void clearListData(){
        this.expListTitle.clear();
        this.expListDetail.clear();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
}
