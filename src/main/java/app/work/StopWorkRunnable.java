package app.work;

import androidx.work.n_2;

/**
 * A {@link Runnable} used to stop work.
 */

public class StopWorkRunnable implements Runnable {

    private static final String TAG = n_2.i("StopWorkRunnable");
    private final androidx.work.impl.e0_2 workManager;
    private final androidx.work.impl.v_2 token;
    private final boolean foreground;

    public StopWorkRunnable(
            androidx.work.impl.e0_2 workManager,
            androidx.work.impl.v_2 token,
            boolean foreground) {
        this.workManager = workManager;
        this.token = token;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        boolean isStopped;

        // The foreground flag selects which of the two stop calls is used. The result is only
        // logged.
        if (foreground) {
            isStopped = workManager.u().t(token);
        } else {
            isStopped = workManager.u().u(token);
        }

        n_2.e().a(
                TAG,
                "StopWorkRunnable for " + token.a().b()
                        + "; Processor.stopWork = "
                        + isStopped);
    }
}
