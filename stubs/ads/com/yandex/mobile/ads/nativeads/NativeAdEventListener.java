/*
 * A stand-in for the Yandex Mobile Ads SDK's native ad listener: only the members the app calls.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeAdEventListener {
    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();
}
