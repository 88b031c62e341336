/*
 * Tests the monthly report in four parts. BackupReportReceiver posts a notification about last
 * month, and tapping it goes through RoutingActivity. The next month's alarm is registered by the
 * receiver or by MainActivity. Nothing is posted unless a logged-in user has regular backup on for
 * photos or videos. BackupReportActivity counts last month's uploads from the image and video
 * databases. Two helpers support this: one finds the report alarm among ShadowAlarmManager's
 * alarms, the other fires the receiver directly and reads back the notification posted under
 * REPORT_NOTIFICATION.
 */
package jp.co.weltalin.android.ybackup.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import app.backup2.GlobalConfig;
import app.cache.db.ImageFileDao;
import app.cache.db.VideoFileDao;
import app.database.ImageFilesDatabase;
import app.database.VideoFilesDatabase;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.notification.RoutingActivity;
import jp.co.weltalin.android.ybackup.subscription.SubscriptionActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.SignInServer;

/** The monthly report: an alarm early each month wakes BackupReportReceiver, whose notification opens the report. */
@RunWith(RobolectricTestRunner.class)
public class BackupReportTest {

    /**
     * The receiver must post under this id, and the tap intent must carry the same value in its
     * NOTIFICATION_ID extra.
     */
    private static final int REPORT_NOTIFICATION = 116;

    /**
     * Returns the first scheduled alarm whose PendingIntent names BackupReportReceiver, or null if
     * none does; callers read its trigger time or test it for null.
     */
    private static ShadowAlarmManager.ScheduledAlarm reportAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            if (fires.getComponent() != null && BackupReportReceiver.class.getName().equals(fires.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** What the report alarm delivers. */
    private static Notification alarmFires(Application app) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Cancelling everything first means a null result shows that this broadcast posted
        // nothing, not that an earlier call's notification was left over.
        manager.cancelAll();
        ShadowNotificationManager notifications = shadowOf(manager);
        app.sendBroadcast(new Intent(app, BackupReportReceiver.class));
        // Delivers the broadcast, and anything it posts to the main looper, before the
        // notification is looked up.
        ShadowLooper.idleMainLooper();
        return notifications.getNotification(REPORT_NOTIFICATION);
    }

    @Test
    public void reportAlarmNotifiesAndRegistersNextMonthsReport() {
        Application app = RuntimeEnvironment.getApplication();
        Login.logIn();
        Calendar lastMonth = Calendar.getInstance();
        // The title names the report's month, the one before now. Calendar.MONTH is zero-based, so
        // a run in March gives MONTH 1 here and the title shows 2.
        lastMonth.add(Calendar.MONTH, -1);

        Notification report = alarmFires(app);

        assertNotNull(report);
        assertEquals(app.getString(R.string.backup_report_notification_title, lastMonth.get(Calendar.MONTH) + 1),
                report.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(report.contentIntent).getSavedIntent();
        assertEquals(RoutingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(REPORT_NOTIFICATION, tap.getIntExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", -1));

        // the next report: a day from the 1st to the 7th of next month, between 10:00 and 20:00
        Login.waitFor(() -> reportAlarm(app) != null);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(reportAlarm(app).getTriggerAtMs());
        Calendar nextMonth = Calendar.getInstance();
        // Only MONTH is compared, which also holds across a year end: in December, add(MONTH, 1)
        // rolls to January, MONTH 0, matching an alarm set for the next January.
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(nextMonth.get(Calendar.MONTH), next.get(Calendar.MONTH));
        assertTrue(next.get(Calendar.DAY_OF_MONTH) <= 7);
        assertTrue(next.get(Calendar.HOUR_OF_DAY) >= 10 && next.get(Calendar.HOUR_OF_DAY) < 20);
    }

    @Test
    public void mainScreenRegistersTheNextReport() {
        Application app = RuntimeEnvironment.getApplication();
        Login.logInPastSetUp();
        // logInPastSetUp leaves no report alarm, so the alarm waited for below is registered by
        // MainActivity's setup.
        assertNull(reportAlarm(app));

        Robolectric.buildActivity(MainActivity.class).setup();

        Login.waitFor(() -> reportAlarm(app) != null);
    }

    @Test
    public void reportIsForALoggedInUserWhoBacksUpPhotosOrVideos() {
        Application app = RuntimeEnvironment.getApplication();
        // Before any login, the receiver posts nothing.
        assertNull("logged out", alarmFires(app));

        Login.logIn();
        GlobalConfig config = GlobalConfig.peekInstance();
        config.setRegularBackupSetting(false);
        assertNull("auto backup off", alarmFires(app));

        config.setRegularBackupSetting(true);
        config.setRegularBackupTarget("image", false);
        config.setRegularBackupTarget("video", false);
        assertNull("neither photos nor videos", alarmFires(app));

        config.setRegularBackupTarget("video", true);
        // Having either target on is enough for a report; here only videos are on.
        assertNotNull("videos only", alarmFires(app));
    }

    /**
     * Builds the row with ImageFileDao's entry class for both tables. It sets status 1, and sets
     * both modified time and upload time to uploadTime. The insert must return a positive row id.
     */
    private static void uploaded(SQLiteDatabase db, String table, String path, long size, long uploadTime) {
        ImageFileDao.ImageFileEntry row = new ImageFileDao.ImageFileEntry();
        row.setPath(path);
        row.setSize(size);
        row.setModifiedTime(uploadTime);
        row.setStatus(1);
        row.setUploadTime(uploadTime);
        assertTrue(db.insert(table, null, row.toContentValues()) > 0);
    }

    @Test
    public void reportScreenCountsUpLastMonthsUploadsAndOffersMoreStorage() {
        Application app = RuntimeEnvironment.getApplication();
        Login.logInPastSetUp();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Day 10 always exists, so these rows fall inside last month whatever today is; today.jpg
        // falls in this month and must be left out.
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        long mb = 1024 * 1024;
        SQLiteDatabase images = ImageFilesDatabase.getInstance().getWritableDatabase();
        uploaded(images, "image_files", "/sdcard/DCIM/a.jpg", 2 * mb, lastMonth.getTimeInMillis());
        uploaded(images, "image_files", "/sdcard/DCIM/b.jpg", mb, lastMonth.getTimeInMillis());
        uploaded(images, "image_files", "/sdcard/DCIM/today.jpg", 9 * mb, System.currentTimeMillis());
        uploaded(VideoFilesDatabase.getInstance().getWritableDatabase(), "video_files", "/sdcard/DCIM/c.mp4", 3 * mb,
                lastMonth.getTimeInMillis());

        BackupReportActivity screen = Robolectric.buildActivity(BackupReportActivity.class).setup().get();
        TextView count = screen.findViewById(R.id.text_report_upload_media_file_count);
        Login.waitFor(() -> {
            // The main looper is idled six seconds each time the check runs, letting delayed
            // screen updates land before the count is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            return "3".equals(count.getText().toString());
        });

        // Expected total: a.jpg 2 MB + b.jpg 1 MB + c.mp4 3 MB = 6 MB over 3 files, with
        // today.jpg's 9 MB excluded. The number and the " MB" unit sit in separate views.
        assertEquals("6.0", ((TextView) screen.findViewById(R.id.text_report_upload_media_file_size)).getText().toString());
        assertEquals(" MB", ((TextView) screen.findViewById(R.id.text_report_upload_media_file_size_unit)).getText().toString());
        assertEquals(SignInServer.DEFAULT_YID, ((TextView) screen.findViewById(R.id.text_yahoo_japan_id)).getText().toString());
        assertEquals(app.getString(R.string.backup_report_yahoo_nickname, SignInServer.DEFAULT_NICKNAME),
                ((TextView) screen.findViewById(R.id.text_yahoo_japan_nickname)).getText().toString());

        View addStorage = screen.findViewById(R.id.button_box_usage_add_storage);
        // The button is clicked only once its parent is shown; the click must then start
        // SubscriptionActivity.
        Login.waitFor(() -> ((View) addStorage.getParent()).isShown());
        addStorage.performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
