/*
 * Obtains the YM preinstall agreement and skips the screen when it was already given. Otherwise
 * AgreementManager.showIfNeeded shows it with this activity as listener. Acceptance logs an event,
 * stores the flag, sends the optional done PendingIntent, returns RESULT_OK and initialises app
 * components; declining just finishes.
 */
package jp.co.weltalin.android.ybackup.carrier.ym;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.permissions.AgreementManager;
import app.analytics.AnalyticsLogger;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.BackupApplication;

/**
 * 利用規約の同意を行うアクティビティ
 */
public class YmobileAgreementActivity extends AppCompatActivity implements AgreementManager.AgreementListener {

    /**
     * Built from the package name, not the class name, so callers must use this constant rather
     * than rebuilding the key.
     */
    public static final String EXTRA_DONE_INTENT = YmobileAgreementActivity.class.getPackage().getName()+".extra.DONE_INTENT";

    private void finishWithResult() {
        PendingIntent doneIntent = getIntent().getParcelableExtra(EXTRA_DONE_INTENT);
        if (doneIntent != null) {
            PendingIntentsKt.send(doneIntent);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAccept() {
        new AnalyticsLogger(this).logEventWithValue("inf_preinstall", "car", "ym");

        YmobileAgreementPrefs.peekInstance().setPreinstallAgreed(true);

        finishWithResult();

        BackupApplication.initComponents(getApplicationContext(), getApplication());
    }

    @Override
    public void onDecline() {
        // setResult is not called, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (YmobileAgreementPrefs.peekInstance().isPreinstallAgreed()) {
            finishWithResult();
            return;
        }

        AgreementManager.showIfNeeded(this, this);
    }

}
