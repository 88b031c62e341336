/*
 * Checks the weekly status receiver in two paths: a boot broadcast must arm exactly one alarm, and
 * that alarm's own action must post a status notification and arm the next alarm. Both paths read
 * the alarm through Robolectric's shadow AlarmManager and unwrap its PendingIntent to see which
 * action and receiver it will fire. The tests share no state: each starts with an empty alarm list
 * and needs no earlier call.
 */
package jp.co.weltalin.android.ybackup.backup.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.notification.RoutingActivity;
import jp.co.weltalin.android.ybackup.support.Login;

/** The weekly backup status: an alarm on Saturdays between 10:00 and 18:00 that this receiver arms and answers. */
@RunWith(RobolectricTestRunner.class)
public class BackupNotificationReceiverTest {

    /**
     * The action the armed alarm must carry; the second test also sends it straight to the
     * receiver to act as the alarm firing.
     */
    private static final String ACTION_NOTIFY = "jp.co.weltalin.android.ybackup.backup.notification.action.NOTIFY_BACKUP_STATUS";

    @Test
    public void bootArmsTheSaturdayStatusAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Taken before the broadcast, so the trigger time below can be checked as strictly later
        // than this moment.
        long now = System.currentTimeMillis();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BackupNotificationReceiver.class));
        // Runs the broadcast queued on the main looper so the alarm exists before it is read.
        ShadowLooper.idleMainLooper();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Unwraps the alarm's PendingIntent to get the Intent it will deliver, which must target
        // this same receiver.
        Intent fires = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(ACTION_NOTIFY, fires.getAction());
        assertEquals(BackupNotificationReceiver.class.getName(), fires.getComponent().getClassName());

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(Calendar.SATURDAY, at.get(Calendar.DAY_OF_WEEK));
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 10 && at.get(Calendar.HOUR_OF_DAY) < 18);
        // A weekly Saturday slot always lies within the next 8 days: if the test runs on a
        // Saturday after 18:00, the next slot is about 7 days ahead, which still fits.
        assertTrue(at.getTimeInMillis() > now && at.getTimeInMillis() < now + TimeUnit.DAYS.toMillis(8));
    }

    @Test
    public void statusAlarmNotifiesTheWeeksStatusAndArmsTheNextOne() {
        Application app = RuntimeEnvironment.getApplication();
        Login.logIn();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

        // Starting with no alarm proves that the alarm checked at the end was armed by the notify
        // broadcast.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // logged in and a storage user, who has not yet let the app read his photos
        app.sendBroadcast(new Intent(ACTION_NOTIFY).setClass(app, BackupNotificationReceiver.class));
        // Polls until both effects exist, because the test cannot tell when the receiver's work
        // ends; 100 is the notification id the receiver posts under.
        Login.waitFor(() -> shadowOf(manager).getNotification(100) != null && !alarms.getScheduledAlarms().isEmpty());

        Notification status = shadowOf(manager).getNotification(100);
        assertEquals(app.getString(R.string.backup_notification_no_permission_title), status.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open RoutingActivity, which is read from the saved content
        // intent.
        Intent tap = shadowOf(status.contentIntent).getSavedIntent();
        assertEquals(RoutingActivity.class.getName(), tap.getComponent().getClassName());
        // The type extra sent with this no-permission notification is 4; if it is missing, the
        // default 0 makes the check fail.
        assertEquals(4, tap.getIntExtra("jp.co.weltalin.android.ybackup.backup.notification.extra.TYPE", 0));
        assertEquals(ACTION_NOTIFY, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getAction());
    }
}
