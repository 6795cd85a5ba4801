/*
 * InputFilter that accepts an edit only when every inserted character appears in the
 * allowed-characters string, and can show a toast when it rejects one.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

public class MyInputFilter implements InputFilter {

    /*======================================================================================
    variable section
    ======================================================================================*/
    protected String valid_chars = "";
    protected boolean enableWarning = true;


    /*======================================================================================
    constructor section
    ======================================================================================*/
    public MyInputFilter(String allowed_chars, boolean enableWarning) {
        super();
        this.valid_chars = allowed_chars;
        this.enableWarning = enableWarning;
    }

    /*======================================================================================
    overridable section
    ======================================================================================*/
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Activity ctx = (Activity) Utility.getCtx();
        for (int i = start; i < end; i++) {
            // Each inserted character is looked up as a one-character string. The first one that
            // is not allowed rejects the whole insertion by returning an empty replacement, while
            // returning null keeps the input as typed. Example: with allowed "0123456789", pasting
            // "12a" inserts nothing. An empty allowed string rejects any non-empty insertion.
            // Deletions, where start equals end, skip the loop and always pass.
            if (!valid_chars.contains(source.charAt(i) + "")) {
                if (this.enableWarning)
                    Utility.showToast(ctx.getResources().getString(R.string.profile_invalid_char),
                            ctx.getResources().getColor(R.color.colorAccent));
                return "";
            }
        }
        return null;
    }

}
