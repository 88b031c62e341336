package app.work;

import androidx.work.WorkerParameters;

/**
 * Starts the work identified by the token.
 */
public class StartWorkRunnable implements Runnable {

    private androidx.work.impl.e0_2  workManager;
    private androidx.work.impl.v_2    token;
    private WorkerParameters.a_2 runtimeExtras;

    /**
     * All three values are stored as given and passed on unchanged when run.
     */
    public StartWorkRunnable(
            androidx.work.impl.e0_2 workManager,
            androidx.work.impl.v_2 token,
            WorkerParameters.a_2 runtimeExtras) {
        this.workManager = workManager;
        this.token = token;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        workManager.u().q(token, runtimeExtras);
    }
}
