/*
 * Hosts the carrier agreement dialog and turns its outcome into an activity result. On acceptance,
 * from AgreementDialogFragment or from a ConfirmDialogFragment returning RESULT_OK, it logs an
 * event, stores the agreed flag in SbmAgreementPrefs and sends the optional done PendingIntent. It
 * then returns RESULT_OK and initialises application components. Cancellation returns
 * RESULT_CANCELED.
 */
package jp.co.weltalin.android.ybackup.carrier.sbm;

import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.ConfirmDialogFragment;
import app.analytics.AnalyticsLogger;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.BackupApplication;
import jp.co.weltalin.android.ybackup.R;

public class SBMAgreementActivity extends AppCompatActivity implements ConfirmDialogFragment.ResultListener, AgreementDialogFragment.AgreementDialogListener {
    private static final String TAG = SBMAgreementActivity.class.getSimpleName();

    /**
     * Extra key for a PendingIntent the caller may supply; it is sent once the agreement is
     * accepted.
     */
    public static final String EXTRA_DONE_INTENT = SBMAgreementActivity.class.getName()+".extra.DONE_INTENT";

    private PendingIntent doneIntent = null;

    private SbmAgreementPrefs preinstallPrefs;

    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        // requestCode is not checked, so every ConfirmDialogFragment result reaches these
        // handlers; result codes other than OK and CANCELED are ignored.
        switch (resultCode) {
            case RESULT_OK:
                onAgreementAccepted();
                break;
            case RESULT_CANCELED:
                onAgreementCancelled();
                break;
        }
    }

    @Override
    public void onAgreementCancelled() {
        Log.d(TAG, "onCancel");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onAgreementAccepted() {
        Log.d(TAG, "onAgree");
        new AnalyticsLogger(this).logEventWithValue("inf_preinstall", "car", "sb");

        preinstallPrefs.setPreinstallAgreed(true);

        if (doneIntent != null) {
            PendingIntentsKt.send(doneIntent);
        }

        setResult(RESULT_OK);
        finish();

        // finish only schedules the activity's end, so this call still runs, after the agreed flag
        // has been stored.
        BackupApplication.initComponents(getApplicationContext(), getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // peekInstance returns an instance only after SbmAgreementPrefs.getInstance has run, which
        // must happen before this activity is created.
        preinstallPrefs = SbmAgreementPrefs.peekInstance();

        setContentView(R.layout.activity_sbm_agreement);

        doneIntent = getIntent().getParcelableExtra(EXTRA_DONE_INTENT);

        // On recreation the fragment manager restores the dialog by itself, so it is shown only on
        // first creation; the tag lookup prevents a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag("agreement_fragment");
            if (f == null) {
                AgreementDialogFragment dialog = AgreementDialogFragment.newInstance();
                dialog.show(fm, "agreement_fragment");
            }
        }

    }

}
