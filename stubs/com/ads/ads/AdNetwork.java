// Stand-in for the ad SDK's network enum (the SDK is not served; ad services are not rebuilt).
package com.ads.ads;

public enum AdNetwork {
    ADMOB, FACEBOOK, MOPUB
}
