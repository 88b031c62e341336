/*
 * Holds the process-wide login state for a single sign-on SDK. A lazily created singleton keeps
 * the configuration set through initialize and the setters, such as client id, URI scheme, scopes,
 * flags and the PKCE verifier, and hands out intents that launch the login, logout and account
 * activities. Token and user data are read from and written to the SecureAccountStore singleton. A
 * refresh sends the stored refresh token and client id to the token endpoint, then saves the new
 * access token with an expiry derived by SessionManager. The notification handler is created only
 * in initialize, so initialize must run before any method that uses it.
 */
package jp.co.weltalin.yconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import app.account.SecureAccountStore;
import app.analytics2.AnalyticsTracker;
import auth.LocalAuthenticationPromotionOptions;
import app.helpers.Logger;
import app.helpers.SessionManager;
import app.helpers.StringUtils;
import app.helpers.TimeUtils;
import app.keystore.SecureCipherHolder;
import app.login.LoginHelper;
import app.login.LoginIntentFactory;
import app.login.LoginListener;
import app.login.LoginPreferences;
import app.login.SessionHandler;
import app.login.TokenExpiration;
import app.token.TokenMigrator;
import auth.yconnect.AccessToken;
import auth.yconnect.RefreshTokenRequest;
import app.security.CookieHelper;
import app.security.CaseInsensitiveLookup;
import token.TokenInfo;
import url.IntentHelper;
import util.LoginUrl;
import userinfo.UserInfoRequest;
import app.login3.LoginCallback;
import app.login3.WebLoginHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.weltalin.yconnect.core.api.ApiClientException;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;
import jp.co.weltalin.yconnect.core.oidc.UserInfoObject;
import jp.co.weltalin.yconnect.sso.CustomizeViewInfo;
import jp.co.weltalin.yconnect.sso.IssueCookieException;
import jp.co.weltalin.yconnect.sso.IssueRefreshTokenActivity;
import jp.co.weltalin.yconnect.sso.PromotionLoginActivity;
import jp.co.weltalin.yconnect.sso.RegisterNewAccountActivity;
import jp.co.weltalin.yconnect.sso.SelectAccountLoginActivity;
import jp.co.weltalin.yconnect.sso.YJLoginException;
import jp.co.weltalin.yconnect.sso.ZeroTapLoginActivity;
import jp.co.weltalin.yconnect.sso.logout.LogoutInvisibleActivity;
import jp.co.weltalin.yconnect.sso.logout.ShowLogoutDialogActivity;

public class YJLoginManager {

    private static final String TAG = "YJLoginManager";
    /**
     * Returned by getVersion and passed with each refresh request as the SDK version.
     */
    private static final String VERSION = "6.10.0";
    // field color_check.
    private final String COLOR_CHECK = "#[0-9A-Fa-f]{8}";
    private static final String NON_LOGIN_PROFILE_PICTURE_URL = "http://i.yimg.jp/images/account/sp/img/display_name/user/512/00.png";
    // client id
    private String clientId;
    public String appId;
    private String customUriScheme;
    /**
     * Holds the scopes after StringUtils.join has combined them into one string; initialize sets
     * openid and profile on its first run.
     */
    private String scope;
    private boolean carrierLogin;
    private boolean enableChromeZeroTapLogin;
    public static final int DEFAULT_MODE = 0;

    private final List<Object> refreshTokenListenerList = new LinkedList<>();
    private final Object mLockObj = new Object();
    private boolean isRefreshTokenRunning = false;
    private boolean notifyLogin;
    private LocalAuthenticationPromotionOptions localAuthenticationPromotionOptions;
    // PKCE code verifier of the authorization request in progress; "" when none.
    private String codeVerifier;

    public String targetYid;

    /**
     * Static, so after the first initialize in the process, later calls only update the client id
     * and URI scheme.
     */
    private static Boolean sdkInitialized = false;
    /**
     * Assigned only in initialize; clearNotification, setNotificationCallback, getLiveData and
     * getNotification all rely on it having run first.
     */
    private SessionHandler notification;
    private static YJLoginManager instance;
    private CustomizeViewInfo promotionViewInfo;
    private CustomizeViewInfo selectYidViewInfo;

    private YJLoginManager() {
    }

    /**
     * Valid means an id token is stored and TokenExpiration reports it unexpired at the current
     * time in seconds; the stored token object itself is only checked for null.
     */
    public static boolean hasValidToken(Context context) {
        context = context.getApplicationContext();
        final TokenInfo info = SecureAccountStore.getInstance().getIdToken(context);
        long now = TimeUtils.nowSeconds();
        return (info != null && !TokenExpiration.isIdTokenExpired(context, now));
    }

    /**
     * Synchronized, so concurrent first callers get the same instance; later calls return the
     * cached one.
     */
    public static synchronized YJLoginManager getInstance() {
        if (instance == null) {
            instance = new YJLoginManager();
        }
        return instance;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void setCustomUriScheme(String scheme) {
        this.customUriScheme = scheme;
    }


    private void setPromotionView(Intent intent) {
        intent.putExtra("customViewInfo", promotionViewInfo);
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Unlike isSessionLoggedIn, this also requires the login cookie checked by isCarrierAvailable;
     * both methods log the resulting state.
     */
    public static boolean isLoggedIn(Context context) {
        context = context.getApplicationContext();
        if (hasValidToken(context) && isCarrierAvailable(context)) {
            Logger.info(TAG, "Status is Login.");
            return true;
        } else {
            Logger.info(TAG, "Status is Logout.");
            return false;
        }
    }

    public static boolean isSessionLoggedIn(Context context) {
        if (hasValidToken(context.getApplicationContext())) {
            Logger.info(TAG, "Status is Login.");
            return true;
        } else {
            Logger.info(TAG, "Status is Logout.");
            return false;
        }
    }

    public static boolean isColorValid(String colorString) {
        return new LoginUrl(colorString).isValid();
    }

    public static boolean isCarrierAvailable(Context context) {
        return CookieHelper.hasLoginCookie(context);
    }

    /**
     * Synchronized on the singleton, so concurrent callers issue cookies one at a time; the work
     * is delegated to LoginHelper.
     */
    public synchronized void issueSsoCookie(final Context context) throws IssueCookieException {
        LoginHelper.Companion.issueCookieIfNeeded(context);
    }

    @Deprecated
    public void startRefreshTokenIssueForResult(final Activity activity, final int requestCode) {
        activity.startActivityForResult(
                getIssueRefreshTokenIntent(activity),
                requestCode
        );
    }

    @Deprecated
    public Intent getIssueRefreshTokenIntent(final Context context) {
        return IssueRefreshTokenActivity.createIntent(context, null, false, true, "", false);
    }

    /**
     * Returns null when no access token is stored; getRefreshToken reads the refresh token from
     * the same stored record.
     */
    public String getAccessToken(final Context context) {
        final AccessToken token = SecureAccountStore.getInstance().getAccessToken(context.getApplicationContext());
        return token != null ? token.getAccessToken() : null;
    }

    /**
     * Same lookup as getAccessToken, but for the given yid; returns null when nothing is stored
     * for it.
     */
    public String getAccessTokenForYid(final Context context, final String yid) {
        final AccessToken token = SecureAccountStore.getInstance().getAccessTokenForYid(context.getApplicationContext(), yid);
        return token != null ? token.getAccessToken() : null;
    }

    /**
     * The session id handed out here is the stored id token string.
     */
    public String getCurrentSessionId(final Context context) {
        final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        return secureAccountStore.getIdTokenString(context.getApplicationContext());
    }

    public String getRefreshToken(final Context context) {
        final AccessToken accessToken = SecureAccountStore.getInstance().getAccessToken(context.getApplicationContext());
        return accessToken != null ? accessToken.getRefreshToken() : null;
    }

    public UserInfoObject getUserInfo(final Context context) {
        final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        return secureAccountStore.getUserInfo(context.getApplicationContext());
    }

    public String getCurrentYid(final Context context) {
        final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        return secureAccountStore.getLoginYid(context.getApplicationContext());
    }

    @Deprecated
    public void startSelectAccountLoginForResult(final Activity activity, final int requestCode) {
        activity.startActivityForResult(
                getSelectAccountLoginIntent(activity),
                requestCode
        );
    }

    @Deprecated
    public Intent getSelectAccountLoginIntent(final Context context) {
        return new Intent(context.getApplicationContext(), SelectAccountLoginActivity.class);
    }

    @Deprecated
    public void startLogoutInvisibleForResult(final Activity activity, final int requestCode) {
        activity.startActivityForResult(
                getLogoutInvisibleIntent(activity),
                requestCode
        );
    }

    /**
     * Public entry point that logs out the given yid without offering to log in with another
     * account.
     */
    public void logoutYid(final Context context, final String yid, final LoginCallback callback) {
        performLogout(context, yid, callback, false);
    }

    /**
     * Takes one of two paths. When yid matches the current login yid ignoring case, storage is
     * deleted only after WebLoginHelper's flow succeeds. Otherwise a yid found in the login list
     * is deleted at once. A yid found in neither place fails. yid must not be null, because
     * equalsIgnoreCase is called on it; callback may be null.
     */
    void performLogout(final Context context, final String yid, final LoginCallback callback, final boolean enableLoginAnotherAccount) {
        final Context appContext = context.getApplicationContext();
        final SecureAccountStore accountStore = SecureAccountStore.getInstance();

        if (yid.equalsIgnoreCase(accountStore.getLoginYid(appContext))) {
            // Defers deletion until the web flow succeeds, so a failed flow leaves the current
            // account's tokens in place. On success it records the logout time in milliseconds.
            final LoginCallback wrapper = new LoginCallback() {
                @Override
                public void onLoginSucceeded() {
                    accountStore.deleteAccountStorage(appContext, yid);
                    accountStore.deleteLoginYid(appContext, yid);
                    new LoginPreferences(context).setLastLogoutTime(String.valueOf(System.currentTimeMillis()));
                    if (callback != null) {
                        callback.onLoginSucceeded();
                    }
                }

                @Override
                public void onLoginFailed() {
                    if (callback != null) {
                        callback.onLoginFailed();
                    }
                }
            };
            WebLoginHelper.startLogin(appContext, wrapper, enableLoginAnotherAccount);
            return;
        }
        // A non-current account is removed without any web flow, and the callback is told it
        // succeeded right away.
        if (CaseInsensitiveLookup.contains(accountStore.getLoginYidList(context), yid)) {
            accountStore.deleteAccountStorage(appContext, yid);
            accountStore.deleteLoginYid(context, yid);
            if (callback != null) {
                callback.onLoginSucceeded();
            }
        } else {
            Logger.warn(TAG, "Target yid is not login yet.");
            if (callback != null) {
                callback.onLoginFailed();
            }
        }
    }

    @Deprecated
    public Intent getLogoutInvisibleIntent(final Context context) {
        return new Intent(context.getApplicationContext(), LogoutInvisibleActivity.class);
    }

    @Deprecated
    public void startPromotionLoginForResult(final Activity activity, final int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, PromotionLoginActivity.class),
                requestCode
        );
    }

    /**
     * Returns null when no account is logged in. Otherwise it refreshes only if the current token
     * is expiring soon. Failures come back unchecked through sneakyThrow, keeping their original
     * type.
     */
    public synchronized String refreshCurrentAccessToken(final Context context) throws RefreshTokenException {
        final Context appContext = context.getApplicationContext();
        final String currentYid = SecureAccountStore.getInstance().getLoginYid(appContext);
        if (currentYid == null) {
            Logger.warn(TAG, "Failed to refresh AccessToken. Status is Logout.");
            return null;
        }
        return refreshAccessToken(appContext, currentYid);
    }

    public synchronized String refreshAccessToken(final Context context, final String yid) {
        return refreshAccessTokenIfNeeded(context, yid, false);
    }

    /**
     * Checks in order: an empty yid returns null; a yid not in the login list returns null; a
     * missing stored token returns null; without force, a token not expiring soon is returned
     * unchanged. Otherwise the refresh token is exchanged at the token endpoint using clientId and
     * the SDK version.
     */
    public synchronized String refreshAccessTokenIfNeeded(final Context context, final String yid, final boolean force) {
        try {
            final Context app = context.getApplicationContext();
            Logger.info(TAG, "Refreshing AccessToken and checking token expiration.");
            final SecureAccountStore accountStore = SecureAccountStore.getInstance();

            if (android.text.TextUtils.isEmpty(yid)) {
                Logger.warn(TAG, "Failed to refresh AccessToken. Target YID is empty.");
                return null;
            }
            // Check if the target YID is logged in.
            final List<String> yidList = accountStore.getLoginYidList(app);
            // List.contains compares with equals, so the yid must match the stored entry exactly,
            // including case.
            if (yidList == null || !yidList.contains(yid)) {
                Logger.warn(TAG, "Failed to refresh AccessToken. Target YID is logout.");
                return null;
            }
            final AccessToken accessToken = accountStore.getAccessTokenForYid(app, yid);
            if (accessToken == null) {
                return null;
            }
            // Check if access token is expired.
            if (!force && !TokenExpiration.isAccessTokenExpiringSoon(accessToken)) {
                return accessToken.getAccessToken();
            }

            final String refreshToken = accessToken.getRefreshToken();
            final RefreshTokenRequest request = new RefreshTokenRequest(app, "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/token", refreshToken, clientId, getVersion());
            request.refresh();
            // Check if id_token is expired.
            long expirationTime = request.getExpiresAt();
            final AccessToken refreshedToken = request.getToken();
            if (TokenExpiration.isIdTokenExpired(app, expirationTime)) {
                Logger.info(TAG, "error=expired_idToke, error_description=IdToken is expired.");
                throw new RefreshTokenException(
                        "expired_idToken",
                        "IdToken is expired. [be thrown by " + TAG + "]",
                        "702"
                );
            }
            // The stored record is built from the new access token string and the expiry that
            // SessionManager derives from the response's expiration.
            final SessionManager sessionManager = new SessionManager();
            final long offsetExpiry = sessionManager.computeExpiry(refreshedToken.getExpiration());
            accountStore.saveAccessToken(app, yid, new AccessToken(refreshedToken.getAccessToken(), offsetExpiry));
            return refreshedToken.getAccessToken();
        } catch (Throwable e) {
            // Every throwable, including the RefreshTokenException built above, is rethrown with
            // its original type; sneakyThrow always throws, so this throw only ends the method
            // without a return value.
            throw sneakyThrow(e);
        }
    }

    /**
     * Requires initialize to have run, because notification is null until then.
     */
    public void clearNotification() {
        notification.setListener(null);
    }

    /**
     * Sends a user info request to the attribute endpoint, with null as the second argument, and
     * returns what execute produces. Nothing is stored here; saveUserInfo saves the result
     * separately.
     */
    public UserInfoObject fetchUserInfo(final Context context) throws ApiClientException, RefreshTokenException {
        final Context appContext = context.getApplicationContext();
        final UserInfoRequest request = new UserInfoRequest(appContext, null);
        request.setEndpoint("https://userinfo.yahooapis.jp/yconnect/v2/attribute");
        return request.execute();
    }

    public void saveUserInfo(final Context context, final UserInfoObject userInfo) {
        final Context appContext = context.getApplicationContext();
        SecureAccountStore.getInstance().saveUserInfo(appContext, userInfo);
    }

    public void setCarrierLogin(final boolean value) {
        this.carrierLogin = value;
    }

    public void setTargetYid(final String targetYid) {
        this.targetYid = targetYid;
    }

    public void setNotificationCallback(final LoginListener listener) {
        notification.setListener(listener);
    }

    public void setLocalAuthenticationPromotionOptions(final LocalAuthenticationPromotionOptions options) {
        this.localAuthenticationPromotionOptions = options;
    }

    public void setEnableChromeZeroTapLogin(final boolean enableChromeZeroTapLogin) {
        this.enableChromeZeroTapLogin = enableChromeZeroTapLogin;
    }

    public void setNotifyLogin(final boolean flag) {
        this.notifyLogin = flag;
    }


    public boolean getCarrierLogin() {
        return carrierLogin;
    }

    /**
     * Joins the varargs into the scope string; a call with no arguments passes an empty array to
     * StringUtils.join.
     */
    public void setScopes(final String... scopes) {
        this.scope = StringUtils.join(scopes);
    }

    public String getClientId() {
        return clientId;
    }

    public void setAppId(final String changedAppId) {
        appId = changedAppId;
    }

    public String getTargetYid() {
        return targetYid;
    }

    /**
     * Returns false once the key store is in use. If the stored data version is below the target,
     * it clears all tokens and the cached secret key and throws update_error. It also returns
     * false, after enabling encryption, when TokenMigrator finds nothing to update. Otherwise it
     * returns true, and migrateTokens does the work.
     */
    public boolean isTokenUpdateRequired(Context context) throws YJLoginException {
        final Context appContext = context.getApplicationContext();
        final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        if (secureAccountStore.isKeyStoreUsed(appContext)) {
            return false;
        }
        if (secureAccountStore.getStoredVersion(appContext) < secureAccountStore.getTargetVersion(appContext)) {
            secureAccountStore.deleteAllTokens(context);
            secureAccountStore.clearSecretKeyCache();
            throw new YJLoginException("update_error", "failed to update DataManager.");
        }
        if (TokenMigrator.isNothingToUpdate(appContext, secureAccountStore.getLoginYidList(context))) {
            Logger.verbose(TAG, "all tokens already updated.");
            secureAccountStore.setEncryptionEnabled(appContext, true);
            return false;
        }
        return true;
    }

    public String getCustomUriScheme() {
        return customUriScheme;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public void setCodeVerifier(final String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    /**
     * Synchronized, so only one migration runs at a time. Login data is shared and encryption
     * enabled only when there were updatable ids and updateTokens reported success; otherwise the
     * encryption flag is left unchanged.
     */
    public synchronized void migrateTokens(final Context context) {
        final Context appContext = context.getApplicationContext();
        final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        final List<String> updatableIds = TokenMigrator.getUpdatableIds(appContext, secureAccountStore.getLoginYidList(appContext));
        if (!updatableIds.isEmpty() && TokenMigrator.updateTokens(appContext, updatableIds)) {
            TokenMigrator.shareLoginData(appContext);
            secureAccountStore.setEncryptionEnabled(appContext, true);
        }
    }

    public boolean getEnableChromeZeroTapLogin() {
        return enableChromeZeroTapLogin;
    }

    @Deprecated
    public void startZeroTapLoginForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(getZeroTapLoginIntent(activity), requestCode);
    }

    public LiveData<Map<String, Object>> getLiveData() {
        return notification.getLiveData();
    }

    public LocalAuthenticationPromotionOptions getLocalAuthenticationPromotionOptions() {
        return localAuthenticationPromotionOptions;
    }

    @Deprecated
    public Intent getZeroTapLoginIntent(Context context) {
        return new Intent(context.getApplicationContext(), ZeroTapLoginActivity.class);
    }

    public Intent getSelectAccountIntent(final Context context) {
        Context app = context.getApplicationContext();
        return new Intent(app, SelectAccountLoginActivity.class);
    }

    public boolean isAccessTokenExpired(Context context) {
        context = context.getApplicationContext();
        // Delegates to TokenExpiration; this checks for expiry, whereas refreshAccessTokenIfNeeded
        // checks whether expiry is near.
        return TokenExpiration.isAccessTokenExpired(context);
    }

    public Intent getAccountIntent(final Context context, final String yid) {
        // LoginIntentFactory builds the login intent for the given yid.
        return new LoginIntentFactory(context.getApplicationContext()).createLoginIntent(yid);
    }

    public Intent getLogoutIntent(final Context context) {
        return new Intent(context.getApplicationContext(), LogoutInvisibleActivity.class);
    }

    public SessionHandler getNotification() {
        return notification;
    }

    public boolean getNotifyLogin() {
        return notifyLogin;
    }

    public Intent getPromotionLoginIntent(final Context context) {
        return new Intent(context.getApplicationContext(), PromotionLoginActivity.class);
    }

    /**
     * The request code travels inside the intent through IntentHelper instead of through
     * startActivityForResult.
     */
    public Intent getPromotionLoginIntentForResult(Context context, int requestCode) {
        Intent intent = getPromotionLoginIntent(context);
        IntentHelper.putRequestCode(intent, requestCode);
        return intent;
    }

    public Intent getRegisterNewAccountIntent(final Context context) {
        return new Intent(context.getApplicationContext(), RegisterNewAccountActivity.class);
    }

    public String getScope() {
        return scope;
    }


    public CustomizeViewInfo getSelectYidViewInfo() {
        return selectYidViewInfo;
    }

    public Intent getLogoutDialogIntent(final Context context, boolean enableLoginAnotherAccount) {
        final Intent intent = new Intent(context.getApplicationContext(), ShowLogoutDialogActivity.class);
        // Passed as the enableLoginAnotherAccount extra for ShowLogoutDialogActivity to read.
        intent.putExtra("enableLoginAnotherAccount", enableLoginAnotherAccount);
        return intent;
    }

    public String getAppId() {
        return appId;
    }


    /**
     * Client id and URI scheme are overwritten on every call. The defaults and the notification
     * handler are set only on the first call in the process. Those defaults are openid and profile
     * scopes, notify and carrier login on, zero-tap off, and local-auth promotion off with 0. So
     * setter calls made before that first initialize are replaced.
     */
    public synchronized void initialize(final Context context, final String setClientId, final String customUriScheme) {
        Context appContext = context.getApplicationContext();
        setClientId(setClientId);
        setCustomUriScheme(customUriScheme);

        if (sdkInitialized) {
            return;
        }
        setScopes("openid", "profile");
        setNotifyLogin(true);
        setCarrierLogin(true);
        setEnableChromeZeroTapLogin(false);
        setLocalAuthenticationPromotionOptions(new LocalAuthenticationPromotionOptions(false, 0L));
        notification = new SessionHandler();
        sdkInitialized = true;

        final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        secureAccountStore.migrateData(appContext);
        // After migrating data, key generation is skipped when encryption is already ready.
        // Otherwise it runs on a new thread, so initialize returns without waiting for it.
        if (secureAccountStore.isEncryptionReady(context)) return;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long start = SystemClock.elapsedRealtime();
                // Obtaining the cipher is timed on its own, and the milliseconds are logged before
                // the secret key is encrypted with the key store.
                SecureCipherHolder.getCipher(context);
                final long time = SystemClock.elapsedRealtime();
                Logger.info(TAG, "Generate KeyStore key. Generate time is " + (time - start) + "[ms]");
                final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
                secureAccountStore.encryptSecretKeyWithKeyStore(context);
            }
        });
        // Any throwable escaping the thread is reported as an analytics event under the client id;
        // nothing retries the work.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                final AnalyticsTracker tracker = new AnalyticsTracker(context, getClientId());
                tracker.trackEvent("YCSecure", "error:encrypt SecretKey");
            }
        });
        thread.start();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at run time, so the original throwable propagates unchanged
        // whether checked or not. The RuntimeException return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
