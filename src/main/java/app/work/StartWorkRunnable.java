/*
 * Asks the work manager's processor to start the work identified by the token, passing the runtime
 * extras, when run. Its only state is the three constructor values.
 */
package app.work;

import androidx.work.WorkerParameters;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;

/**
 * Starts the work identified by the token.
 */
public class StartWorkRunnable implements Runnable {

    private WorkManagerImpl  workManager;
    private StartStopToken    token;
    private WorkerParameters.RuntimeExtras runtimeExtras;

    public StartWorkRunnable(
            WorkManagerImpl workManager,
            StartStopToken token,
            WorkerParameters.RuntimeExtras runtimeExtras) {
        this.workManager = workManager;
        this.token = token;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        workManager.getProcessor().startWork(token, runtimeExtras);
    }
}
