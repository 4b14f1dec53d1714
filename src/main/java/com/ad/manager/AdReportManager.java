/*
 * Turns ad events into flat JSON objects and POSTs each one to a settable URL from one background
 * thread, so callers never wait on the network. The report methods only lay out name and value
 * pairs; sendShow adds an AdInfo's type and reward, and send builds and posts the body.
 * getRewardProductId maps an ad id back to its product through AdvertConfigManager's reward list.
 */
package com.ad.manager;

import android.util.Log;

import com.ad.netapi.bean.AdvertListBean;
import com.ad.utils.HuaweiAdTypeDetector;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports each ad event as a JSON object POSTed to the report URL, off the main thread. A report
 * that can't be sent is logged and dropped.
 */
public class AdReportManager {

    private static final String TAG = "AdReportManager";

    /**
     * One worker thread posts reports one at a time, in the order they were queued, and waits for
     * each response before starting the next.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Stays null until set; a null or malformed URL makes the URL constructor throw inside send,
     * where the exception is caught and logged.
     */
    private static volatile String reportUrl;

    public static void setReportUrl(String reportUrl) {
        AdReportManager.reportUrl = reportUrl;
    }

    /**
     * The product id of the configured reward advert with this id, 0 for an id not configured.
     */
    public static int getRewardProductId(String adId) {
        // getRewardAds hands back a copy, so a concurrent setRewardAds can't disturb the scan; if
        // an id is configured twice, the first match wins.
        for (AdvertListBean advertListBean : AdvertConfigManager.getInstance().getRewardAds()) {
            if (advertListBean.getAdvertId().equals(adId)) {
                return advertListBean.getProductId();
            }
        }
        return 0;
    }

    /**
     * status is 1 for a load that succeeded, 0 for one that failed; costMillis is the latency.
     */
    public static void reportRequest(String uniqueId, String extra, int status, long costMillis, int productId, int momentId, String errorDesc, int adType) {
        // A null extra or errorDesc makes JSONObject.put remove that key, so the body simply lacks
        // it.
        send("request", "uniqueId", uniqueId, "extra", extra, "status", status, "costMillis", costMillis,
                "productId", productId, "momentId", momentId, "errorDesc", errorDesc, "adType", adType);
    }

    public static void reportPreShow(long reqTime, int productId, int momentId, String uniqueId, HuaweiAdTypeDetector.AdInfo adInfo) {
        sendShow("preShow", reqTime, productId, momentId, uniqueId, adInfo);
    }

    public static void reportShow(long reqTime, int productId, int momentId, String uniqueId, HuaweiAdTypeDetector.AdInfo adInfo) {
        sendShow("show", reqTime, productId, momentId, uniqueId, adInfo);
    }

    public static void reportShowFail(long reqTime, int productId, int momentId, String uniqueId, int errorCode, int adType) {
        send("showFail", "reqTime", reqTime, "productId", productId, "momentId", momentId, "uniqueId", uniqueId,
                "errorCode", errorCode, "adType", adType);
    }

    public static void reportShowFail(long reqTime, int productId, int momentId, String uniqueId, String reason, int adType) {
        send("showFail", "reqTime", reqTime, "productId", productId, "momentId", momentId, "uniqueId", uniqueId,
                "reason", reason, "adType", adType);
    }

    private static void sendShow(String event, long reqTime, int productId, int momentId, String uniqueId, HuaweiAdTypeDetector.AdInfo adInfo) {
        // The AdInfo getters run here on the caller's thread, before anything is queued, so adInfo
        // must not be null.
        send(event, "reqTime", reqTime, "productId", productId, "momentId", momentId, "uniqueId", uniqueId,
                "adType", adInfo.getAdType(), "rewardName", adInfo.getRewardName(), "rewardAmount", adInfo.getRewardAmount());
    }

    /**
     * Sends the event with its fields, given as name, value, name, value...
     */
    private static void send(String event, Object... fields) {
        // Read on the caller's thread, so each report goes to the URL that was set when it was
        // queued, even if the URL changes before the worker runs it.
        final String url = reportUrl;
        sender.execute(() -> {
            try {
                JSONObject report = new JSONObject().put("event", event);
                // An odd number of fields makes fields[i + 1] throw, and a name that is not a
                // String fails the cast; either way the whole report is dropped.
                for (int i = 0; i < fields.length; i += 2) {
                    report.put((String) fields[i], fields[i + 1]);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only 200 counts as delivered; any other status, even another 2xx, is logged, and
                // nothing is retried.
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "report " + event + " dropped: HTTP " + code);
                }
            } catch (Exception e) {
                Log.w(TAG, "report " + event + " dropped", e);
            }
        });
    }
}
