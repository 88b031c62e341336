/*
 * Shows a one-tap login confirmation page built from data shared by another app. onCreate reads
 * the launch option and posts message 1 to the ProgressHandler. onPostCreate requests shared data;
 * onSharedDataReceived posts message 2, parses the token, loads a raw HTML template, fills its
 * placeholders and shows it in a JavaScript-enabled WebView. The page sends alert() messages that
 * onJsAlert maps to actions: log in with the shared token, choose another account, delete the
 * stored ID, toggle settings, or close. Each launch passes on the request code and finishes this
 * activity.
 */
package jp.co.weltalin.yconnect.sso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.helpers.Logger;
import app.helpers.SessionManager;
import app.helpers.StringUtils;
import app.login.ProgressHandler;
import app.login3.LoginCallback;
import resources.IdRes;
import resources.LayoutIds;
import resources.RawIds;
import resources.StringIds;
import app.security.CookieHelper;
import sharedata.AccountDeleteChecker;
import sharedata.ConfirmCallback;
import sharedata.SharedDataCallback;
import sharedata.SharedDataFetcher;
import url.IntentHelper;
import util.ActivityOptionUtil;
import util.UserAgentUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sdk.SharedData;

/**
 * OneTapログイン(以下OTL)の確認画面を表示する
 */
public class OneTapLoginViewActivity
        extends AppCompatActivity
        implements SharedDataCallback {

    private static final String TAG = "OneTapLoginViewActivity";

    /**
     * Set by the first "login" or "change" alert so that repeated taps start only one follow-up
     * activity; the other alerts do not check it.
     */
    private boolean loginStarted = false;
    /**
     * Receives message 1 at creation and message 2 when shared data arrives; it is attached to
     * this activity from onResume until onDestroy and paused in onPause.
     */
    private final ProgressHandler sessionMonitor = new ProgressHandler();

    /**
     * The template text, read in onSharedDataReceived and then rewritten one placeholder at a time
     * in loadLoginPage.
     */
    private String html;
    private WebView webView;
    private YJLoginManager loginManager;
    /**
     * Option read from the launch intent; when it is non-null, it is passed as the request code to
     * every launched activity and reapplied in onResume.
     */
    private Integer extraId = null;

    private void launchAppLogin() {
        // The intent comes from loginManager, which is set only in onSharedDataReceived, before
        // the page that can trigger this call exists.
        Intent intent = loginManager.getSelectAccountIntent(this);

        if (extraId != null) {
            IntentHelper.putRequestCode(intent, extraId);
        }

        startActivity(intent);
        finish();
    }

    private String getStringResource(int resId) {
        // Each string resource is converted to a Base64 data URI and inserted straight into the
        // HTML template.
        return StringUtils.toBase64DataUri(getApplicationContext(), resId);
    }

    private void notifyDataLoaded() {
        sessionMonitor.sendMessage(sessionMonitor.obtainMessage(2));
    }

    /**
     * OTLの実行
     */
    private void launchOneTapLogin() {
        // OneTapLoginActivity is launched without token extras, so it goes directly to its
        // interactive fallback login.
        Intent intent = new Intent(OneTapLoginViewActivity.this, OneTapLoginActivity.class);

        if (extraId != null) {
            IntentHelper.putRequestCode(intent, extraId);
        }

        startActivity(intent);
        finish();
    }

    private void launchOneTapWithToken(String token, String snonce) {
        // The shared data's refresh token travels as snonce, which OneTapLoginActivity uses as the
        // app ID.
        Intent intent = new Intent(OneTapLoginViewActivity.this, OneTapLoginActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("snonce", snonce);

        if (extraId != null) {
            IntentHelper.putRequestCode(intent, extraId);
        }

        startActivity(intent);
        finish();
    }

    private void notifyLoadStarted() {
        sessionMonitor.sendMessage(sessionMonitor.obtainMessage(1));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadLoginPage(final String userId, final String yid, final String token, final String snonce) {
        // Only yid is HTML-escaped and replaced literally; the other placeholders use replaceAll,
        // which reads $ and backslash in the replacement text by regex rules.
        html = html.replace("%yid", TextUtils.htmlEncode(yid));
        html = html.replaceAll("%css", StringUtils.readToString(getResources().openRawResource(RawIds.CSS)));
        html = html.replaceAll("%appsso_y129", getStringResource(StringIds.Y129));
        html = html.replaceAll("%appsso_logo", getStringResource(StringIds.LOGO));
        // Longer placeholders are replaced before their prefixes. For example, %appsso_proceed_on
        // comes before %appsso_proceed; in the reverse order, the shorter pattern would match the
        // start of "%appsso_proceed_on" and leave a stray "_on" after the inserted URI.
        html = html.replaceAll("%appsso_proceed_on", getStringResource(StringIds.PROCEED_ON));
        html = html.replaceAll("%appsso_proceed", getStringResource(StringIds.PROCEED));
        html = html.replaceAll("%appsso_switch_on", getStringResource(StringIds.SWITCH_ON));
        html = html.replaceAll("%appsso_switch", getStringResource(StringIds.SWITCH));
        html = html.replaceAll("%appsso_delete_on", getStringResource(StringIds.DELETE_ON));
        html = html.replaceAll("%appsso_delete", getStringResource(StringIds.DELETE));
        html = html.replaceAll("%appsso_setting_on", getStringResource(StringIds.SETTING_ON));
        html = html.replaceAll("%appsso_setting", getStringResource(StringIds.SETTING));

        WebViewClient webClient = new WebViewClient();

        webView = (WebView) findViewById(IdRes.WEB_VIEW);

        // If the layout has no WebView, the activity closes and the page is never shown.
        if (webView == null) {
            Logger.error(TAG, "webView is null");
            finish();
            return;
        }

        // Third-party cookies are enabled and the cache cleared before anything loads.
        CookieHelper.setThirdPartyCookies(webView, true);
        webView.clearCache(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.verbose(TAG, "onJsAlert:" + message);
                // Each alert message is an action name from the page; unknown messages do nothing
                // but are still confirmed.
                switch (message) {
                    case "login":
                        // 共有されたトークンでOTLを行う
                        if (!loginStarted) {
                            loginStarted = true;
                            launchOneTapWithToken(token, snonce);
                        }
                        break;
                    case "change":
                        // 他のアカウントでログインする
                        if (!loginStarted) {
                            loginStarted = true;
                            launchAppLogin();
                        }
                        break;
                    case "delete":
                        // Idを削除しますか
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(OneTapLoginViewActivity.this);
                        // Deletion needs two confirmations: this dialog, then
                        // AccountDeleteChecker; the ID is logged out only after the checker
                        // confirms.
                        builder.setTitle("確認");
                        builder.setMessage("端末に保存されているログイン情報が削除されます。\n" +
                                "Yahoo! JAPAN提供アプリでログインする際に再度ID" +
                                "および" +
                                "パスワードの入力が求められます。");
                        builder.setPositiveButton("削除する", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AccountDeleteChecker deleteChecker = new AccountDeleteChecker(getApplicationContext());

                                deleteChecker.checkBeforeDelete(new ConfirmCallback() {
                                    @Override
                                    public void onConfirmed() {
                                        Context context = getApplicationContext();
                                        // Whether logout succeeds or fails, one-tap login is
                                        // relaunched without a token.
                                        loginManager.logoutYid(context, userId, new LoginCallback() {
                                            @Override
                                            public void onLoginSucceeded() {
                                                launchOneTapLogin();
                                            }

                                            @Override
                                            public void onLoginFailed() {
                                                launchOneTapLogin();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // Cancel only dismisses the dialog.
                        builder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setCancelable(true);
                        AlertDialog deleteOtlAction = builder.create();
                        deleteOtlAction.show();
                        break;
                    case "true":
                        // 設定の表示を切り替える
                        webView.loadUrl("javascript:tglSetting()");
                        break;
                    case "false":
                        finish();
                        break;
                    default:
                        break;
                }
                // Each alert is confirmed and true is returned, so the WebView shows no dialog of
                // its own.
                result.confirm();
                return true;
            }
        });

        webView.getSettings().setUserAgentString(UserAgentUtil.getUserAgent(this));
        // JavaScript must be on for the page's alert messages to reach onJsAlert.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.resumeTimers();
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    @Override
    public void onSharedDataReceived(SharedData data) {
        // Message 2 is posted before any check, so it is sent whether or not the page is shown.
        notifyDataLoaded();
        // If there is no data or the token is empty, the page is skipped and one-tap login starts
        // without a token.
        if (data == null || TextUtils.isEmpty(data.getToken())) {
            launchOneTapLogin();
            return;
        }

        final String token = data.getToken();
        final String snonce = data.getRefreshToken();
        // SessionManager parses both the user ID and the yid from the same token; a null user ID
        // also leads to one-tap login.
        final String userId = SessionManager.parseTokenSecondary(data.getToken());
        final String yid = SessionManager.parseTokenPrimary(data.getToken());

        if (userId == null) {
            launchOneTapLogin();
            return;
        } else {
            Logger.verbose(TAG, "UserId is " + userId);
        }

        loginManager = YJLoginManager.getInstance();
        // The layout is set only on this path, so the WebView exists only once the shared data has
        // passed the checks above.
        setContentView(LayoutIds.LOGIN_VIEW);
        InputStream is = getResources().openRawResource(RawIds.LOGIN_HTML);
        String line;
        StringBuilder builder = new StringBuilder();
        // Each line is appended with \n, so CRLF line endings in the template become LF and the
        // text ends with a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            html = builder.toString();
            is.close();
            reader.close();
            loadLoginPage(userId, yid, token, snonce);
        } catch (IOException ex) {
            Logger.error(TAG, "error=" + ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so that onResume and each launch helper can use it.
        extraId = ActivityOptionUtil.getOption(getIntent());
        notifyLoadStarted();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessionMonitor.attachActivity(null);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView != null && !webView.canGoBack()) {
                // The back key is intercepted only when the page has no history: the page alerts
                // the value of isSet, so "true" toggles settings and "false" reaches finish() in
                // onJsAlert. Returning false does not pass the key to the default handling.
                webView.loadUrl("javascript:alert(isSet)");
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionMonitor.pause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SharedDataFetcher sharedDataFetcher = new SharedDataFetcher(getApplicationContext());
        // The request is made after onCreate has read the launch option, and results arrive in
        // onSharedDataReceived.
        sharedDataFetcher.requestSharedData(this, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (extraId != null) {
            // The launch option is reapplied on every resume.
            ActivityOptionUtil.applyOption(this, extraId);
        }

        if (webView != null) {
            webView.resumeTimers();
        }

        // The handler is attached on each resume and detached in onDestroy.
        sessionMonitor.attachActivity(this);
        sessionMonitor.resume();
    }
}
