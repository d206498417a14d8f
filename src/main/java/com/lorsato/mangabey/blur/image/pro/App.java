/*
 * Sets up the application's ad configuration when the process starts. attachBaseContext installs
 * MultiDex first. onCreate then runs a single AdBootstrap.Builder chain: it begins with init, adds
 * ADMOB, FACEBOOK and MOPUB units for each ad type and size, and ends with build. Every unit key
 * comes from AdUnitIds. MOPUB interstitial and native units take whole key arrays through
 * addAdUnits, and the others take one key each. Any failure in the chain is caught, so an ad
 * configuration error never stops onCreate from returning.
 */
package com.lorsato.mangabey.blur.image.pro;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.lorsato.mangabey.blur.image.pro.ads.AdUnitIds;
import com.ads.ads.AdBootstrap;
import com.ads.ads.AdNetwork;
import com.ads.ads.AdType;

public class App extends Application
{

    /**
     * Read once, in onCreate, and passed by value to the builder's init, so changing it afterwards
     * does not alter the setup already handed over.
     */
    public static boolean debugMode = false;

    /**
     * Called with the base context before onCreate; MultiDex.install comes after
     * super.attachBaseContext because it works on the context that call attaches.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        //Needed to multidex
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        // Runs after attachBaseContext, so classes from secondary dex files can be loaded by the
        // builder chain below.
        super.onCreate();

        // Catching Throwable rather than Exception also covers errors thrown by the ad libraries,
        // such as a class that cannot be loaded; the trace is printed and onCreate still returns
        // normally.
        try
        {
            //Initialize adbootstrap with all config and go
            AdBootstrap.Builder builder = new AdBootstrap.Builder();

            // init comes first in the chain, with this Application and debugMode. Each addAdUnit
            // passes a network, a type, a size, an integer and a key, and build ends the chain.
            // ADMOB reuses one banner key for SMALL and MEDIUM and one native key for both sizes.
            // The MoPub init unit is the first interstitial key, or the first native key when the
            // interstitial array is empty.
            builder
                    .init(App.this, debugMode)


                    .addAdUnit(
                            AdNetwork.ADMOB,
                            AdType.BANNER,
                            com.ads.ads.AdSize.SMALL,
                            80,
                            AdUnitIds.admobBannerKey
                    )
                    .addAdUnit(
                            AdNetwork.ADMOB,
                            AdType.BANNER,
                            com.ads.ads.AdSize.MEDIUM,
                            80,
                            AdUnitIds.admobBannerKey
                    )
                    .addAdUnit(
                            AdNetwork.ADMOB,
                            AdType.INTERSTITIAL,
                            com.ads.ads.AdSize.FULLSCREEN,
                            80,
                            AdUnitIds.admobInterstitialKey
                    )
                    .addAdUnit(
                            AdNetwork.ADMOB,
                            AdType.NATIVE,
                            com.ads.ads.AdSize.SMALL,
                            85,
                            AdUnitIds.admobNativeKey
                    )
                    .addAdUnit(
                            AdNetwork.ADMOB,
                            AdType.NATIVE,
                            com.ads.ads.AdSize.MEDIUM,
                            85,
                            AdUnitIds.admobNativeKey
                    )


                    .addAdUnit(
                            AdNetwork.FACEBOOK,
                            AdType.BANNER,
                            com.ads.ads.AdSize.SMALL,
                            90,
                            AdUnitIds.facebookBannerSmallKey
                    )
                    .addAdUnit(
                            AdNetwork.FACEBOOK,
                            AdType.BANNER,
                            com.ads.ads.AdSize.MEDIUM,
                            90,
                            AdUnitIds.facebookBannerMediumKey
                    )
                    .addAdUnit(
                            AdNetwork.FACEBOOK,
                            AdType.INTERSTITIAL,
                            com.ads.ads.AdSize.FULLSCREEN,
                            90,
                            AdUnitIds.facebookInterstitialKey
                    )
                    .addAdUnit(
                            AdNetwork.FACEBOOK,
                            AdType.NATIVE,
                            com.ads.ads.AdSize.SMALL,
                            95,
                            AdUnitIds.facebookNativeSmallKey
                    )
                    .addAdUnit(
                            AdNetwork.FACEBOOK,
                            AdType.NATIVE,
                            com.ads.ads.AdSize.MEDIUM,
                            95,
                            AdUnitIds.facebookNativeMediumKey
                    )

                    .setMopubInitAdUnit(AdUnitIds.mopubInterstitialKeys.length > 0 ? AdUnitIds.mopubInterstitialKeys[0] : AdUnitIds.mopubNativeKeys[0])

                    .addAdUnit(
                            AdNetwork.MOPUB,
                            AdType.BANNER,
                            com.ads.ads.AdSize.SMALL,
                            70,
                            AdUnitIds.mopubBannerSmallKey
                    )
                    .addAdUnit(
                            AdNetwork.MOPUB,
                            AdType.BANNER,
                            com.ads.ads.AdSize.MEDIUM,
                            70,
                            AdUnitIds.mopubBannerMediumKey
                    )
                    .addAdUnits(
                            AdNetwork.MOPUB,
                            AdType.INTERSTITIAL,
                            com.ads.ads.AdSize.FULLSCREEN,
                            70,
                            AdUnitIds.mopubInterstitialKeys
                    )
                    .addAdUnits(
                            AdNetwork.MOPUB,
                            AdType.NATIVE,
                            com.ads.ads.AdSize.SMALL,
                            75,
                            AdUnitIds.mopubNativeKeys
                    )
                    .addAdUnits(
                            AdNetwork.MOPUB,
                            AdType.NATIVE,
                            com.ads.ads.AdSize.MEDIUM,
                            75,
                            AdUnitIds.mopubNativeKeys
                    )

                    .addAdUnit(
                            AdNetwork.MOPUB,
                            AdType.REWARDEDVIDEO,
                            com.ads.ads.AdSize.FULLSCREEN,
                            75,
                            AdUnitIds.rewardedVideoKey
                    )

                    .setAppKey("YOUR_APP_KEY")
                    .build();
        } catch (Throwable e)
        {
            // Reached on any failure in the chain. For example, when both MoPub key arrays are
            // empty, the [0] index throws ArrayIndexOutOfBoundsException, and build is then never
            // called.
            e.printStackTrace();
        }

    }
}
