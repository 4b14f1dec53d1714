/*
 * One shared instance holds the skip-recall flag; setSkipRecall raises it, and volatile makes a
 * set on any thread visible to readers on other threads.
 */
package com.ad.utils.back;

public class AppRecallManager {

    private static final AppRecallManager instance = new AppRecallManager();

    /**
     * Set when the app's next return to the foreground comes from an ad, so it is not a recall.
     */
    private volatile boolean skipRecall = false;

    public static AppRecallManager getInstance() {
        return instance;
    }

    public void setSkipRecall() {
        skipRecall = true;
    }
}
