/*
 * Lets a broadcast receiver run a task on a new thread while the broadcast stays pending.
 */
package app.core;

import android.content.BroadcastReceiver;

public abstract class AsyncReceiver extends BroadcastReceiver {

    protected void runAsync(final Runnable task) {
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run();
                // finish is called only after the task returns, so the broadcast stays open until
                // then.
                pendingResult.finish();
            }
        }).start();
    }
}
