// Stand-in for the ad SDK's ad type enum (the SDK is not served; ad services are not rebuilt).
package com.ads.ads;

public enum AdType {
    BANNER, INTERSTITIAL, NATIVE, REWARDEDVIDEO
}
