/*
 * Decides whether the stored ID token or access token has expired by comparing its expiration with
 * a given response time or with TimeUtils.nowSeconds, so both must be in the same unit. Tokens are
 * read from SecureAccountStore, except in isAccessTokenExpiringSoon, which checks the token it is
 * given against a one-hour margin.
 */
package app.login;

import android.content.Context;

import app.account.SecureAccountStore;
import app.helpers.Logger;
import app.helpers.TimeUtils;

import auth.yconnect.AccessToken;

import token.TokenInfo;

public class TokenExpiration {

    private static final String TAG = "f0";

    public static boolean isIdTokenExpired(Context context, long responseTime) {
        Long idTokenExp = TokenExpiration.getIdTokenExpiry(context);

        // When no ID token is stored, it counts as expired.
        if (idTokenExp == null) {
            return true;
        }

        //現在の時刻ではなく、responseの時刻でexpiredを判定する
        long idTokenHasRemainingTime = idTokenExp - responseTime;
        Logger.verbose(TAG, "idToken_expiredTime : " + idTokenExp);
        Logger.verbose(TAG, "responseTime : " + responseTime);

        // Equality counts as valid: an expiry of 1000 and a response time of 1000 leave 0 and
        // return false.
        if (idTokenHasRemainingTime >= 0L) {
            Logger.info(TAG, "IdToken is not expired.");
            return false;
        } else {
            Logger.info(TAG, "IdToken is expired.");
            return true;
        }
    }

    public static boolean isAccessTokenExpired(Context context) {
        AccessToken accessToken = SecureAccountStore.getInstance().getAccessToken(context);
        // When no access token is stored, it is reported as not expired, the opposite of the ID
        // token check.
        if (accessToken == null) {
            return false;
        }
        long accessTokenExp = accessToken.getExpiration();
        long currentTime = TimeUtils.nowSeconds();

        Logger.verbose(TAG, "accessTokenExp : " + accessTokenExp);
        Logger.verbose(TAG, "currentTime : " + currentTime);
        if (accessTokenExp - currentTime >= 0L) {
            Logger.info(TAG, "AccessToken is not expired.");
            return false;
        } else {
            Logger.info(TAG, "AccessToken is expired.");
            return true;
        }
    }

    public static boolean isAccessTokenExpiringSoon(AccessToken accessToken) {
        long currentTime = TimeUtils.nowSeconds();

        long accessTokenExp = accessToken.getExpiration();

        Logger.verbose(TAG, "accessTokenExp : " + accessTokenExp);
        Logger.verbose(TAG, "currentTime + EXPIRATION_LEEWAY: " + currentTime + "3600");
        // 有効期限の3600秒前から期限切れとみなす
        if (accessTokenExp - (currentTime + 3600L) >= 0L) {
            Logger.info(TAG, "AccessToken is not expired.");
            return false;
        } else {
            Logger.info(TAG, "AccessToken is expired.");
            return true;
        }
    }

    public static Long getIdTokenExpiry(Context context) {
        TokenInfo idToken = SecureAccountStore.getInstance().getIdToken(context);
        if (idToken == null) {
            return null;
        }

        return idToken.getExpiration();
    }
}
