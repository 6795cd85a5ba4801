/*
 * A stand-in for the Yandex Mobile Ads SDK's native ad loader: the app only declares a field of
 * this type.
 */
package com.yandex.mobile.ads.nativeads;

public class NativeAdLoader {
}
