/*
 * Checks that Ads.showNativeAd hides the recipe layout's template, app-wall and media views when
 * the ad SDK returns no native ad. The test inflates the recipe layout on its own and passes its
 * three ad views in.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void nativeAdViewsOfTheRecipeLayoutAreHiddenWhenNoAdIsLoaded() {
        MainActivity activity = AppHarness.launch();
        activity.initAdvertising("InitFragment", "");
        View recipe = activity.getLayoutInflater().inflate(R.layout.recipe, null);
        // Listed in the same order as showNativeAd's parameters: template, app wall, media.
        int[] ids = {R.id.native_template, R.id.native_ad_view_app_wall, R.id.appodeal_media_view_content};
        // The page name is only logged, so the hiding depends on nothing but the empty ad list.
        activity.adm.showNativeAd("RecipeTop", recipe.findViewById(ids[0]), recipe.findViewById(ids[1]), recipe.findViewById(ids[2]));
        for (int id : ids) {
            assertEquals(View.GONE, recipe.findViewById(id).getVisibility());
        }
    }
}
