package jp.co.weltalin.android.ybackup.logging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.analytics.AcookieInitializer;
import jp.co.weltalin.android.ads.acookie.YJACookieLibrary;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.Collectors;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The A-cookie library (YJACookieLibrary, started by BackupApplication.initComponents through AcookieInitializer):
 * the cookie is looked up at the start, stored, sent back on the next lookups and by the log senders, and looked up
 * again while the collector's answers ask for it. A logged-out user is looked up by app id (/v2/acookie/lookup), a
 * logged-in one with his login token (/v2/acookie/elookup).
 */
@RunWith(RobolectricTestRunner.class)
public class ACookieTest {

    @Test
    @Config(instrumentedPackages = "process.acookie.start")
    public void theStartLooksUpAndStoresTheCookie() {
        Collectors.Request first = LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> true, 10000);
        assertNotNull("the start looked up no A-cookie", first);
        assertEquals("2", first.params().get("type"));
        String stored = awaitStoredCookie();
        assertNotNull(stored);

        // every resumed screen checks it again; the lookup sends the stored cookie back
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        assertNotNull(LogCollector.await(Collectors.ACOOKIE_LOOKUP,
                r -> stored.equals(r.header("X-Z-YahooJ-A-Cookie")), 10000));
        screen.pause().stop().destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.acookie.login")
    public void aLoggedInUserIsLookedUpWithHisToken() {
        awaitStoredCookie();
        Login.logIn();

        // after the login the app asks for the logged-in user's cookie (request type 1)
        Collectors.Request lookup = LogCollector.await(Collectors.ACOOKIE_ELOOKUP, r -> "1".equals(r.params().get("type")), 10000);
        assertNotNull("no A-cookie lookup for the logged-in user", lookup);
        String token = lookup.header("Authorization").substring("Bearer ".length());
        assertEquals(SignInServer.DEFAULT_YID, StandInBackupApplication.signIn.userIdForAccessToken(token));
        assertNull(lookup.params().get("appid"));
    }

    @Test
    @Config(instrumentedPackages = "process.acookie.refresh")
    public void aRefreshAnswerKeepsTheLookupGoing() {
        awaitStoredCookie();
        LogCollector.collector().setACookieResponseCode(20010);
        LogCollector.collector().clear();
        // what the login screen runs after a login (ClearStateUseCase)
        AcookieInitializer.Companion.forceUpdate();
        assertNotNull(LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> "2".equals(r.params().get("type")), 10000));
        LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> false, 500); // the answer is read and stored

        // refreshed: the next check asks again with the same type; answered, it goes back to type 0
        LogCollector.collector().setACookieResponseCode(20000);
        LogCollector.collector().clear();
        ActivityController<LoginPromoActivity> screen = Robolectric.buildActivity(LoginPromoActivity.class).setup();
        assertNotNull(LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> "2".equals(r.params().get("type")), 10000));
        LogCollector.collector().clear();
        screen.pause().resume();
        assertNotNull(LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> "0".equals(r.params().get("type")), 10000));
        screen.pause().stop().destroy();
    }

    @Test
    @Config(instrumentedPackages = "process.acookie.error")
    public void anErrorAnswerToALoggedOutLookupDropsTheCookie() {
        awaitStoredCookie();
        LogCollector.collector().setACookieResponseCode(40000);
        AcookieInitializer.Companion.forceUpdate();
        long end = System.currentTimeMillis() + 10000;
        while (YJACookieLibrary.getValue() != null && System.currentTimeMillis() < end) {
            LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> false, 100);
        }
        assertNull(YJACookieLibrary.getValue());
    }

    private static String awaitStoredCookie() {
        long end = System.currentTimeMillis() + 10000;
        while (YJACookieLibrary.getValue() == null && System.currentTimeMillis() < end) {
            LogCollector.await(Collectors.ACOOKIE_LOOKUP, r -> false, 100);
        }
        return YJACookieLibrary.getValue();
    }
}
