/*
 * Feeds an ExpandableListView from two shared structures: a list of group items, whose order sets
 * the group positions, and a map from each group item to its child list. Each view callback turns
 * a position into an item by indexing the list and, for children, looking up that item's list in
 * the map. Row views are reused when Android passes a convertView and are inflated only otherwise.
 * The open icon in each group row sends clicks to the fragment given through setParentFragment, so
 * that call must come before any rows are drawn.
 */
package ru.dalnoto.myrecipes_microwave.menus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class MenusListAdapter extends BaseExpandableListAdapter {

    private final String CLASS_NAME = "MENUS_LIST_ADAPTER";

    /**
     * Receives clicks on the group rows' open icon. It is set by setParentFragment, and rows built
     * before it is set get no click handler.
     */
    private MenusListFragment fragment;
    private Context context;
    /**
     * Group order for the list: group position n is the item at index n, and these same objects
     * are the keys of expListDetail.
     */
    private List<MyListItem> expListTitle;
    /**
     * Children of each group, keyed by the group item. A key may map to null, which
     * getChildrenCount reports as zero children.
     */
    private HashMap<MyListItem, List<MyListItem>> expListDetail;

    public MenusListAdapter(Context context, List<MyListItem> expListTitle,
                                 HashMap<MyListItem, List<MyListItem>> expListDetail) {
        this.context = context;
        this.expListTitle = expListTitle;
        this.expListDetail = expListDetail;
    }

    public void setParentFragment(MenusListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        android.util.Log.d(CLASS_NAME, "call getChild listPosition:"+listPosition+" expListPosition:"+expandedListPosition);
        // Makes two lookups: the group item by position, then its child list from the map. It is
        // only reached for groups that getChildrenCount reports as non-empty.
        return this.expListDetail.get(this.expListTitle.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        android.util.Log.d(CLASS_NAME, "call getChildId listPosition:"+listPosition+" expandedListPosition:"+expandedListPosition);
        // Child ids are just positions within the group, which matches hasStableIds returning
        // false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        android.util.Log.d(CLASS_NAME, "call getChildView listPosition:"+listPosition+" expandedListPosition:"+expandedListPosition);
        MyListItem item = (MyListItem) getChild(listPosition, expandedListPosition);
        String itemtitle = item.getTitle();
        // Reuses the recycled row when one is given, so only a null convertView costs an
        // inflation.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_list_item, null);
        }
        // A child that has its own children shows their count, e.g. a title Soups whose
        // getChildsCount is 4 becomes "Soups (4)".
        if (item.getChildsCount()>0)
            itemtitle += " ("+item.getChildsCount()+")";
        TextView expandedListTextView = (TextView) convertView
                .findViewById(R.id.expandedListItem);
        expandedListTextView.setText(itemtitle);
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        android.util.Log.d(CLASS_NAME, "call getChildrenCount listPosition:"+listPosition);
        List<MyListItem> child = this.expListDetail.get(this.expListTitle.get(listPosition));
        // A missing list counts as empty, so groups built by MenusListData.loadData, whose values
        // are all null, show no child rows.
        return (child == null)? 0:child.size();
    }

    @Override
    public MyListItem getGroup(int groupPosition) {
        return this.expListTitle.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expListTitle.size();
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        android.util.Log.d(CLASS_NAME, "call getGroupView listPosition:"+listPosition+" isExpanded:"+isExpanded);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_list_group, null);
        }
        MyListItem group = getGroup(listPosition);
        String groupname = group.getTitle();
        ImageView indicator = (android.widget.ImageView) convertView.findViewById(R.id.listIndicator);
        indicator.setImageResource(R.drawable.plus_circle_outline);
        if (isExpanded)
            indicator.setImageResource(R.drawable.minus_circle_outline);
        // A group with children gets a count suffix and the plus or minus indicator according to
        // whether it is expanded. A group without children gets the t1x1 drawable in place of the
        // indicator and no suffix.
        if (group.getChildsCount()>0) {
            groupname += " (" + group.getChildsCount() + ")";
            indicator.setImageResource(R.drawable.plus_circle_outline);
            if (isExpanded)
                indicator.setImageResource(R.drawable.minus_circle_outline);
        } else {
            indicator.setImageResource(R.drawable.t1x1);
        }

        ImageView imgicon = (android.widget.ImageView) convertView.findViewById(R.id.listOpenIcon);
        // The group item travels on the icon's tag, and MenusListFragment.onClick reads it back to
        // know which menu to open.
        imgicon.setTag(group);
        imgicon.setOnClickListener(this.fragment);

        TextView groupNameTextView = (TextView) convertView
                .findViewById(R.id.listTitle);

        groupNameTextView.setText(groupname);

        return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list that ids are bare positions, which cannot follow items across data
        // changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
}
