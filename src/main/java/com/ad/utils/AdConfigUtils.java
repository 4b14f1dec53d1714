/*
 * One process-wide flag checked by the ad calls; volatile, so a switch made on any thread is seen
 * by the next check on another.
 */
package com.ad.utils;

/**
 * The global ad switch; ads are off until the host app switches them on.
 */
public class AdConfigUtils {

    private static volatile boolean startAd = false;

    public static boolean isStartAd() {
        return startAd;
    }

    public static void setStartAd(boolean startAd) {
        AdConfigUtils.startAd = startAd;
    }
}
