/*
 * Adapter that builds one row per cooking step from recipe_cooking_item, reusing recycled rows.
 * Each row shows a numbered step title taken from the item's getQty and the step text taken from
 * getTitle.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;

public class RecipeCookingAdapter extends BaseAdapter {
	private Context context;
	private List<MyListItem> data;

	private LayoutInflater inflater = null;

	public RecipeCookingAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Must be called before the list asks for rows, because getCount and getItem read data
	 * directly.
	 */
	public void setData(List<MyListItem> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public MyListItem getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled row already holds both TextViews, so only a null convertView needs inflating.
		if (view == null)
		  view = inflater.inflate(R.layout.recipe_cooking_item, null);
		MyListItem step = getItem(position);

		TextView num = (TextView) view.findViewById(R.id.titleStep);
		// The quantity is truncated to an int before formatting, so a stored 3.7 would be shown as
		// step 3.
		num.setText(String.format(context.getString(R.string.recipeCookingStepTitle), (int)step.getQty()));

		TextView info = (TextView) view.findViewById(R.id.txtStepInfo);
		info.setText(step.getTitle());

		return view;
	}

}
