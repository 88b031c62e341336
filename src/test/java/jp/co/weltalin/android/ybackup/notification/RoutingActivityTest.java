/*
 * Builds RoutingActivity with intents from NotificationChannels.createRoutingIntent plus extras,
 * and checks which screens it starts and which log broadcasts it sends. tap only creates the
 * activity, asserts that it finishes right away, and drains the intents it started. screens turns
 * those intents into short class names joined by " > ", so a whole back stack can be compared as
 * one string.
 */
package jp.co.weltalin.android.ybackup.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailActivity;
import jp.co.weltalin.android.ybackup.backup.notification.BackupNotificationReceiver;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;
import notification.channel.NotificationChannels;

/** A tap on one of the app's notifications starts RoutingActivity, which opens the screens for that notification. */
@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    /**
     * These extra keys are put on the weekly-status intents by hand, in the form the routing reads
     * them.
     */
    private static final String EXTRA_TYPE = "jp.co.weltalin.android.ybackup.backup.notification.extra.TYPE";
    private static final String EXTRA_CONTENT = "jp.co.weltalin.android.ybackup.backup.notification.extra.CONTENT";

    /** Taps a notification that carries this intent; returns the screens started, bottom of the stack first. */
    private static List<Intent> tap(Intent intent) {
        // Only create() is needed, because the routing happens in onCreate, which also finishes
        // the activity.
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, intent).create().get();
        assertTrue(routing.isFinishing());
        List<Intent> started = new ArrayList<>();
        // Each call returns the newest start first. Inserting at index 0 restores the order of
        // starting, bottom of the stack first.
        for (Intent next; (next = shadowOf(routing).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        return started;
    }

    private static String screens(List<Intent> started) {
        List<String> names = new ArrayList<>();
        for (Intent intent : started) {
            // Gives the class name relative to the package, for example ".MainActivity".
            names.add(intent.getComponent().getShortClassName());
        }
        return String.join(" > ", names);
    }

    @Test
    public void reportTapOpensTheReportAboveTheBackupList() {
        // The intent built with 116 opens MainActivity on the backed-up list tab, with the report
        // above it.
        List<Intent> started = tap(NotificationChannels.createRoutingIntent(RuntimeEnvironment.getApplication(), 116));

        assertEquals(".MainActivity > .report.BackupReportActivity", screens(started));
        assertEquals(MainActivity.BACKUP_ITEM_TAB, started.get(0).getStringExtra(MainActivity.EXTRA_TAB_NAME));
    }

    @Test
    public void downloadTapOpensTheDownloadedItem() {
        // The item's unique id goes through to the detail screen, which is the second intent
        // started.
        Intent download = NotificationChannels.createRoutingIntent(RuntimeEnvironment.getApplication(), 106)
                .putExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID, "item-42");

        List<Intent> started = tap(download);

        assertEquals(".MainActivity > .backup.detail.BackupItemDetailActivity", screens(started));
        assertEquals("item-42", started.get(1).getStringExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID));
    }

    @Test
    public void weeklyStatusTapOpensTheFixForItsStatusAndLogsTheTap() {
        Application app = RuntimeEnvironment.getApplication();
        // Both intents use 100; their type and content extras decide the screen.
        Intent quota = NotificationChannels.createRoutingIntent(app, 100)
                .putExtra(EXTRA_TYPE, 3).putExtra(EXTRA_CONTENT, "quota_shortage");
        Intent permission = NotificationChannels.createRoutingIntent(app, 100)
                .putExtra(EXTRA_TYPE, 4).putExtra(EXTRA_CONTENT, "no_permission");

        assertEquals(".MainActivity > .settings.SettingsTopActivity", screens(tap(quota)));
        // The permission case starts RequestPermissionActivity first, instead of MainActivity.
        assertEquals(RequestPermissionActivity.class.getName(), tap(permission).get(0).getComponent().getClassName());

        // Each tap sends one broadcast to BackupNotificationReceiver carrying the tapped content,
        // in tap order.
        List<Intent> logs = shadowOf(app).getBroadcastIntents();
        assertEquals(2, logs.size());
        assertEquals(BackupNotificationReceiver.class.getName(), logs.get(0).getComponent().getClassName());
        assertEquals("quota_shortage", logs.get(0).getStringExtra(EXTRA_CONTENT));
        assertEquals("no_permission", logs.get(1).getStringExtra(EXTRA_CONTENT));
    }
}
