/*
 * Use case that downloads one original file from cloud storage and reports the outcome through a
 * callback. The parameters give the final path, an optional temp path and an id. With a temp path,
 * the download targets that path and both paths go to downloadAndRename; otherwise downloadObject
 * fetches straight to the path. An optional duplication checker holds the target path while the
 * fetch runs, and optional analytics receive start, complete, duplicate and error events. Storage
 * errors are mapped to FetchOriginalBoxFileException codes.
 */
package jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase;

import static app.util.Preconditions.checkNotNull;

import app.backup.space.CloudStorageHolder;
import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;

public class FetchOriginalBoxFile extends UseCase<FetchOriginalBoxFile.FetchOriginalParams, Void> {

    private final CloudStorageHolder cloudStorage;
    private final Analytics analytics;
    private final ConcurrentDuplicationChecker<String> duplicationChecker;

    /**
     * The runner and the storage are required. Analytics and the duplication checker may be null,
     * and every use of them checks for that.
     */
    public FetchOriginalBoxFile(UseCaseRunner useCaseRunner, Analytics analytics, CloudStorageHolder cloudStorage, ConcurrentDuplicationChecker<String> duplicationChecker) {
        super(checkNotNull(useCaseRunner));
        this.cloudStorage = checkNotNull(cloudStorage);
        this.analytics = analytics;
        this.duplicationChecker = duplicationChecker;
    }

    @Override
    public String getName() {
        return "use_fetch_original";
    }

    @Override
    protected void onError(Exception e) {
        // Hands the exception to the base class and, when analytics are present, tracks an error
        // event built from it.
        super.onError(e);
        if (analytics != null) {
            analytics.track(this, Analytics.ErrorEventFactory.create(e));
        }
    }

    @Override
    protected void compute(Callback<Void> callback, FetchOriginalParams fetchParams) {
        checkNotNull(callback);
        checkNotNull(fetchParams);
        try {
            notifyStart(fetchParams);
            // The registered target path is released on success, on storage errors and on other
            // exceptions; the duplicate path below releases nothing.
            if (duplicationChecker != null) {
                duplicationChecker.register(fetchParams.targetPath);
            }
            if (fetchParams.useTemp) {
                cloudStorage.downloadAndRename(fetchParams.targetPath, fetchParams.path, fetchParams.uniqueId);
            } else {
                cloudStorage.downloadObject(fetchParams.targetPath, fetchParams.uniqueId);
            }
            // The key is released before the callback, so it is already free when the caller
            // reacts to completion.
            releaseKey(fetchParams.targetPath);
            notifyComplete(fetchParams);
            callback.onComplete();
        } catch (BoxObjectException e) {
            releaseKey(fetchParams.targetPath);
            FetchOriginalBoxFileException exception = toFetchException(e);
            notifyError(fetchParams, exception);
            callback.onError(exception);
        } catch (ConcurrentDuplicationChecker.DuplicationException e) {
            // The duplicate case reports code 2, for which isDuplicate is true. It sends a
            // duplicate event, not an error event.
            notifyDuplicate(fetchParams);
            FetchOriginalBoxFileException exception = new FetchOriginalBoxFileException(2, e);
            callback.onError(exception);
        } catch (Exception e) {
            // Any other exception frees the key and is rethrown to the caller of compute.
            releaseKey(fetchParams.targetPath);
            throw e;
        }
    }

    /**
     * Maps storage error codes to fetch codes: 7, 8 or 9 become 3; 12, 13 or 14 become 5; 99
     * becomes 4; 101 becomes 6 with the message "rename failed." and no cause; anything else
     * becomes 1. For example, storage code 8 gives code 3, so isUnrecoverable is true and the tag
     * is FOBF-3.
     */
    private FetchOriginalBoxFileException toFetchException(BoxObjectException e) {
        if (e.getErrorCode() == 7
                || e.getErrorCode() == 8
                || e.getErrorCode() == 9) {
            return new FetchOriginalBoxFileException(3, e);
        }
        if (e.getErrorCode() == 12 ||
                e.getErrorCode() == 13 ||
                e.getErrorCode() == 14) {
            return new FetchOriginalBoxFileException(5, e);
        }
        if (e.getErrorCode() == 99) {
            return new FetchOriginalBoxFileException(4, e);
        }
        if (e.getErrorCode() == 101) {
            return new FetchOriginalBoxFileException(6, "rename failed.");
        }
        return new FetchOriginalBoxFileException(1, e);
    }

    private void releaseKey(final String key) {
        if (duplicationChecker != null) {
            duplicationChecker.unregister(key);
        }
    }

    private Analytics.EventBuilder buildEvent(String act, FetchOriginalParams fetchParams) {
        return new Analytics.EventBuilder()
                .putString("act", act)
                .putString("uniq_id", fetchParams.uniqueId);
    }

    private void notifyStart(FetchOriginalParams fetchParams) {
        if (analytics != null) {
            analytics.track(this, buildEvent("start", fetchParams));
        }
    }

    private void notifyComplete(FetchOriginalParams fetchParams) {
        if (analytics != null) {
            analytics.track(this, buildEvent("complete", fetchParams));
        }
    }

    private void notifyDuplicate(FetchOriginalParams fetchParams) {
        if (analytics != null) {
            analytics.track(this, buildEvent("duplicate", fetchParams));
        }
    }

    /**
     * Error events add the exception's class name, message and mapped code to the common act and
     * uniq_id fields.
     */
    private void notifyError(FetchOriginalParams fetchParams, FetchOriginalBoxFileException exception) {
        if (analytics != null) {
            Analytics.EventBuilder eventBuilder = buildEvent("error", fetchParams);
            eventBuilder.putString("errtag", exception.getClass().getName());
            eventBuilder.putString("errmsg", exception.getMessage());
            eventBuilder.putInt("errcod", exception.getErrorCode());
            analytics.track(this, eventBuilder);
        }
    }

    public static class FetchOriginalParams {
        public final String path;
        public final String tempPath;
        public final String uniqueId;
        public final boolean useTemp;
        public final String targetPath;

        public FetchOriginalParams(String path, String tempPath, String uniqueId) {
            this.path = checkNotNull(path);
            this.tempPath = tempPath;
            this.uniqueId = checkNotNull(uniqueId);
            // A non-null temp path selects the temp download, and targetPath, which is used as the
            // duplication key, becomes that temp path. With a null temp path, targetPath equals
            // path.
            this.useTemp = tempPath != null;
            this.targetPath = useTemp ? tempPath : path;
        }

    }

    public static class FetchOriginalBoxFileException extends FetchBoxFileException {

        public FetchOriginalBoxFileException(int errorCode, String detailMessage) {
            super(errorCode, detailMessage);
        }

        public FetchOriginalBoxFileException(int errorCode, Throwable cause) {
            super(errorCode, cause);
        }

        /**
         * The tag is FOBF- followed by the code, for example FOBF-5 for storage codes 12 to 14.
         */
        @Override
        public String getErrorTag() {
            return "FOBF-" + errorCode;
        }
    }

}
