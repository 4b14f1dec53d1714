/*
 * Builds the AdParam for an HMS ad load, either with default settings or with a request timeout in
 * milliseconds.
 */
package com.ad.sdk.ad;

import com.huawei.hms.ads.AdParam;

public class AdUtils {

    public static AdParam genAdParam(String adId) {
        return new AdParam.Builder().build();
    }

    public static AdParam genAdParam(String adId, int timeoutMillis) {
        return new AdParam.Builder().setRequestTimeout(timeoutMillis).build();
    }
}
