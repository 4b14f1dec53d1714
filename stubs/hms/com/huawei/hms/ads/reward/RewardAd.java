// Stand-in for the HMS Ads SDK's RewardAd, not a real ad service. Like the SDK it answers on the
// main looper. Only test ad units (ids that begin with "test") load, any other id gets no ad
// (code 3). A shown ad plays a viewer who watches to the end and closes, and is then used up.
package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.ads.AdParam;

public class RewardAd {
    private static final int ERROR_CODE_NO_AD = 3;
    private static final int ERROR_CODE_SHOW_FAILED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adId;
    private final Reward reward = new Reward("coin", 10);
    private boolean loaded;

    public RewardAd(Context context, String adId) {
        this.adId = adId;
    }

    /**
     * adParam is ignored here, so a request timeout never applies; the SDK's RewardAd sends the
     * request that the AdParam describes to the HMS ad service.
     */
    public void loadAd(AdParam adParam, RewardAdLoadListener listener) {
        handler.post(() -> {
            if (adId.startsWith("test")) {
                loaded = true;
                listener.onRewardedLoaded();
            } else {
                listener.onRewardAdFailedToLoad(ERROR_CODE_NO_AD);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardAdStatusListener listener) {
        handler.post(() -> {
            if (!loaded || activity.isFinishing() || activity.isDestroyed()) {
                listener.onRewardAdFailedToShow(ERROR_CODE_SHOW_FAILED);
                return;
            }
            loaded = false;
            listener.onRewardAdOpened();
            listener.onRewarded(reward);
            listener.onRewardAdClosed();
        });
    }

    public void destroy() {
        loaded = false;
    }

    public Reward getReward() {
        return reward;
    }
}
