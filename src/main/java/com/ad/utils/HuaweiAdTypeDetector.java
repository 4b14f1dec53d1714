/*
 * Describes a reward ad for the show reports: AdReportManager.sendShow copies the three AdInfo
 * fields into the preShow and show JSON bodies.
 */
package com.ad.utils;

import android.app.Activity;
import android.content.res.Configuration;

import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;

public class HuaweiAdTypeDetector {

    /**
     * Describes the ad about to show: its type as the orientation it shows in, from the
     * Activity's configuration, and the reward it grants.
     */
    public static AdInfo detectAdType(RewardAd rewardAd, Activity activity) {
        // Only ORIENTATION_LANDSCAPE gives landscape; portrait, square and undefined orientations
        // all count as portrait.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The reward is read unguarded, so a RewardAd whose getReward gives null makes this throw.
        Reward reward = rewardAd.getReward();
        return new AdInfo(landscape ? "landscape" : "portrait", reward.getName(), reward.getAmount());
    }

    /**
     * Immutable; when built by detectAdType its adType is either landscape or portrait.
     */
    public static class AdInfo {
        private final String adType;
        private final String rewardName;
        private final int rewardAmount;

        public AdInfo(String adType, String rewardName, int rewardAmount) {
            this.adType = adType;
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
        }

        public String getAdType() {
            return adType;
        }

        public String getRewardName() {
            return rewardName;
        }

        public int getRewardAmount() {
            return rewardAmount;
        }
    }
}
