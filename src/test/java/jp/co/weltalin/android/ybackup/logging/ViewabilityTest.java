package jp.co.weltalin.android.ybackup.logging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import standin.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * The user-action logger (app.analytics.ScreenViewTracker over app.viewability.LoggerFacade, started by the
 * application): a screen reported with sendScreenView is tracked while it is shown, and its start and end events go
 * through the YAS core to /api/v1/stream/ under the pool yas_useractionpool.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewabilityTest {

    @Test
    @Config(instrumentedPackages = "process.viewability")
    public void aShownScreenLogsItsViewStartAndEnd() throws Exception {
        LogCollector.onWifi();
        LogCollector.createYasProviders();
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        // the tracker looks at the screen every 100 ms while it is resumed
        LogCollector.await(Collectors.YAS_STREAM, r -> false, 500);
        screen.pause();

        List<JSONObject> events = new ArrayList<>();
        LogCollector.await(Collectors.YAS_STREAM, r -> {
            events.clear();
            for (Collectors.Request each : LogCollector.collector().requests(Collectors.YAS_STREAM)) {
                events.addAll(userActions(each));
            }
            return events.size() >= 2;
        }, 10000);
        assertEquals(2, events.size());
        JSONObject start = events.get(0).getJSONObject("data");
        assertEquals("YOUR_TRACKING_ID", events.get(0).getString("tid"));
        assertEquals("login-promo", start.getString("screen_name"));
        assertEquals("backup", start.getString("service"));
        assertEquals("smartphone", start.getString("opttype"));
        assertEquals("YASUserActionLogger-Android", start.getString("extension"));
        assertEquals(start.getString("view_session"), events.get(1).getJSONObject("data").getString("view_session"));
        screen.stop().destroy();
    }

    private static List<JSONObject> userActions(Collectors.Request r) {
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray logs = new JSONObject(r.bodyText()).getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                if ("yas_useractionpool".equals(logs.getJSONObject(i).optString("cat"))) {
                    found.add(logs.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            // not a stream body
        }
        return found;
    }
}
