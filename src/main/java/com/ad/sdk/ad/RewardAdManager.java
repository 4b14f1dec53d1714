/*
 * Manages Huawei reward ads: it preloads them into a static per-id cache, loads one for a caller,
 * or loads and then shows one, and reports each request, pre-show, show and show failure through
 * AdReportManager. cacheRewardInfos holds at most one loaded ad per ad id. loadReward and
 * loadShowReward take a cached ad out before falling back to a fresh network load with 5000 passed
 * to genAdParam. Three static flags gate every load and show, and resetStatus clears them. Callers
 * hear outcomes through RewardAdListener, and after a close the ad's id is preloaded again and the
 * shown ad is destroyed a second later on the main looper.
 */
package com.ad.sdk.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ad.manager.AdReportManager;
import com.ad.manager.AdvertConfigManager;
import com.ad.netapi.bean.AdvertListBean;
import com.ad.utils.AdConfigUtils;
import com.ad.utils.ErrorUtils;
import com.ad.utils.HuaweiAdTypeDetector;
import com.ad.utils.UniIdGenerator;
import com.ad.utils.back.AppRecallManager;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;

import java.util.concurrent.ConcurrentHashMap;

public class RewardAdManager {

    /**
     * Preload success puts an entry here, replacing any earlier ad for that id. loadReward and
     * loadShowReward remove the entry, so each cached ad is handed out once. showReward puts an ad
     * back only when it refuses it and no ad for that id is cached.
     */
    private static final ConcurrentHashMap<String, CacheReward> cacheRewardInfos = new ConcurrentHashMap<>();

    /**
     * Only hasAdShowing marks a show in progress, from show() until opened, closed or failed to show;
     * hasAdShowed runs from opened until closed; isLoading covers a network load in loadReward.
     * While any is set, isAdDoing is true and new loads and shows are refused.
     */
    private static boolean hasAdShowed = false;
    private static boolean hasAdShowing = false;
    private static boolean isLoading = false;

    private static final String TAG = "MyRewardAdManager";

    /**
     * Clears all three flags so isAdDoing turns false; the cache is left untouched.
     */
    public static void resetStatus(){
        hasAdShowed = false;
        hasAdShowing = false;
        isLoading = false;
    }
    /**
     * 预加载广告
     */
    public static void preLoadReward(Activity activity, final int momentId, final String adId) {


        // Only the ads-enabled switch and an empty id stop a preload. It neither checks isAdDoing
        // nor sets isLoading, so it can run alongside a show.
        if (!AdConfigUtils.isStartAd()) {
            return;
        }

        if (TextUtils.isEmpty(adId)) {
            return;
        }

        // Unlike loadReward, the product id comes from a lookup by ad id, not from a config bean.
        final int productId = AdReportManager.getRewardProductId(adId);


        RewardAd rewardAd = new RewardAd(activity, adId);

        // Taken before loadAd so the reported duration spans the whole request; an ad arriving
        // 1500 ms later reports 1500.
        final long requestTime = System.currentTimeMillis();
        rewardAd.loadAd(AdUtils.genAdParam(adId), new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {
                // A UUID with the current millis appended; the same value links this request
                // report to the later pre-show, show and failure reports for the ad.
                final String uniqueId = UniIdGenerator.generateUUID() + System.currentTimeMillis();

                CacheReward cacheReward = new CacheReward(adId, rewardAd,uniqueId);

                cacheReward.setAdReqTimeMap(requestTime);

                // Overwrites any ad already cached for this id; the replaced ad is not destroyed
                // here.
                cacheRewardInfos.put(adId, cacheReward);

                Log.d(TAG, "onRewardedLoaded: preloadreward "+adId);

                // Success reports status 1 with the unique id; the failure report below uses
                // status 0, an empty id and the error description.
                AdReportManager.reportRequest(uniqueId, "", 1, System.currentTimeMillis() - requestTime, productId, momentId,"", 1);
            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                String errorDesc = ErrorUtils.getErrorDescription(errorCode);


                Log.d(TAG, "onRewardAdFailedToLoad: preloadreward "+adId+" "+errorDesc);

                AdReportManager.reportRequest("", "", 0, System.currentTimeMillis() - requestTime, productId, momentId, errorDesc, 1);
            }
        });

    }

    /**
     * 预加载广告  不需要回调
     */
    public static void preLoadReward(Activity activity, final int momentId) {

        if (!AdConfigUtils.isStartAd()) {
            return;
        }

        // Starts one independent request per configured reward ad; entries with an empty id are
        // skipped by the call.
        for (AdvertListBean advertListBean : AdvertConfigManager.getInstance().getRewardAds()) {
            preLoadReward(activity, momentId, advertListBean.getAdvertId());
        }

    }

    public static void loadReward(Activity activity, int momentId, RewardAdListener adListener) {

        // A refused request still gets both callbacks, load end with null and -1 first, then
        // failure with -1, so a caller waiting on either one is released.
        if (!AdConfigUtils.isStartAd() || isAdDoing()) {
            if (adListener!=null){
                adListener.onRewardedLoadEnd(null,-1);
                adListener.onRewardAdFailedToLoad(-1);
            }
            return;
        }

        AdvertListBean advertListBean = AdvertConfigManager.getInstance().getRewardAd();

        final String adId = advertListBean.getAdvertId();

        if (TextUtils.isEmpty(adId)) {
            if (adListener != null) {
                adListener.onRewardedLoadEnd(null, -1);
                adListener.onRewardAdFailedToLoad(-1);
            }
            return;
        }
        final int productId = advertListBean.getProductId();


        // Removed rather than read, so only this caller gets the cached ad; a cache hit reports
        // nothing and makes no network request.
        CacheReward cacheReward = cacheRewardInfos.remove(adId);

        if (cacheReward != null) {
            Log.d(TAG, "loadReward: cach ad");
            if (adListener != null) {
                // Load end comes before loaded; in this class 0 marks an ad and -1 marks none.
                adListener.onRewardedLoadEnd(cacheReward, 0);
                adListener.onRewardedLoaded(cacheReward);
            }

            return;
        }

        final RewardAd rewardAd = new RewardAd(activity, adId);


        final long requestTime = System.currentTimeMillis();
        RewardAdLoadListener adLoadListener = new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {
                // Cleared before the listener runs so a listener that starts a new load or show is
                // not refused by isAdDoing.
                isLoading = false;

                String uniqueId = UniIdGenerator.generateUUID() + System.currentTimeMillis();

                CacheReward cacheReward = new CacheReward(adId, rewardAd,uniqueId);

                cacheReward.setAdReqTimeMap(requestTime);

                AdReportManager.reportRequest(uniqueId, "", 1, System.currentTimeMillis() - requestTime, productId, momentId,"", 1);

                if (adListener != null) {
                    // A fresh ad is not cached here; the caller must pass it to showReward to use
                    // it.
                    adListener.onRewardedLoadEnd(cacheReward, 0);

                    adListener.onRewardedLoaded(cacheReward);
                }

                Log.d(TAG, "onRewardedLoaded: ");

            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                isLoading = false;

                String errorDesc = ErrorUtils.getErrorDescription(errorCode);


                AdReportManager.reportRequest("", "", 0, System.currentTimeMillis() - requestTime, productId, momentId, errorDesc, 1);

                if (adListener != null) {
                    // The failure order here is failed to load, load end with null, then show end.
                    adListener.onRewardAdFailedToLoad(errorCode);
                    adListener.onRewardedLoadEnd(null, -1);
                    adListener.onRewardAdShowEnd();
                }

                Log.d(TAG, "onRewardAdFailedToLoad: " + errorDesc);

            }
        };

        // Set only just before loadAd, so the early returns above never leave it set; one of the
        // two callbacks clears it.
        isLoading = true;

        rewardAd.loadAd(AdUtils.genAdParam(adId, 5000), adLoadListener);


    }

    /**
     * Loads if needed and shows at once, so the caller hears only failure, show and reward
     * callbacks, never onRewardedLoaded. A refused request gets failure and then show end.
     */
    public static void loadShowReward(final Activity activity, final int momentId, RewardAdListener adListener) {

        if (!AdConfigUtils.isStartAd() || isAdDoing()) {
            if (adListener!=null){
                adListener.onRewardAdFailedToLoad(-1);
                adListener.onRewardAdShowEnd();
            }
            return;
        }

        AdvertListBean advertListBean = AdvertConfigManager.getInstance().getRewardAd();

        final String adId = advertListBean.getAdvertId();

        if (TextUtils.isEmpty(adId)) {
            if (adListener != null) {
                adListener.onRewardAdFailedToLoad(-1);
                adListener.onRewardAdShowEnd();
            }
            return;
        }

        Log.d(TAG, "loadShowReward: =======");

        final int productId = advertListBean.getProductId();


        // A cache hit goes straight to showReward, which may still refuse and then return the ad
        // to the cache.
        CacheReward cacheReward = cacheRewardInfos.remove(adId);

        if (cacheReward != null) {
            Log.d(TAG, "loadShowReward: cach ad");

            showReward(activity, cacheReward, momentId, adListener);
            return;
        }

        final long requestTime = System.currentTimeMillis();

        RewardAd rewardAd = new RewardAd(activity, adId);
        RewardAdLoadListener adLoadListener = new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {

                Log.d(TAG, "onRewardedLoaded: ");


                String uniqueId = UniIdGenerator.generateUUID() + System.currentTimeMillis();

                CacheReward cacheReward = new CacheReward(adId, rewardAd,uniqueId);

                cacheReward.setAdReqTimeMap(requestTime);

                AdReportManager.reportRequest(uniqueId, "", 1, System.currentTimeMillis() - requestTime, productId, momentId,"", 1);

                // The new ad is shown from the load callback with the same activity; if showReward
                // refuses it, the ad lands in the cache.
                showReward(activity, cacheReward, momentId, adListener);
            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                hasAdShowed = false;
                String errorDesc = ErrorUtils.getErrorDescription(errorCode);
                AdReportManager.reportRequest("", "", 0, System.currentTimeMillis() - requestTime, productId, momentId, errorDesc, 1);

                if (adListener != null) {
                    adListener.onRewardAdFailedToLoad(errorCode);
                    adListener.onRewardAdShowEnd();

                }

                Log.d(TAG, "onRewardAdFailedToLoad: " + errorDesc);

            }
        };
        rewardAd.loadAd(AdUtils.genAdParam(adId, 5000), adLoadListener);
    }


    /**
     * True while a loadReward network load runs, from show() until open or failure, and from open
     * until close.
     */
    public static boolean isAdDoing() {
        return hasAdShowed || hasAdShowing || isLoading;
    }


    /**
     * Once the gate passes, cacheReward must be non-null because its RewardAd is read at once.
     */
    public static void showReward(final Activity activity, final CacheReward cacheReward, int momentId, final RewardAdListener adListener) {


        // The same busy test as isAdDoing plus the ads switch; here show end comes before failed
        // to load.
        if (!AdConfigUtils.isStartAd() || hasAdShowed || isLoading || hasAdShowing) {
            if (adListener != null) {
                adListener.onRewardAdShowEnd();
                adListener.onRewardAdFailedToLoad(-1);

            }
            // Put the unused ad back into the cache so it can be shown later
            if (cacheReward != null && !TextUtils.isEmpty(cacheReward.getAdId()) && cacheRewardInfos.get(cacheReward.getAdId()) == null) {
                cacheRewardInfos.put(cacheReward.getAdId(), cacheReward);
            }
            return;
        }

        // An ad that is not loaded is dropped with only the two callbacks: it is neither reported
        // nor returned to the cache.
        if (cacheReward.getRewardAd() != null && cacheReward.getRewardAd().isLoaded()) {

            // Detected once and reused for both the pre-show and show reports.
            HuaweiAdTypeDetector.AdInfo adInfo = HuaweiAdTypeDetector.detectAdType(cacheReward.getRewardAd(),activity);

            AdReportManager.reportPreShow(cacheReward.getAdReqTimeMap(), AdReportManager.getRewardProductId(cacheReward.getAdId()), momentId, cacheReward.getUniqueId(),adInfo);


            AppRecallManager.getInstance().setSkipRecall();


            // Set before show() so any call that arrives during the hand-off is refused.
            hasAdShowing = true;
            cacheReward.getRewardAd().show(activity, new RewardAdStatusListener() {

                // Records whether onRewardAdOpened fired, so rewardClose can report a failure for
                // an ad that closed without opening.
                boolean isShowd = false;

                @Override
                public void onRewardAdFailedToShow(int errorCode) {
                    // Clears the flags, but rewardClose is not run, so there is no replacement
                    // preload and no destroy on this path.
                    hasAdShowing = false;
                    hasAdShowed = false;
                    isShowd = false;
                    if (adListener != null) {
                        adListener.onRewardAdFailedToShow(errorCode);
                        adListener.onRewardAdShowEnd();
                    }
                    AdReportManager.reportShowFail(cacheReward.getAdReqTimeMap(), AdReportManager.getRewardProductId(cacheReward.getAdId()), momentId, cacheReward.getUniqueId(), errorCode, 1);

                    Log.d(TAG, "onRewardAdFailedToShow: " + ErrorUtils.getErrorDescription(errorCode) + " " + errorCode);

                }

                @Override
                public void onRewardAdOpened() {
                    hasAdShowing = false;
                    // Moves from showing to showed; isAdDoing stays true until the close.
                    hasAdShowed = true;
                    isShowd = true;

                    AppRecallManager.getInstance().setSkipRecall();


                    AdReportManager.reportShow(cacheReward.getAdReqTimeMap(), AdReportManager.getRewardProductId(cacheReward.getAdId()), momentId, cacheReward.getUniqueId(), adInfo);

                    if (adListener != null) {
                        adListener.onRewardAdOpened();
                    }

                    // Stored on the cache object; nothing in this class reads it.
                    cacheReward.setAdShowLastTime(System.currentTimeMillis());

                    Log.d(TAG, "onRewardAdOpened: ");
                }

                @Override
                public void onRewardAdClosed() {
                    Log.d(TAG, "onRewardAdClosed: ");
                    AppRecallManager.getInstance().setSkipRecall();

                    rewardClose();
                }

                // Clears the showing flags, notifies the caller, preloads a replacement for the same
                // id, reports a show failure if the ad never opened, then destroys this ad.
                private void rewardClose() {

                    hasAdShowing = false;
                    hasAdShowed = false;

                    if (adListener != null) {
                        adListener.onRewardAdClosed();
                        adListener.onRewardAdShowEnd();
                    }

                    // Refills the cache for this id so the next load can skip the network; the
                    // momentId of this show is reused.
                    preLoadReward(activity, momentId, cacheReward.getAdId());


                    if (!isShowd) {
                        AdReportManager.reportShowFail(cacheReward.getAdReqTimeMap(), AdReportManager.getRewardProductId(cacheReward.getAdId()), momentId, cacheReward.getUniqueId(), "未知原因", 1);
                    }

                    // The destroy is posted 1000 ms later on the main looper, so it runs after the
                    // listener and the preload call have returned.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        cacheReward.getRewardAd().destroy();
                    }, 1000);

                }


                @Override
                public void onRewarded(Reward reward) {

                    Log.d(TAG, "onRewarded: ");

                    AppRecallManager.getInstance().setSkipRecall();

                    if (adListener != null) {
                        // The reward is only forwarded; granting it is left to the caller.
                        adListener.onRewarded(reward);
                    }
                }
            });

        } else {
            if (adListener != null) {
                adListener.onRewardAdShowEnd();
                adListener.onRewardAdFailedToLoad(-1);
            }
        }
    }

    /**
     * Pairs a loaded RewardAd with its ad id and unique id. The request time is set after
     * construction and passed to every report for the ad.
     */
    public static class CacheReward {
        private String adId;

        /**
         * Holds the request start time in millis.
         */
        private long adReqTimeMap;
        private String uniqueId;

        private RewardAd rewardAd;

        private long adShowLastTime;

        public CacheReward(String adId, RewardAd rewardAd,String uniqueId) {
            this.adId = adId;
            this.rewardAd = rewardAd;
            this.uniqueId = uniqueId;
        }

        public void setAdShowLastTime(long adShowLastTime) {
            this.adShowLastTime = adShowLastTime;
        }

        public long getAdShowLastTime() {
            return adShowLastTime;
        }

        public void setAdReqTimeMap(long adReqTimeMap) {
            this.adReqTimeMap = adReqTimeMap;
        }

        public long getAdReqTimeMap() {
            return adReqTimeMap;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public RewardAd getRewardAd() {
            return rewardAd;
        }
    }

    /**
     * Extends the SDK load listener, so it inherits onRewardedLoaded() and
     * onRewardAdFailedToLoad(int); each added method is an empty default, so callers override only
     * what they need. onRewardAdShowEnd is the common end signal for every show path, for a
     * loadReward network failure and for a close.
     */
    public static class RewardAdListener extends RewardAdLoadListener {
        public void onRewarded(Reward reward) {

        }

        public void onRewardAdFailedToShow(int errorCode) {

        }

        public void onRewardAdOpened() {

        }

        public void onRewardAdClosed() {

        }

        public void onRewardedLoaded(CacheReward cacheReward) {

        }

        public void onRewardAdShowEnd() {

        }

        /**
         * isSuc is 0 when cacheReward is set and -1 when it is null.
         */
        public void onRewardedLoadEnd(CacheReward cacheReward, int isSuc) {

        }



    }

}
