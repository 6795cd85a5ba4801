/*
 * Dialog that edits the free-text notes of the recipe held by a RecipeFragment. onCreateDialog
 * loads the notes field of parent.recipe's JSON into an EditText, and OK passes the edited text to
 * parent.changeRecipeNotes. Cancelling writes nothing.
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

import org.json.JSONException;

import ru.dalnoto.myrecipes_microwave.R;

public class RecipeNotesDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final String LOG_TAG = "NOTES_DIALOG";

	/**
	 * Assigned by getInstance and not stored in the empty arguments Bundle. Both onCreateDialog
	 * and onClick need it set.
	 */
	private RecipeFragment parent;

	private View view;
	private EditText editText;

	public RecipeFragment getParent() {
		return parent;
	}
	public void setParent(RecipeFragment parent) {
		this.parent = parent;
	}
	public static RecipeNotesDialogFragment getInstance(RecipeFragment parent) {
		Bundle args = new Bundle();

		RecipeNotesDialogFragment dialog = new RecipeNotesDialogFragment();
		dialog.setArguments(args);
		dialog.setParent(parent);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.recipe_notes_dialog, null);

		editText = (EditText) view.findViewById(R.id.editText);

		try {
			// getString throws when notes is missing, so the field then keeps the layout's text.
			editText.setText(this.parent.recipe.getJson().getString("notes"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		adb	.setTitle(getContext().getString(R.string.recipeNotesDialogTitle))
			.setView(view)
			.setPositiveButton("OK", this)
			.setNegativeButton("Отмена", this);

		return adb.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only BUTTON_POSITIVE acts; the negative button just closes the dialog.
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			// Looks up the same EditText that the editText field already holds.
			EditText editText = (EditText) view.findViewById(R.id.editText);

			parent.changeRecipeNotes(editText.getText().toString());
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
}
