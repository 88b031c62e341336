package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.browsersync.BrowserSyncActivity;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browser sync (BrowserSyncActivity): the browser-sync token from the sign-in stand-in, the slogin address in a
 * custom tab (the test plays the browser) and the redirect to the app's scheme with nonce and code.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSyncTest {

    private static final String SCHEME = "yj-backup://browsersync";
    private static final String CUSTOM_TABS = "android.support.customtabs.action.CustomTabsService";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logInWithChrome() {
        AppBrowser.logInWithCookies(SignInServer.DEFAULT_YID);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        pm.installPackage(chrome);
        ComponentName service = new ComponentName(chrome.packageName, "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(CUSTOM_TABS));
        // the custom-tabs service of this stand-in Chrome does not bind: no warm-up, the tab opens all the same
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CUSTOM_TABS);
        // the log-in leaves the screens it started on the list of started activities, whose next is the latest:
        // clear it, so that openedTab waits for the tab
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void browserSyncLogsTheBrowserIn() {
        ActivityController<BrowserSyncActivity> sync = startSync();
        String redirect = Login.browse(openedTab(sync), SignInServer.DEFAULT_YID);
        assertTrue(redirect, redirect.startsWith(SCHEME) && redirect.contains("code=12000"));

        returnFromTab(sync, redirect);

        assertTrue(sync.get().isFinishing());
        assertEquals("onBrowserSyncSuccess", lastEvent().get("event"));
        assertEquals(SignInServer.DEFAULT_YID + "でブラウザーにログインしました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientAndSystemErrorCodesEndTheSyncAsFailure() {
        ActivityController<BrowserSyncActivity> used = startSync();
        String tab = openedTab(used);
        Login.browse(tab, SignInServer.DEFAULT_YID);
        // a browser that opens the address a second time: the token is spent
        String again = Login.browse(tab, SignInServer.DEFAULT_YID);
        assertTrue(again, again.contains("code=13001"));
        returnFromTab(used, again);
        assertTrue(used.get().isFinishing());
        assertEquals(Boolean.FALSE, lastEvent().get("canceled"));

        ActivityController<BrowserSyncActivity> failed = startSync();
        String nonce = Uri.parse(Login.browse(openedTab(failed), SignInServer.DEFAULT_YID)).getQueryParameter("nonce");
        returnFromTab(failed, SCHEME + "?nonce=" + nonce + "&code=14000");
        assertTrue(failed.get().isFinishing());
        assertEquals("onBrowserSyncFailure", lastEvent().get("event"));
    }

    /** Starts browser sync and answers its dialog with yes. */
    private ActivityController<BrowserSyncActivity> startSync() {
        Intent intent = new Intent(context, BrowserSyncActivity.class).putExtra("browsersync_urischeme", SCHEME);
        ActivityController<BrowserSyncActivity> sync = Robolectric.buildActivity(BrowserSyncActivity.class, intent).setup();
        Login.idle();
        DialogFragment dialog = (DialogFragment) sync.get().getSupportFragmentManager()
                .findFragmentByTag("jp.co.weltalin.yconnect.sso.browsersync.dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return sync;
    }

    /** The address the custom tab was opened with. */
    private static String openedTab(ActivityController<BrowserSyncActivity> sync) {
        Login.waitFor(() -> shadowOf(sync.get()).peekNextStartedActivity() != null);
        return shadowOf(sync.get()).getNextStartedActivity().getDataString();
    }

    /** The browser hands the redirect to the app's scheme back: the activity is paused, gets it and resumes. */
    private static void returnFromTab(ActivityController<BrowserSyncActivity> sync, String redirect) {
        sync.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).resume();
        Login.idle();
    }

    private static Map<String, Object> lastEvent() {
        Login.idle();
        return YJLoginManager.getInstance().getLiveData().getValue();
    }
}
