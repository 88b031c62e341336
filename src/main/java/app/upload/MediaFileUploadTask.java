package app.upload;

import app.boxinfo.CachingBoxInfoSource;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.model2.BoxUserState;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * Reads the account state a media upload depends on (service user, quota), fresh from the server
 * rather than from the cache.
 */
public class MediaFileUploadTask extends UseCase<Void, BoxUserState> {

    private final CachingBoxInfoSource boxInfoClient;

    public MediaFileUploadTask(UseCaseRunner useCaseRunner, CachingBoxInfoSource boxInfoClient) {
        super(useCaseRunner);
        this.boxInfoClient = boxInfoClient;
    }

    @Override
    protected void compute(Callback<BoxUserState> callback, Void param) {
        try {
            boxInfoClient.invalidateAccountInfo();
            callback.onResult(boxInfoClient.getAccountInfo());
        } catch (BoxInfoException e) {
            callback.onError(e);
        }
    }
}
