/*
 * Checks that UpdateNoticesWorker.scheduleWorkRequest enqueues exactly one unique work named
 * "UpdateNoticesWorker" that repeats daily and needs a connected network. Nothing must be fetched
 * until its constraints are met; running it must issue one GET of StaticFiles.UPDATE and record a
 * cache time. WorkManager is replaced by the test one with a SynchronousExecutor, so the work
 * finishes inside setAllConstraintsMet and its effects can be checked on the next line.
 */
package jp.co.weltalin.android.ybackup.updatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ComponentFactory;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.updatecheck.worker.UpdateNoticesWorker;
import standin.StaticFiles;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticesWorkerTest {

    @Test
    public void dailyWorkerDownloadsTheNoticesWhenOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Taken before scheduling, so a cache time at or above it can only have been written
        // during this test.
        long before = System.currentTimeMillis();

        UpdateNoticesWorker.scheduleWorkRequest(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateNoticesWorker").get();
        assertEquals(1, work.size());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.DAYS.toMillis(1), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // Scheduling alone must not download anything.
        assertTrue(StandInBackupApplication.standIns.files().requests().isEmpty());

        // Meeting the constraints is what runs the work here.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.get(0).getId());

        List<String> requests = StandInBackupApplication.standIns.files().requests();
        assertEquals(1, requests.size());
        // The request text is the failure message, so a wrong request shows itself.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET " + StaticFiles.UPDATE));
        // the download is kept: the next checks read the saved copy for a day
        assertTrue(ComponentFactory.createUpdateCheckConfig(app).getLastCachedTime(0) >= before);
    }
}
