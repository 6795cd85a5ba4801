/*
 * Callback through which RecipeIngredientsAdapter reports a checkbox click and its row position.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.view.View;

public interface RecipeIngredientsAdapterListener {
	void OnClickListener(View v, int position);
}
