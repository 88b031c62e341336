package app.login;

import java.util.EventListener;
import java.util.List;
import java.util.Map;

import app.analytics2.EventGroup;

import jp.co.weltalin.yconnect.sso.IssueCookieError;
import jp.co.weltalin.yconnect.sso.LogoutTypeDetail;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SwitchAccountError;

/**
 * 認証のイベントリスナー
 */
public interface LoginListener extends EventListener {

    /**
     * ログアウト時のコールバック
     *
     * @deprecated 呼ばれることがないようにする
     */
    @Deprecated
    void onLegacyLogout();

    /**
     * ログイン開始時のコールバック
     *
     * @deprecated 呼ばれることがないようにする
     */
    @Deprecated
    void onLegacyLoginEvent();

    /**
     * ログイン完了時のコールバック
     */
    void onLoginFinished();

    /**
     * ログインへの準備が完了して実際にログインの実行が開始された時のコールバック
     */
    void onLoginStarted();

    /**
     * WebViewの読み込みの可否を行うコールバック
     *
     * @param loadUrl 読み込まれようとしているURL
     * @param isReadingDisabled 読み込みを許可しない場合はfalse
     * @return falseの場合は読み込み許可
     */
    boolean onRequestIntercepted(String loadUrl, boolean isReadingDisabled);

    /**
     * ログインキャンセル時のコールバック
     */
    void onLoginCanceled();

    /**
     * 再認証成功時のコールバック
     */
    void onSuccess();

    /**
     * 権限付与時のオープンIDコールバック
     *
     * @param idToken IDトークン
     * @param accessToken アクセストークン
     * @param refreshToken リフレッシュトークン
     */
    void onTokenReceived(String idToken, String accessToken, String refreshToken);

    /**
     * APIレスポンス時のコールバック
     *
     * @param url URL
     * @param param パラメータ
     */
    void onApiResponse(String url, Map<String, String> param);

    /**
     * ログアウト時のコールバック
     *
     * @param logoutType ログアウトの種類
     */
    void onLogout(LogoutTypeDetail logoutType);

    /**
     * ログイン時のコールバック
     *
     * @param ssoLoginType ログインの種類
     */
    void onSsoLogin(SSOLoginTypeDetail ssoLoginType);

    /**
     * ログアウト完了時のコールバック
     *
     * @param logoutType ログアウトの種類
     */
    void onLogoutFinished(LogoutTypeDetail logoutType);

    /**
     * ログイン完了時のコールバック
     *
     * @param ssoLoginType ログインの種類
     */
    void onSsoLoginFinished(SSOLoginTypeDetail ssoLoginType);

    /**
     * ログイン時のコールバック
     *
     * @param ssoLoginType ログインの種類
     * @param completionUrl 再ログイン時にログイン成功後に自動リダイレクトされるURL
     */
    void onLoginWithUrl(SSOLoginTypeDetail ssoLoginType, String completionUrl);

    /**
     * アカウント切替時のコールバック
     */
    void onSwitchAccountStarted();

    /**
     * アカウント切替エラー時のコールバック
     *
     * @param e 発生したエラー
     */
    void onSwitchAccountError(SwitchAccountError e);

    /**
     * ローディング表示状態の変更
     * @param loading false: ローディングの終了、true: ローディングの開始
     */
    void onLoadingChanged(boolean loading);

    /**
     * アカウント情報のロード完了のコールバック
     * @param columns キーと値の組
     * @param accounts EventGroupのリスト
     */
    void onAccountsLoaded(Map<String, String> columns, List<EventGroup> accounts);

    /**
     * cookieクリアのコールバック
     */
    void onCookieCleared();

    /**
     * Cookie発行に失敗した時のコールバック
     * @param error エラー内容
     */
    void onIssueCookieError(IssueCookieError error);
}
