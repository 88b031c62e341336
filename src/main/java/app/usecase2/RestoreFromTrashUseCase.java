/*
 * Restores a trashed item identified by uniqId. It first calls createFolder on the
 * CloudStorageHolder with that id and then restoreFromTrash on the media file delegate, sending
 * start and complete analytics events around the pair. A failure in either step is logged as an
 * error event with the exception's class name, message and error code, then passed to
 * callback.onError.
 */
package app.usecase2;

import app.backup.space.CloudStorageHolder;
import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileException;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

public class RestoreFromTrashUseCase extends UseCase<RestoreFromTrashUseCase.RestoreRequest, Void> {
    private CloudStorageHolder boxRepository;
    private BoxMediaFileDaoDelegate mediaFileRepository;
    private Analytics analytics;

    public RestoreFromTrashUseCase(UseCaseRunner runner, Analytics analytics, CloudStorageHolder boxObjectRepository, BoxMediaFileDaoDelegate mediaFileDao) {
        super(runner);
        this.analytics = analytics;
        this.boxRepository = boxObjectRepository;
        this.mediaFileRepository = mediaFileDao;
    }

    @Override
    public String getName() {
        return "use_restore_from_trash";
    }

    @Override
    protected void onError(Exception throwable) {
        analytics.track(this, Analytics.ErrorEventFactory.create(throwable));
    }

    @Override
    protected void compute(Callback<Void> callback, RestoreRequest param) {

        try {
            // The start event is sent before either call, so a failed restore shows a start event
            // and an error event but no complete event.
            sendStartLog(param);
            // If createFolder throws, restoreFromTrash is not called.
            boxRepository.createFolder(param.uniqId);
            mediaFileRepository.restoreFromTrash(param.uniqId);
            sendCompleteLog(param);
        } catch (BoxObjectException e) {
            logObjectError(e);
            callback.onError(e);
        } catch (BoxMediaFileException e) {
            logMediaFileError(e);
            callback.onError(e);
        }
    }

    /**
     * The complete event repeats the uniq_id, so it can be paired with its start event.
     */
    private void sendCompleteLog(RestoreRequest param) {

        analytics.track(this, new Analytics.EventBuilder()
                        .putString("act", "complete")
                        .putString("uniq_id", param.uniqId)
        );
    }

    /**
     * Error events carry the exception details but no uniq_id, unlike the start and complete
     * events.
     */
    private void sendErrorLog(String tag, String message, int code) {

        analytics.track(this, new Analytics.EventBuilder()
                        .putString("act", "error")
                        .putString("errtag", tag)
                        .putString("errmsg", message)
                        .putInt("errcod", code)
        );
    }

    private void logMediaFileError(BoxMediaFileException e) {
        sendErrorLog(e.getClass().getName(), e.getMessage(), e.getErrorCode());
    }

    private void logObjectError(BoxObjectException e) {
        sendErrorLog(e.getClass().getName(), e.getMessage(), e.getErrorCode());

    }

    private void sendStartLog(RestoreRequest param) {

        analytics.track(this, new Analytics.EventBuilder()
                        .putString("act", "start")
                        .putString("uniq_id", param.uniqId)
        );
    }

    /**
     * uniqId serves both as the argument to createFolder and as the key passed to
     * restoreFromTrash.
     */
    public static class RestoreRequest {
        public final String uniqId;

        public RestoreRequest(String uniqId) {
            this.uniqId = uniqId;
        }
    }
}
