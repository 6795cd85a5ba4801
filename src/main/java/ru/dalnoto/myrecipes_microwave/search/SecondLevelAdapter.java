/*
 * Backs one nested list for each top-level child. It shows a single group row for its MyListItem
 * and, under it, one row for each item in that item's data list. Taps on the check icon or the
 * title go to the SearchFragment click handler, and taps on the plus/minus indicator go to the
 * fragment's group-click handler along with this nested list. Expand and collapse events are
 * recorded on the item before they are forwarded, because SearchListAdapter builds a new nested
 * list and adapter on every bind and restores expansion from that flag.
 */
package ru.dalnoto.myrecipes_microwave.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class SecondLevelAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
	private final String CLASS_NAME = "SECOND_LEVEL_ADAPTER";
	private Context context;
	/**
	 * The nested list this adapter fills; it is used to re-expand the only group and is passed to
	 * the fragment on indicator taps.
	 */
	private ExpandableListView listView;
	/**
	 * The second-level item: its title and check state draw the group row, and its data list
	 * supplies the children.
	 */
	private MyListItem data;
	private SearchFragment fragment;
	
	public SecondLevelAdapter(Context context, ExpandableListView listView, MyListItem data) {
		this.context = context;
		this.listView = listView;
		this.data = data;
	}
	
	public void setParentFragment(SearchFragment frm) {
		fragment = frm;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because there is only one group; the data list is cast to
		// MyListItem entries without a check.
		return ((MyListItem)((List) this.data.getData()).get(childPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<MyListItem> lst = (List<MyListItem>) this.data.getData();
		// An item without a data list shows no children.
		return lst != null ? lst.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The position itself serves as the group object; the rows read from data instead.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		// There is always exactly one group: the item itself.
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
		Log.d(CLASS_NAME, "call getGroupView groupPosition:"+groupPosition+" isExpanded:"+isExpanded);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_second, null);
		}
		String listTitle = this.data.getTitle();
		final ImageView listIndicator = (ImageView) convertView.findViewById(R.id.listIndicator);
		listIndicator.setImageResource(isExpanded?R.drawable.minus_circle_outline:R.drawable.plus_circle_outline);
		listIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.onGroupClick(listView, v, groupPosition, 0);
			}
		});
		
		boolean isTopCat = false;
		// In single-level category mode, SearchListData gives every category a child count of 1,
		// so the indicator is hidden for categories whatever that count says.
		if (this.data.getType() == SearchListData.FILTER_CATS && (context.getResources().getInteger(R.integer.categories_levels) == 1)) {
			isTopCat = true;
		}
		if (isTopCat || this.data.getChildsCount() == 0) {
			listIndicator.setVisibility(View.GONE);
		}
		
		final ImageView listCheckboxIcon = (ImageView) convertView.findViewById(R.id.listCheckedIcon);
		listCheckboxIcon.setTag(this.data);
		listCheckboxIcon.setOnClickListener(fragment);
		listCheckboxIcon.setImageResource(this.data.getChecked()?R.drawable.check_circle:R.drawable.checkbox_blank_circle_outline);
		// Uses the same colour rule as the top-level row, plus toolbarBgColor for any category in
		// single-level mode whatever its counts.
		int col = ContextCompat.getColor(context, (this.data.getChildsCount() == this.data.getCheckedChildsCount() || !this.data.getChecked() || isTopCat)?R.color.toolbarBgColor:R.color.textColor);
		listCheckboxIcon.setColorFilter(col, PorterDuff.Mode.SRC_IN);
		data.setCheckedImage(listCheckboxIcon);

		TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
		listTitleTextView.setText(listTitle);
		
		
		listTitleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.onClick(listCheckboxIcon);
			}
		});
		
		// Each bind points the item at this adapter and at the icon just bound.
		this.data.setData1(this);
		this.data.setCheckedImage(listCheckboxIcon);
		// Re-expands the single group whenever the item was last recorded as expanded.
		if (this.data.getIsExpanded()) listView.expandGroup(0); 
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain child positions within the single group.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d(CLASS_NAME, "call getChildView groupPosition:"+groupPosition+" childPosition:"+childPosition);
		final MyListItem item = (MyListItem) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_third, null);
		}
		
		final ImageView listCheckboxIcon = (ImageView) convertView.findViewById(R.id.listCheckedIcon);
		// The tag tells the fragment's click handler which item the icon belongs to.
		listCheckboxIcon.setTag(item);
		listCheckboxIcon.setOnClickListener(fragment);
		listCheckboxIcon.setImageResource(item.getChecked()?R.drawable.check_circle:R.drawable.checkbox_blank_circle_outline);
		item.setCheckedImage(listCheckboxIcon);

		TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
		listTitleTextView.setText(item.getTitle());
		// A tap on the title acts as a tap on the check icon.
		listTitleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.onClick(listCheckboxIcon);
			}
		});
		return convertView;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		Log.d(CLASS_NAME, "call onGroupCollapse "+groupPosition);
        // Calls the base adapter hook and records the collapsed state on the item so a rebuilt
        // nested list stays collapsed, then notifies the fragment.
        super.onGroupCollapsed(groupPosition);
		data.setIsExpanded(false);
		fragment.onGroupCollapse(groupPosition);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		Log.d(CLASS_NAME, "call onGroupExpand "+groupPosition);
		super.onGroupExpanded(groupPosition);
		// SearchListAdapter.getChildView and this getGroupView read this flag to re-expand the
		// group after a rebuild.
		data.setIsExpanded(true);
		fragment.onGroupExpand(groupPosition);
	}
}
