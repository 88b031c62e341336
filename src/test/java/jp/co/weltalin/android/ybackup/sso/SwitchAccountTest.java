package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.LoginListener;
import app.security.CookieHelper;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SwitchAccountActivity;
import jp.co.weltalin.yconnect.sso.SwitchAccountError;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SwitchAccountActivity: slogin with the chosen account's ID token and the app's snonce against the sign-in
 * stand-in; the browser-session cookies it gets make that account the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

    /**
     * The Robolectric application, passed to both the cookie helper and the login manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {method name, first argument or null}. The listener is only set after
     * Login.logIn, so callbacks fired during that login are never recorded.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void logIn() {
        Login.logIn();
        // A dynamic proxy records every LoginListener method without implementing each one.
        YJLoginManager.getInstance().setNotificationCallback((LoginListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LoginListener.class}, (proxy, method, args) -> {
                    // args is null for a method without parameters; such a call is recorded with
                    // null.
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    // A primitive boolean return cannot take null, so those methods answer false;
                    // every other method answers null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
    }

    @Test
    public void switchSignsTheAccountIntoTheBrowserSession() {
        switchTo(SignInServer.DEFAULT_YID);

        assertTrue(CookieHelper.hasLoginCookie(context));
        assertEquals(SignInServer.DEFAULT_YID, YJLoginManager.getInstance().getCurrentYid(context));
        assertEquals("onSsoLogin", calls.get(0)[0]);
        assertEquals(SSOLoginTypeDetail.SWITCH_ACCOUNT, calls.get(0)[1]);
    }

    @Test
    public void expiredIdTokenAsksForANewLogin() {
        StandInBackupApplication.signIn.advanceClock(29L * 24 * 3600);

        switchTo(SignInServer.DEFAULT_YID);

        // A refused switch must leave no login cookie behind.
        assertFalse(CookieHelper.hasLoginCookie(context));
        assertEquals("onSwitchAccountError", calls.get(0)[0]);
        assertEquals(SwitchAccountError.NEED_RELOGIN_ERROR, calls.get(0)[1]);
    }

    private void switchTo(String yid) {
        // The yid travels in the EXTRA_YID extra. Login.open starts and resumes the activity only
        // if it did not finish in onCreate.
        Activity screen = Login.open(new Intent(context, SwitchAccountActivity.class).putExtra("EXTRA_YID", yid));
        // Runs the looper in 10 ms steps and fails with "timed out" after 20 s.
        Login.waitFor(screen::isFinishing);
    }
}
