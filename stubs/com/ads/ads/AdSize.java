// Stand-in for the ad SDK's ad size enum (the SDK is not served; ad services are not rebuilt).
package com.ads.ads;

public enum AdSize {
    SMALL, MEDIUM, FULLSCREEN
}
