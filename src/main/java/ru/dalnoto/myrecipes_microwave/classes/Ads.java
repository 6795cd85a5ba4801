package ru.dalnoto.myrecipes_microwave.classes;

import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

/**
 * The app's advertising: takes each page's ad settings from the "ads" object of the server
 * config and shows banners, interstitials and native ads through the ad SDK. Where the SDK has
 * no ad loaded, the ad views are hidden and the given Runnable runs at once.
 */
public class Ads extends MyClass {
    private final static String CLASS_NAME = "ADS";
    /** List taps between two interstitials on a page that the config does not name. */
    private final static int DEFAULT_PAGE_ADS_COUNTER = 5;

    private final MainActivity activity;
    private FrameLayout adContainer;
    /**
     * Starts empty so page lookups fall back to the defaults before or without a config.
     */
    private JSONObject pages = new JSONObject();

    public Ads(MainActivity activity, String cfgUrls) {
        this.activity = activity;
        if (!cfgUrls.isEmpty()) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // remove(0) would throw.
            loadConfig(new ArrayList<>(Arrays.asList(cfgUrls.split(","))));
        }
    }

    // Tries the config URLs in turn until one answers with JSON.
    private void loadConfig(final List<String> urls) {
        // Callers pass a non-empty list, and each attempt uses up one URL.
        final String url = urls.remove(0).trim();
        Log.d(CLASS_NAME, "call loadConfig " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A JSON reply without an "ads" object ends the search with an empty
                            // config. Only a reply that is not JSON, or a failed request, tries
                            // the next URL.
                            pages = new JSONObject(response).optJSONObject("ads");
                            if (pages == null) pages = new JSONObject();
                        } catch (Exception e) {
                            Log.d(CLASS_NAME, "Bad config " + url + ": " + e.getMessage());
                            if (!urls.isEmpty()) loadConfig(urls);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "Config not loaded " + url);
                        if (!urls.isEmpty()) loadConfig(urls);
                    }
                });
        Volley.newRequestQueue(activity).add(request);
    }

    public void setAdContainer(FrameLayout adContainer) {
        this.adContainer = adContainer;
    }

    /**
     * Shows the banner for the page in the ad container, or hides the container and runs next.
     * The views are touched on the UI thread, whichever thread calls.
     */
    public void showAds(final String page, final Runnable next) {
        Log.d(CLASS_NAME, "call showAds " + page);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adContainer != null && Appodeal.isLoaded(Appodeal.BANNER)) {
                    adContainer.setVisibility(View.VISIBLE);
                    // next is not run when the banner is shown.
                    Appodeal.show(activity, Appodeal.BANNER);
                    return;
                }
                if (adContainer != null) adContainer.setVisibility(View.GONE);
                if (next != null) next.run();
            }
        });
    }

    /** How many list taps pass between two interstitials on the page. */
    public int getPageAdsCounter(String page) {
        JSONObject cfg = pages.optJSONObject(page);
        // For example, {"MenuRecipesList":{"interstitial":2}} gives 2 for that page. A missing
        // page or key gives 5.
        return cfg == null ? DEFAULT_PAGE_ADS_COUNTER : cfg.optInt("interstitial", DEFAULT_PAGE_ADS_COUNTER);
    }

    public void showInterstitial(String page, Runnable next) {
        Log.d(CLASS_NAME, "call showInterstitial " + page);
        // next runs only when no interstitial is loaded or the show call returns false.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL) && Appodeal.show(activity, Appodeal.INTERSTITIAL)) {
            return;
        }
        if (next != null) next.run();
    }

    /** Fills the page's native ad views with a loaded native ad, or hides all of them. */
    public void showNativeAd(String page, View templateView, View appWallView, View mediaView) {
        Log.d(CLASS_NAME, "call showNativeAd " + page);
        List<NativeAd> ads = Appodeal.getNativeAds(1);
        // The template view is hidden in both branches.
        templateView.setVisibility(View.GONE);
        if (ads.isEmpty()) {
            appWallView.setVisibility(View.GONE);
            mediaView.setVisibility(View.GONE);
            return;
        }
        // Only the first ad is used, and appWallView must be a NativeAdViewAppWall or the cast
        // below throws.
        NativeAd ad = ads.get(0);
        ((NativeAdViewAppWall) appWallView).setNativeAd(ad);
        mediaView.setVisibility(ad.containsVideo() ? View.VISIBLE : View.GONE);
        ad.registerViewForInteraction(appWallView);
        appWallView.setVisibility(View.VISIBLE);
    }
}
