/*
 * Moves stored accounts from old ID tokens to version-2 tokens and shares the logged-in account's
 * token. getUpdatableIds keeps ids whose ID token string exists but is not version 2. updateTokens
 * then handles each id in turn: it deletes the stored user info, sends a login request built from
 * the old ID token, follows the redirect to collect cookies, fetches an authorization response,
 * verifies its ID token, exchanges the code and saves the new tokens. One result is collected per
 * id, and the call succeeds only if none failed. updateTokens and shareLoginData are both
 * synchronized on the class, so they never overlap.
 */
package app.token;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.account.SecureAccountStore;
import app.helpers.Logger;
import app.helpers.SessionManager;
import app.helpers.StringUtils;
import app.idtoken.IdTokenVerifier;
import token.TokenInfo;
import app.login2.LoginFragment;
import app.login2.LoginUrlBuilder;
import app.security.CookieHelper;
import app.security.TokenStore;
import shareddata.SharedDataCallback;
import shareddata.SharedDataSender;

import auth.yconnect.AccessToken;
import auth.yconnect.AuthCodeTokenRequest;

import sso.SloginRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpClient;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;
import jp.co.weltalin.yconnect.sdk.SharedData;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

public class TokenMigrator {

    private static final String TAG = "d";

    private static String fetchAuthorizationLocation(String appId,
                                                     SSOLoginTypeDetail loginTypeDetail,
                                                     String yahooCookie) throws IOException {
        // Sets the app id on the shared YJLoginManager as a side effect before building the
        // authorization URI with "none" as its first argument.
        YJLoginManager yjLoginManager = YJLoginManager.getInstance();
        yjLoginManager.setAppId(appId);
        String authorizationUriString = LoginUrlBuilder.buildAuthorizationUri("none", loginTypeDetail).toString();

        final HttpHeaders requestHeaders = new HttpHeaders();
        // The same headers object, carrying the given cookie, is sent with both requests.
        requestHeaders.put("Cookie", yahooCookie);

        // 内部エンドポイントへ
        HttpClient internalRequest = new HttpClient();
        internalRequest.requestGet(authorizationUriString, null, requestHeaders);
        String location = internalRequest.getResponseHeaders().get("Location");
        // Only a Location starting with the expected relative path is followed. An empty or
        // different Location yields null, which the caller treats as a missing grant.
        if (TextUtils.isEmpty(location) || !location.startsWith("/yconnect/v2")) {
            return null;
        }
        if (!location.startsWith("https")) {
            location = "https://yjapp.auth.login.weltalin.co.jp" + location;
        }

        // Grant endpointへ
        HttpClient grantRequest = new HttpClient();
        grantRequest.requestGet(location, null, requestHeaders);
        // The grant endpoint's Location header is returned as it is and may be null; the caller
        // checks it for emptiness.
        return grantRequest.getResponseHeaders().get("Location");
    }

    /**
     * 該当のYIDの認証トークン種別が旧認証トークンかつID Tokenが存在するかを判断し、
     * アップデート対象となるYIDのリストを取得します。
     *
     * @return アップデート対象のYIDのリスト
     */
    public static List<String> getUpdatableIds(Context context, List<String> yids) {
        List<String> updateList = new ArrayList<>();
        if (StringUtils.isEmpty(yids)) {
            return updateList;
        }
        for (String yid : yids) {
            if (yid == null) {
                continue;
            }
            // Ids already on version 2 and ids without a stored ID token string are skipped. For
            // example, from [null, a (v2), b (v1 with token), c (no token)] only b is kept.
            if (isV2Token(context, yid)) {
                continue;
            }

            if (SecureAccountStore.getInstance().getIdTokenStringForYid(context, yid) == null) {
                continue;
            }
            updateList.add(yid);
        }
        // Always a new list, never null, even when the input is empty.
        return updateList;
    }

    /**
     * @return アップデート対象がない場合は「true」
     */
    public static boolean isNothingToUpdate(Context context, List<String> yids) {
        // Runs the full filter, so it makes the same store lookups as getUpdatableIds.
        return StringUtils.isEmpty(getUpdatableIds(context, yids));
    }

    public static boolean isV2Token(Context context, String yid) {
        final TokenInfo tokenInfo = SecureAccountStore.getInstance().getIdTokenForYid(
                context, yid);
        // A missing token info counts as not version 2.
        return tokenInfo != null && tokenInfo.getVersion() == 2;
    }

    /**
     * 旧トークンから新トークンへ更新する
     */
    public static synchronized Boolean updateTokens(Context context, final List<String> yids) {
        // Client id, custom URI scheme, version and snonce are read once and reused for every id
        // in the loop.
        YJLoginManager loginManager = YJLoginManager.getInstance();
        SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        String appId = loginManager.getClientId();
        String customUriScheme = loginManager.getCustomUriScheme();
        String version = YJLoginManager.getVersion();
        String snonce = secureAccountStore.getSnonce(context);

        // If any required value is empty, encryption is enabled in the store and the whole call
        // returns false before any id is touched.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(customUriScheme)
                || TextUtils.isEmpty(snonce)) {
            secureAccountStore.setEncryptionEnabled(context, true);
            return false;
        }
        List<Boolean> updateList = new ArrayList<>();
        for (String yid : yids) {
            Logger.verbose(TAG, "update yid : " + yid);

            try {
                Logger.verbose(TAG, "requestSlogin");
                String idTokenString = secureAccountStore.getIdTokenStringForYid(context, yid);
                // An id without an ID token string, or one already on version 2, counts as success
                // without any network call.
                if (TextUtils.isEmpty(idTokenString)) {
                    updateList.add(true);
                    continue;
                }

                // Only ids past this check reach the deletion below. That deletion comes before
                // every network step, so its effect stays even when a later step for the id fails.
                if (isV2Token(context, yid)) {
                    updateList.add(true);
                    continue;
                }

                // 旧認証トークンが保存されていたので、ここで削除しておく。
                secureAccountStore.deleteUserInfo(context, yid);

                // V2トークンへの更新するためのログイン
                SSOLoginTypeDetail loginTypeDetail = SSOLoginTypeDetail.UPDATE_ZERO_TAP_LOGIN;

                // ① SloginRequest
                SloginRequest sloginRequest = new SloginRequest(idTokenString, snonce,
                        "suggest", null, appId, version,
                        loginTypeDetail, 1);
                // Location
                String location = null;
                // ②内部endpoint
                try {
                    // A failed request leaves location null, and that null is what isErrorUrl then
                    // receives.
                    location = sloginRequest.requestLocation();
                } catch (IOException e) {
                    // 取得に失敗した場合は location が null のまま続行する
                }
                // An error location ends this id. A code below 11000 counts as success, and
                // anything else, including no code, counts as failure; for example, 10500 adds
                // true and 12000 adds false.
                if (sloginRequest.isErrorUrl(location)) {
                    String code = sloginRequest.extractCode(location);
                    if (code != null && Integer.parseInt(code) < 11000) {
                        updateList.add(true);
                    } else {
                        updateList.add(false);
                    }
                    continue;
                }
                // Grant endpoint redirect
                // ③Cookieを取得
                String yahooCookie = CookieHelper.getServiceCookie(context);
                String headerCookie;
                List<String> cookies = null;
                try {
                    cookies = sloginRequest.requestRedirect(location, yahooCookie);
                } catch (IOException e) {
                    // 取得に失敗した場合は下の空チェックで失敗扱いになる
                }
                if (StringUtils.isEmpty(cookies)) {
                    Logger.error(TAG, "slogin headers cookie is null.");
                    updateList.add(false);
                    continue;
                }
                headerCookie = CookieHelper.join(cookies);
                Logger.verbose(TAG, "requestAuthorization");
                loginTypeDetail = SSOLoginTypeDetail.UPDATE_ZERO_TAP_LOGIN;
                String grantResponse = fetchAuthorizationLocation(
                        snonce, loginTypeDetail, headerCookie);
                // An empty grant response only logs, then falls through to the false added after
                // the try block, just like the three caught exceptions.
                if (TextUtils.isEmpty(grantResponse)) {
                    Logger.error(TAG, "grant response is null.");
                } else {
                    // 認可エンドポイントからのレスポンスをパース
                    Uri loginResultUri = Uri.parse(grantResponse);
                    // The response Location is parsed against the custom scheme and the stored
                    // access token. Its code and ID token feed verification and the token
                    // exchange.
                    AuthorizationResult authResult = LoginFragment.parseAuthorizationResult(
                            loginResultUri, customUriScheme, TokenStore.getAccessToken());
                    String code = authResult.getCode();
                    String idToken = authResult.getIdToken();

                    Logger.verbose(TAG, "Verification of ID token of Grant endpoint.");
                    // Verification uses the app id, the stored ID token and the authorization
                    // code, and only a verified token leads to the code exchange.
                    boolean isVerified = IdTokenVerifier.verify(idToken, appId,
                            TokenStore.getIdToken(),
                            code, null, null);

                    if (isVerified) {
                        Logger.verbose(TAG, "requestTokenClient");
                        AuthCodeTokenRequest authCodeTokenRequest =
                                new AuthCodeTokenRequest(context.getApplicationContext(),
                                        "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/token",
                                        code, customUriScheme, appId,
                                        loginManager.getCodeVerifier(), YJLoginManager.getVersion());
                        authCodeTokenRequest.exchangeCode();
                        AccessToken token = authCodeTokenRequest.getToken();
                        final long expiration = token.getExpiration();
                        String at = token.getAccessToken();
                        String rt = token.getRefreshToken();
                        // The returned expiration is converted by computeExpiry before a new
                        // AccessToken is built with the same access and refresh strings. The id's
                        // session is then cleared, both tokens are saved, and the shared code
                        // verifier is set to an empty string.
                        long expTime = new SessionManager().computeExpiry(expiration);
                        AccessToken newAccessToken = new AccessToken(at, expTime, rt);
                        // 新旧トークンへの対応
                        SessionManager.clearSession(context, yid);
                        // トークンを保存
                        secureAccountStore.saveAccessToken(context, yid, newAccessToken);
                        secureAccountStore.saveIdTokenString(context, yid, idToken);
                        loginManager.setCodeVerifier("");
                        updateList.add(true);
                        continue;
                    } else {
                        // ID Tokenの検証NG
                        updateList.add(false);
                        continue;
                    }
                }
            } catch (RefreshTokenException e) {
                Logger.error(TAG, "error=" + e.getError() + " error_description=" + e.getErrorDescription());
            } catch (AuthorizationException e) {
                Logger.error(TAG, "error=" + e.getError() + " error_description=" + e.getErrorDescription());
            } catch (IOException e) {
                Logger.error(TAG, "error=" + e.getMessage());
            }
            // Reached after a caught exception or an empty grant response. Every path ending in
            // continue has already added its own result, so each id that completes adds exactly
            // one entry.
            updateList.add(false);
        }
        // Success needs every entry to be true, so an empty yids list has no entries and returns
        // true.
        if (updateList.contains(false)) {
            Logger.verbose(TAG, "failed to update .");
            return false;
        }
        Logger.verbose(TAG, "update is success.");
        return true;
    }

    public static synchronized void shareLoginData(Context context) {
        SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
        String shareYid = secureAccountStore.getLoginYid(context);
        // Sharing happens only when a login id exists and its stored token is version 2; otherwise
        // nothing is sent.
        if (TextUtils.isEmpty(shareYid) || !TokenMigrator.isV2Token(context, shareYid)) {
            return;
        }
        String idToken = secureAccountStore.getIdTokenStringForYid(context, shareYid);
        String cliendId = YJLoginManager.getInstance().getAppId();
        // Pairs the app id with the stored ID token string. The completion callback is empty, so
        // the result of the send is not observed.
        SharedData shareData = new SharedData(cliendId, idToken);
        SharedDataSender sharedDataSender = new SharedDataSender(context);
        sharedDataSender.send(shareData, new SharedDataCallback() {
            @Override
            public void onComplete() {
            }
        });
    }

}
