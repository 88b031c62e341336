package jp.co.weltalin.android.ybackup.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.backup2.GlobalConfig;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.support.Login;

import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Download of a backed-up photo into DCIM/&lt;app name&gt;/ through the media store, with its end notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Login.logIn();
        GlobalConfig config = GlobalConfig.peekInstance();
        config.markPreviousVersionMigrated();
        config.setConfirmRestoreVcf(false);
        config.setTutorialShown(true);
    }

    private ContentValues inserted() {
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().getAuthority().equals(MediaStore.AUTHORITY)) {
                return insert.getContentValues();
            }
        }
        return null;
    }

    /** The end notification the service posts; null until then. */
    private Notification completed() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (app.getString(R.string.notification_download_title_complete)
                    .contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void downloadSavesThePhotoIntoTheAppsDcimFolder() {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());

        DownloadService.startDownload(app, uniqId);
        Intent start = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> DownloadService.class.getName().equals(i.getComponent().getClassName()))
                .findFirst().get();
        Robolectric.buildIntentService(DownloadService.class, start).create().handleIntent();
        Login.waitFor(() -> inserted() != null);

        ContentValues values = inserted();
        assertEquals("IMG_0001.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/" + app.getString(R.string.app_name_full) + "/",
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Login.waitFor(() -> completed() != null);
    }
}
