package jp.co.weltalin.android.ybackup.logging;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.analytics.ScreenLogger;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import standin.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * YAS beacons: the plugin's screen views (ScreenLogger, TrackerManager/EventTracker with the asset yahoo-analytics.json)
 * and its app-launch timing go through the YAS core, which buffers them in Room while the app is in the foreground and
 * posts them to /api/v1/stream/ every 5 seconds or after 50 logs. Each test runs in a sandbox of its own (LogCollector).
 */
@RunWith(RobolectricTestRunner.class)
public class YasTest {

    private ActivityController<LoginPromoActivity> screen;

    @Before
    public void setUp() {
        LogCollector.onWifi();
        LogCollector.createYasProviders();
    }

    @Test
    @Config(instrumentedPackages = "process.yas.screen")
    public void screenViewAndLaunchTimeReachTheStream() throws Exception {
        screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();

        JSONObject view = awaitLog(l -> "screenview".equals(l.optJSONObject("data").optString("ht")), 10000);
        assertNotNull("no screen view reached the stream", view);
        assertEquals("YOUR_LOGGING_TOKEN", view.getString("tid"));
        assertEquals("ya", view.getString("cat"));
        assertEquals("YOUR_LOGGING_ID", view.getString("act"));
        assertEquals("login-promo", view.getJSONObject("data").getString("sn"));

        JSONObject launch = awaitLog(l -> "timing".equals(l.optJSONObject("data").optString("ht")), 1000);
        assertNotNull("no app launch timing reached the stream", launch);
        JSONObject timing = launch.getJSONObject("data");
        assertTrue(timing.getBoolean("ifal"));
        assertTrue(timing.getLong("als") <= timing.getLong("ale"));
        screen.pause().stop().destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.yas.fifty")
    public void fiftyLogsAreSentBeforeTheFiveSecondFlush() {
        // a screen of no log of its own keeps the app in the foreground, where logs are buffered
        ActivityController<Activity> foreground = Robolectric.buildActivity(Activity.class).setup();
        // right after a timed flush the next one is 5 s away
        assertNotNull(LogCollector.await(Collectors.YAS_STREAM, r -> true, 10000));
        for (int i = 0; i < 50; i++) {
            new ScreenLogger("fifty-" + i).trackScreen();
        }
        assertNotNull("the 50th log did not flush the buffer",
                LogCollector.await(Collectors.YAS_STREAM, r -> sessions(r, "fifty-").size() == 50, 3000));
        foreground.pause().stop().destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.yas.keep")
    public void theBufferKeepsTheNewest300LogsWhileTheStreamFails() throws Exception {
        LogCollector.collector().setStatus(Collectors.YAS_STREAM, 503);
        screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        // the screen's own view and launch timing are buffered first, so the newest 300 are keep-* alone
        assertNotNull(awaitLog(l -> "screenview".equals(l.optJSONObject("data").optString("ht")), 10000));
        assertNotNull(awaitLog(l -> "timing".equals(l.optJSONObject("data").optString("ht")), 10000));
        for (int i = 0; i < 350; i++) {
            new ScreenLogger("keep-" + i).trackScreen();
            if (i == 49) {
                // buffered rows are ordered by their millisecond: the 50 oldest keep-* are older than the rest
                assertNotNull(LogCollector.await(Collectors.YAS_STREAM, r -> sessions(r, "keep-").contains("keep-49"), 10000));
                Thread.sleep(5);
            }
        }
        assertNotNull(LogCollector.await(Collectors.YAS_STREAM, r -> sessions(r, "keep-").contains("keep-349"), 10000));

        LogCollector.collector().setStatus(Collectors.YAS_STREAM, 0);
        LogCollector.collector().clear();
        List<String> newest = names("keep-", 50, 350);
        List<String> resent = new ArrayList<>();
        long end = System.currentTimeMillis() + 40000;
        while (!resent.containsAll(newest) && System.currentTimeMillis() < end) {
            LogCollector.await(Collectors.YAS_STREAM, r -> false, 200);
            resent.clear();
            for (Collectors.Request r : LogCollector.collector().requests(Collectors.YAS_STREAM)) {
                resent.addAll(sessions(r, "keep-"));
            }
        }
        List<String> missing = new ArrayList<>(newest);
        missing.removeAll(resent);
        assertEquals(new ArrayList<String>(), missing);
        resent.retainAll(names("keep-", 0, 50));
        assertEquals(new ArrayList<String>(), resent);
        screen.pause().stop().destroy();
    }

    private static List<String> names(String prefix, int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i < to; i++) {
            names.add(prefix + i);
        }
        return names;
    }

    private static JSONArray logs(Collectors.Request r) {
        try {
            return new JSONObject(r.bodyText()).getJSONArray("logs");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The screen names ("sn") of the screen views in the request that start with the prefix. */
    private static List<String> sessions(Collectors.Request r, String prefix) {
        List<String> names = new ArrayList<>();
        JSONArray logs = logs(r);
        for (int i = 0; i < logs.length(); i++) {
            String sn = logs.optJSONObject(i).optJSONObject("data").optString("sn");
            if (sn.startsWith(prefix)) {
                names.add(sn);
            }
        }
        return names;
    }

    private static JSONObject awaitLog(java.util.function.Predicate<JSONObject> match, long timeoutMs) {
        JSONObject[] found = new JSONObject[1];
        LogCollector.await(Collectors.YAS_STREAM, r -> {
            JSONArray logs = logs(r);
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.optJSONObject(i);
                if (log.optJSONObject("data") != null && match.test(log)) {
                    found[0] = log;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }
}
