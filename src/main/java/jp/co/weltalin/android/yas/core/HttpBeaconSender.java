/*
 * POSTs a UTF-8 body with the given headers to a URL and returns the HTTP status code, logging the
 * request and its outcome through CoreLog. send returns 0 when no status was read, for example
 * when the host is unknown, SSL fails or the connection times out. The static helpers let callers
 * classify a code as 2xx or 4xx. readResponseCode is the single point where the status is read.
 */
package jp.co.weltalin.android.yas.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;

class HttpBeaconSender {

    /*
     * HTTPステータスコードが成功を表すかどうかを返す。
     * @param statusCode HTTPステータスコード
     * @return 成功の場合はtrue. 成功以外はfalse.
     */
    static boolean isSuccess(int statusCode) {
        // The range is inclusive, so 200 and 299 count as success and 300 does not.
        return (200 <= statusCode && statusCode <= 299) ? true: false;
    }

    /*
     * HTTPステータスコードが4xx(リクエストエラー)を表すかどうかを返す。
     * @param statusCode HTTPステータスコード
     * @return 4xxの場合はtrue. それ以外はfalse.
     */
    static boolean isClientError(int statusCode) {
        return (400 <= statusCode && statusCode <= 499) ? true: false;
    }

    /**
     * POSTリクエストを実行します。
     * @param url リクエストURL
     * @param headers リクエストヘッダ
     * @param body リクエストボディ
     * @return HTTPステータスコード.
     */
    int send(String url, Map<String, String> headers, String body) {
        // Stays 0 unless readResponseCode returns, so 0 means the request never got a status.
        int statusCode = 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(app.prefs.ServerUrl.rewrite(url)).openConnection();
            conn.setDoOutput(true);
            // Fixed-length mode needs the exact byte count that is written later. Both use UTF-8
            // bytes, so a body with multibyte characters is sized in bytes, not chars. A null body
            // or headers map throws NullPointerException, which none of the catches handles; the
            // finally block still disconnects.
            conn.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
            // Connecting and reading are each limited to 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // The URL logged here is the one passed in, before rewriting.
            CoreLog.debug("送信先url: " + url);

            // ヘッダの設定（ログにはヘッダの値を出力しない）
            StringBuilder headersLog = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                // Entries with a null key are neither sent nor logged.
                conn.setRequestProperty(entry.getKey(), entry.getValue());
                headersLog.append("[").append(entry.getKey()).append("] ")
                        .append("***").append("\n");
            }

            CoreLog.debug("リクエストヘッダー: " + headersLog);
            CoreLog.debug("リクエストボディ: " + body);

            // ボディの設定
            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(body.getBytes("UTF-8"));
            os.close();

            // リクエストの実行
            statusCode = readResponseCode(conn);
            // Only 202 is logged as success. Otherwise 500 and up logs a server error, 400 to 499
            // a bad request, and anything else, such as 200 or 302, the generic failure message.
            if (statusCode == 202) {
                CoreLog.debug("リクエストに成功しました。");
            } else {
                String errorMessage = "リクエストに失敗しました。";
                if (500 <= statusCode) {
                    errorMessage = "サーバーでエラーが発生しました。";
                } else if (400 <= statusCode) {
                    errorMessage = "リクエストが不正です。";
                }
                CoreLog.error(errorMessage);
            }
            CoreLog.debug("ステータスコード: " + statusCode);

            // レスポンスのストリームをクローズする
            InputStream in = new BufferedInputStream(conn.getInputStream());
            // Opening the input stream can throw for an error status. statusCode is already set by
            // then, so the catches below still let it be returned.
            try {
                in.close();
            } catch (IOException ioe) {
                // クローズに失敗しても何もしない
            }
        } catch (FileNotFoundException fe) {
            // Closing the error stream releases the failed response; nothing is logged on this
            // path.
            if (conn != null) {
                InputStream es = conn.getErrorStream();
                if (es != null) {
                    try {
                        es.close();
                    } catch (IOException ioe) {
                        // クローズに失敗しても何もしない
                    }
                }
            }
        } catch (UnknownHostException ue) {
            CoreLog.error("データ送信に失敗しました。存在しないサーバーを指定しています。");
            CoreLog.printStackTrace(ue);
        } catch (UnsupportedEncodingException uee) {
            CoreLog.error("データ送信に失敗しました。サポートしていないエンコーディングが指定されています。");
            CoreLog.printStackTrace(uee);
        } catch (SSLException se) {
            CoreLog.error("データ送信に失敗しました。SSL証明書が不正です。");
            CoreLog.printStackTrace(se);
        } catch (SocketTimeoutException se) {
            CoreLog.error("データ送信に失敗しました。タイムアウトが発生しました。");
            CoreLog.printStackTrace(se);
        } catch (IOException e) {
            // This catch must stay after the ones above, since each of those types is an
            // IOException.
            CoreLog.error("Kirby Beaconへのデータ送信に失敗しました。");
            CoreLog.printStackTrace(e);
        } finally {
            if (conn != null) {
                // Disconnect runs on every path, including exceptions not caught here.
                conn.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * レスポンスのステータスコードを取得します。
     * @param connection HttpURLConnection
     * @return HTTPステータスコード
     * @throws IOException
     */
    int readResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

}
