/*
 * Runs BsTokenClient.requestToken off the main thread and reports the result to a BsTokenListener
 * in onPostExecute. A null or empty token goes to onTokenFailed, which includes any
 * BsTokenClientException (that exception is only logged). Any other token goes to onTokenReceived.
 */
package jp.co.weltalin.yconnect.sso.browsersync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import callback.BsTokenListener;
import app.helpers.Logger;

/**
 * Browsersync用のIDトークンを取得するためのAsyncTask
 */
class BsTokenTask extends AsyncTask<Integer, Void, String> {

    @SuppressLint("StaticFieldLeak") /* 静的リークの可能性あり！ */
    private Context context;

    private String nonce;

    private BsTokenListener listener;

    private static final String TAG = "b";

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     * @param l コールバックリスナー
     */
    BsTokenTask(Context context, String nonce, BsTokenListener l){
        listener = l;
        this.context = context.getApplicationContext();
        this.nonce = nonce;
    }

    @Override
    protected String doInBackground(Integer... params) {
        String token = null;
        try {
            BsTokenClient bsTokenClient = new BsTokenClient(context, nonce);
            bsTokenClient.requestToken();
            token = bsTokenClient.getToken();
        } catch(BsTokenClientException e) {
            Logger.warn(TAG, "Failed to get BsToken. Error Message is " + "\"" + e.getMessage() + "\"");
        }
        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        // 失敗の場合はエラーとする。
        if(TextUtils.isEmpty(token)){
            listener.onTokenFailed();
        }else{
            listener.onTokenReceived(token);
        }
        // Both references are dropped once the result is delivered, so a finished task no longer
        // holds the listener or the context.
        listener = null;
        context = null;
    }
}
