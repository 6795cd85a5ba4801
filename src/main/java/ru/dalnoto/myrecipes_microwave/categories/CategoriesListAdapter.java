/*
 * Supplies a two-level expandable list of categories: top-level items come from an ordered list,
 * and each one's children are looked up in a map keyed by that same item. Group and child rows are
 * inflated only when no recycled row is passed in, then labelled with the title, plus the child
 * count in parentheses when the item reports children. The group row's open icon carries its item
 * as a tag and sends clicks to the fragment given through setParentFragment; until that setter is
 * called, the icon gets a null listener.
 */
package ru.dalnoto.myrecipes_microwave.categories;

import android.content.Context;
import android.util.Log;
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

// класс по работе со списком категорий
public class CategoriesListAdapter extends BaseExpandableListAdapter {
	
	private Context context; // контекст
	private List<MyListItem> expListTitle; // список родительских категорий - первый уровень списка
	/**
	 * Every item in expListTitle must be a key here, because getChild and getChildrenCount use the
	 * lookup result directly and a missing key throws a NullPointerException.
	 */
	private HashMap<MyListItem, List<MyListItem>> expListDetail; // список дочерних категорий - второй уровень списка
	/**
	 * Receives clicks on each group row's open icon; it stays null until setParentFragment is
	 * called.
	 */
	private CategoriesListFragment fragment;
	
	public void setParentFragment(CategoriesListFragment fragment) {
		this.fragment = fragment;
	}

	public CategoriesListAdapter(Context context, List<MyListItem> expListTitle,
								 HashMap<MyListItem, List<MyListItem>> expListDetail) {
		this.context = context;
		this.expListTitle = expListTitle;
		this.expListDetail = expListDetail;
	}
	@Override
	public Object getChild(int listPosition, int expandedListPosition) {
		Log.d("CATS LIST ADAPTER", "call getChild listPosition:"+listPosition+" expListPosition:"+expandedListPosition);
		// The group position picks the key and the child position indexes that key's list, so (1,
		// 2) returns the third child of the second group.
		return this.expListDetail.get(this.expListTitle.get(listPosition)).get(expandedListPosition);
	}

	@Override
	public long getChildId(int listPosition, int expandedListPosition) {
		Log.d("CATS LIST ADAPTER", "call getChildId listPosition:"+listPosition+" expandedListPosition:"+expandedListPosition);
		// Child ids are only positions within one group, so children of different groups share
		// ids, and hasStableIds reports false.
		return expandedListPosition;
	}

	@Override
	public View getChildView(int listPosition, int expandedListPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d("CATS LIST ADAPTER", "call getChildView listPosition:"+listPosition+" expandedListPosition:"+expandedListPosition);
		MyListItem expandedListItem = (MyListItem) getChild(listPosition, expandedListPosition);
		String expandedListText = expandedListItem.getTitle();
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row skips inflation and only gets new text below.
			convertView = layoutInflater.inflate(R.layout.category_list_item, null);
		}
		// For example, a child titled "Soups" reporting 3 children shows "Soups (3)"; with 0 it
		// shows just "Soups".
		if (expandedListItem.getChildsCount()>0) {
			expandedListText += " (" + expandedListItem.getChildsCount() + ")";
		}
		TextView expandedListTextView = (TextView) convertView
				.findViewById(R.id.expandedListItem);
		expandedListTextView.setText(expandedListText);
		return convertView;
	}

	@Override
	public int getChildrenCount(int listPosition) {
		Log.d("CATS LIST ADAPTER", "call getChildrenCount listPosition:"+listPosition);
		return this.expListDetail.get(this.expListTitle.get(listPosition)).size();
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
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		Log.d("CATS LIST ADAPTER", "call getGroupView listPosition:"+groupPosition+" isExpanded:"+isExpanded);
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.category_list_group, null);
		}
		MyListItem listItem = getGroup(groupPosition);
		String listTitle = listItem.getTitle();

		// A non-empty field1 in the item's JSON draws a bottom border. The else branch resets the
		// background to 0 because a recycled row may still carry the border from another group.
		if (!listItem.getJson().optString("field1","").isEmpty()) {
			convertView.setBackgroundResource(R.drawable.borderbottom2);
		} else {
			convertView.setBackgroundResource(0);
		}

		ImageView indicator = convertView.findViewById(R.id.listIndicator);
		// This icon is set before the child count is checked; the branches below overwrite it
		// either way.
		indicator.setImageResource(isExpanded ? R.drawable.minus_circle_outline : R.drawable.plus_circle_outline);
		// Only groups with children get a plus or minus sign; the fragment opens the recipes of a
		// childless group whenever it is expanded or collapsed.
		if (listItem.getChildsCount()>0) {
			listTitle += " (" + listItem.getChildsCount() + ")";
			indicator.setImageResource(isExpanded ? R.drawable.minus_circle_outline : R.drawable.plus_circle_outline);
		} else {
			// пустая иконка
			indicator.setImageResource(R.drawable.t1x1);

		}

		ImageView OpenButton = convertView.findViewById(R.id.listOpenIcon);
		// The tag carries the item itself, so the fragment's onClick reads the category id from
		// the clicked view.
		OpenButton.setTag(listItem);
		OpenButton.setOnClickListener(fragment);

		TextView listTitleTextView = (TextView) convertView
				.findViewById(R.id.listTitle);
		listTitleTextView.setText(listTitle);
		return convertView;
	}

	@Override
	public long getGroupId(int listPosition) {
		// Group ids are plain positions, matching the unstable-id setting below.
		return listPosition;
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
