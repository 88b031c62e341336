/*
 * Gathers per-request data for outgoing logs: headers with an optional A-cookie, an access token,
 * advertising parameters and the User-Agent. The cookie and the token come from companion
 * libraries through reflection. Any failure there is logged and turns into null rather than an
 * exception. The User-Agent is cached in static fields after the first non-empty lookup.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.acookie.YJACookieLibrary;
import jp.co.weltalin.yconnect.AppLoginExplicit;

class YasRequestInfo {

    private static String defaultUserAgent = "";
    private static String userAgent = "";
    // キャッシュ済みのアクセストークン
    private static String accessToken;

    /**
     * ACookie値を取得します。
     * @return ACookie値
     */
    static String getACookie() {
        try {
            // クラスが見つからない場合の例外を捕捉対象にする
            if (false) {
                throw new ClassNotFoundException();
            }
            YJACookieLibrary library = YJACookieLibrary.INSTANCE;
            final Method callback = YJACookieLibrary.class.getMethod("getValue");
            // getValue is invoked as a static method, hence the null receiver. An empty value is
            // treated the same as no value.
            String aCookie = (String) callback.invoke(null);
            if (aCookie == null || aCookie.isEmpty()) {
                return null;
            }
            return aCookie;
        } catch (ClassNotFoundException ce) {
            // このクラスが見つからない場合
            CoreLog.debug("YJACookieLibraryクラスが見つかりません。ACookieは取得されません。");
        } catch (Throwable e) {
            CoreLog.debug("ACookie取得時に予期せぬエラーが発生しましたため、ACookieは取得されません。");
            CoreLog.printStackTrace(e);
        }
        return null;
    }

    static String getAccessToken(final Context context) {
        try {
            // クラスが見つからない場合の例外を捕捉対象にする
            if (false) {
                throw new ClassNotFoundException();
            }

            // A non-null cached token skips the reflection entirely.
            final String cachedToken = accessToken;
            if (cachedToken != null) {
                return cachedToken;
            }

            // 実行時リフレクション
            final Class<?> cls = AppLoginExplicit.class;

            // コンストラクタをアクセス可能にする
            final Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            // A fresh instance is built for each uncached call, using the declared no-arg
            // constructor after making it accessible.
            final Object instance = constructor.newInstance();
            final Method callback = cls.getMethod("getAccessToken", Context.class);
            return (String) callback.invoke(instance, context);
        } catch (ClassNotFoundException e) {
            // このクラスが見つからない場合
            CoreLog.debug("AppLoginExplicitクラスが見つかりません。ログイン状態は取得されません。");
            CoreLog.printStackTrace(e);
        } catch (Throwable e) {
            CoreLog.debug("ログイン情報取得時に予期せぬエラーが発生しましたため、ログアウト状態として送信します。");
            CoreLog.printStackTrace(e);
            // Unexpected failures are also reported through ErrorReporter, which sends
            // asynchronously. Null is then returned, so the request goes out as logged out.
            ErrorReporter.getInstance().sendErrorLog(
                    "AccessToken取得エラー",
                    "ログイン情報取得時に予期せぬエラーが発生しましたため、ログアウト状態として送信します。",
                    e
            );
        }
        return null;
    }

    /**
     * 広告ID、トラッキング情報を取得します。
     * @return 広告ID、現在時刻の情報を格納したMap
     */
    static Map<String, Object> getCexParams(Context context) {
        final Map<String, Object> params = new HashMap<String, Object>();
        // This fetch returns an empty info on the main thread, so only a worker-thread call yields
        // the ad parameters.
        final AdvertisingIdFetcher.AdvertisingInfo info = AdvertisingIdFetcher.fetchAdvertisingId(context);
        if ((info != null) && (!TextUtils.isEmpty(info.getId()))) {
            // Both ad keys are added only for a non-empty ID. cex_ioadid holds the
            // limit-ad-tracking flag as a Boolean.
            params.put("cex_adid", info.getId());
            params.put("cex_ioadid", info.isLimitAdTrackingEnabled());
        }
        // cex_cst is always present, as epoch milliseconds.
        params.put("cex_cst", System.currentTimeMillis());
        return params;
    }

    /**
     * リクエストヘッダを生成し、ACookieがあればヘッダに設定します。
     * @param context コンテキスト
     * @return ヘッダ情報
     */
    static Map<String, String> getHeaders(Context context) {
        // The map returned here is modified in place by the put below.
        final Map<String, String> headers = EquipmentIdResolver.buildHeaders(context);
        final String aCookie = getACookie();
        if (aCookie != null) {
            headers.put("x-z-yahooj-a-cookie", aCookie);
        }
        return headers;
    }

    /**
     * UserAgentを取得します。
     * @return UserAgent
     */
    static synchronized String getUserAgent(Context context) {
        // A cached non-empty value skips the WebSettings call. An empty result is not cached, so a
        // later call tries again.
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // With a null context and nothing cached, no lookup happens and an empty string is
        // returned with a warning.
        if (context != null) {
            loadUserAgent(context);
        }
        if (!TextUtils.isEmpty(defaultUserAgent)) {
            userAgent = defaultUserAgent;
        }
        if (TextUtils.isEmpty(userAgent)) {
            CoreLog.warn("UserAgentの取得に失敗しました。ログは送信しますが、一部の情報が取得できません。");
        }
        return userAgent;
    }

    private static void loadUserAgent(Context context) {
        try {
            // On failure defaultUserAgent keeps its previous value, which is empty unless it was
            // set before.
            defaultUserAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            CoreLog.warn("WebSettingsからのUserAgent取得に失敗しました。代わりに空文字が送信されます。");
            CoreLog.printStackTrace(e);
        }
    }

}
