/*
 * Checks the account's state, quota and member flags as the use cases fetch them from the storage
 * service. The tests run each use case through run(), which waits for its callback. The boolean
 * argument chooses between a reload from the service and the cached copy. Request counts kept by
 * PhotoStorage and SignInServer show which calls reached the network, including the token refresh
 * and replay after a 401.
 */
package jp.co.weltalin.android.ybackup.boxinfo;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.Cap;
import app.boxinfo.BoxInfoPreferences;
import app.core.ComponentFactory;
import app.executor.UseCase;
import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import app.model2.Quota;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The account's service status, quota and member flags as the storage service reports them, read through the use
 * cases that the screens showing them run (ComponentFactory.createBoxFileQuery / createBoxFileRequest), and cached.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {

    private static final String YID = SignInServer.DEFAULT_YID;
    /**
     * The exact request line the storage records for the account call. countAccountRequests
     * matches it in full, so the query string must match too.
     */
    private static final String ACCOUNT = "GET /v1/user/basic?appver=2.8.14";

    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoStorage storage;

    @Before
    public void logIn() {
        storage = StandInBackupApplication.standIns.storage();
        Login.logIn();
    }

    @Test
    public void serviceStatusTellsUsersApart() {
        storage.setUserState(YID, PhotoStorage.NOT_SERVICE_USER);
        // A plain non-service user maps to NotServiceUser(false). The agreed variant, checked
        // next, is told apart by isAgreedNonServiceUser().
        assertEquals(new BoxUserState.NotServiceUser(false), accountState(true));

        storage.setUserState(YID, PhotoStorage.AGREED_NOT_SERVICE_USER);
        assertTrue(((BoxUserState) accountState(true)).isAgreedNonServiceUser());

        storage.setUserState(YID, PhotoStorage.SERVICE_USER);
        BoxUserState.ServiceUser user = (BoxUserState.ServiceUser) accountState(true);
        assertFalse(user.getSuspended());
        // A service user's storage carries the same root id the storage created for this user.
        assertEquals(storage.rootId(YID), user.getStorage().getRootUniqid());

        storage.setUserState(YID, PhotoStorage.SUSPENDED);
        assertTrue(((BoxUserState.ServiceUser) accountState(true)).getSuspended());
    }

    @Test
    public void quotaIsLimitedOrUnlimitedWithCap() {
        storage.setQuota(YID, 10);
        storage.addFile(YID, storage.rootId(YID), "a.jpg", new byte[25], 0);
        // The 25 bytes of a.jpg reappear in both Limited and Unlimited, while 10 is the quota set
        // just above.
        assertEquals(new Quota.Limited(10, 25, 0, true), ((BoxUserState.ServiceUser) accountState(true)).getQuota());

        storage.setUnlimited(YID, 5000, 3600);
        BoxUserState state = (BoxUserState) accountState(true);
        Quota.Unlimited expected = new Quota.Unlimited(25, 0, new Cap(5000, 3600));
        assertEquals(expected, ((BoxUserState.ServiceUser) state).getQuota());
        // An unlimited account reports Long.MAX_VALUE as its limit.
        assertEquals(Long.MAX_VALUE, state.getLimit());
        // the stored copy that later screens read
        assertEquals(expected, ((BoxUserState.ServiceUser) BoxInfoPreferences.getInstance(app).getAccountInfo()).getQuota());
    }

    @Test
    public void statusAndMemberFlagsAreCachedUntilReloaded() {
        storage.setMember(YID, "premium", true);
        storage.setMember(YID, "ymobile", true);
        BoxMemberInfo member = (BoxMemberInfo) memberInfo(true);
        // Only premium and ymobile are set, and they show up as the first and fifth constructor
        // flags.
        assertEquals(new BoxMemberInfo(true, false, false, false, true, false, false, false), member);
        // Fills the cache for the account state as well, so the reload=false read below can be
        // compared against it.
        accountState(true);

        storage.setMember(YID, "premium", false);
        storage.setUserState(YID, PhotoStorage.SUSPENDED);
        // Snapshot of the request count. Both cached reads below must leave it unchanged, even
        // though the service state has changed.
        int requests = storage.requests().size();
        assertEquals(member, memberInfo(false));
        assertFalse(((BoxUserState.ServiceUser) accountState(false)).getSuspended());
        assertEquals(requests, storage.requests().size());

        // Reloading picks up both changes made above.
        assertFalse(((BoxMemberInfo) memberInfo(true)).isPremiumUser());
        assertTrue(((BoxUserState.ServiceUser) accountState(true)).getSuspended());
    }

    /** An access token the service rejects (401 invalid_token) is refreshed once and the request sent again. */
    @Test
    public void rejectedTokenIsRefreshedOnceAndRequestReplayed() {
        StandInBackupApplication.signIn.expireAccessTokens();
        int tokenRequests = tokenRequests();
        assertTrue(accountState(true) instanceof BoxUserState.ServiceUser);
        // The first request is rejected because the token has expired. One token refresh follows,
        // then one replay, so 2 account requests and 1 more token request.
        assertEquals(2, countAccountRequests());
        assertEquals(tokenRequests + 1, tokenRequests());

        // Fails the next 2 account calls: the first call and its replay. The refresh happens once,
        // and then the error reaches the callback.
        storage.failNext("GET", "/v1/user/basic", 401, "invalid_token", 2);
        Object error = accountState(true);
        BoxException cause = (BoxException) ((BoxInfoException) error).getCause();
        assertEquals("invalid_token", cause.getErrorKey());
        // 2 requests from the first half plus 2 now give 4; the token count rises by one more
        // refresh.
        assertEquals(4, countAccountRequests());
        assertEquals(tokenRequests + 2, tokenRequests());
    }

    private Object accountState(boolean reload) {
        return run(ComponentFactory.createBoxFileQuery(app), reload);
    }

    private Object memberInfo(boolean reload) {
        return run(ComponentFactory.createBoxFileRequest(app), reload);
    }

    /** Runs the use case as a screen does and returns its result or error. */
    private static <T> Object run(UseCase<Boolean, T> useCase, boolean reload) {
        // A one-element array lets the anonymous callback hand its value back. The loop waits for
        // it to become non-null, so a use case that delivers null would never end the wait.
        Object[] out = new Object[1];
        useCase.execute(new UseCase.Callback<T>() {
            @Override
            public void onError(Throwable throwable) {
                out[0] = throwable;
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(T result) {
                out[0] = result;
            }
        }, reload);
        Login.waitFor(() -> out[0] != null);
        return out[0];
    }

    private int countAccountRequests() {
        // the login's own account check is not counted
        return (int) storage.requests().stream().filter(ACCOUNT::equals).count() - 1;
    }

    private static int tokenRequests() {
        // Counts the sign-in server's token calls by their request-line prefix.
        return (int) StandInBackupApplication.signIn.requests().stream()
                .filter(r -> r.startsWith("POST " + SignInServer.TOKEN)).count();
    }
}
