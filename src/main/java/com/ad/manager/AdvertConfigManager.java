/*
 * Holds the reward adverts the host app configures and deals them out one at a time in rotation,
 * all under the instance lock so a set can't interleave with a pick.
 */
package com.ad.manager;

import com.ad.netapi.bean.AdvertListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The reward adverts that the host app configures.
 */
public class AdvertConfigManager {

    private static final AdvertConfigManager instance = new AdvertConfigManager();

    private List<AdvertListBean> rewardAds = new ArrayList<>();
    private int nextRewardAd = 0;

    public static AdvertConfigManager getInstance() {
        return instance;
    }

    public synchronized void setRewardAds(List<AdvertListBean> rewardAds) {
        // Copied, so later edits to the caller's list don't show here; the cursor restarts so it
        // can't point past a shorter list.
        this.rewardAds = new ArrayList<>(rewardAds);
        nextRewardAd = 0;
    }

    public synchronized List<AdvertListBean> getRewardAds() {
        return new ArrayList<>(rewardAds);
    }

    /**
     * Hands out the configured reward adverts in turn, one per call; with none configured, a bean
     * whose advert id is empty.
     */
    public synchronized AdvertListBean getRewardAd() {
        if (rewardAds.isEmpty()) {
            return new AdvertListBean("", 0);
        }
        AdvertListBean rewardAd = rewardAds.get(nextRewardAd);
        // With two adverts the picks run 0, 1, 0, 1, and so on.
        nextRewardAd = (nextRewardAd + 1) % rewardAds.size();
        return rewardAd;
    }
}
