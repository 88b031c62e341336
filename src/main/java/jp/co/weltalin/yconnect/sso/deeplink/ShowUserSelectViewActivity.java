/*
 * Shows the account selection page and returns the user's choice to the caller. onCreate builds
 * the HTML from the intent extras with SelectHtmlBuilder and loads it into a WebView with
 * JavaScript enabled. The page reports its choice through JavaScript alerts "login_src" or
 * "login_dst". The first such alert finishes with RESULT_OK and a bundle holding "id" and the
 * chosen yid. If the HTML cannot be built, the activity returns RESULT_CANCELED with an empty
 * bundle.
 */
package jp.co.weltalin.yconnect.sso.deeplink;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.helpers.Logger;
import resources.IdRes;
import resources.LayoutIds;
import app.security.CookieHelper;
import util.SelectHtmlBuilder;
import util.ActivityOptionUtil;
import util.UserAgentUtil;

import java.io.IOException;

import jp.co.weltalin.yconnect.sso.CustomizeViewInfo;

public class ShowUserSelectViewActivity extends AppCompatActivity {
    private static final String TAG = "ShowUserSelectViewActivity";

    @Nullable
    private Integer sourceId = null;
    /**
     * Set by the first selection alert, so a repeated or second alert cannot finish the activity
     * twice.
     */
    private boolean loginHandled = false;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sourceId = ActivityOptionUtil.getOption(getIntent());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutIds.showUserSelectView);

        Bundle extras = this.getIntent().getExtras();
        // With no view info given, a default CustomizeViewInfo is used.
        CustomizeViewInfo info = (CustomizeViewInfo) extras.getSerializable("customViewInfo");
        if (info == null) {
            info = new CustomizeViewInfo();
            Logger.info(TAG, "Uncustomized view.");
        }

        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // The light status bar flag is set with OR when the logo is shown and cleared with AND NOT
        // otherwise; other visibility flags keep their values.
        newUiOptions = info.isShowLogo() ? newUiOptions | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : newUiOptions & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        try {
            String selectHtml = SelectHtmlBuilder.build(getApplicationContext(), extras);
            loadSelectHtml(selectHtml);
        } catch (IOException e) {
            // The empty bundle still yields a non-null result intent, so DeepLinkLoginActivity
            // takes its RESULT_CANCELED error path rather than its Back path.
            finishWithResult(RESULT_CANCELED, new Bundle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sourceId != null) {
            // The launch option read in onCreate is applied again each time the activity resumes.
            ActivityOptionUtil.applyOption(this, sourceId);
        }
        if (webView != null) {
            // Timers are resumed on every resume in case they were paused while the activity was
            // away.
            webView.resumeTimers();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadSelectHtml(String selectHtml) {
        WebViewClient webViewClient = new WebViewClient();

        webView = findViewById(IdRes.webView);
        // Without the WebView from the layout the activity finishes without setting a result.
        if (webView == null) {
            Logger.error(TAG, "webView is null");
            finish();
            return;
        }
        CookieHelper.setThirdPartyCookies(webView, true);
        webView.clearCache(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.verbose(TAG, "onJsAlert:" + message);
                // Alerts with any other message are only confirmed and change nothing.
                if (message.equals("login_src")) {
                    if (!loginHandled) {
                        loginHandled = true;
                        finishWithSrcSelection();
                    }
                } else if (message.equals("login_dst")) {
                    if (!loginHandled) {
                        loginHandled = true;
                        finishWithDstSelection();
                    }
                }
                // Confirming the alert and returning true means it is handled here, so no native
                // alert dialog is shown.
                result.confirm();
                return true;
            }
        });
        webView.getSettings().setUserAgentString(UserAgentUtil.getUserAgent(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.resumeTimers();

        // The asset base URL lets relative references in the generated page resolve to files in
        // the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", selectHtml, "text/html", "utf-8", null);
    }

    /**
     * Activityの処理結果を返します。<br/>
     *
     * @param resultCode RESULT_OK, RESULT_CANCELED
     * @param extra      返却データ
     */
    private void finishWithResult(int resultCode, Bundle extra) {
        // The extras are wrapped in a result intent so that the caller's ActivityResult carries
        // them as its data.
        Intent intent = new Intent();
        intent.putExtras(extra);
        setResult(resultCode, intent);

        finish();
    }

    private void finishWithSrcSelection() {
        finishWithSelection("src_alias", "alias_src", "yid_src");
    }

    /**
     * Returns the selection id and copies only the yid extra named by key2 from the launch intent;
     * the yid is null when the launch intent lacks it.
     */
    private void finishWithSelection(String id, String key1, String key2) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        Intent intent = getIntent();
        if (intent != null) {
            bundle.putString(key2, intent.getStringExtra(key2));
        }

        finishWithResult(RESULT_OK, bundle);
    }

    private void finishWithDstSelection() {
        finishWithSelection("dst_alias", "alias_dst", "yid_dst");
    }
}
