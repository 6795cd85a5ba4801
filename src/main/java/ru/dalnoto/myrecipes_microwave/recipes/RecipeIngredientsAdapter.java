/*
 * Adapter for a recipe's ingredient rows, each with a checkbox labelled by name and a quantity
 * line scaled by a multiplier. Checkbox clicks go with their row position to the listener given at
 * construction. The unit word comes from Units, using the unit_id and unit fields of each item's
 * JSON.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.Units;

public class RecipeIngredientsAdapter extends BaseAdapter {
	private Context context;
	private RecipeIngredientsAdapterListener listener;
	private Units units;

	private LayoutInflater inflater = null;

	/**
	 * Factor applied to each stored quantity when a row is drawn; 1.0 shows quantities as stored.
	 */
	private float mult = 1.0f;

	private ArrayList<MyListItem> data;

	public RecipeIngredientsAdapter(Context context, RecipeIngredientsAdapterListener listener) {
		super();
		this.context = context;
		this.listener = listener;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		units = new Units(context);
	}

	public void setData(ArrayList<MyListItem> data) {
		this.data = data;
	}
	public ArrayList<MyListItem> getData() {
		return this.data;
	}

	public float getMult() {
		return mult;
	}
	public void setMult(float mult) {
		this.mult = mult;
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
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null)
		  view = inflater.inflate(R.layout.recipe_ingredient_item, null);

		MyListItem ingredient = getItem(position);

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		checkBox.setText(ingredient.getTitle());
		// The listener is set again on each bind, because a reused row may now stand for a
		// different position.
		checkBox.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			listener.OnClickListener(v, position);
		}});

		TextView qty = (TextView)  view.findViewById(R.id.txtQty);
		try {
			float f_qty = ingredient.getQty()*mult;
			// Whole results print without decimals and fractional ones with one decimal in the
			// default locale: qty 1.5 at mult 2 gives 3.0, shown as 3. Zero or less leaves only
			// the unit. The unit form is chosen with the rounded-up count, so 1.5 counts as 2.
			qty.setText(
					  (f_qty > 0 ?
							  ((f_qty % 1 > 0) ? // qty not round
								String.format("%.1f", f_qty) :
								Integer.toString((int)f_qty)
							  ) : "")
					+ " "
					+ units.findUnitPlural(ingredient.getJson().getInt("unit_id"), (int)Math.ceil(f_qty), ingredient.getJson().getString("unit"))
			);
		} catch (JSONException e) {
			// On a JSON error the quantity view keeps whatever text the reused row had.
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Stores the factor, swaps data for a shallow copy and empties the old list object, which a
	 * list passed to setData shares. It then redraws every row.
	 */
	public void recalcIngredients(float mult) {
		this.mult = mult;
		ArrayList<MyListItem> a_data = (ArrayList<MyListItem>) this.data.clone();
		this.data.clear();
		this.data = a_data;
		notifyDataSetChanged();
	}

}
