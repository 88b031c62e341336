/*
 * Checks that the receiver clears a stored restore status back to 0 on boot and when its reset
 * alarm fires. The alarm clears only an ended status: a running one (1) is left as it is. Each
 * test reads the status through its own RestoreStatusConfig on the application context, and both
 * tests use awaitStatus because the clearing is not known to finish on the main looper.
 */
package jp.co.weltalin.android.ybackup.backup.resetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.restore3.RestoreStatusConfig;

/** A restore's stored status (1 running, 2 and 3 ended) is cleared once it is stale: after a reboot or a day after the restore. */
@RunWith(RobolectricTestRunner.class)
public class ResetConfigReceiverTest {

    /**
     * Polls up to 100 times with 20 ms sleeps, about 2 seconds, idling the main looper each time.
     * The final assert then reports the last value it saw.
     */
    private static void awaitStatus(RestoreStatusConfig status, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && status.getStatus() != expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, status.getStatus());
    }

    @Test
    public void bootClearsAnEndedRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RestoreStatusConfig status = new RestoreStatusConfig(app);
        // 3 is an ended restore, so the boot broadcast must clear it.
        status.setStatus(3);
        status.setDestination("device");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, ResetConfigReceiver.class));

        awaitStatus(status, 0);
        // The destination is wiped along with the status.
        assertEquals(null, status.getDestination());
    }

    @Test
    public void resetAlarmKeepsARunningRestoreAndClearsItOnceEnded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RestoreStatusConfig status = new RestoreStatusConfig(app);
        // Arms the reset 60 000 ms ahead. The check below allows 10 s of slack for the time that
        // passes between arming and reading.
        ResetConfigReceiver.scheduleReset(app, 60_000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50_000);

        // A running restore (1) must survive the alarm, so the looper is only idled once and the
        // status is checked as unchanged.
        status.setStatus(1);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, status.getStatus());

        status.setStatus(2);
        // The same PendingIntent is sent a second time. With status 2, an ended restore, it now
        // clears to 0.
        alarm.operation.send();
        awaitStatus(status, 0);
    }
}
