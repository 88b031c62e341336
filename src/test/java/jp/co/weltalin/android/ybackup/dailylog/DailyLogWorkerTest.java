/*
 * Checks the daily logging job end to end. A connected Wi-Fi network is set through Robolectric's
 * shadows, and WorkManager is given a synchronous executor. The test schedules the job, checks its
 * unique periodic request and releases its constraints. It then polls the custom-log collector
 * until seven distinct inf_ events arrive. dailyEvents reads every request body the collector
 * received and keeps the page data of rows whose action starts with inf_, so the logger must be
 * flushed before each read.
 */
package jp.co.weltalin.android.ybackup.dailylog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.co.weltalin.android.customlog.CustomLogger;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.Collectors;

/** Once a day, when online, DailyLogWorker logs the user's settings, permissions and storage figures. */
@RunWith(RobolectricTestRunner.class)
public class DailyLogWorkerTest {

    /** The "inf_" events that reached the custom-log collector, by name. */
    private static Map<String, JSONObject> dailyEvents() throws JSONException {
        // The TreeMap keeps actions in sorted order, which lets the keySet assertion compare
        // against one fixed string. A repeated action keeps only the page of the last row seen.
        Map<String, JSONObject> events = new TreeMap<>();
        for (Collectors.Request sent : StandInBackupApplication.standIns.collector().requests(Collectors.CUSTOM_LOG)) {
            JSONArray rows = new JSONObject(sent.bodyText()).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject page = rows.getJSONObject(i).optJSONObject("pagedata");
                // Rows without pagedata map to the empty action, so the prefix check below skips
                // them.
                String action = page == null ? "" : page.optString("_cl_action");
                if (action.startsWith("inf_")) {
                    events.put(action, page);
                }
            }
        }
        return events;
    }

    @Test
    @Config(instrumentedPackages = "process.dailylog") // the logging SDK starts afresh, as in a new process
    public void dailyWorkerLogsTheDaysFiguresWhenOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi, connected and available, is the network the app's connectivity manager reports as
        // active.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // The type name is written into the field directly, because the factory call takes no such
        // argument.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // With the synchronous executor, work runs on the calling thread instead of a background
        // pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Login.logIn();

        // Scheduling must leave exactly one request under the unique name. It needs a connected
        // network and repeats daily, that is 1 day = 86,400,000 ms.
        DailyLogWorker.scheduleWorkRequest(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DailyLogWorker").get();
        assertEquals(1, work.size());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.DAYS.toMillis(1), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // Marking the request's constraints as met lets the test driver start the worker.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.get(0).getId());
        // The logger buffers events, so each poll flushes it before counting. Seven is the number
        // of distinct inf_ actions asserted below.
        Login.waitFor(() -> {
            CustomLogger.getInstance().flush();
            try {
                return dailyEvents().size() == 7;
            } catch (JSONException e) {
                // The condition cannot throw a checked exception, so a malformed body becomes a
                // test failure.
                throw new AssertionError(e);
            }
        });

        Map<String, JSONObject> events = dailyEvents();
        assertEquals("[inf_bkup_setting, inf_box_storage, inf_cache_control, inf_local_setting, inf_local_storage,"
                + " inf_notification, inf_permission]", events.keySet().toString());
        // Spot-checks one value in each of three events: the backup setting, the storage service
        // flag and the local notification setting.
        assertEquals("on", events.get("inf_bkup_setting").getString("act"));
        assertEquals("true", events.get("inf_box_storage").getString("svc"));
        assertEquals("true", events.get("inf_local_setting").getString("rpt_ntf"));
    }
}
