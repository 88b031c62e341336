/*
 * Shows a promotion HTML page in a WebView and turns the page's JavaScript alerts into actions:
 * "login" opens the login screen and "skip" closes this screen. onCreate reads the optional
 * request code, sends a view log, and sets or clears the light status-bar flag from the
 * customization info. It then loads the HTML through PromotionHtmlLoader and hands it to
 * setupWebView, which must run after htmlData is set. setupWebView also saves the display time.
 * The actionTaken flag, shared with the alert callback, makes sure that only the first login or
 * skip alert has any effect.
 */
package jp.co.weltalin.yconnect.sso;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics2.EventGroup;

import app.security.CookieHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.ult.YConnectUlt;

import app.helpers.Logger;

import app.login.LoginPreferences;

import resources.IdRes;

import resources.LayoutIds;

import util.ActivityOptionUtil;

import util.PromotionHtmlLoader;

import util.UserAgentUtil;

/**
 * プロモーション画面表示用アクティビティ
 */
public class ShowPromotionViewActivity extends AppCompatActivity {
    private static final String TAG = ShowPromotionViewActivity.class.getSimpleName();
    private WebView webView;
    /**
     * Stays null when the launching intent carries no option. A non-null value selects the
     * for-result login intent and is re-applied on each resume.
     */
    private Integer requestCode = null;
    private String htmlData;
    /**
     * Set by the first "login" or "skip" alert, so a repeated alert, such as from a double tap,
     * sends no second log and starts no second login.
     */
    private boolean actionTaken = false;

    private YJLoginManager loginManager;

    /**
     * Finishes right after starting the login screen, so the promotion does not stay on the back
     * stack beneath it.
     */
    private void startLoginActivity() {
        YJLoginManager ym = YJLoginManager.getInstance();
        Intent intent = (this.requestCode == null) ?
                ym.getPromotionLoginIntent(this) : ym.getPromotionLoginIntentForResult(this, this.requestCode);
        startActivity(intent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView () {
        WebViewClient webviewClient = new WebViewClient();

        // If the layout has no such view, the activity finishes before anything else is set up, so
        // no display time is recorded.
        webView = findViewById(IdRes.promotionWebView);
        if (webView == null) {
            Logger.error(TAG, "webView is null");
            finish();
            return;
        }

        // サードパーティクッキーを有効にする
        CookieHelper.setThirdPartyCookies(webView, true);
        // Passing true clears the disk cache as well as memory, so stale promotion assets are not
        // reused.
        webView.clearCache(true);

        // Webview Settingの設定
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webviewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Logger.verbose(TAG, "onJsAlert:" + message);
                // The alert text is the page-to-app command channel; any message other than
                // "login" or "skip" is only logged.
                if (message.equals("login")) {
                    if (!actionTaken) {
                        actionTaken = true;
                        sendPromotionEvent("contents", "login");
                        startLoginActivity();
                    }
                } else if (message.equals("skip")) {
                    if (!actionTaken) {
                        actionTaken = true;
                        sendPromotionEvent("nav", "skip");
                        closePromotion();
                    }
                }
                // Confirming and returning true marks the alert as handled, so no dialog is shown
                // and the page's script continues.
                result.confirm();
                return true;
            }
        });
        webView.getSettings().setUserAgentString(UserAgentUtil.getUserAgent(this));
        // WebView timers are process-wide, so this restarts them in case another WebView paused
        // them.
        webView.resumeTimers();
        webView.getSettings().setJavaScriptEnabled(true);
        // The asset base URL lets relative references in the HTML resolve to files bundled in the
        // app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", this.htmlData, "text/html", "utf-8", null);

        // promotion表示時刻の保存
        LoginPreferences preferences = new LoginPreferences(this.getApplicationContext());
        // Stored as decimal epoch milliseconds.
        String currentTime = String.valueOf(System.currentTimeMillis());
        Logger.verbose(TAG, "currentTime : " + currentTime);
        preferences.setPromotionDisplayTime(currentTime);
    }

    private void closePromotion() {
        this.finish();
    }

    /**
     * Sends a click log for the link identified by group and action, at position "0". Nothing is
     * sent when the manager has no notification object.
     */
    private void sendPromotionEvent(String group, String action) {
        if (loginManager.getNotification() == null) {
            return;
        }

        loginManager.getNotification().sendClickLog(group, action, "0");
    }

    /**
     * Declares the two links the page can report, nav/skip and contents/login, both at position
     * "0". These match the click logs sent by sendPromotionEvent.
     */
    private void requestPromotion() {
        if (loginManager.getNotification() == null) {
            return;
        }

        HashMap<String, String> config = YConnectUlt.buildCommonParams("promotion", YJLoginManager.hasValidToken(this));
        List<EventGroup> eventGroups = new ArrayList<>();
        EventGroup navGroup = new EventGroup("nav");
        navGroup.add("skip", "0");
        eventGroups.add(navGroup);
        EventGroup contentsGroup = new EventGroup("contents");
        contentsGroup.add("login", "0");
        eventGroups.add(contentsGroup);
        loginManager.getNotification().sendViewLog(config, eventGroups);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.promotionView);

        requestCode = ActivityOptionUtil.getOption(getIntent());

        loginManager = YJLoginManager.getInstance();
        requestPromotion();
        Logger.info(TAG, "Request promotion login.");

        Bundle bundle = getIntent().getExtras();

        // カスタマイズ設定がない場合表示は変更しない
        CustomizeViewInfo customizeViewInfo = (CustomizeViewInfo)bundle.getSerializable("customViewInfo");
        if(customizeViewInfo == null) {
            customizeViewInfo = new CustomizeViewInfo();
            Logger.info(TAG, "Uncustomized view.");
        }

        // ステータスバーのライト表示フラグ (0x2000) を設定する
        int uiOption = getWindow().getDecorView().getSystemUiVisibility();
        // Only the light status-bar bit changes: it is set when the logo is shown and cleared
        // otherwise, and the other visibility bits are kept.
        if(customizeViewInfo.isShowLogo()) {
            uiOption |= 8192;
        } else {
            uiOption &= ~8192;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOption);

        // IOExceptionでパネルを表示させない
        try {
            // If loading fails, the activity finishes before the WebView is set up, so webView
            // stays null.
            htmlData = PromotionHtmlLoader.load(getApplicationContext(), bundle);
            setupWebView();
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.requestCode != null) {
            ActivityOptionUtil.applyOption(this, requestCode);
        }
        // webView is null when setup failed or the HTML could not be loaded.
        if (this.webView != null) {
            this.webView.resumeTimers();
        }
    }
}
