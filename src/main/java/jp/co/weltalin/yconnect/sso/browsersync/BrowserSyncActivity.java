/*
 * Runs the browser-login sync flow. onCreate first checks that Custom Tabs can be used and that
 * the user is logged in, then shows the yes/cancel dialog. On "yes", BsTokenTask exchanges a fresh
 * nonce for a token, and that token is built into a login URI opened in Chrome Custom Tabs. The
 * browser redirects back to the app's custom scheme, which arrives through onNewIntent and is
 * handled in onResume: the returned nonce must match the stored one, and the numeric result code
 * chooses success or failure. The nonce, scheme and Chrome-launched flag survive rotation through
 * the saved instance state.
 */
package jp.co.weltalin.yconnect.sso.browsersync;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.SecureAccountStore;
import app.analytics2.AnalyticsTracker;
import callback.BsTokenListener;
import app.customtabs2.ChromeCustomTabs;
import app.customtabs2.WarmUpListener;
import app.helpers.Logger;
import app.login.ProgressHandler;
import app.prefs.ServerUrl;
import app.security.RandomTokenGenerator;
import app.session.UpdateFlagHolder;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

import token.TokenInfo;

/**
 * Implements both callback interfaces, so BsTokenTask and the dialog fragment call back into this
 * activity directly.
 */
public class BrowserSyncActivity extends AppCompatActivity implements BsTokenListener, BrowserSyncDialogFragment.BrowserSyncDialogListener {

    /**
     * ログ用タグ
     */
    final static String LOG_TAG = BrowserSyncActivity.class.getSimpleName();

    /**
     * ブラウザーでログインさせるかどうかのダイアログを管理するタグ。
     */
    private final static String DIALOG_TAG = "jp.co.weltalin.yconnect.sso.browsersync.dialog";

    /**
     * 画面遷移ロガー
     */
    private AnalyticsTracker tracker = null;

    /**
     * BrowserLoginSyncのnonce
     */
    private String nonce = null;

    /**
     * Browser Sync をサポートしているアプリのユーザー定義のカスタムUriScheme。
     */
    private String uriScheme;

    /**
     * 処理完了済みかの判定に使用するフラグ。
     * 結果通知・finish()を繰り返し実施しないようにするためのフラグ
     */
    boolean finished = false;

    /**
     * 処理中に表示するプログレス
     */
    private ProgressHandler progressHandler;

    /**
     * アプリ間（Chrome）で認証できた判定用
     */
    private boolean chromeLaunched = false;

    /**
     * 処理中ダイアログを消す
     */
    private void dismissProgress(){
        // progressHandler is created only in showProgress, so this relies on onPositiveClick
        // having already called showProgress; the token callbacks that call it only follow that
        // path.
        progressHandler.sendMessage(progressHandler.obtainMessage(2));
    }

    /**
     * BrowserSyncのChrome用Uri作成。
     * @param idtoken 　BrowserSync用のトークン
     * @param urischeme　アプリ側で設定しているカスタムURLスキーマ名
     * @return カスタムURLスキーマ名にリダイレクトするためのChrome用Custom Tabs URL
     */
    private static Uri buildLoginUri(String idtoken, String urischeme) {
        YJLoginManager ylm = YJLoginManager.getInstance();
        // The fixed address goes through ServerUrl.rewrite, and only its scheme, authority and
        // path are kept; any query on the rewritten address is dropped, and the parameters below
        // are appended fresh.
        String v2SloginUrl = "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/slogin";
        // スキーム
        Uri.Builder builder = new Uri.Builder();
        Uri baseUri = Uri.parse(ServerUrl.rewrite(v2SloginUrl));
        builder.scheme(baseUri.getScheme());
        builder.encodedAuthority(baseUri.getEncodedAuthority());
        builder.path(baseUri.getPath());
        builder.appendQueryParameter("token", idtoken);
        builder.appendQueryParameter("login_type", "browsersync");
        // redirect_uri is the app's own custom scheme, so the browser returns to this activity,
        // where onResume reads the nonce and code parameters.
        builder.appendQueryParameter("redirect_uri", urischeme);
        builder.appendQueryParameter("client_id", ylm.getClientId());
        builder.appendQueryParameter("login_type_detail", SSOLoginTypeDetail.BROWSER_LOGIN_SYNC.getValue());
        builder.appendQueryParameter("sdk", YJLoginManager.getVersion() + "a");

        // トークンを含むクエリはログに出さない
        Logger.verbose(LOG_TAG, baseUri.toString());
        return builder.build();
    }

    /**
     * onActivityResultを使わずに自身の終了。
     */
    private void finishWithResult(int returnStatusCode) {
        // Once a result has been reported, later calls return here without showing another toast
        // or notifying again.
        if(finished){
            return;
        }
        YJLoginManager ylm = YJLoginManager.getInstance();

        // Only -1 and -999 show a toast. Only -3 tells the notification the user cancelled (true);
        // -1, -999 and -2 report false. Any other code notifies nothing and just finishes.
        switch (returnStatusCode) {
            case -1: // ログイン失敗の場合
                Toast.makeText(getApplicationContext(), "ブラウザーのログインに失敗しました",
                        Toast.LENGTH_SHORT).show();

                if (ylm.getNotification() != null) {
                    ylm.getNotification().onBrowserSyncFailure(false);
                }

                break;
            case -999: // nonceが一致しない場合
                Toast.makeText(getApplicationContext(), "不正な操作が行われました",
                        Toast.LENGTH_SHORT).show();

                if (ylm.getNotification() != null) {
                    ylm.getNotification().onBrowserSyncFailure(false);
                }

                break;
            case -3: // ログインをキャンセルした場合

                if (ylm.getNotification() != null) {
                    ylm.getNotification().onBrowserSyncFailure(true);
                }

                break;
            case -2: // 処理を開始できない場合

                if (ylm.getNotification() != null) {
                    ylm.getNotification().onBrowserSyncFailure(false);
                }

        }

        // Set before finish() so that lifecycle callbacks still running, such as onResume, do not
        // report a second result.
        finished = true;

        // アクティビティを終了する
        finish();
    }

    /**
     * Reports success to the notification before looking at the code, so every code in 12000–12999
     * counts as success. Only the toast text depends on the exact code, and this path calls
     * finish() without going through finishWithResult.
     */
    private void handleSloginResult(int code){
        YJLoginManager ylm = YJLoginManager.getInstance();
        if (ylm.getNotification() != null) {
            ylm.getNotification().onBrowserSyncSuccess();
        }

        // The message stays empty when code 12000 finds no stored ID token, or for an unlisted
        // code such as 12500; in both cases no toast is shown.
        String message = "";
        switch (code) {
            case 12000:
                SecureAccountStore store = SecureAccountStore.getInstance();
                TokenInfo tokenInfo = store.getIdToken(getApplicationContext());
                if (tokenInfo != null) {
                    message = tokenInfo.getYid() + "でブラウザーにログインしました";
                }
                break;
            case 12001:
            case 12002:
                // 同じ内容のくり返し
                message = "すでにブラウザーでログイン中です";
                break;
            default:
                // すべてのケース以外が来るはずがない
                Logger.warn(LOG_TAG, "Unknown result success code.");
                break;
        }

        if(!TextUtils.isEmpty(message)) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    private void showProgress(){
        // The handler is created lazily and reused, and onResume re-attaches it after a rotation.
        if(progressHandler == null){
            progressHandler = new ProgressHandler();
            progressHandler.attachActivity(this);
        }
        progressHandler.sendMessage(progressHandler.obtainMessage(1, "通信中..."));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tracker = new AnalyticsTracker(this, YJLoginManager.getInstance().getClientId());

        // Both early exits report -2 before any dialog is added, so the user never sees the prompt
        // when Custom Tabs or a login is missing.
        if (!ChromeCustomTabs.canUseCustomTabsWithOverride(getApplicationContext(), UpdateFlagHolder.getInstance().isUpdated())) {
            Logger
                    .info(LOG_TAG, "Unable to use ChromeCustomTabs.");
            finishWithResult(-2);
            return;
        }

        if (!YJLoginManager.isLoggedIn(getApplicationContext())) {
            Logger.info(LOG_TAG,
                    "Please login before calling this method.");
            finishWithResult(-2);
            return;
        }

        // まず、画面回転かそうでないかチェックする
        if (savedInstanceState != null) {
            // 画面回転だ
            this.uriScheme = savedInstanceState.getString("uri");
            // The saved nonce is restored rather than regenerated, so the value already sent to
            // the token API still matches the one the redirect will carry.
            this.nonce = savedInstanceState.getString("bs_nonce");
            chromeLaunched = savedInstanceState.getBoolean("chrome_launch_flag");
        } else {
            // 通常処理
            // Intnetからアプリ固有のカスタムUriSchemeを取得する
            Intent intent = getIntent();
            this.uriScheme = intent.getStringExtra("browsersync_urischeme");
            // A new nonce is made for each fresh start. It goes to BsTokenTask and is later
            // compared with the redirect's nonce parameter in onResume. The view event is tracked
            // only here, so a rotation does not count it twice.
            this.nonce = new RandomTokenGenerator().createToken();
            tracker.trackEvent("browsersync", "view");
        }

        // Dialog表示
        String uri = getIntent().getDataString();
        // uri がnull の場合はダイアログを表示する
        if(TextUtils.isEmpty(uri)) {
            // The dialog is shown only when the intent carries no data, that is, when this is not
            // a redirect. Without a scheme the browser would have nowhere to return, so the flow
            // stops with -2.
            if (TextUtils.isEmpty(this.uriScheme)) {
                Logger.warn(LOG_TAG, "Custom Uri Scheme is not set");
                finishWithResult(-2);
                return;
            }

            FragmentManager manager = getSupportFragmentManager();
            // dialogが表示されているかチェック
            Fragment prev = manager.findFragmentByTag(DIALOG_TAG);
            // After a rotation the fragment manager restores the old dialog under the same tag; it
            // is dismissed if still showing so that two prompts are not stacked.
            if (prev instanceof DialogFragment) {
                DialogFragment frg = (DialogFragment) prev;
                // ダイアログ表示の前に古いダイアログをDismissする
                Dialog alertDia = frg.getDialog();
                // ダイアログが表示されていたらdismiss、そうでなければ無視
                if (alertDia != null && alertDia.isShowing()) {
                    frg.dismissAllowingStateLoss();
                }
            }

            // yesnoのダイアログを表示
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            BrowserSyncDialogFragment browserSyncDialogFragment = BrowserSyncDialogFragment.newInstance();
            ft.add(browserSyncDialogFragment, DIALOG_TAG);

            // Allowing state loss lets the commit go through even if the state has already been
            // saved, at the cost that the dialog may be lost then.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (progressHandler != null){
            // Detaching stops the handler from referring to a destroyed activity; onResume
            // attaches the new instance.
            progressHandler.attachActivity(null);
        }
    }

    /**
     * 受け取ったIntentはonResumeで処理する。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the intent lets the following onResume read the redirect's data through
        // getIntent().
        this.setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(progressHandler != null) {
            progressHandler.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(progressHandler != null) {
            progressHandler.attachActivity(this);
            progressHandler.resume();
        }

        // ブラウザログインリダイレクト対応

        String dataString = getIntent().getDataString();

        if(!TextUtils.isEmpty(dataString)) {

            Uri uri = Uri.parse(dataString);

            String call_nonce = uri.getQueryParameter("nonce");

            // A missing nonce, or any value that differs from the one stored for this flow, is
            // treated as tampering and reported as -999.
            if(TextUtils.isEmpty(call_nonce) || !call_nonce.equals(nonce)) {
                finishWithResult(-999);
                return;
            }

            int code;
            try {
                // Integer.parseInt also throws NumberFormatException on null, so a missing code
                // parameter is reported as -1 as well.
                code = Integer.parseInt(uri.getQueryParameter("code"));
            } catch (NumberFormatException e) {
                Logger.verbose(LOG_TAG, "Redirect Uri's code is invalid.");
                finishWithResult(-1);
                return;
            }

            // Code ranges are 14000–14999 for system errors, 13000–13999 for client errors and
            // 12000–12999 for success. Anything else, for example 11000 or 15000, falls through to
            // -1.
            if(code >= 14000 && code < 15000){
                Logger.verbose(LOG_TAG, "Redirect Uri's code is system error:" + code);
                finishWithResult(-1);
                return;
            }
            if(code >= 13000 && code < 14000) {
                Logger.verbose(LOG_TAG, "Redirect Uri's code is client error:" + code);
                finishWithResult(-1);
                return;
            }

            if(code >= 12000 && code < 13000){
                Logger.verbose(LOG_TAG, "Slogin Redirect Uri's code is success:" + code);
                handleSloginResult(code);
                return;
            }
            Logger.verbose(LOG_TAG, "Unknown SLogin result code. code is " + code);
            finishWithResult(-1);
        }

        // The flag is set just before the Custom Tab opens. Resuming afterwards without redirect
        // data means the user came back without finishing, so it counts as a cancel (-3). Redirect
        // handling always returns before reaching this point.
        if(chromeLaunched){
            // Cleared first so that another resume cannot repeat the cancel.
            this.chromeLaunched = false;
            finishWithResult(-3);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate. Losing the nonce would make the
        // redirect check fail with -999.
        outState.putString("uri", this.uriScheme);
        outState.putBoolean("chrome_launch_flag", chromeLaunched);
        outState.putString("bs_nonce", nonce);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPositiveClick(BrowserSyncDialogFragment dialogFragment) {
        tracker.trackEvent("browsersync", "yes");
        dialogFragment.dismissAllowingStateLoss();

        // Progress is shown before the task starts because the task's callbacks dismiss it. The
        // task posts onTokenReceived or onTokenFailed back on the main thread.
        showProgress();
        // YConnectAPIを呼び出してTokenを取得する。
        BsTokenTask task = new BsTokenTask(getApplicationContext(), nonce, this);
        task.execute();
    }

    @Override
    public void onTokenFailed() {
        dismissProgress();
        finishWithResult(-1);
    }

    @Override
    public void onTokenReceived(String idToken) {
        // IDTokenをバインドするURLをビルドする。
        final Uri buildLoginUri = buildLoginUri(idToken, uriScheme);
        dismissProgress();
        ChromeCustomTabs.getInstance().warmUp(this.getApplicationContext(), buildLoginUri, new WarmUpListener() {
            @Override
            public void onWarmUpSucceeded() {
                final String packageName = ChromeCustomTabs.findChromePackage(getApplicationContext());
                Logger.verbose(LOG_TAG, "Succeed to WarmUp BrowserLoginSync.");
                // Set just before launching so that the next onResume without redirect data is
                // read as a cancel.
                chromeLaunched = true;
                ChromeCustomTabs.getInstance().launchUrl(BrowserSyncActivity.this, packageName, buildLoginUri);
            }

            @Override
            public void onWarmUpFailed() {
                Logger.info(LOG_TAG, "Failed to WarmUp BrowserLoginSync.");
                // Android8以上ではWarmUpに失敗してもChromeを起動する
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final String packageName = ChromeCustomTabs.findChromePackage(getApplicationContext());
                    chromeLaunched = true;
                    ChromeCustomTabs.getInstance().launchUrl(BrowserSyncActivity.this, packageName, buildLoginUri);
                } else {
                    finishWithResult(-1);
                }
            }
        });
    }

    @Override
    public void onCancelButton(BrowserSyncDialogFragment dialogFragment) {
        // The cancel button, the back key and any other dismissal all end as -3, which tells the
        // notification the user cancelled.
        tracker.trackEvent("browsersync", "cancel");
        dialogFragment.dismissAllowingStateLoss();
        finishWithResult(-3);
    }

    @Override
    public void onDialogCancelled(BrowserSyncDialogFragment dialogFragment) {
        tracker.trackEvent("browsersync", "cancel");
        dialogFragment.dismissAllowingStateLoss();
        finishWithResult(-3);
    }
}
