/*
 * Drives DeepLinkLoginActivity under Robolectric with an intent carrying a dlToken issued by
 * StandInBackupApplication.signIn for LINKED and the fixed SNONCE. With no app user logged in, the
 * tests answer the activity's hidden WebView through AppBrowser.answerHiddenWebView, wait for it
 * to finish and read the SDK's current yid. One of those tests recreates the activity before the
 * looper runs. With Login.logIn() first, the activity starts ShowUserSelectViewActivity for a
 * result, and the tests open that page or hand a result back themselves with receiveResult.
 */
package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.deeplink.DeepLinkLoginActivity;
import jp.co.weltalin.yconnect.sso.deeplink.ShowUserSelectViewActivity;
import jp.co.weltalin.yconnect.sso.logout.LogoutInvisibleActivity;
import resources.IdRes;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DeepLinkLoginActivity started by a deep link (dlToken and snonce): slogin with the link's token against the
 * sign-in stand-in, then a silent login; with another user logged in, the choice on ShowUserSelectViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkLoginTest {

    /**
     * The yid the deep-link token is issued for; every test adds it as a user with the alias
     * "Linked" before building the intent.
     */
    private static final String LINKED = "linked_user";
    /**
     * Goes both into the issued token and into the intent's snonce extra, so the two always agree.
     */
    private static final String SNONCE = "deep-link-snonce";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deepLinkLogsTheLinkedUserIn() {
        // The linked user is added before deepLinkIntent issues a token for it.
        StandInBackupApplication.signIn.addUser(LINKED, "Linked");

        Activity deepLink = Login.open(deepLinkIntent());
        // With no app user logged in, the activity loads a hidden WebView; the helper follows that
        // address with the app's cookies and hands the final redirect to the WebView's client.
        AppBrowser.answerHiddenWebView(deepLink);
        Login.waitFor(deepLink::isFinishing);

        // The current yid becomes the linked user, not SignInServer.DEFAULT_YID.
        assertEquals(LINKED, YJLoginManager.getInstance().getCurrentYid(context));
    }

    @Test
    public void deepLinkRecreatedDuringTheSloginStillLogsTheLinkedUserIn() {
        StandInBackupApplication.signIn.addUser(LINKED, "Linked");

        // opened as Login.open does, but rotated before the main looper runs: the slogin loader is still loading
        ActivityController<DeepLinkLoginActivity> deepLink = Robolectric.buildActivity(DeepLinkLoginActivity.class, deepLinkIntent())
                .create().start().postCreate(null).resume();
        // recreate replaces the instance while its loader is still pending; the new instance, from
        // deepLink.get(), must still reach the hidden WebView and finish the login.
        deepLink.recreate();
        AppBrowser.answerHiddenWebView(deepLink.get());
        Login.waitFor(deepLink.get()::isFinishing);

        assertEquals(LINKED, YJLoginManager.getInstance().getCurrentYid(context));
    }

    @Test
    public void theAppUserChosenOnTheSelectionPageStays() {
        // The app's user logs in first, so the deep link for a different user leads to the
        // selection page instead of a silent login.
        Login.logIn();
        StandInBackupApplication.signIn.addUser(LINKED, "Linked");
        Activity deepLink = Login.open(deepLinkIntent());
        // The started-for-result intent is only recorded; the test opens it itself on the next
        // lines.
        ShadowActivity.IntentForResult select = shadowOf(deepLink).getNextStartedActivityForResult();
        assertEquals(ShowUserSelectViewActivity.class.getName(), select.intent.getComponent().getClassName());

        Activity page = Login.open(select.intent);
        WebView webView = page.findViewById(IdRes.webView);
        // the linked user and the app's user, each by the alias in its token
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Linked"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(SignInServer.DEFAULT_NICKNAME));
        // An alert with the message "login_dst" is the page's choice of the app's user; after it,
        // the page has set its result and is finishing.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, "login_dst", jsResult());
        assertTrue(page.isFinishing());
        // The page's result code and intent are handed to the deep-link activity as the answer to
        // its selection request.
        shadowOf(deepLink).receiveResult(select.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Login.idle();

        assertTrue(deepLink.isFinishing());
        // The app user stays current, and the linked user is not logged in.
        assertEquals(SignInServer.DEFAULT_YID, YJLoginManager.getInstance().getCurrentYid(context));
    }

    @Test
    public void backOnTheSelectionPageKeepsTheAppUserAndItsErrorLogsOut() {
        Login.logIn();
        StandInBackupApplication.signIn.addUser(LINKED, "Linked");
        Activity back = Login.open(deepLinkIntent());
        ShadowActivity.IntentForResult select = shadowOf(back).getNextStartedActivityForResult();
        // A cancel with a null data intent stands for back: the activity finishes and starts
        // nothing else.
        shadowOf(back).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
        Login.idle();
        assertTrue(back.isFinishing());
        // Nothing was started for a result after back, so no logout ran.
        assertNull(shadowOf(back).getNextStartedActivityForResult());

        Activity error = Login.open(deepLinkIntent());
        select = shadowOf(error).getNextStartedActivityForResult();
        // The same cancel code with an empty Intent counts as the page's error, which starts
        // LogoutInvisibleActivity.
        shadowOf(error).receiveResult(select.intent, Activity.RESULT_CANCELED, new Intent());
        Login.idle();
        assertEquals(LogoutInvisibleActivity.class.getName(),
                shadowOf(error).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private Intent deepLinkIntent() {
        // Each call issues a fresh token for LINKED, tied to the SDK's client ID and SNONCE.
        String token = StandInBackupApplication.signIn.issueDeepLinkToken(LINKED, YJLoginManager.getInstance().getClientId(), SNONCE);
        return new Intent(context, DeepLinkLoginActivity.class).putExtra("dlToken", token).putExtra("snonce", SNONCE);
    }

    /** The answer object of a page's alert(); confirming it releases the page. */
    private static JsResult jsResult() {
        try {
            // JsResult has no public constructor; its nested ResultReceiver interface is looked up
            // by name.
            Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
            Constructor<JsResult> c = JsResult.class.getDeclaredConstructor(receiver);
            c.setAccessible(true);
            // A dynamic proxy implements the receiver with a handler that ignores every call, so
            // confirming or cancelling the result has no further effect.
            return c.newInstance(Proxy.newProxyInstance(JsResult.class.getClassLoader(), new Class<?>[]{receiver}, (p, m, a) -> null));
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as unchecked, so the test fails at once.
            throw new IllegalStateException(e);
        }
    }
}
