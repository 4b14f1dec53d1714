// Stand-in for the HMS Ads SDK's RewardAdStatusListener: the stages of RewardAd.show.
package com.huawei.hms.ads.reward;

public interface RewardAdStatusListener {
    void onRewardAdOpened();

    void onRewardAdClosed();

    void onRewarded(Reward reward);

    void onRewardAdFailedToShow(int errorCode);
}
