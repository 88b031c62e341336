/*
 * Deletes the requested paths through CloudStorageHolder and then moves the matching media records
 * to trash through BoxMediaFileDaoDelegate, sending start, completion and error events to
 * analytics. compute takes a single-path route through deleteObject, or batches several paths
 * through deleteObjects and trashes only the ids reported as successful. Results reach the
 * callback as a DeleteResult holding counts and per-item exceptions. A thrown BoxObjectException
 * or BoxMediaFileException is logged and passed to callback.onError instead.
 */
package app.usecase2;

import app.backup.space.CloudStorageHolder;
import app.backup.space.OperationResult;
import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileException;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

public class DeleteFilesUseCase extends UseCase<DeleteFilesUseCase.DeleteRequest, DeleteFilesUseCase.DeleteResult> {
    private BoxMediaFileDaoDelegate mediaFileRepository;
    private CloudStorageHolder boxRepository;
    private Analytics analytics;

    public DeleteFilesUseCase(UseCaseRunner runner, Analytics analytics, CloudStorageHolder cloudStorageHolder, BoxMediaFileDaoDelegate fileDelegate) {
        super(runner);
        this.analytics = Preconditions.checkNotNull(analytics);
        this.boxRepository = Preconditions.checkNotNull(cloudStorageHolder);
        this.mediaFileRepository = Preconditions.checkNotNull(fileDelegate);
    }

    @Override
    public String getName() {
        return "use_delete_file";
    }

    @Override
    protected void onError(Exception throwable) {
        analytics.track(this, Analytics.ErrorEventFactory.create(throwable));
    }

    @Override
    protected void compute(Callback<DeleteResult> callback, DeleteRequest param) {
        try {
            sendStartLog(param);
            // The remote delete runs before the trash move, so if deleteObject throws, moveToTrash
            // is never called. With exactly one path, the result is 1 of 1 with no errors, because
            // any failure throws instead. An empty list goes to the batch branch.
            if (param.paths.size() == 1) {
                boxRepository.deleteObject(param.paths.get(0));
                mediaFileRepository.moveToTrash(param.paths.get(0));
                callback.onResult(new DeleteResult(1, param.paths.size()));
                sendCompleteLog(param, 1);
            } else {
                // In a batch, the success list drives both the trash moves and deletedCount. For
                // example, 5 paths with 3 successes give DeleteResult(3, 5, errors) and an ecnt of
                // 2.
                OperationResult result = boxRepository.deleteObjects(param.paths);
                List<String> successPaths = result.getOperationSuccessUniqIdList();
                for (String path : successPaths) {
                    mediaFileRepository.moveToTrash(path);
                }
                // The exception list is copied into a new ArrayList<Exception> to fit the result's
                // list type.
                callback.onResult(new DeleteResult(successPaths.size(),
                        param.paths.size(),
                        new ArrayList<Exception>(result.getBoxObjectExceptionList())));
                sendCompleteLog(param, successPaths.size());
                logMultipleErrors(result.getBoxObjectExceptionList());
            }
        } catch (BoxObjectException e) {
            logObjectError(e);
            callback.onError(e);
        } catch (BoxMediaFileException e) {
            logMediaFileError(e);
            callback.onError(e);
        }
    }

    /**
     * ecnt is the failure count, the total minus the successes.
     */
    private void sendCompleteLog(DeleteRequest param, int successCount) {

        analytics.track(this, new Analytics.EventBuilder()
                        .putString("act", "complete")
                        .putInt("cnt", param.paths.size())
                        .putInt("ecnt", param.paths.size() - successCount)
        );
    }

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

    /**
     * Sends one multiple_error event per per-item exception from a batch. This is separate from
     * the single error event sent when compute catches a thrown exception.
     */
    private void logMultipleErrors(List<BoxObjectException> exceptions) {

        for (BoxObjectException e : exceptions) {
            analytics.track(this, new Analytics.EventBuilder()
                            .putString("act", "multiple_error")
                            .putString("errtag", e.getClass().getName())
                            .putString("errmsg", e.getMessage())
                            .putInt("errcod", e.getErrorCode())
            );
        }
    }

    private void sendStartLog(DeleteRequest param) {

        analytics.track(this, new Analytics.EventBuilder()
                        .putString("act", "start")
                        .putInt("cnt", param.paths.size())
        );
    }

    /**
     * The list constructor keeps the caller's list as given, so later changes to that list show
     * through paths.
     */
    public static class DeleteRequest {
        public final List<String> paths;

        public DeleteRequest(String path) {
            paths = new ArrayList<>(1);
            paths.add(path);
        }

        public DeleteRequest(List<String> paths) {
            this.paths = paths;
        }
    }

    /**
     * The two-argument constructor gives an empty error list.
     */
    public static class DeleteResult {
        public final int deletedCount;
        public final int totalCount;
        public final List<Exception> errors;

        public DeleteResult(int deletedCount, int totalCount) {
            this.deletedCount = deletedCount;
            this.totalCount = totalCount;
            this.errors = new ArrayList<>();
        }

        public DeleteResult(int deletedCount, int totalCount, List<Exception> errors) {
            this.deletedCount = deletedCount;
            this.totalCount = totalCount;
            this.errors = errors;
        }
    }
}
