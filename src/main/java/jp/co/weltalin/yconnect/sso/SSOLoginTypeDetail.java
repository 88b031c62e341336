/*
 * Identifiers for login routes. Each constant carries a string code returned by getValue; for
 * example, REQUEST_LOGIN has app_onetap.
 */
package jp.co.weltalin.yconnect.sso;

/**
 * SSOの連携経路
 */
public enum SSOLoginTypeDetail {
    ZERO_TAP_LOGIN("app_zerotap"),          // ZeroTapログイン
    REQUEST_LOGIN("app_onetap"),            // OneTapログイン
    PROMOTION_LOGIN("app_promotion"),       // Promotionログイン
    DEEP_LINK_LOGIN("app_deeplink"),        // DeepLinkログイン
    REFRESH_TOKEN_LOGIN("app_login_refresh_token"),           // RefreshTokenログイン
    CHROME_ZERO_TAP_LOGIN("app_chrome_zerotap"),              // ChromeZeroTapログイン
    YCONNECT_LOGIN("webview_yconnect"),     // Yconnectログイン
    LOGIN_ANOTHER_ACCOUNT("app_login_another_account"),// 他アカウントでログイン
    UPDATE_ZERO_TAP_LOGIN("app_update_zerotap"),// 既存アカウントでZeroTapログイン
    BROWSER_LOGIN_SYNC("app_browsersync"),  // ブラウザ同期
    SWITCH_ACCOUNT("app_sync_zerotap"),         // アカウントの切り替え
    FIDO("app_fido"),                       // FIDOログイン
    DELETE_ID("delete_id");

    /**
     * Fixed at construction. Activities choose a constant through getLoginTypeDetail, and
     * LoginUrlBuilder takes one when building authorization URLs.
     */
    private final String value;

    SSOLoginTypeDetail(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
