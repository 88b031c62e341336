/*
 * Checks that BackupTriggerWorker.schedule enqueues two periodic unique works, Wi-Fi and
 * time-elapsed, when a user is logged in, and none when no one is. With the synchronous executor,
 * TestDriver marks the Wi-Fi trigger's constraints and period as met, which runs it and the backup
 * it starts before the next line. The result is then read from BackupTaskWorker's unique work.
 * Firing the time-elapsed trigger right after that backup must end in a Skip.
 */
package jp.co.weltalin.android.ybackup.backup;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.backup.BackupManager;
import app.backup.BackupTask;
import app.backup2.GlobalConfig;
import app.permission.MediaPermissionChecker;
import jp.co.weltalin.android.ybackup.backup.status.BackupTaskWorker;
import jp.co.weltalin.android.ybackup.backup.trigger.BackupTriggerWorker;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup triggers: BackupTriggerWorker.schedule enqueues the periodic Wi-Fi and time-elapsed
 * jobs, which start a backup while the user is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTriggerWorkerTest {

    private static final String YID = SignInServer.DEFAULT_YID;
    /**
     * Unique-work names the triggers are looked up by; they must match the names the worker
     * schedules under.
     */
    private static final String WIFI_TRIGGER = "BackupTriggerWorkerWifiTrigger";
    private static final String TIME_ELAPSED_TRIGGER = "BackupTriggerWorkerTimeElapsedTrigger";

    private Application app;
    private WorkManager workManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Synchronous execution lets a triggered run, and the backup it starts, finish inside the
        // TestDriver call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(app);
    }

    @Test
    public void scheduledWifiTriggerBacksUpTheDevice() throws Exception {
        Login.logIn();
        PhotoStorage storage = StandInBackupApplication.standIns.storage();
        shadowOf(app).grantPermissions(new MediaPermissionChecker(app).getAllRequiredPermissions());
        GlobalConfig.getInstance(app).setConfirmRestoreVcf(false);
        // The content has to be on the device before the trigger fires, because the backup runs
        // while the TestDriver call is still under way.
        DeviceContent.install().addPhoto("a.jpg", DeviceContent.bytes(1000, 1));

        BackupTriggerWorker.schedule(app);

        WorkInfo wifi = trigger(WIFI_TRIGGER);
        // The Wi-Fi trigger needs an unmetered network and repeats every 20 hours; the
        // time-elapsed trigger repeats every 6 hours.
        assertEquals(NetworkType.UNMETERED, wifi.getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.HOURS.toMillis(20), wifi.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.HOURS.toMillis(6), trigger(TIME_ELAPSED_TRIGGER).getPeriodicityInfo().getRepeatIntervalMillis());

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // TestDriver runs a periodic work only once both its constraints and its period delay are
        // marked met.
        driver.setAllConstraintsMet(wifi.getId());
        driver.setPeriodDelayMet(wifi.getId());

        assertTrue(lastBackup() instanceof BackupTask.Result.Success);
        assertNotNull(storage.find(YID, "/連携サービス/Yahoo!バックアップ/" + BackupManager.deviceName() + "/Photos/Photo/a.jpg"));

        // the time-elapsed trigger backs up only once 20 hours have passed since that start
        WorkInfo timeElapsed = trigger(TIME_ELAPSED_TRIGGER);
        // Fired straight after the Wi-Fi run, so the 20 hours have not passed and the backup is
        // skipped.
        driver.setPeriodDelayMet(timeElapsed.getId());

        assertEquals(BackupTask.Result.Skip.SkipReason.NEITHER_TIME_ELAPSED_NOR_USER_START,
                ((BackupTask.Result.Skip) lastBackup()).getFinishedState());
    }

    @Test
    public void withoutALoggedInUserNothingIsScheduled() throws Exception {
        // This test never calls Login.logIn, so schedule runs with no user.
        BackupTriggerWorker.schedule(app);

        assertTrue(workManager.getWorkInfosForUniqueWork(WIFI_TRIGGER).get().isEmpty());
        assertTrue(workManager.getWorkInfosForUniqueWork(TIME_ELAPSED_TRIGGER).get().isEmpty());
    }

    /**
     * Asserts exactly one entry for the name, so a duplicate enqueue fails the test.
     */
    private WorkInfo trigger(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    /**
     * Takes the last entry of the backup's unique work as the latest run.
     */
    private BackupTask.Result lastBackup() throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("BackupTaskWorkerOneTimeWorkRequest").get();
        return BackupTaskWorker.convertDataToResult(app, infos.get(infos.size() - 1).getOutputData());
    }
}
