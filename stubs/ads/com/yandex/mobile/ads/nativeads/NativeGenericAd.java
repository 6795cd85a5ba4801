/*
 * A stand-in for the Yandex Mobile Ads SDK's native ad: only the members the app calls.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
    void setAdEventListener(NativeAdEventListener listener);
}
