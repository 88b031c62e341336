/*
 * Runs the login under Robolectric and breaks it in three ways: a redirect with a forged state, a
 * main-frame network error, and an expired ID token. openLoginPage starts AccountActionActivity
 * with the promotion login action and opens the SDK screen that it starts for a result. It then
 * waits until that screen's WebView has loaded the authorization address. finishLogin waits for
 * the SDK screen to finish, hands its result code back to the account activity, and returns the
 * code that activity ends with. Only openLoginPage fills the fields, so it must run before
 * finishLogin.
 */
package jp.co.weltalin.android.ybackup.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.login4.LoginSession;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import resources.IdRes;
import resources.StringIds;
import standin.SignInServer;

import static jp.co.weltalin.android.ybackup.start.StandInBackupApplication.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the login does when the authorization answer, the network or the ID token fails it. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These four fields are set by openLoginPage and read by finishLogin and by the WebView tests.
     */
    private AccountActionActivity account;
    private ShadowActivity.IntentForResult started;
    private Activity loginScreen;
    private WebView webView;

    /** The promotion login up to the authorization address loaded into the SDK screen's WebView. */
    private void openLoginPage() {
        account = Robolectric.buildActivity(AccountActionActivity.class,
                new Intent(context, AccountActionActivity.class).setAction(AccountActionActivity.ACTION_LOGIN_PROMOTION)).setup().get();
        // The account activity starts the SDK screen for a result during setup. The recorded
        // intent is opened here, and finishLogin uses it again as the key for receiveResult.
        started = shadowOf(account).getNextStartedActivityForResult();
        loginScreen = Login.open(started.intent);
        webView = loginScreen.findViewById(IdRes.webView);
        // The WebView loads asynchronously, and getLastLoadedUrl stays null until the first load.
        // The tests only call the client after this point.
        Login.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    private int finishLogin() {
        Login.waitFor(loginScreen::isFinishing);
        // Robolectric does not pass a finished activity's result to its caller, so the SDK
        // screen's code is handed back here by hand, with no data.
        shadowOf(account).receiveResult(started.intent, shadowOf(loginScreen).getResultCode(), null);
        Login.waitFor(account::isFinishing);
        return shadowOf(account).getResultCode();
    }

    @Test
    public void redirectWithAnotherStateIsRejected() {
        openLoginPage();
        // Login.browse walks the authorization page as the given user and returns the redirect.
        // The regex then replaces every state value, up to the next '&', with "forged".
        String redirect = Login.browse(shadowOf(webView).getLastLoadedUrl(), SignInServer.DEFAULT_YID);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect.replaceAll("state=[^&]*", "state=forged"));

        assertEquals(Activity.RESULT_CANCELED, finishLogin());
        assertFalse(LoginSession.isLoggedIn(context));
        // The token endpoint never received a POST, so the authorization code was never exchanged.
        assertFalse(signIn.requests().contains("POST " + SignInServer.TOKEN));
    }

    @Test
    public void loginPageFailingOfflineShowsNetworkErrorAndEndsLogin() {
        openLoginPage();
        // Clearing the active network makes the page error below read as offline, which brings up
        // the network error screen rather than ending the login silently.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The request is marked main-frame and the error is a failed host lookup, which is the
        // case that takes over the whole page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrame(shadowOf(webView).getLastLoadedUrl()), noConnection());

        TextView title = loginScreen.findViewById(IdRes.errorTitle);
        assertEquals(context.getString(StringIds.networkErrorTitle), title.getText().toString());
        loginScreen.findViewById(IdRes.closeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, finishLogin());
        assertFalse(LoginSession.isLoggedIn(context));
    }

    @Test
    public void mainFrameErrorAfterAPassportPageEndedTheLoginIsIgnored() {
        openLoginPage();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client returns true for the passport address and so takes over that navigation. The
        // main-frame error that follows must not change the cancelled result.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://login.weltalin.co.jp/passport/v1/auth"));
        client.onReceivedError(webView, mainFrame(shadowOf(webView).getLastLoadedUrl()), noConnection());

        assertEquals(Activity.RESULT_CANCELED, finishLogin());
        assertFalse(LoginSession.isLoggedIn(context));
    }

    @Test
    public void refreshAfterTheIdTokenExpiredRequiresLoginAgain() {
        // Shortens the ID token's lifetime so that the waitFor below can outlast it.
        signIn.setIdTokenLifetime(3);
        Login.logIn();
        String accessToken = LoginSession.getAccessToken(context);
        // The session reads as logged out once the ID token has expired, while the access token
        // stays stored.
        Login.waitFor(() -> !LoginSession.isLoggedIn(context));
        try {
            LoginSession.refreshToken(context);
            fail("refreshed with an expired ID token");
        } catch (YConnectException e) {
            assertTrue(e.isReLoginRequired());
        }
        // A failed refresh leaves the stored access token as it was.
        assertEquals(accessToken, LoginSession.getAccessToken(context));
    }

    /**
     * Builds a minimal GET request for the main frame, with no redirect, no gesture and no
     * headers, which is all onReceivedError reads here.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Builds an error with code ERROR_HOST_LOOKUP and the browser's disconnected-internet
     * description.
     */
    private static WebResourceError noConnection() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }
}
