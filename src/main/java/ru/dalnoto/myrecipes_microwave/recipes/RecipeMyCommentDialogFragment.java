/*
 * Dialog where the user edits a personal comment and a like/dislike rate for the recipe held by a
 * RecipeFragment. onCreateDialog fills the text field and rate from parent.recipe. Tapping either
 * image sets rate to 1 or -1 and swaps the drawables. OK hands the text and rate back through
 * changeRecipeMyComment and setRecipeMyRate; cancelling writes nothing.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import ru.dalnoto.myrecipes_microwave.R;

public class RecipeMyCommentDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final String LOG_TAG = "MYCOMMENT_DIALOG";

	/**
	 * Set by getInstance, not kept in the arguments Bundle, which stays empty. It must be set
	 * before onCreateDialog, which reads parent.recipe.
	 */
	private RecipeFragment parent;

	private View view;
	private ImageView imgLike;
	private ImageView imgDislike;
	private EditText editCommentText;

	/**
	 * 1 means like, -1 dislike, 0 none.
	 */
	private int rate = 0;

	public RecipeFragment getParent() {
		return parent;
	}
	public void setParent(RecipeFragment parent) {
		this.parent = parent;
	}
	public static RecipeMyCommentDialogFragment getInstance(RecipeFragment parent) {
		Bundle args = new Bundle();

		RecipeMyCommentDialogFragment dialog = new RecipeMyCommentDialogFragment();
		dialog.setArguments(args);
		dialog.setParent(parent);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.recipe_mycomment_dialog, null);

		imgLike = (ImageView) view.findViewById(R.id.imgLike);
		imgDislike = (ImageView) view.findViewById(R.id.imgDislike);
		editCommentText = (EditText) view.findViewById(R.id.editCommentText);
		editCommentText.setText(parent.recipe.getMycomment().optString("comment"));
		// The rate starts from the stored one; tapping an image changes it.
		rate = parent.recipe.getJson().optInt("myrate");
		// optInt gives 0 when myrate is absent, and for 0 both images stay as the layout sets
		// them.
		setRateValue(rate);
		imgLike.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			rate = 1;
			setRateValue(rate);
		}});
		imgDislike.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			rate = -1;
			setRateValue(rate);
		}});
		try {
			// getString throws when comment is missing, and the catch then keeps the optString
			// text set above.
			editCommentText.setText(parent.recipe.getMycomment().getString("comment"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		adb	.setTitle(getContext().getString(R.string.recipeMyCommentDialogTitle))
			.setView(view)
			.setPositiveButton("OK", this)
			.setNegativeButton("Отмена", this);

		return adb.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons share this handler. Only the positive one writes back; the negative one
		// just lets the dialog close.
		switch (which) {
		case Dialog.BUTTON_POSITIVE:

			String commentText = editCommentText.getText().toString();

			parent.changeRecipeMyComment(commentText);
			parent.setRecipeMyRate(rate);
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.d(LOG_TAG, "Dialog 2: onDismiss");
	}

	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.d(LOG_TAG, "Dialog 2: onCancel");
	}

	/**
	 * Only 1 and -1 change the images, each filling one image and showing the other plain. Any
	 * other value leaves them unchanged.
	 */
	private void setRateValue(int rate) {
		if (rate == 1) {
			imgLike.setImageResource(R.drawable.big_like1f);
			imgDislike.setImageResource(R.drawable.big_dislike1);
		}
		if (rate == -1) {
			imgLike.setImageResource(R.drawable.big_like1);
			imgDislike.setImageResource(R.drawable.big_dislike1f);
		}
	}

}
