/*
 * Registers the user through the caching box-info source, as a use case run by the given runner.
 * Success is reported to the callback with a null result, and a BoxInfoException goes to onError
 * instead.
 */
package app.backup.task;

import app.boxinfo.CachingBoxInfoSource;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * BoxInfo端末登録処理。
 */
public class BoxInfoTask extends UseCase<Void, Void> {

    private final CachingBoxInfoSource boxInfoClient;

    public BoxInfoTask(UseCaseRunner useCaseRunner, CachingBoxInfoSource boxInfoClient) {
        super(useCaseRunner);
        this.boxInfoClient = boxInfoClient;
    }

    @Override
    protected void compute(Callback<Void> callback, Void param) {
        try {
            // Only BoxInfoException is caught; any other exception thrown by the registration
            // leaves compute without reaching the callback.
            boxInfoClient.registerUser();
            callback.onResult(null);
        } catch (BoxInfoException e) {
            callback.onError(e);
        }
    }
}
