/*
 * Runs the activation flow for a logged-in user whose storage state is NOT_SERVICE_USER: the
 * launcher's MainActivity forwards to BoxActivationActivity, which shows a confirmation
 * AlertDialog, and its positive button sends POST /v1/user. Tests set the storage service's answer
 * first, through failNext, delayNext, a user-state change or revoked tokens, then check the error
 * dialog, the started intent or GlobalConfig. awaitDialog waits for a showing dialog other than
 * the one just handled, and texts() and find() walk a dialog's view tree by text.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.backup2.GlobalConfig;
import app.reset.AppResetter;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in user who does not use the storage service yet is sent to the activation screen and registers there.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxActivationTest {

    private static final String YID = SignInServer.DEFAULT_YID;

    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoStorage storage;

    @Before
    public void logInUserWithoutStorageService() {
        storage = StandInBackupApplication.standIns.storage();
        // The state is set before Login.logIn, so the account is already without the service when
        // it logs in.
        storage.setUserState(YID, PhotoStorage.NOT_SERVICE_USER);
        Login.logIn();
    }

    @Test
    public void registersUserOnStorageServiceAndGoesOn() {
        List<Intent> resets = new ArrayList<>();
        // Counts local AppResetter.ACTION_RESET broadcasts; a successful registration sends
        // exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resets.add(intent);
            }
        }, new IntentFilter(AppResetter.ACTION_RESET));
        assertFalse(GlobalConfig.peekInstance().isBoxUser());

        BoxActivationActivity screen = openFromLauncher();
        // With null, any showing dialog counts as the first one.
        AlertDialog confirm = awaitDialog(null);
        String text = texts(confirm);
        // The confirmation names the user by nickname and ID through the format string.
        assertTrue(text, text.contains(app.getString(R.string.message_activate_box_format_use_id,
                SignInServer.DEFAULT_NICKNAME, YID)));
        // The guideline link is found by its exact text among the dialog's views, and clicking it
        // starts a VIEW intent.
        find(confirm.getWindow().getDecorView(), app.getString(R.string.message_activate_box_guideline_link)).performClick();
        Intent guideline = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guideline.getAction());
        assertEquals("https://box.example/info/guideline/?content_only=1", guideline.getDataString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Login.waitFor(screen::isFinishing);

        // The registration request carries the app version as a query parameter.
        assertTrue(storage.requests().contains("POST /v1/user?appver=2.8.14"));
        assertTrue(GlobalConfig.peekInstance().isBoxUser());
        // The session ID saved from the registration is "box-l-", the ID, then "-1".
        assertEquals("box-l-" + YID + "-1", GlobalConfig.peekInstance().getSid());
        assertEquals(1, resets.size());
        // The next screen is started from the application, not from the activation screen, which
        // has finished.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alreadyRegisteredUserCountsAsRegistered() {
        BoxActivationActivity screen = openFromLauncher();
        AlertDialog confirm = awaitDialog(null);
        // registered meanwhile, e.g. on another device: the service answers 409 ALREADY_SERVICE_USER
        storage.setUserState(YID, PhotoStorage.SERVICE_USER);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Login.waitFor(screen::isFinishing);

        assertTrue(GlobalConfig.peekInstance().isBoxUser());
    }

    /** Suspended and network errors offer Close, which asks again; an ID the service refuses offers another ID. */
    @Test
    public void registrationErrorsShowTheirDialogs() {
        BoxActivationActivity screen = openFromLauncher();
        AlertDialog confirm = awaitDialog(null);

        storage.failNext("POST", "/v1/user", 403, "SUSPEND_USER", 1);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the confirmation makes awaitDialog wait for a new dialog rather than return the
        // confirmation.
        AlertDialog error = awaitDialog(confirm);
        assertTrue(texts(error).contains(app.getString(R.string.message_error_activate_locked)));
        // Close dismisses the error and shows the confirmation again, awaited as a dialog other
        // than the error.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a redirect the client does not follow is a network error (client code 5)
        confirm = awaitDialog(error);
        storage.failNext("POST", "/v1/user", 302, "MOVED", 1);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        error = awaitDialog(confirm);
        assertTrue(texts(error).contains(app.getString(R.string.message_error_network_format, "BCE-NETWORK-5")));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        confirm = awaitDialog(error);
        storage.failNext("POST", "/v1/user", 401, "INVALID_USER", 1);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        error = awaitDialog(confirm);
        assertTrue(texts(error).contains(app.getString(R.string.message_error_activate_invalid_yid)));
        // The refused-ID dialog hides its positive button; only the neutral one, which switches
        // account, is offered.
        assertEquals(View.GONE, error.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral click's work is posted, so the looper is run before the screen's state is
        // checked.
        Login.idle();

        assertTrue(screen.isFinishing());
        assertEquals(AccountActionActivity.ACTION_LOGIN_ANOTHER, shadowOf(screen).getNextStartedActivity().getAction());
        // None of the failed registrations marks the user as a storage service user.
        assertFalse(GlobalConfig.peekInstance().isBoxUser());
    }

    @Test
    public void timeoutShowsTimeoutDialog() {
        openFromLauncher();
        AlertDialog confirm = awaitDialog(null);
        // past the HTTP client's default read timeout of 10 s
        storage.delayNext("POST", "/v1/user", 12_000);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = awaitDialog(confirm);

        assertTrue(texts(error).contains(app.getString(R.string.message_error_network_timeout)));
    }

    @Test
    public void rejectedLoginLeadsToLoginAgain() {
        BoxActivationActivity screen = openFromLauncher();
        AlertDialog confirm = awaitDialog(null);
        // Revoking the tokens makes the sign-in side refuse the login that the registration uses.
        StandInBackupApplication.signIn.revokeTokensOf(YID);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Login.waitFor(screen::isFinishing);

        // A refused login leads to ACTION_REFRESH, not to LOGIN_ANOTHER as a refused ID does.
        assertEquals(AccountActionActivity.ACTION_REFRESH, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(GlobalConfig.peekInstance().isBoxUser());
    }

    /** The launcher sends the logged-in user without the service to the activation screen. */
    private BoxActivationActivity openFromLauncher() {
        // The package's launch intent, as the home screen would send it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        // Idled so that work posted during create runs before the started list is read.
        Login.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BoxActivationActivity.class.getName(), next.getComponent().getClassName());
        // Login.open turns the forwarded intent into the running activation screen.
        return (BoxActivationActivity) Login.open(next);
    }

    private static AlertDialog awaitDialog(Dialog previous) {
        Login.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is a different object from previous and is showing;
            // previous may be null for the first dialog.
            return d != null && d != previous && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's title, message and the texts of its own view. */
    private static String texts(AlertDialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static View find(View v, String text) {
        // contentEquals accepts any CharSequence, so styled text in a TextView matches by its
        // characters alone.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // Searches depth first, children in order, and returns the first match, or null if no
        // TextView has exactly this text.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            // Every TextView adds its text and a newline, buttons included since Button extends
            // TextView, so texts from different views do not run together.
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
