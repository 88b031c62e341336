/*
 * Runs the account jobs of AccountActionActivity end to end against SignInServer, which is reached
 * through the static signIn. Each test logs in through the Login helpers and starts an action:
 * login from the promotion, logout, login with another account, refresh on an account check, or
 * deleting the ID. It then checks the LoginSession state, whether GlobalConfig is initialized, and
 * which screen was started next. runAccountScreen handles the screens that LoginPromoActivity
 * starts for a result. It opens the started intent, lets Login.runAccountAction complete it as the
 * given user, and hands the result code back to the promotion.
 */
package jp.co.weltalin.android.ybackup.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.backup2.GlobalConfig;
import app.login4.LoginSession;
import app.security.CookieHelper;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.SignInServer;

import static jp.co.weltalin.android.ybackup.start.StandInBackupApplication.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs of the login SDK and AccountActionActivity against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newUserLogsInFromLoginPromotion() {
        LoginPromoActivity promo = Robolectric.buildActivity(LoginPromoActivity.class).setup().get();
        // the promotion first tries the zero-tap login, which finds no shared login on the device
        assertEquals(Activity.RESULT_CANCELED, runAccountScreen(promo, null));
        // The start button launches a second account screen, this time for the interactive login,
        // which runs as the default user.
        promo.findViewById(R.id.button_start).performClick();
        assertEquals(Activity.RESULT_OK, runAccountScreen(promo, SignInServer.DEFAULT_YID));

        assertTrue(promo.isFinishing());
        assertTrue(LoginSession.isLoggedIn(context));
        assertEquals(SignInServer.DEFAULT_YID, LoginSession.getYid(context));
        // The server confirms that the stored access token belongs to that same user.
        assertEquals(SignInServer.DEFAULT_YID, signIn.userIdForAccessToken(LoginSession.getAccessToken(context)));
        assertTrue(GlobalConfig.peekInstance().isInitialized());
    }

    /** Runs the account screen that promo started to its end and hands its result back. */
    private static int runAccountScreen(Activity promo, String yid) {
        // Takes the next start the promotion recorded, so the two calls in the test pick up the
        // zero-tap screen first and then the login screen.
        ShadowActivity.IntentForResult started = shadowOf(promo).getNextStartedActivityForResult();
        Activity account = Login.open(started.intent);
        // With a null yid, as on the zero-tap attempt, the screen ends cancelled in the test
        // above.
        Login.runAccountAction(account, yid);
        // Robolectric does not deliver the result, so it is handed to the promotion by hand.
        shadowOf(promo).receiveResult(started.intent, shadowOf(account).getResultCode(), null);
        return shadowOf(account).getResultCode();
    }

    @Test
    public void logoutEndsTheSessionAndOpensLoginPromotion() {
        Login.logIn();
        // Logging out clears the session, resets GlobalConfig, and opens the login promotion.
        AccountActionActivity account = Login.runAccountAction(AccountActionActivity.ACTION_LOGOUT, null);

        assertFalse(LoginSession.isLoggedIn(context));
        assertFalse(GlobalConfig.peekInstance().isInitialized());
        assertEquals(LoginPromoActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginWithAnotherAccountReplacesTheFirst() {
        Login.logIn();
        // Registers a second user on the server with the nickname "Second".
        signIn.addUser("second_user", "Second");
        AccountActionActivity account = Login.runAccountAction(AccountActionActivity.ACTION_LOGIN_ANOTHER, "second_user");

        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("second_user", LoginSession.getYid(context));
        // The config's sid is rebuilt for the new user, here "box-l-second_user-1".
        assertEquals("box-l-second_user-1", GlobalConfig.peekInstance().getSid());
    }

    @Test
    public void accountCheckRefreshesAnExpiredAccessToken() {
        Login.logIn();
        String expired = LoginSession.getAccessToken(context);
        // Marks every issued access token as expired, so the account check has to refresh before
        // it can end OK.
        signIn.expireAccessTokens();
        AccountActionActivity account = Login.runAccountAction(AccountActionActivity.ACTION_LOGIN, null);

        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        String fresh = LoginSession.getAccessToken(context);
        assertNotEquals(expired, fresh);
        assertEquals(SignInServer.DEFAULT_YID, signIn.userIdForAccessToken(fresh));
    }

    @Test
    public void deletingTheIdLogsOut() {
        Login.logIn();
        AccountActionActivity account = Robolectric.buildActivity(AccountActionActivity.class,
                new Intent(context, AccountActionActivity.class).setAction(AccountActionActivity.ACTION_DELETE_ID)).setup().get();
        // The delete-ID action starts the SDK's delete screen for a result.
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        Activity deleteId = Login.open(started.intent);
        // the user deletes his ID on the web pages; the browser arrives at their completion page
        WebView webView = deleteId.findViewById(R.id.appsso_delete_id_webview);
        // Reaching the completion page makes the delete screen start a logout activity. The test
        // opens that activity and waits until it finishes.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://account.edit.weltalin.co.jp/delete_user/complete");
        Activity logout = Login.open(shadowOf(deleteId).getNextStartedActivity());
        Login.waitFor(logout::isFinishing);
        // Pressing back ends the delete screen, so its result code is set before it is handed
        // back.
        deleteId.onBackPressed();
        shadowOf(account).receiveResult(started.intent, shadowOf(deleteId).getResultCode(), null);
        Login.waitFor(account::isFinishing);

        // The end state matches a plain logout: no session, GlobalConfig reset, and the login
        // promotion started.
        assertFalse(LoginSession.isLoggedIn(context));
        assertFalse(GlobalConfig.peekInstance().isInitialized());
        assertEquals(LoginPromoActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userInfoAndSessionCookie() {
        Login.logIn();
        // The display name comes from the server's user info for the default user.
        assertEquals(SignInServer.DEFAULT_NICKNAME, LoginSession.getOrFetchDisplayName(context));
        assertEquals(SignInServer.DEFAULT_YID, LoginSession.getUserId(context));

        // a login ends with the web cookies cleared; the SDK issues them again through slogin
        assertFalse(CookieHelper.hasLoginCookie(context));
        LoginSession.syncCookies(context);
        assertTrue(CookieHelper.hasLoginCookie(context));
    }
}
