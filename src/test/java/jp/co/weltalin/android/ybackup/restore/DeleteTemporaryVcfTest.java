/*
 * Checks that DeleteTemporaryVcfWorker.runDelayed enqueues one unique work named
 * DeleteTemporaryVcfWorker. The work leaves the files in cache/share_data alone until its initial
 * delay is marked met, then deletes both addressbook.vcf and addressbook_sjis.vcf. WorkManager is
 * set up with a SynchronousExecutor so the work runs within the test.
 */
package jp.co.weltalin.android.ybackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.weltalin.android.ybackup.restore.delete.DeleteTemporaryVcfWorker;

/** The temporary vCard files a contacts restore leaves in cache/share_data are removed 30 minutes later. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTemporaryVcfTest {

    @Test
    public void temporaryVcardIsRemovedAfterTheDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        File shareDir = new File(app.getCacheDir(), "share_data");
        shareDir.mkdirs();
        File vcf = new File(shareDir, "addressbook.vcf");
        File sjis = new File(shareDir, "addressbook_sjis.vcf");
        // createNewFile returns false when a file already exists, so this asserts that both files
        // were made fresh by this test.
        assertTrue(vcf.createNewFile() && sjis.createNewFile());

        DeleteTemporaryVcfWorker.runDelayed(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DeleteTemporaryVcfWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The work is still ENQUEUED and the file still exists, so nothing runs before the delay.
        assertTrue(vcf.exists());

        // The test driver marks the initial delay as met; idling the main looper then lets the run
        // reach SUCCEEDED.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.get(0).getId());
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(app).getWorkInfoById(work.get(0).getId()).get().getState());
        assertFalse(vcf.exists());
        assertFalse(sjis.exists());
    }
}
