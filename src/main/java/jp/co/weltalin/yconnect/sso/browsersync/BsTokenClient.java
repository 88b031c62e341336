/*
 * Posts the current session's ID token, the caller's nonce and the stored snonce to the
 * browser-sync token endpoint. From a 200 JSON response it keeps the "token" field for getToken().
 * Every failure ends in a BsTokenClientException: missing ID token or snonce, an I/O error, bad
 * JSON, a 4xx carrying error.code, a 5xx, or any other status. BsTokenTask creates a new client
 * per request and reads getToken only after requestToken returns.
 */
package jp.co.weltalin.yconnect.sso.browsersync;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import app.account.SecureAccountStore;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.http.HttpClient;
import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BrowserSyncのトークン発行APIをリクエストする為のクライアントクラス
 */
public class BsTokenClient {

    private Context mContext;

    private int mStatusCode;

    private String mResponseBody;

    private String mToken;

    private String mNonce;

    /**
     * HTTP通信用のクライアント
     */
    private HttpClient mHttpClient;

    /**
     * token取得用のURL
     */
    private String mTokenUrl;


    BsTokenClient(Context context, String nonce) {
        mContext = context.getApplicationContext();
        // -1 means no response has been received yet; getToken stays null until a 200 response
        // parses.
        mStatusCode = -1;
        mResponseBody = null;
        mToken = null;
        mNonce = nonce;
        mHttpClient = new HttpClient();
        mTokenUrl = "https://auth.login.weltalin.co.jp/browsersync/v1/token";
    }

    String getToken() {
        return mToken;
    }

    /*
        トークン取得
     */
    public void requestToken() throws BsTokenClientException {
        HttpParameters parameters = new HttpParameters();
        HttpHeaders headers = new HttpHeaders();

        YJLoginManager ylm = YJLoginManager.getInstance();
        SecureAccountStore _store = SecureAccountStore.getInstance();

        // ID TOKENとSnonceを取得する
        String idToken = ylm.getCurrentSessionId(mContext);
        String snonce = _store.getSnonce(mContext);

        // Both values are checked before any network call, so a logged-out user or a missing
        // snonce fails without sending a request.
        if(TextUtils.isEmpty(idToken)) {
            throw new BsTokenClientException("Id Token is null. Please Login.");
        }
        if(TextUtils.isEmpty(snonce)) {
            throw new BsTokenClientException("Snonce is null.");
        }

        // パラメータを詰める
        parameters.put("id_token", idToken);
        // The same nonce that BrowserSyncActivity later compares with the redirect's nonce
        // parameter.
        parameters.put("nonce", mNonce);
        parameters.put("snonce",  snonce);

        // リクエストを投げる
        try {
            mHttpClient.requestPost(mTokenUrl, parameters, headers);
        } catch (IOException e) {
            // The IOException itself is not kept; only this fixed message reaches the caller.
            throw new BsTokenClientException("Network IO Exception.");
        }

        // StatusCodeを取得する
        mStatusCode = mHttpClient.getStatusCode();
        // Bodyを取得する
        mResponseBody = mHttpClient.getResponseBody();

        // For example, 200 with {"token":"t"} sets mToken to "t"; 404 with {"error":{"code":"x"}}
        // throws a message ending in "x"; 503 throws "Server Error."; 302 throws "Unknown Error.".
        if (mStatusCode == HttpURLConnection.HTTP_OK) {
            //token取り出し
            JSONObject jsonResponse;
            try {
                // Jsonのデコード処理を行う
                jsonResponse = new JSONObject(mResponseBody);
                // getString throws JSONException when "token" is absent, so a 200 without it is
                // also reported as a JSON format error.
                mToken = jsonResponse.getString("token");
            } catch (JSONException e) {
                throw new BsTokenClientException("JSON Format Error.");
            }
        } else {
            // 500系はサーバーエラー
            if (mStatusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new BsTokenClientException("Server Error.");
            } else if (mStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
    // 400エラーが返ってきた場合は、errorの中に原因が乗っているためそれを throw で出力する
                String errorCode;
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(mResponseBody);
                    // error構文を解析する
                    jsonResponse = jsonResponse.getJSONObject("error");
                    // error.codeを取得する
                    errorCode = jsonResponse.getString("code");
                } catch(JSONException e) {
                    throw new BsTokenClientException("Client Error. JSON Format Error.");
                }

                // error.codeを取り出せたらそれを含みつつexception投げる
               throw new BsTokenClientException("Status code error. error code is " + errorCode);
            }
            throw new BsTokenClientException("Unknown Error.");
        }
    }
}
