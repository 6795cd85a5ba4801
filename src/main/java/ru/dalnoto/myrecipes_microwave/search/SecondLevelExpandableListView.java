package ru.dalnoto.myrecipes_microwave.search;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * Nested list used inside the rows of the outer list; without its own measurement it would be cut
 * to a single row.
 */
public class SecondLevelExpandableListView extends ExpandableListView{

	public SecondLevelExpandableListView(Context context) {
		super(context);
		}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// let the nested list take its full height inside the parent list
		final int expandSpec = MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec );
		}
	}
