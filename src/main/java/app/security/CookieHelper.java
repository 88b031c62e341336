/*
 * Manages the WebView cookie store for the service host. It reads the host's cookie header,
 * detects a login cookie, sets cookies under the parent domain and expires chosen cookies by
 * writing past expiry dates. Writes go through setCookie, which first makes sure a
 * CookieSyncManager exists. The public writers end with flushCookies so their changes are
 * persisted.
 */
package app.security;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.List;

/**
 * Cookieを取得・セットするヘルパー
 */
public final class CookieHelper {

	/**
	 * General cookie acceptance is always switched on; only third-party acceptance for this
	 * WebView follows enabled.
	 */
	public static void setThirdPartyCookies(WebView webView, boolean enabled) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, enabled);
	}

	/**
	 * Cookie全破棄
	 * @param context コンテキスト
	 */
	public static void clearCookies(Context context) {
		// 全Cookie破棄
		CookieManager.getInstance().removeAllCookies(null);
		// Persists the removal requested above.
		flushCookies();
	}

	private static String getCookie(Context context, CookieManager cookieManager,
									String url) {
		getSyncManager(context);
		return cookieManager.getCookie(url);
	}

	/**
	 * Cookie文字列をパースする
	 * @param cookie "key1=value1; key2=value2;..." フォーマットの文字列
	 * @return 2次元配列。lookup[n][0]はkeyを、lookup[n][1]はvalueを返す
	 */
	private static String[][] parseCookies(String cookie) {
		// Splits on runs of semicolons and spaces, so "a=1; b=2;" gives "a=1" and "b=2".
		String[] keyValuePairs = cookie.split("[; ]+");
		String[][] lookup = new String[keyValuePairs.length][2];

		int index = 0;
		for (String pair : keyValuePairs) {
			if (pair.contains("=")) {
				// Splitting at the first '=' only keeps values that themselves contain '='. Tokens
				// without '=' keep their two-null slot, so callers must treat a null key or value
				// as absent.
				lookup[index] = pair.split("=", 2);
			}
			index++;
		}
		return lookup;
	}

	/**
	 * CookieSyncManagerのインスタンスを取得する（未生成ならcontextから生成する）
	 */
	public static CookieSyncManager getSyncManager(Context context) {
		// getInstance throws IllegalStateException until an instance exists, and one is then
		// created from context. With a null context the result is null.
		try {
			return CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			if (context != null) {
				return CookieSyncManager.createInstance(context);
			}
			return null;
		}
	}

	/**
	 * サービスのCookieを取得します。
	 *
	 * @return サービスのCookie
	 */
	public static String getServiceCookie(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		return getCookie(context, cookieManager, "https://portal.example");
	}

	/**
	 * True only when the service cookie holds a pair named "_n" with a non-blank value. For
	 * example, "_n=abc; T=x" matches, while "_n=" does not.
	 */
	public static boolean hasLoginCookie(Context context) {
		String cookies = getServiceCookie(context);
		if (!isBlank(cookies)) {
			for (String[] pair : parseCookies(cookies)) {
				if (!isBlank(pair[0]) && !isBlank(pair[1]) && pair[0].trim().equals("_n")) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean isBlank(String s) {
		return TextUtils.isEmpty(s) || s.trim().length() == 0;
	}

	/**
	 * サービスのCookieを破棄します。
	 */
	public static void clearServiceCookies(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();

		// 各Cookieの破棄
		expireCookie(context, cookieManager, "Y");
		expireCookie(context, cookieManager, "T");
		expireCookie(context, cookieManager, "SSL");
		expireCookie(context, cookieManager, "YLF");
		expireCookie(context, cookieManager, "_n");

		flushCookies();
	}

	static void setCookie(Context context, CookieManager cookieManager,
						  String url, String value) {
		// CookieSyncManagerのインスタンスを用意しておく
		getSyncManager(context);
		cookieManager.setCookie(url, value);
	}

	/**
	 * 指定されたCookieの有効期限を過ぎにして破棄します。
	 * @param context コンテキスト
	 * @param cookieManager CookieManagerのインスタンス
	 * @param cookieKey 破棄したいCookieのキー
	 */
	private static void expireCookie(Context context, CookieManager cookieManager,
									 String cookieKey) {
		// expiresを予め過去に設定しておくことで、Cookieを破棄する
		setCookie(context, cookieManager, "https://portal.example",
				cookieKey + "=" +
						";domain=.portal.example" +
						";expires=1 Jan 1970 00:00:00 GMT;");
	}

	/**
	 * 任意のCookieをセットします。
	 *
	 * @param context 利用元Activity
	 * @param cookies セットするCookie
	 */
	public static void setCookies(Context context, List<String> cookies) {
		// Null or empty input returns before touching the cookie store, so nothing is flushed.
		if (cookies == null || cookies.size() == 0) {
			return;
		}

		CookieManager cookieManager = CookieManager.getInstance();
		for (String cookie : cookies) {
			// 下位ドメインでもCookieが維持されるように、親ドメインを指定する
			if (!cookie.contains("domain=.portal.example")) {
				// Adds the parent-domain attribute so the cookie also covers subdomains; a cookie
				// that already names it is left as is.
				cookie += ";domain=.portal.example";
			}
			setCookie(context, cookieManager, "https://portal.example", cookie);
		}

		flushCookies();
	}

	/**
	 * Each cookie is followed by "; " and only the final space is cut, so ["a=1", "b=2"] becomes
	 * "a=1; b=2;". An empty list gives "".
	 */
	public static String join(List<String> cookies) {
		if (cookies.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (String cookie : cookies) {
			sb.append(cookie);
			sb.append("; ");
		}

		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * CookieManagerの内容を永続化する。
	 */
	public static void flushCookies() {
		CookieManager.getInstance().flush();
	}

}
