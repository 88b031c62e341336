package app.box;

import app.boxinfo.CachingBoxInfoSource;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.model2.BoxMemberInfo;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * Reads the account's member flags (premium, Y!mobile and so on). The value is a reload flag:
 * true drops the cached flags first, so they are fetched from the server.
 */
public class BoxFileRequest extends UseCase<Boolean, BoxMemberInfo> {

    private final CachingBoxInfoSource boxInfoSource;

    public BoxFileRequest(UseCaseRunner useCaseRunner, CachingBoxInfoSource boxInfoSource) {
        super(useCaseRunner);
        this.boxInfoSource = boxInfoSource;
    }

    @Override
    protected void compute(Callback<BoxMemberInfo> callback, Boolean reload) {
        if (Boolean.TRUE.equals(reload)) {
            boxInfoSource.invalidateMemberInfo();
        }
        try {
            callback.onResult(boxInfoSource.getMemberInfo());
        } catch (BoxInfoException e) {
            callback.onError(e);
        }
    }
}
