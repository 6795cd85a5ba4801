/*
 * A stand-in for the Appodeal ad SDK's native ad: only the members the app calls.
 */
package com.appodeal.ads;

import android.view.View;

public interface NativeAd {
    String getTitle();

    boolean containsVideo();

    void setNativeMediaView(NativeMediaView view);

    void registerViewForInteraction(View view);
}
