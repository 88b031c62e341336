package app.login;

import android.webkit.SslErrorHandler;

/**
 * SSLエラー発生時の制御ポリシー
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SslErrorPolicy {
    /**
     * SSLエラー発生時のエラーを無視するか否か。
     *
     * @param handler WebViewClient#onReceivedSslError() のハンドラ
     * @return SSLエラーを無視する場合は true
     */
    public static boolean isSslErrorIgnored(SslErrorHandler handler) {
        // Always false, so an SSL error is never ignored; handler is not read.
        return false;
    }
}
