/*
 * Checks that starting the app registers its ad units and that the home screen reaches each main
 * screen. The application must be App and must have registered the AdMob small banner and the
 * MoPub fullscreen interstitials with AdBootstrap before any activity opens. The launcher intent
 * is then resolved and, for each home button, a fresh MasterActivity is built and clicked. The
 * started screen is built from that intent and must stay open with an empty banner holder.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.ads.ads.AdBootstrap;
import com.ads.ads.AdNetwork;
import com.ads.ads.AdSize;
import com.ads.ads.AdType;
import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.App;
import com.lorsato.mangabey.blur.image.pro.ads.AdUnitIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MasterActivityTest {

    @Test
    public void startRegistersAdUnitsAndLauncherOpensEveryScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The banner is a single unit, while the interstitial keys are an array compared in order.
        assertEquals(Collections.singletonList(AdUnitIds.admobBannerKey),
                AdBootstrap.getAdUnits(AdNetwork.ADMOB, AdType.BANNER, AdSize.SMALL));
        assertEquals(Arrays.asList(AdUnitIds.mopubInterstitialKeys),
                AdBootstrap.getAdUnits(AdNetwork.MOPUB, AdType.INTERSTITIAL, AdSize.FULLSCREEN));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MasterActivity.class.getName(), launch.getComponent().getClassName());

        int[] buttons = {R.id.point_blur, R.id.quick_blur, R.id.collection};
        Class<?>[] screens = {SpotDarkActivity.class, RapidDarkActivity.class, FavoritesActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new home screen is built each time, because each click finishes the previous one.
            MasterActivity main = Robolectric.buildActivity(MasterActivity.class, launch).setup().get();
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertTrue(main.isFinishing());
            // asSubclass narrows the class to an Activity type so buildActivity accepts it.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertTrue(!screen.isFinishing());
            // The ad SDK never fills: the banner holder stays empty and nothing blocks the way on.
            assertEquals(0, ((ViewGroup) screen.findViewById(R.id.banner_holder)).getChildCount());
        }
    }
}
