/*
 * A stand-in for the Appodeal ad SDK's media view: an empty view that layouts can hold.
 */
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeMediaView extends View {
    public NativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
