/*
 * Checked login error that keeps a separate error code, readable through getErrorCode, next to the
 * message passed to Exception.
 */
package jp.co.weltalin.yconnect.sso;

/**
 * YJLoginException<P>
 * ログインエラー情報を保持するクラス
 */
public class YJLoginException extends Exception {
    private String errorCode;
    private String errorMessage;

    public YJLoginException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
