/*
 * Exercises RequestPermissionActivity under Robolectric through four exits. It can show an agree
 * page whose button starts the system request, or finish at once when everything is already
 * granted. A partial grant sends the caller's PendingIntent instead of setting a result. A refusal
 * leads to the app's system settings page, and the permission is checked again on return. Each
 * test builds the screen from one of the activity's intent factories and drives it with
 * PermissionDialog.answer. It then reads the result code, the result intent and any started
 * activities from Robolectric's shadows, and the id in EXTRA_REQUEST_ID comes back unchanged.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.util.PendingIntentsKt;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.support.PermissionDialog;
import jp.co.weltalin.android.ybackup.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionTest {

    /**
     * Two distinct permissions, so a test can grant one and refuse the other.
     */
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;

    /**
     * Permissions granted on this application's shadow are what the screen's own checks see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static RequestPermissionActivity open(Intent intent) {
        // setup() runs create, start and resume, so whatever the screen does on opening has
        // already happened when this returns.
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void agreeScreenThenRequestAnswersOkWithTheCallersIdWhenAllAreGranted() {
        // With the flag true the screen shows its agree page first, and the null check confirms
        // that nothing is requested before the user taps next.
        RequestPermissionActivity screen = open(RequestPermissionActivity.createIntentWithRequestId(app, 7, true, CONTACTS, IMAGES));
        assertNull(shadowOf(screen).getLastRequestedPermission());

        screen.findViewById(R.id.btn_next).performClick();
        // Both permissions go out in one request, in the order given to the factory.
        assertArrayEquals(new String[]{CONTACTS, IMAGES}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Granting every requested permission is the case that ends in RESULT_OK.
        PermissionDialog.answer(screen, CONTACTS, IMAGES);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(RequestPermissionActivity.EXTRA_REQUEST_ID, -1));
    }

    @Test
    public void alreadyGrantedFinishesAtOnceWithOk() {
        shadowOf(app).grantPermissions(CONTACTS);
        // Only create() is run, because the screen finishes inside onCreate when everything is
        // granted and never reaches a request.
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class,
                RequestPermissionActivity.createIntent(app, true, CONTACTS)).create().get();

        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of 0 differs from the expected -1, so this proves the screen writes -1 into
        // the extra when the caller gave no id, rather than leaving it out.
        assertEquals(-1, shadowOf(screen).getResultIntent().getIntExtra(RequestPermissionActivity.EXTRA_REQUEST_ID, 0));
    }

    @Test
    public void partlyGrantedSendsTheDoneIntentWithoutAResult() {
        PendingIntent done = PendingIntentsKt.getActivityPendingIntent(app, new Intent(app, MainActivity.class));
        // a screen of the app (the notification router) asks
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // With the flag false there is no agree page, and the request starts as soon as the screen
        // opens from the intent the caller recorded.
        RequestPermissionActivity.startRequestPermission(caller, done, false, new String[]{CONTACTS, IMAGES});
        RequestPermissionActivity screen = open(shadowOf(caller).getNextStartedActivity());

        // IMAGES is granted and CONTACTS refused, which counts as not all granted.
        PermissionDialog.answer(screen, IMAGES);

        assertTrue(screen.isFinishing());
        // When a done intent was supplied, no result intent is set; the PendingIntent is sent
        // instead, and it shows up as the app starting MainActivity.
        assertNull(shadowOf(screen).getResultIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedWithoutRationaleOffersTheAppSettingsAndRechecksOnReturn() {
        RequestPermissionActivity screen = open(RequestPermissionActivity.createIntentWithRequestId(app, 3, false, CONTACTS));
        // Everything is refused, and nothing in the test sets a rationale, so the screen shows its
        // denied dialog under the tag looked up next.
        PermissionDialog.answer(screen);

        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag_permission_denied_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, which starts the settings page.
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // the user allows contacts in the system settings and comes back
        shadowOf(app).grantPermissions(CONTACTS);
        // The canceled code from settings does not decide the outcome: the screen rechecks the
        // permission, finds CONTACTS now granted, and finishes with OK and id 3.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra(RequestPermissionActivity.EXTRA_REQUEST_ID, -1));
    }
}
