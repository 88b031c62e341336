/*
 * Checks that InitReceiver, on a boot-completed or a package-replaced broadcast, schedules the
 * monthly report alarm again. On an update from a previous version code below 253, it must also
 * enqueue one unique work named UpdateWorker. Each test logs in and then looks for the alarm
 * through reportAlarmSet, which scans the alarms recorded by Robolectric's ShadowAlarmManager.
 */
package jp.co.weltalin.android.ybackup.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.backup2.GlobalConfig;
import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;
import jp.co.weltalin.android.ybackup.support.Login;

/** After a reboot or an app update Android calls InitReceiver, which sets up again what does not survive them. */
@RunWith(RobolectricTestRunner.class)
public class InitReceiverTest {

    /**
     * Returns true when any scheduled alarm's PendingIntent names BackupReportReceiver as its
     * component class. A saved intent with no component is passed over, so an implicit alarm never
     * counts.
     */
    private static boolean reportAlarmSet(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            if (fires.getComponent() != null && BackupReportReceiver.class.getName().equals(fires.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootRegistersTheMonthlyReportAgain() {
        Application app = RuntimeEnvironment.getApplication();
        Login.logIn();
        // Logging in alone sets no report alarm, so the alarm found later must come from the boot
        // broadcast.
        assertFalse(reportAlarmSet(app));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, InitReceiver.class));

        Login.waitFor(() -> reportAlarmSet(app));
    }

    @Test
    public void updateFromAVersionBefore253RunsTheUpdateWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Login.logIn();
        // This is the precondition for the update path: the stored previous version code must be
        // below 253.
        assertTrue(GlobalConfig.peekInstance().getPreviousVersionCode() < 253);

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, InitReceiver.class));
        // Runs the main looper's queued tasks so the broadcast is handled before the work list is
        // read.
        ShadowLooper.idleMainLooper();

        List<WorkInfo> update = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateWorker").get();
        assertEquals(1, update.size());
        Login.waitFor(() -> reportAlarmSet(app));
    }
}
