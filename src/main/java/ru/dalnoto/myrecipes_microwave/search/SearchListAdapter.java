/*
 * Drives the top level of a three-level filter list. Each group is a heading from the title list,
 * and each of its children is drawn as a nested SecondLevelExpandableListView backed by a new
 * SecondLevelAdapter, which shows the third level. Group rows send taps on the chevron, the check
 * icon and the title to the owning SearchFragment, so setParentFragment and
 * setParentExpandableListView must be called before rows are tapped. Expanded state is kept on the
 * MyListItem objects, so nested lists rebuilt on every bind can restore it.
 */
package ru.dalnoto.myrecipes_microwave.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class SearchListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener {

	private final String CLASS_NAME = "SEARCH_LIST_ADAPTER";
	private Context context;
	private List<MyListItem> expListTitle;
	/**
	 * Maps each heading to its child items; a null or absent list is reported as zero children by
	 * getChildrenCount.
	 */
	private HashMap<MyListItem, List<MyListItem>> expListDetail;

	private SearchFragment fragment;
	/**
	 * The top-level list handed to the fragment when a heading's chevron is tapped, since the
	 * chevron's listener has no other reference to it.
	 */
	private ExpandableListView parentElv;
	
	public SearchListAdapter(Context context, List<MyListItem> expListTitle, HashMap<MyListItem, List<MyListItem>> expListDetail) {
		this.context = context;
		this.expListTitle = expListTitle;
		this.expListDetail = expListDetail;
	}
	
	public void setParentFragment(SearchFragment frm) {
		fragment = frm;
	}
	
	public void setParentExpandableListView(ExpandableListView elv) {
		parentElv = elv;
	}
	
	@Override
	public Object getChild(int listPosition, int expandedListPosition) {
		Log.d(CLASS_NAME, "call getChild listPosition:"+listPosition+" expListPosition:"+expandedListPosition);
		// Looks up the heading at listPosition, then indexes its child list; this is only valid
		// for positions below getChildrenCount, because a heading whose list is null would throw
		// here.
		return this.expListDetail.get(this.expListTitle.get(listPosition)).get(expandedListPosition);
	}

	@Override
	public long getChildId(int listPosition, int expandedListPosition) {
		Log.d(CLASS_NAME, "call getChildId listPosition:"+listPosition+" expandedListPosition:"+expandedListPosition);
		// Child ids are positions within their group and change when the data changes, which
		// matches hasStableIds returning false.
		return expandedListPosition;
	}

	@Override
	public View getChildView(int listPosition, final int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d(CLASS_NAME, "call getChildView listPosition:"+listPosition+" expandedListPosition:"+expandedListPosition);

		final MyListItem item = (MyListItem) getChild(listPosition, expandedListPosition);
		
		// each child is rendered as a nested second-level list
		final SecondLevelExpandableListView childListView = new SecondLevelExpandableListView(context);
		// The convertView is not reused: every call builds a new nested list and adapter for the
		// child item, so its expanded state has to come from the item itself.
		final SecondLevelAdapter adapter = new SecondLevelAdapter(context, childListView, item);
		adapter.setParentFragment(fragment);
		childListView.setAdapter(adapter);
		childListView.setOnGroupExpandListener(adapter);
		childListView.setOnGroupCollapseListener(adapter);
		// Third-level taps go straight to the fragment, while group taps inside the nested list
		// are toggled by onGroupClick below.
		childListView.setOnChildClickListener(fragment);
		childListView.setOnGroupClickListener(this);
		// Null removes the default indicator; the nested row layout draws its own plus/minus icon.
		childListView.setGroupIndicator(null);
		// The nested list starts collapsed, so this re-applies the expanded flag that
		// SecondLevelAdapter's expand listener recorded.
		if (item.getIsExpanded()) childListView.expandGroup(0);
		
		MyListItem pItem = expListTitle.get(listPosition);
		// The heading keeps only the adapter of the child bound most recently, because each call
		// for the same group overwrites it.
		pItem.setData1(adapter);

		return childListView;
	}
	
	@Override
	public int getChildrenCount(int listPosition) {
		Log.d(CLASS_NAME, "call getChildrenCount listPosition:"+listPosition);
		List<MyListItem> lst = this.expListDetail.get(this.expListTitle.get(listPosition));
		return (lst == null)?0:lst.size();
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
		return listPosition;
	}
	
	@Override
	public View getGroupView(final int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Log.d(CLASS_NAME, "call getGroupView listPosition:"+listPosition+" isExpanded:"+isExpanded);
		// A new row is inflated only when no recycled one is offered; either way its images, text
		// and listeners are reassigned below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_filters_group, null);
		}
		final MyListItem li = getGroup(listPosition);
		
		String listTitle = li.getTitle();
		ImageView listIndicator = (ImageView) convertView.findViewById(R.id.listIndicator);
		listIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chevron taps pass the top-level list and the group index to the fragment, with 0
				// as the id, so the fragment decides whether to expand.
				fragment.onGroupClick(parentElv, v, listPosition, 0);
			}
		});
		
		// Headings with no children get the t1x1 drawable instead of a chevron.
		if (li.getChildsCount() > 0) {
			listIndicator.setImageResource(isExpanded?R.drawable.chevron_down:R.drawable.chevron_right);
		} else {
			listIndicator.setImageResource(R.drawable.t1x1);
		}
		
		final ImageView listCheckedIcon = (ImageView) convertView.findViewById(R.id.listCheckedIcon);
		listCheckedIcon.setTag(li);
		listCheckedIcon.setOnClickListener(fragment);
		listCheckedIcon.setImageResource(li.getChecked()?R.drawable.check_circle:R.drawable.checkbox_blank_circle_outline);
		// toolbarBgColor is used when the heading is unchecked or all of its children are checked,
		// and textColor only for a checked heading with some children unchecked. For example, 5
		// children with 2 checked and the heading checked gives textColor, while 5 of 5 gives
		// toolbarBgColor.
		int col = ContextCompat.getColor(context, (li.getChildsCount() == li.getCheckedChildsCount() || !li.getChecked())?R.color.toolbarBgColor:R.color.textColor);
		listCheckedIcon.setColorFilter(col, PorterDuff.Mode.SRC_IN);
		// The item holds this icon view, and each bind replaces it.
		li.setCheckedImage(listCheckedIcon);

		TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
		
		listTitleTextView.setText(listTitle);
		// Non-checkable headings (marked in SearchListData by a trailing hyphen) hide the icon and
		// get no title handler; on checkable ones a title tap acts as a tap on the icon.
		if (!li.getIsCheckable()) {
			listCheckedIcon.setVisibility(View.GONE);
		} else {
			listTitleTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onClick(listCheckedIcon);
				}
			});
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int listPosition, int expandedListPosition) {
		return true;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Each nested list uses this as its group click listener. It toggles the tapped group and
		// returns whether the state changed, and a true result tells the list that the click is
		// handled.
		if(parent.isGroupExpanded(groupPosition)) {
			return parent.collapseGroup(groupPosition);
		} else {
			return parent.expandGroup(groupPosition);
		}
	}

	public void rotateView(View v, float fromDegrees, float toDegrees) {
	    // The pivot is the view's centre in pixels, taken from its current size.
	    final RotateAnimation rotateAnimation = new RotateAnimation( fromDegrees, toDegrees,
	            v.getWidth() / 2, v.getHeight() / 2);
	    rotateAnimation.setInterpolator(new LinearInterpolator());
	    rotateAnimation.setFillEnabled(true);
	    // With fillAfter, the view keeps the final angle after the 100 ms linear turn instead of
	    // snapping back.
	    rotateAnimation.setFillAfter(true);
	    rotateAnimation.setDuration(100);
	    v.setAnimation(rotateAnimation);
	    v.startAnimation(rotateAnimation); 
	}
	
}
