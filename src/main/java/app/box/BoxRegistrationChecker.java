package app.box;

import app.boxinfo.CachingBoxInfoSource;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.model2.BoxUserState;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * Reads the account's state with the storage service (service user or not, suspended, quota).
 * The value is a reload flag: true drops the cached state first, so it is fetched from the
 * server.
 */
public class BoxRegistrationChecker extends UseCase<Boolean, BoxUserState> {

    private final CachingBoxInfoSource boxInfoSource;

    public BoxRegistrationChecker(UseCaseRunner useCaseRunner, CachingBoxInfoSource boxInfoSource) {
        super(useCaseRunner);
        this.boxInfoSource = boxInfoSource;
    }

    @Override
    protected void compute(Callback<BoxUserState> callback, Boolean reload) {
        if (Boolean.TRUE.equals(reload)) {
            boxInfoSource.invalidateAccountInfo();
        }
        try {
            callback.onResult(boxInfoSource.getAccountInfo());
        } catch (BoxInfoException e) {
            callback.onError(e);
        }
    }
}
