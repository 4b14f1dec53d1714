/*
 * Robolectric tests that drive RewardAdManager through its preload, load, show, switch-off and
 * report paths, using a RewardAd that loads any id beginning with test and fails all others with
 * code 3. Listener calls are recorded as short strings in events, so each test asserts the exact
 * order of callbacks, and loadedAds keeps the CacheReward objects for later showReward calls.
 * RewardAd answers wait on the main looper until idle() runs them, which lets a test check state
 * between a request and its answer.
 */
package com.ad.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ad.manager.AdReportManager;
import com.ad.manager.AdvertConfigManager;
import com.ad.netapi.bean.AdvertListBean;
import com.ad.utils.AdConfigUtils;
import com.ad.utils.HuaweiAdTypeDetector;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdStatusListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Ids that begin with "test" load in the HMS stand-in; each test uses ids of its own, since the cache is static. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdManagerTest {

    private Activity activity;
    /**
     * Each callback appends one line such as loadEnd 0 test-pre; comparing whole lists makes an
     * extra, missing or reordered call fail.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every ad handed to onRewardedLoaded, in order, so showReward can later be given ads loaded
     * in earlier steps.
     */
    private final List<RewardAdManager.CacheReward> loadedAds = new ArrayList<>();

    private final RewardAdManager.RewardAdListener listener = new RewardAdManager.RewardAdListener() {
        @Override
        public void onRewardedLoadEnd(RewardAdManager.CacheReward cacheReward, int isSuc) {
            events.add("loadEnd " + isSuc + " " + (cacheReward == null ? null : cacheReward.getAdId()));
        }

        @Override
        public void onRewardedLoaded(RewardAdManager.CacheReward cacheReward) {
            loadedAds.add(cacheReward);
            events.add("loaded " + cacheReward.getAdId());
        }

        @Override
        public void onRewardAdFailedToLoad(int errorCode) {
            events.add("failedToLoad " + errorCode);
        }

        @Override
        public void onRewardAdFailedToShow(int errorCode) {
            events.add("failedToShow " + errorCode);
        }

        @Override
        public void onRewardAdOpened() {
            events.add("opened");
        }

        @Override
        public void onRewarded(Reward reward) {
            events.add("rewarded " + reward.getName() + " " + reward.getAmount());
        }

        @Override
        public void onRewardAdClosed() {
            events.add("closed");
        }

        @Override
        public void onRewardAdShowEnd() {
            events.add("showEnd");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdConfigUtils.setStartAd(true);
        // Clears the busy state that isAdDoing reports; several tests end with a load still
        // waiting on the looper.
        RewardAdManager.resetStatus();
    }

    /** Configures reward adverts with product ids 1, 2, ... */
    private static void configure(String... adIds) {
        // Each call replaces the whole list and restarts the rotation at its first id.
        List<AdvertListBean> ads = new ArrayList<>();
        for (int i = 0; i < adIds.length; i++) {
            ads.add(new AdvertListBean(adIds[i], i + 1));
        }
        AdvertConfigManager.getInstance().setRewardAds(ads);
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, where RewardAd posts its load and show
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadedAdIsHandedOutOnceWithoutNewLoad() {
        RewardAdManager.preLoadReward(activity, 1, "test-pre");
        idle();
        // Configured only after the preload has finished, so the load below picks test-pre and
        // finds it already cached.
        configure("test-pre");

        RewardAdManager.loadReward(activity, 1, listener);
        // Both callbacks arrive with no idle, so the ad came from the cache and not from a new
        // load.
        assertEquals(List.of("loadEnd 0 test-pre", "loaded test-pre"), events);
        assertFalse(RewardAdManager.isAdDoing());

        RewardAdManager.loadReward(activity, 1, listener);
        // The cache gave up its only ad, so this load has to wait on the looper and leaves the
        // manager busy.
        assertTrue(RewardAdManager.isAdDoing());
    }

    @Test
    public void preloadOfAllAdvertsCachesOnlyThoseThatFill() {
        configure("test-fill", "none-fill");
        // No id is given, so the test expects every configured advert to be preloaded; none-fill
        // gets code 3 and is not cached.
        RewardAdManager.preLoadReward(activity, 2);
        idle();

        RewardAdManager.loadReward(activity, 2, listener);
        RewardAdManager.loadReward(activity, 2, listener);
        // Only test-fill is handed out, once; the other load finds nothing cached and stays busy.
        assertEquals(List.of("loadEnd 0 test-fill", "loaded test-fill"), events);
        assertTrue(RewardAdManager.isAdDoing());
    }

    @Test
    public void loadRewardFromNetworkSucceedsOrFails() {
        configure("test-net", "none-net");

        RewardAdManager.loadReward(activity, 3, listener);
        idle();
        assertEquals(List.of("loadEnd 0 test-net", "loaded test-net"), events);

        events.clear();
        RewardAdManager.loadReward(activity, 3, listener);
        idle();
        // A failed load reports code 3 from RewardAd, then loadEnd with -1 and no ad, then
        // showEnd, after which the manager is no longer busy.
        assertEquals(List.of("failedToLoad 3", "loadEnd -1 null", "showEnd"), events);
        assertFalse(RewardAdManager.isAdDoing());
    }

    @Test
    public void loadShowRewardPlaysAdAndCachesReplacement() {
        configure("test-show");
        RewardAdManager.loadShowReward(activity, 4, listener);
        idle();
        assertEquals(List.of("opened", "rewarded coin 10", "closed", "showEnd"), events);
        assertFalse(RewardAdManager.isAdDoing());

        events.clear();
        RewardAdManager.loadReward(activity, 4, listener);
        // Answered with no idle, so a replacement for test-show was loaded and cached during the
        // show.
        assertEquals(List.of("loadEnd 0 test-show", "loaded test-show"), events);
    }

    @Test
    public void showRewardRefusedWhileShowingAndFailsOnFinishingActivity() {
        RewardAdManager.preLoadReward(activity, 5, "test-busy-a");
        RewardAdManager.preLoadReward(activity, 5, "test-busy-b");
        idle();
        configure("test-busy-a", "test-busy-b");
        RewardAdManager.loadReward(activity, 5, listener);
        RewardAdManager.loadReward(activity, 5, listener);

        events.clear();
        RewardAdManager.showReward(activity, loadedAds.get(0), 5, listener);
        RewardAdManager.showReward(activity, loadedAds.get(1), 5, listener);
        // No looper task has run yet, so both lines come straight from the calls: the first show
        // is still pending and the second is refused.
        assertEquals(List.of("showEnd", "failedToLoad -1"), events);
        idle();

        events.clear();
        configure("test-busy-b");
        RewardAdManager.loadReward(activity, 5, listener);
        // With only test-busy-b configured, the cached one is handed out at once and becomes
        // loadedAds.get(2).
        assertEquals(List.of("loadEnd 0 test-busy-b", "loaded test-busy-b"), events);

        events.clear();
        activity.finish();
        RewardAdManager.showReward(activity, loadedAds.get(2), 5, listener);
        // The show counts as busy until RewardAd answers on the looper.
        assertTrue(RewardAdManager.isAdDoing());
        idle();
        // The finishing Activity makes RewardAd fail the show with code 1, which still ends with
        // showEnd.
        assertEquals(List.of("failedToShow 1", "showEnd"), events);
        assertFalse(RewardAdManager.isAdDoing());
    }

    @Test
    public void closeWithoutOpenEndsShow() {
        // An ad that claims to be loaded and closes at once, synchronously, with no opened or
        // rewarded call.
        RewardAd closesAtOnce = new RewardAd(activity, "test-closed") {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show(Activity activity, RewardAdStatusListener statusListener) {
                statusListener.onRewardAdClosed();
            }
        };
        RewardAdManager.showReward(activity, new RewardAdManager.CacheReward("test-closed", closesAtOnce, "u"), 10, listener);
        // No idle is needed: closed alone must still end the show and clear the busy state.
        assertEquals(List.of("closed", "showEnd"), events);
        assertFalse(RewardAdManager.isAdDoing());
    }

    @Test
    public void loadUnderWayIsAdDoingUntilReset() {
        configure("test-doing");
        RewardAdManager.loadReward(activity, 6, listener);
        assertTrue(RewardAdManager.isAdDoing());
        RewardAdManager.loadShowReward(activity, 6, listener);
        // A loadShowReward during that load is refused with -1 and ends with showEnd.
        assertEquals(List.of("failedToLoad -1", "showEnd"), events);

        RewardAdManager.resetStatus();
        // resetStatus clears the busy state even though the load never got its answer.
        assertFalse(RewardAdManager.isAdDoing());
    }

    @Test
    public void switchOffRefusesEveryCall() {
        AdConfigUtils.setStartAd(false);
        configure("test-off");
        RewardAdManager.preLoadReward(activity, 7);
        RewardAdManager.loadReward(activity, 7, listener);
        RewardAdManager.loadShowReward(activity, 7, listener);
        RewardAdManager.showReward(activity, null, 7, listener);
        idle();
        // Read in pairs, one for each call that takes a listener: loadReward, loadShowReward, then
        // showReward, each refused with -1.
        assertEquals(List.of("loadEnd -1 null", "failedToLoad -1", "failedToLoad -1", "showEnd",
                "showEnd", "failedToLoad -1"), events);

        AdConfigUtils.setStartAd(true);
        RewardAdManager.loadReward(activity, 7, listener);
        assertTrue("nothing was preloaded", RewardAdManager.isAdDoing());
    }

    @Test
    public void emptyAdvertIdIsRefused() {
        AdvertConfigManager.getInstance().setRewardAds(List.of());
        RewardAdManager.loadReward(activity, 8, listener);
        RewardAdManager.loadShowReward(activity, 8, listener);
        // The empty id is refused exactly as when ads are switched off, without the manager going
        // busy.
        assertEquals(List.of("loadEnd -1 null", "failedToLoad -1", "failedToLoad -1", "showEnd"), events);
        assertFalse(RewardAdManager.isAdDoing());
    }

    @Test
    public void getRewardAdTurnsThroughAdverts() {
        configure("test-a", "test-b");
        AdvertConfigManager manager = AdvertConfigManager.getInstance();
        assertEquals("test-a", manager.getRewardAd().getAdvertId());
        assertEquals("test-b", manager.getRewardAd().getAdvertId());
        // After the last advert the rotation wraps back to the first.
        assertEquals("test-a", manager.getRewardAd().getAdvertId());
    }

    @Test
    public void adTypeFollowsOrientation() {
        RewardAd rewardAd = new RewardAd(activity, "test-type");
        assertEquals("portrait", HuaweiAdTypeDetector.detectAdType(rewardAd, activity).getAdType());
        RuntimeEnvironment.setQualifiers("+land");
        // A second Activity is built after the +land qualifier is applied, so its configuration
        // reports landscape.
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("landscape", HuaweiAdTypeDetector.detectAdType(rewardAd, landscape).getAdType());
    }

    @Test
    public void eachReportReachesReceiver() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 is what AdReportManager counts as delivered; -1 means an empty response
            // body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        AdReportManager.setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        try {
            // none-report is product 1 and gets no ad; test-report is product 2 and loads.
            configure("none-report", "test-report");
            RewardAdManager.loadShowReward(activity, 9, listener);
            RewardAdManager.loadShowReward(activity, 9, listener);
            idle();

            // Bodies arrive in the order they were queued, since the single sender posts one
            // report at a time and waits for each response.
            JSONObject failed = next(bodies);
            assertEquals("request", failed.getString("event"));
            assertEquals(0, failed.getInt("status"));
            assertEquals("无广告", failed.getString("errorDesc"));
            assertEquals(1, failed.getInt("productId"));
            assertEquals(9, failed.getInt("momentId"));
            JSONObject request = next(bodies);
            assertEquals(1, request.getInt("status"));
            assertEquals(2, request.getInt("productId"));
            JSONObject preShow = next(bodies);
            assertEquals("preShow", preShow.getString("event"));
            // A shared uniqueId ties the preShow report to the request that loaded its ad.
            assertEquals(request.getString("uniqueId"), preShow.getString("uniqueId"));
            assertEquals("portrait", preShow.getString("adType"));
            assertEquals("coin", preShow.getString("rewardName"));
            assertEquals(10, preShow.getInt("rewardAmount"));
            assertEquals(2, preShow.getInt("productId"));
            assertEquals("show", next(bodies).getString("event"));
            assertEquals("request", next(bodies).getString("event"));

            // These report calls go straight to AdReportManager; an unconfigured id maps to
            // product 0.
            AdReportManager.reportShowFail(5L, AdReportManager.getRewardProductId("unknown"), 9, "u", 2, 1);
            AdReportManager.reportShowFail(5L, 2, 9, "u", "未知原因", 1);
            JSONObject showFail = next(bodies);
            assertEquals("showFail", showFail.getString("event"));
            assertEquals(0, showFail.getInt("productId"));
            assertEquals(2, showFail.getInt("errorCode"));
            assertEquals("未知原因", next(bodies).getString("reason"));
        } finally {
            // With a null URL, every later report fails in send and is only logged, rather than
            // reaching a stopped server.
            AdReportManager.setReportUrl(null);
            server.stop(0);
        }
    }

    private static JSONObject next(BlockingQueue<String> bodies) throws Exception {
        // Waits up to ten seconds, since reports are posted from a background thread; null means
        // none arrived.
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull("report received", body);
        return new JSONObject(body);
    }
}
