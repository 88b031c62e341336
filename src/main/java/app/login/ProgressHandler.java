/*
 * Shows and hides a ProgressDialogFragment on the attached activity in response to handler
 * messages: what 1 adds the dialog and what 2 dismisses it. While paused, messages are copied into
 * a queue, and resume replays them in arrival order, so show and hide requests are not lost.
 * attachActivity must be called first, because without an activity every message is dropped.
 */
package app.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Vector;

public class ProgressHandler extends Handler {
    private FragmentActivity activity;
    private ProgressDialogFragment progressDialog;
    private boolean paused;
    private Vector<Message> pendingMessages = new Vector<>();

    private void handleProgressMessage(Message msg) {
        // A missing or destroyed activity makes the message be dropped, not retried.
        if (this.activity == null || this.activity.isDestroyed())
            return;

        if (msg.what == 1) {
            // Only one dialog is shown at a time, so a second show request is ignored until a hide
            // arrives.
            if (this.progressDialog != null)
                return;

            FragmentManager fm = activity.getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putString("Message", (msg.obj != null) ? (String) msg.obj : "読み込み中...");
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.setArguments(args);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(progressDialog, "progress");
            transaction.commitAllowingStateLoss();

        } else if (msg.what == 2) {
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        while (pendingMessages.size() > 0) {
            Message pendingMsg = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            handleProgressMessage(pendingMsg);
        }
    }

    public void attachActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            // A copy is queued because the Looper recycles the original Message after
            // handleMessage returns.
            Message localMsg = new Message();
            localMsg.copyFrom(msg);
            pendingMessages.add(localMsg);

        } else {
            handleProgressMessage(msg);
        }
    }
}
