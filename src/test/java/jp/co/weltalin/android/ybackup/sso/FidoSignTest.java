/*
 * Runs the SDK's FIDO screens under Robolectric against the PassportServer of
 * StandInBackupApplication.signIn, after setUp logs YID in and issues its cookies through
 * AppBrowser. ShadowFido2ApiClient plays the authenticator: authenticate opens a screen, waits for
 * its IntentSender request and feeds back registered or signed, whose challenge comes from the
 * options that screen last handed the shadow. Results are read as LoginResult from each screen's
 * result intent. Where IssueRefreshTokenActivity starts FidoSignActivity for a result, the test
 * relays that result with receiveResult. PassportServer keeps registered keys, the key limit and
 * queued answers across calls within a test.
 */
package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.security.CookieHelper;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.sso.IssueRefreshTokenActivity;
import jp.co.weltalin.yconnect.sso.LoginResult;
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterActivity;
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterError;
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterException;
import jp.co.weltalin.yconnect.sso.fido.FidoSignActivity;
import jp.co.weltalin.yconnect.sso.fido.FidoSignError;
import jp.co.weltalin.yconnect.sso.fido.FidoSignException;
import standin.PassportServer;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FIDO re-authentication: IssueRefreshTokenActivity, FidoSignActivity and FidoRegisterActivity against the
 * passport stand-in, with the device's authenticator played by ShadowFido2ApiClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFido2ApiClient.class)
public class FidoSignTest {

    private static final String YID = SignInServer.DEFAULT_YID;
    /**
     * The key id the tests register for YID and have the authenticator answer with; it is passed
     * as Base64url text.
     */
    private static final String KEY = "a2V5LTE";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken from StandInBackupApplication.signIn in setUp, before any test adds keys or queued
     * answers.
     */
    private PassportServer passport;

    @Before
    public void logIn() {
        passport = StandInBackupApplication.signIn.passport();
        // The cookies issued here name the browser session that endBrowserSession later ends.
        AppBrowser.logInWithCookies(YID);
    }

    @Test
    public void issueRefreshTokenSignsInWithTheDeviceKey() {
        passport.registerKey(YID, KEY);
        // With a key registered, this activity starts FidoSignActivity for a result rather than a
        // login page.
        Activity issue = Login.open(IssueRefreshTokenActivity.createIntent(context, null, true, true, "login", false));
        // The request is started asynchronously, so the test waits until it is recorded before
        // taking it.
        Login.waitFor(() -> shadowOf(issue).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult sign = shadowOf(issue).getNextStartedActivityForResult();
        assertEquals(FidoSignActivity.class.getName(), sign.intent.getComponent().getClassName());

        // The method reference defers signed() until the screen has asked for its sign intent, so
        // lastSign is set when the answer is built.
        Activity signScreen = authenticate(sign.intent, ShadowFido2ApiClient::signed);
        // Once the assertion is accepted, the sign screen loads a hidden WebView, which AppBrowser
        // follows and answers.
        AppBrowser.answerHiddenWebView(signScreen);
        Login.waitFor(signScreen::isFinishing);
        // Relays the sign screen's result to IssueRefreshTokenActivity, which waits for it.
        shadowOf(issue).receiveResult(sign.intent, shadowOf(signScreen).getResultCode(), shadowOf(signScreen).getResultIntent());
        Login.waitFor(issue::isFinishing);

        assertEquals(new LoginResult.Success(null), LoginResult.Companion.fromIntent(shadowOf(issue).getResultIntent()));
    }

    @Test
    public void passportRefusalsEndTheSign() {
        passport.registerKey(YID, KEY);
        // Queues ANTISM_OVER_LIMIT as the next ASSERTION_RESULT answer, so the authenticator's
        // valid answer is refused.
        passport.answerNext(PassportServer.ASSERTION_RESULT, PassportServer.ANTISM_OVER_LIMIT);
        Activity limited = authenticate(signIntent(), ShadowFido2ApiClient::signed);
        Login.waitFor(limited::isFinishing);
        // That refusal surfaces as LIMIT_ANTISM_OVER_ERROR in the screen's Failure result.
        assertEquals(new FidoSignException(FidoSignError.LIMIT_ANTISM_OVER_ERROR), failureOf(limited));

        // With the session ended, the next screen finishes with INVALID_COOKIE_ERROR, and no
        // authenticator answer is given.
        endBrowserSession();
        Activity noSession = Login.open(signIntent());
        Login.waitFor(noSession::isFinishing);
        assertEquals(new FidoSignException(FidoSignError.INVALID_COOKIE_ERROR), failureOf(noSession));
    }

    @Test
    public void signScreenRecreatedWhileItsRequestLoadsEndsWithLifecycleError() {
        passport.registerKey(YID, KEY);
        // opened as Login.open does, but rotated before the main looper runs: the request is still loading
        ActivityController<FidoSignActivity> sign = Robolectric.buildActivity(FidoSignActivity.class, signIntent())
                .create().start().postCreate(null).resume();
        // The instance is recreated while its request is still loading; the screen then ends with
        // a Failure flagged as a lifecycle error.
        sign.recreate();
        Login.waitFor(sign.get()::isFinishing);

        assertTrue(((FidoSignException) failureOf(sign.get())).isLifecycleError());
    }

    @Test
    public void withoutARegisteredKeyIssueRefreshTokenFallsBackToLogin() {
        // No key is registered for YID in this test.
        Activity issue = Login.open(IssueRefreshTokenActivity.createIntent(context, null, true, true, "login", false));
        Login.waitFor(() -> shadowOf(issue).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult sign = shadowOf(issue).getNextStartedActivityForResult();
        Activity signScreen = Login.open(sign.intent);
        Login.waitFor(signScreen::isFinishing);
        // The sign screen fails as key-ID-not-found; once IssueRefreshTokenActivity gets that
        // result, it falls back to a login that Login.playBrowser answers.
        assertTrue(((FidoSignException) failureOf(signScreen)).isKeyIdNotFound());

        shadowOf(issue).receiveResult(sign.intent, shadowOf(signScreen).getResultCode(), shadowOf(signScreen).getResultIntent());
        Login.playBrowser(issue, YID);
        Login.waitFor(issue::isFinishing);
        assertEquals(new LoginResult.Success(null), LoginResult.Companion.fromIntent(shadowOf(issue).getResultIntent()));
    }

    @Test
    public void registerAddsTheKeyUpToTheLimit() {
        // One key is already registered and the limit is 1, so the next registration exceeds it.
        passport.registerKey(YID, "a2V5LTA");
        passport.setKeyLimit(1);
        // The lambda defers registered(KEY) until the screen's request has set lastRegister.
        Activity full = authenticate(FidoRegisterActivity.Companion.createIntent(context, null, true),
                () -> ShadowFido2ApiClient.registered(KEY));
        Login.waitFor(full::isFinishing);
        assertEquals(new FidoRegisterException(FidoRegisterError.LIMIT_OVER_ERROR, null), failureOf(full));

        // Raising the limit to 2 leaves room for KEY; keysOf below shows that the refused attempt
        // added nothing.
        passport.setKeyLimit(2);
        Activity register = authenticate(FidoRegisterActivity.Companion.createIntent(context, null, true),
                () -> ShadowFido2ApiClient.registered(KEY));
        AppBrowser.answerHiddenWebView(register);
        Login.waitFor(register::isFinishing);
        assertEquals(new LoginResult.Success(null), LoginResult.Companion.fromIntent(shadowOf(register).getResultIntent()));
        // The earlier key is listed first, then KEY.
        assertEquals(List.of("a2V5LTA", KEY), passport.keysOf(YID));
    }

    private Intent signIntent() {
        return FidoSignActivity.Companion.createIntent(context, null, true, "login");
    }

    /** Opens the FIDO screen, waits for it to start the authenticator and hands back the authenticator's answer. */
    private static Activity authenticate(Intent intent, java.util.function.Supplier<Intent> answer) {
        Activity screen = Login.open(intent);
        // Set once the screen launches the PendingIntent from ShadowFido2ApiClient; its
        // requestCode routes the answer back.
        Login.waitFor(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        // Delivers RESULT_OK with the authenticator's answer under that request code, as the
        // authenticator screen would on return.
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, answer.get());
        Login.idle();
        return screen;
    }

    private static Throwable failureOf(Activity screen) {
        // The cast assumes a failure; a screen that reported success makes the test fail here with
        // ClassCastException.
        return ((LoginResult.Failure) LoginResult.Companion.fromIntent(shadowOf(screen).getResultIntent())).getError();
    }

    /** The user logged out in a browser: the stand-in ends the session that the app's cookies name. */
    private void endBrowserSession() {
        try {
            // A GET of the login page with logout=1 and the app's cookies, whose redirect is not
            // followed, ends the session those cookies name.
            HttpURLConnection c = (HttpURLConnection) new URL(StandInBackupApplication.standIns.baseUrl()
                    + SignInServer.LOGIN_PAGE + "?logout=1").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cookie", CookieHelper.getServiceCookie(context));
            // getResponseCode sends the request; the body is never read.
            c.getResponseCode();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
