/*
 * Runs an update as background work and shows a loading screen until it ends. initContent sets up
 * the screen, observes the unique work named "UpdateWorker" and then starts it. Once the first
 * reported WorkInfo reaches a finished state, the indicator stops, the caller's done PendingIntent
 * is sent if present and the activity closes. If the work cannot be started, a confirm dialog
 * offers a retry or closing without the done intent.
 */
package jp.co.weltalin.android.ybackup.setup.update;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.core.BaseActivity;
import app.dialog4.ConfirmDialogFragment;
import app.dialog4.DialogResultDispatcher;
import app.util.PendingIntentsKt;

import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class UpdateActivity extends BaseActivity implements DialogResultDispatcher.ButtonClickListener {

    /**
     * Key under which the starter passes a PendingIntent to fire when the update ends; it is
     * prefixed with this class's package name.
     */
    public static final String EXTRA_DONE_INTENT = UpdateActivity.class.getPackage().getName() + ".extra.DONE_INTENT";
    private ImageView indicatorView;
    private Drawable indicatorDrawable;

    /**
     * Sends the PendingIntent from the start intent only when one was supplied; the activity
     * finishes either way.
     */
    private void finishWithDoneIntent() {
        Intent startIntent = getIntent();
        PendingIntent pendingIntent = startIntent.getParcelableExtra(EXTRA_DONE_INTENT);
        if (pendingIntent != null) {
            PendingIntentsKt.send(pendingIntent);
        }
        finish();
    }

    private void startIndicatorAnimation() {
        indicatorView.setVisibility(View.VISIBLE);
        // A drawable that is not an AnimationDrawable is only shown, not animated.
        if (indicatorDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) indicatorDrawable).start();
        }
    }

    private void startUpdate() {
        // A false result leads to the error dialog, whose positive button calls this method again.
        boolean started = UpdateWorker.start(this);
        if (!started) {
            showUpdateErrorDialog();
        }
    }

    private void stopIndicatorAnimation() {
        indicatorView.setVisibility(View.INVISIBLE);
        if (indicatorDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) indicatorDrawable).stop();
        }
    }

    private void onUpdateComplete() {
        // Stops a later finished WorkInfo callback from sending the done intent a second time
        // after finish has been called.
        if (isFinishing()) {
            return;
        }
        stopIndicatorAnimation();
        finishWithDoneIntent();
    }

    private void showUpdateErrorDialog() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment.Builder()
                .setTitle(getString(R.string.dialog_update_error_title))
                .setMessage(getString(R.string.dialog_update_error_message))
                .setPositiveButton(getString(R.string.dialog_update_error_positive_button_label))
                .setNegativeButton(getString(R.string.dialog_update_error_negative_button_label))
                .setCancelable(false)
                .build();
        // Sets no target fragment, only request code 100, which onButtonClick matches to pick out
        // this dialog's result.
        fragment.setTargetFragment(null, 100);
        fragment.showDialog(getSupportFragmentManager(), "update_error_dialog");
    }

    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType buttonType, Bundle bundle) {
        // Returns false for other request codes and button types, leaving them unhandled. NEGATIVE
        // closes without sending the done intent.
        if (requestCode != 100) {
            return false;
        }
        switch (buttonType) {
            case POSITIVE:
                startUpdate();
                return true;
            case NEGATIVE:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopIndicatorAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The animation starts only when the window gains focus and is stopped in onPause, so it
        // runs only while the screen is in front.
        if (hasFocus) {
            startIndicatorAnimation();
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setup);
        this.indicatorView = findViewById(R.id.img_indicator);
        TextView txtLoadingTitle = findViewById(R.id.txt_loading_title);
        TextView txtLoadingMessage = findViewById(R.id.txt_loading_message);
        this.indicatorDrawable = this.indicatorView.getDrawable();

        txtLoadingTitle.setText(R.string.activity_update_loading_title);
        txtLoadingMessage.setText(R.string.activity_update_loading_message);
        txtLoadingTitle.setVisibility(View.VISIBLE);
        txtLoadingMessage.setVisibility(View.VISIBLE);

        WorkManager workManager = WorkManager.getInstance(this);
        LiveData<List<WorkInfo>> workInfoLiveData = workManager.getWorkInfosForUniqueWorkLiveData("UpdateWorker");
        workInfoLiveData.observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {
                // Only the first WorkInfo of the unique work is checked; a null or empty list is
                // ignored.
                if (workInfos == null || workInfos.size() <= 0) {
                    return;
                }
                WorkInfo workInfo = workInfos.get(0);
                WorkInfo.State state = workInfo.getState();

                // isFinished is true for succeeded, failed and cancelled work, so a failed update
                // also closes the screen and sends the done intent.
                if (state.isFinished()) {
                    onUpdateComplete();
                }
            }
        });

        startUpdate();
    }
}
