/*
 * Keeps the ad unit keys as public string constants, grouped by ad network and by format: banner,
 * interstitial, native and one rewarded video key.
 */
package com.lorsato.mangabey.blur.image.pro.ads;

/**
 * The ad unit keys App registers with the ad SDK. Replace the placeholders with the real keys.
 */
public class AdUnitIds {
    public static final String admobBannerKey = "YOUR_ADMOB_BANNER_KEY";
    public static final String admobInterstitialKey = "YOUR_ADMOB_INTERSTITIAL_KEY";
    public static final String admobNativeKey = "YOUR_ADMOB_NATIVE_KEY";

    public static final String facebookBannerSmallKey = "YOUR_FACEBOOK_BANNER_SMALL_KEY";
    public static final String facebookBannerMediumKey = "YOUR_FACEBOOK_BANNER_MEDIUM_KEY";
    public static final String facebookInterstitialKey = "YOUR_FACEBOOK_INTERSTITIAL_KEY";
    public static final String facebookNativeSmallKey = "YOUR_FACEBOOK_NATIVE_SMALL_KEY";
    public static final String facebookNativeMediumKey = "YOUR_FACEBOOK_NATIVE_MEDIUM_KEY";

    public static final String mopubBannerSmallKey = "YOUR_MOPUB_BANNER_SMALL_KEY";
    public static final String mopubBannerMediumKey = "YOUR_MOPUB_BANNER_MEDIUM_KEY";
    /**
     * The interstitial and native keys of this group are arrays, one entry each as written, so
     * further keys can be listed beside the first.
     */
    public static final String[] mopubInterstitialKeys = {"YOUR_MOPUB_INTERSTITIAL_KEY"};
    public static final String[] mopubNativeKeys = {"YOUR_MOPUB_NATIVE_KEY"};

    public static final String rewardedVideoKey = "YOUR_REWARDED_VIDEO_KEY";
}
