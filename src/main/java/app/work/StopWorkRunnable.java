/*
 * Stops the work for a token through the work manager's processor, choosing the foreground or the
 * normal stop path, and always with an unknown stop reason. The processor's boolean answer is only
 * logged at debug level; run returns nothing.
 */
package app.work;

import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;

/**
 * A {@link Runnable} used to stop work.
 */

public class StopWorkRunnable implements Runnable {

    private static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");
    private final WorkManagerImpl workManager;
    private final StartStopToken token;
    private final boolean foreground;

    public StopWorkRunnable(
            WorkManagerImpl workManager,
            StartStopToken token,
            boolean foreground) {
        this.workManager = workManager;
        this.token = token;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        boolean isStopped;

        // Foreground work goes through the processor's separate foreground stop call instead of
        // the normal one.
        if (foreground) {
            isStopped = workManager.getProcessor().stopForegroundWork(token, WorkInfo.STOP_REASON_UNKNOWN);
        } else {
            isStopped = workManager.getProcessor().stopWork(token, WorkInfo.STOP_REASON_UNKNOWN);
        }

        Logger.get().debug(
                TAG,
                "StopWorkRunnable for " + token.getId().getWorkSpecId()
                        + "; Processor.stopWork = "
                        + isStopped);
    }
}
