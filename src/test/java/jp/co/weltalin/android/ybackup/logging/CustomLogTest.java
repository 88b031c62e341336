package jp.co.weltalin.android.ybackup.logging;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.analytics.AnalyticsLogger;
import app.analytics2.AnalyticsTracker;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import standin.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The custom-log SDK (CustomLogger, started by the application through AnalyticsLogger.start): the app's page views,
 * clicks, events and dwell times reach the collector stand-in as POST /api/v1/clb, gzipped rows with commondata.
 * Each test runs in a sandbox of its own, so the SDK starts as in a new process (see LogCollector).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLogTest {

    @Before
    public void setUp() {
        LogCollector.onWifi();
    }

    @Test
    @Config(instrumentedPackages = "process.customlog.view")
    public void loginPromoViewAndClickReachTheCollector() throws Exception {
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        screen.get().findViewById(R.id.button_start).performClick();
        screen.pause().stop();

        Collectors.Request sent = LogCollector.await(Collectors.CUSTOM_LOG, r -> row(r, "click") != null, 10000);
        assertNotNull("no click row reached the collector", sent);
        assertTrue(sent.gzipped);
        assertEquals("application/gzip", sent.header("Content-Type"));
        assertEquals("cl-android", sent.params().get("clSdk"));
        JSONObject body = new JSONObject(sent.bodyText());
        assertEquals("ybackup", body.getJSONObject("commondata").getString("service"));
        assertEquals("smartphone", body.getJSONObject("commondata").getString("opttype"));

        JSONObject view = row(sent, "view");
        JSONObject page = view.getJSONObject("pagedata");
        assertEquals("tutorial", page.getString("conttype"));
        assertEquals("logout", page.getString("status"));
        assertEquals("login", view.getJSONArray("linkdata").getJSONObject(0).getString("_cl_module"));
        assertEquals("login", row(sent, "click").getJSONObject("click").getString("_cl_module"));
        // a row keeps the time it was logged at, not the time of the flush
        assertEquals(Long.parseLong(page.getString("_ts")) * 1000 + Long.parseLong(page.getString("_ms")),
                Long.parseLong(view.getString("cs_unixtime_ms")));
        screen.destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.customlog.dwell")
    public void leavingAScreenLogsTheDwellTime() {
        // BaseActivity's onStart/onStop open and close the session; the dwell event goes out with the next flush
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        screen.pause().stop();
        // the session ends on a thread of its own, which logs the dwell time and flushes the buffer
        LogCollector.await(Collectors.CUSTOM_LOG, r -> false, 1000);
        screen.restart().resume().pause().stop();

        assertNotNull(LogCollector.await(Collectors.CUSTOM_LOG, r -> event(r, "yssensanalytics_dwell") != null, 10000));
        screen.destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.customlog.loginsdk")
    public void theLoginSdksEventsReachTheCollector() throws Exception {
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        // what YJLoginManager reports when its key store fails
        new AnalyticsTracker(RuntimeEnvironment.getApplication(), "client-id").trackEvent("YCSecure", "error:encrypt SecretKey");
        screen.pause().stop();

        Collectors.Request sent = LogCollector.await(Collectors.CUSTOM_LOG, r -> event(r, "yconnect") != null, 10000);
        assertNotNull("the login SDK's event did not reach the collector", sent);
        JSONObject page = event(sent, "yconnect").getJSONObject("pagedata");
        assertEquals("yconnect_sdk", page.getString("service"));
        assertEquals("YCSecure", page.getString("id_act"));
        screen.destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.customlog.retry")
    public void rowsStayBufferedWhileTheCollectorFails() {
        LogCollector.collector().setStatus(Collectors.CUSTOM_LOG, 503);
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        screen.pause().stop();
        assertNotNull(LogCollector.await(Collectors.CUSTOM_LOG, r -> row(r, "view") != null, 10000));

        LogCollector.collector().clear();
        LogCollector.collector().setStatus(Collectors.CUSTOM_LOG, 0);
        screen.restart().resume().pause().stop();
        Collectors.Request again = LogCollector.await(Collectors.CUSTOM_LOG, r -> row(r, "view") != null, 10000);
        assertNotNull("the failed rows were not sent again", again);
        screen.destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.customlog.full")
    public void aFullBufferIsSentBeforeTheFlushInterval() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsLogger logger = new AnalyticsLogger(app);
        // the SQLite buffer holds 256 rows; the row that fills it sends the oldest 40 at once
        for (int i = 0; i < 256; i++) {
            logger.logEventWithValue("buffer_test", "n", Integer.toString(i));
        }
        Collectors.Request sent = LogCollector.await(Collectors.CUSTOM_LOG, r -> event(r, "buffer_test") != null, 10000);
        assertNotNull(sent);
        assertEquals(40, rows(sent).length());
    }

    static JSONArray rows(Collectors.Request r) {
        try {
            return new JSONObject(r.bodyText()).getJSONArray("rows");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The first row of the given kind ("event", "click", "view"), or null. */
    static JSONObject row(Collectors.Request r, String kind) {
        JSONArray rows = rows(r);
        for (int i = 0; i < rows.length(); i++) {
            if (kind.equals(rows.optJSONObject(i).optString("d"))) {
                return rows.optJSONObject(i);
            }
        }
        return null;
    }

    /** The first event row with the given action name, or null. */
    static JSONObject event(Collectors.Request r, String action) {
        JSONArray rows = rows(r);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject page = rows.optJSONObject(i).optJSONObject("pagedata");
            if (page != null && action.equals(page.optString("_cl_action"))) {
                return rows.optJSONObject(i);
            }
        }
        return null;
    }
}
