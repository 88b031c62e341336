/*
 * Declares the two ways an authorization flow reports back: a parsed AuthorizationResult on
 * success, or an error string, which the flows here may pass as null, on failure.
 */
package app.login2;

import java.util.EventListener;

import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

public interface LoginCallback extends EventListener {
    /**
     * 認証成功時コールバック
     *
     * @param authorizationResult 認証結果
     */
    void onAuthorizationSuccess(AuthorizationResult authorizationResult);

    /**
     * 認証失敗時コールバック
     *
     * @param error エラー種別
     */
    void onAuthorizationError(String error);
}
