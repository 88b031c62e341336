/*
 * Static access to the login manager for the signed-in user. getLoginManager creates and
 * configures one shared manager under MANAGER_LOCK, and most other methods go through it. User ID
 * and display-name lookups read the stored user info first; where a fetch happens, the fetch also
 * saves its result. getFreshAccessToken migrates tokens when required, reporting to the optional
 * listener, and then refreshes an expired access token. syncCookies reissues the SSO cookie at
 * most once per Android SDK upgrade.
 */
package app.login4;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.api.ApiClientException;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;
import jp.co.weltalin.yconnect.core.oidc.UserInfoObject;
import jp.co.weltalin.yconnect.sso.IssueCookieError;
import jp.co.weltalin.yconnect.sso.IssueCookieException;
import jp.co.weltalin.yconnect.sso.YJLoginException;

import lombok.SneakyThrows;

/**
 * ログインユーザーに関連する情報を保持、管理します。
 */
public final class LoginSession {

  @Deprecated
  public static boolean isLoggedIn(Context context) {
    return YJLoginManager.isSessionLoggedIn(context);
  }


  /**
   * Reads the user info the manager already holds, not the fetched copy. Returns null when none is
   * stored.
   */
  private static String getDisplayName(Context context) {
    UserInfoObject userInfo = getLoginManager(context).getUserInfo(context);
    if (userInfo == null) {
      return null;
    }
    return userInfo.getName();
  }

  public static String getUserId(Context context) {
    UserInfoObject userInfo = getLoginManager(context).getUserInfo(context);
    if (userInfo == null) {
      return null;
    }
    return userInfo.getUserId();
  }

  /**
   * Set only once, inside getLoginManager, and then shared by all callers.
   */
  private static YJLoginManager loginManager;
  // Its own lock: the synchronized methods below hold the class lock during network calls.
  private static final Object MANAGER_LOCK = new Object();

  public static YJLoginManager getLoginManager(Context context) {
    synchronized (MANAGER_LOCK) {
      // Setup runs only on the first call. The Context passed on that call is the one used for
      // initialization; contexts passed on later calls do not change the setup.
      if (loginManager == null) {
        loginManager = YJLoginManager.getInstance();
        loginManager.initialize(context, "YOUR_CLIENT_ID", "yj-backup://login");
        final String[] scopes = {"openid", "profile"};
        loginManager.setScopes(scopes);
        loginManager.setCarrierLogin(true);
      }
      return loginManager;
    }
  }

  @Nullable
  @SneakyThrows
  private static UserInfoObject fetchUserInfo(Context context) {
    YJLoginManager manager = getLoginManager(context);
    UserInfoObject userInfo;
    try {
      userInfo = manager.fetchUserInfo(context);
    } catch (ApiClientException e) {
      userInfo = null;
    } catch (RefreshTokenException e) {
      throw new YConnectException(e);
    }

    if (userInfo == null) {
      return null;
    }

    // Only a successful fetch is saved. Later calls to getDisplayName and getUserId can then
    // answer from the stored copy.
    manager.saveUserInfo(context, userInfo);
    return userInfo;
  }

  public static void syncCookies(Context context) {
    int currentSdkVersion = Build.VERSION.SDK_INT;
    // Android 10未満は何もしない
    if (currentSdkVersion < Build.VERSION_CODES.Q) {
      return;
    }

    SdkVersionStore sdkVersionStore = new SdkVersionStore(context);

    // SDKバージョンが更新されていない場合は何もしない
    if (sdkVersionStore.getStoredSdkVersion() >= currentSdkVersion) {
      return;
    }

    // In these cases the stored version is left unchanged, so the whole check runs again on the
    // next call.
    if (YJLoginManager.isCarrierAvailable(context) || !YJLoginManager.isSessionLoggedIn(context)) {
      return;
    }

    // ログイン済みのためCookieの再設定を試みる
    YJLoginManager manager = getLoginManager(context);
    try {
      manager.issueSsoCookie(context);
    } catch (IssueCookieException e) {
      IssueCookieError cookieError = e.getError();

      // 再ログインが必要な場合のみSDKバージョンを記録し、それ以外は次回再試行する
      if (cookieError == IssueCookieError.NEED_RELOGIN_ERROR || cookieError == IssueCookieError.NATIVE_LOGGED_OUT_ERROR) {
        sdkVersionStore.setStoredSdkVersion(Build.VERSION.SDK_INT);
      }

      return;
    }

    // SDKバージョンを更新
    sdkVersionStore.setStoredSdkVersion(currentSdkVersion);
  }

  public static String getAccessToken(Context context) {
    return getLoginManager(context).getAccessToken(context);
  }

  /**
   * Order matters here. Migration runs before the expiry check, so the check and any refresh act
   * on the migrated tokens. Throws YConnectException if either the migration or the refresh fails.
   */
  public static String getFreshAccessToken(Context context) throws YConnectException {
    refreshLoginState(context);

    YJLoginManager loginManager = getLoginManager(context);
    if (loginManager.isAccessTokenExpired(context)) {
      refreshToken(context);
    }
    return loginManager.getAccessToken(context);
  }

  /**
   * The stored display name, or else one fetched. The result is null when no user info can be
   * obtained.
   */
  public static String getOrFetchDisplayName(Context context) {
    // A null or empty stored name leads to fetchDisplayName. That fetch saves the user info on
    // success, and returns null when nothing can be obtained.
    String name = getDisplayName(context);
    if (!TextUtils.isEmpty(name)) {
      return name;
    }
    return fetchDisplayName(context);
  }

  /**
   * With refresh set to true, the user ID is fetched and saved again. Otherwise it comes from the
   * stored user info and may be null.
   */
  public static String getUserIdOrRefresh(Context context, boolean refresh) {
    if (refresh) {
      return fetchUserId(context);
    }
    return getUserId(context);
  }

  public static String getIdToken(Context context) {
    return getLoginManager(context).getCurrentSessionId(context);
  }

  public static String getYid(Context context) {
    return getLoginManager(context).getCurrentYid(context);
  }

  /**
   * トークンを更新します。
   *
   * @param context 呼び出し元のコンテキスト
   * @throws YConnectException トークンの更新に失敗した際の例外
   */
  public static void refreshToken(Context context) throws YConnectException {
    try {
      getLoginManager(context).refreshCurrentAccessToken(context);
    } catch (RefreshTokenException e) {
      throw new YConnectException(e);
    }
  }

  /**
   * Being static and synchronized, this locks the LoginSession class. As a result, this method,
   * fetchUserId and refreshLoginState run one at a time.
   */
  synchronized
  private static String fetchDisplayName(Context context) {
    UserInfoObject userInfo = fetchUserInfo(context);
    if (userInfo == null) {
      return null;
    }
    return userInfo.getName();
  }

  synchronized
  private static String fetchUserId(Context context) {
    UserInfoObject userInfo = fetchUserInfo(context);
    if (userInfo == null) {
      return null;
    }
    return userInfo.getUserId();
  }

  /**
   * Holds a single optional listener for refreshLoginState. setListener replaces any previous
   * listener, and null removes it.
   */
  @Nullable
  private static LoginListener listener;

  public static void setListener(@Nullable LoginListener loginListener) {
    listener = loginListener;
  }

  synchronized
  private static void refreshLoginState(Context context) throws YConnectException {
    YJLoginManager manager = getLoginManager(context);

    try {
      if (manager.isTokenUpdateRequired(context)) {
        manager.migrateTokens(context);

        if (listener != null) {
          // completed is true only when the migration left no token update pending. If an update
          // is still required afterwards, the listener receives false.
          boolean completed = !manager.isTokenUpdateRequired(context);
          listener.onLoginStateChanged(completed);
        }
      }
    } catch (YJLoginException e) {
      // The listener hears of the failure before the wrapped exception reaches the caller of
      // getFreshAccessToken.
      if (listener != null) {
        listener.onLoginFailed();
      }
      throw new YConnectException(e);
    }
  }

  public interface LoginListener {
    void onLoginStateChanged(boolean completed);

    void onLoginFailed();
  }
}
