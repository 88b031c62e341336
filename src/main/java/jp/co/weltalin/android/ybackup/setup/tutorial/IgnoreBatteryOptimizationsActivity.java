/*
 * Asks the system to exempt this app from battery optimization and reports what it finds on
 * return. onResume launches the system request once, guarded by requestSent. When the app is
 * already exempt or the request screen cannot be opened, the activity finishes at once. When the
 * system screen returns, onIgnoreResult re-reads the live state instead of using the returned
 * code. It then either sets a result code for the caller or, if the caller passed a PendingIntent
 * under EXTRA_DONE_INTENT, sends that instead. onCreate only chooses which analytics page to log.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;
import app.core.BaseListener;
import app.factory.ClientFactory;
import app.dialog3.PermissionLogs;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.R;

public class IgnoreBatteryOptimizationsActivity extends AppCompatActivity {

    // 呼び出し元へ返すresultCode
    public static int resultOptimized = RESULT_OK;
    public static int resultNotOptimized = RESULT_CANCELED;

    public static String EXTRA_FROM_SETTING = "extra_from_setting";
    public static String EXTRA_FROM_POPUP = "extra_from_popup";
    /**
     * Optional PendingIntent extra; when present it is sent in place of setting a result code.
     */
    public static final String EXTRA_DONE_INTENT = IgnoreBatteryOptimizationsActivity.class.getPackage().getName() + ".extra.DONE_INTENT";

    private PendingIntent doneIntent;

    /**
     * Set once the system request has been launched, so later onResume calls, including the one
     * after returning from it, do not launch it again.
     */
    private boolean requestSent = false;

    /**
     * Registered in a field initializer because AndroidX requires launchers to be registered
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> ignoreSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onIgnoreResult);

    public IgnoreBatteryOptimizationsActivity() {
        super();
    }

    private boolean isBatteryOptimized() {
        return !ClientFactory.createAreaClient(getApplicationContext()).isNotIgnored();
    }

    private void onIgnoreResult(ActivityResult result) {
        boolean isOptimize = isBatteryOptimized();
        // After sending the PendingIntent no setResult is called, so any caller waiting for a
        // result gets the default RESULT_CANCELED.
        if (doneIntent == null) {
            // （未）チェックで終了
            setResult(isOptimize ? resultOptimized : resultNotOptimized);
            finish();
        } else {
            // チェック後実行のIntentが設定されていればそのまま実行
            PendingIntentsKt.send(doneIntent);
            finish();
        }
    }

    /**
     * Returns true only when the request screen was actually launched; it returns false both when
     * the app is already exempt and when no activity handles the action, and onResume treats both
     * alike by finishing.
     */
    private boolean requestIgnoreBatteryOptimizations(String packageName) {
        if (!isBatteryOptimized()) {
            // 未チェック
            try {
                @SuppressLint("BatteryLife") Intent requestIgnoreIntent = new Intent();
                requestIgnoreIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The request action targets a single app, named by a package: URI built from the
                // given package name.
                requestIgnoreIntent.setData(Uri.parse("package:" + packageName));
                // チェックを促して（バッテリー利用最適化しない）
                ignoreSettingsLauncher.launch(requestIgnoreIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                // 設定画面が存在しない場合
                return false;
            }
        }
        // チェック済
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_battery_optimizations);

        doneIntent = getIntent().getParcelableExtra(EXTRA_DONE_INTENT);

        AnalyticsLogger.PageData pageLogger;
        String pageKey;
        // The settings flag is checked first, so an intent carrying both flags is logged as the
        // settings page; with neither flag it counts as the tutorial.
        if (getIntent().getBooleanExtra(EXTRA_FROM_SETTING, false)) {
            pageLogger = AnalyticsLogger.PageData.SETTING_BATTERY_OPTIMUM;
            pageKey = "setting-optimum-native";
        } else if (getIntent().getBooleanExtra(EXTRA_FROM_POPUP, false)) {
            pageLogger = AnalyticsLogger.PageData.POPUP_BATTERY_OPTIMUM;
            pageKey = "setting-optimum-popup";
        } else {
            pageLogger = AnalyticsLogger.PageData.TUTORIAL_BATTERY_OPTIMUM;
            pageKey = "setting-setup-optimum";
        }
        BaseListener listener = new PageLogSender(new AnalyticsLogger(this, pageLogger), new ScreenViewTracker(pageKey));
        listener.sendPageLog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!requestSent) {
            requestSent = requestIgnoreBatteryOptimizations(getPackageName());
            if (!requestSent) {
                // Finishing here without setResult returns the default RESULT_CANCELED, which
                // equals resultNotOptimized, and doneIntent is not sent on this path.
                finish();
            }
        }
    }

    /**
     * Sends the page-view log once: a cookie call, the analytics view log with the
     * battery-optimization status list, then a screen view under the chosen key.
     */
    private static class PageLogSender implements BaseListener {

        private final AnalyticsLogger logger;
        private final ScreenViewTracker pageKey;

        public PageLogSender(AnalyticsLogger logger, ScreenViewTracker pageKey) {
            this.logger = logger;
            this.pageKey = pageKey;
        }

        @Override
        public void sendPageLog() {
            // 表示ログ送信
            logger.generateEICookie();
            logger.logViewListWithStatus(PermissionLogs.batteryOptimizeLog());
            pageKey.sendScreenView();
        }
    }
}
