/*
 * Use case that fetches one thumbnail from cloud storage into a local path, skipping the download
 * when a file already exists at that path. A fetch registers its key with an optional duplication
 * checker and asks an optional tryable checker whether the unique id may be tried now. It then
 * downloads with retry, either straight to the path or through a temp path. Outcomes go to the
 * callback as FetchThumbnailBoxFileException codes and, when the listener is present, as start,
 * complete, duplicate, defer and error events. Storage code 19 is recorded with the tryable
 * checker, keyed by the unique id and tokenProvider's current time.
 */
package jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase;

import static app.util.Preconditions.checkNotNull;

import app.backup.space.CloudStorageHolder;
import app.backup.space.RectSize;
import app.executor.Analytics;
import app.executor.KeyProvider;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.clients.CustomLoggerClient;

import java.io.File;

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;

public class FetchThumbnailBoxFile extends UseCase<FetchThumbnailBoxFile.FetchThumbnailParams, Void> {

    private final CloudStorageHolder cloudStorage;
    private final Analytics listener;
    private final ConcurrentDuplicationChecker<String> duplicationChecker;
    private final TryableChecker<String> tryableChecker;
    private final CustomLoggerClient tokenProvider;

    /**
     * The runner, the storage and tokenProvider are required. The listener and both checkers may
     * be null, and each use checks for that.
     */
    public FetchThumbnailBoxFile(UseCaseRunner useCaseRunner, Analytics listener, CloudStorageHolder cloudStorage, CustomLoggerClient tokenProvider, ConcurrentDuplicationChecker<String> duplicationChecker, TryableChecker<String> tryableChecker) {
        super(checkNotNull(useCaseRunner));
        this.cloudStorage = checkNotNull(cloudStorage);
        this.tokenProvider = checkNotNull(tokenProvider);
        this.listener = listener;
        this.duplicationChecker = duplicationChecker;
        this.tryableChecker = tryableChecker;
    }

    @Override
    public String getName() {
        return "use_fetch_thumb";
    }

    /**
     * Tracks the failure as an error event when a listener is present.
     */
    @Override
    protected void onError(Exception e) {
        if (listener != null) {
            listener.track(this, Analytics.ErrorEventFactory.create(e));
        }
    }

    @Override
    protected void compute(Callback<Void> callback, FetchThumbnailParams fetchParams) {
        checkNotNull(callback);
        checkNotNull(fetchParams);
        try {
            notifyStart(fetchParams);
            if (duplicationChecker != null) {
                duplicationChecker.register(fetchParams.key);
            }
            if (tryableChecker != null) {
                // This check runs after registration, so the defer path below must release the
                // key. It is keyed by the unique id, not by the key.
                tryableChecker.checkAllowed(fetchParams.uniqueId, tokenProvider.currentTimeMillis());
            }
            // A file already at the final path counts as cached, even when a temp path is set. In
            // that case the key is released and completion is reported with cache true, without
            // calling storage.
            if (isCached(fetchParams)) {
                releaseKey(fetchParams.key);
                notifyComplete(fetchParams, true);
                callback.onComplete();
                return;
            }
            // Both calls carry the thumb type, size and timestamp; the temp variant also gets the
            // final path.
            if (fetchParams.useTemp) {
                cloudStorage.downloadWithRetryAndRename(fetchParams.thumbType, fetchParams.key, fetchParams.path,
                        fetchParams.uniqueId, fetchParams.thumbSize, fetchParams.timestamp);
            } else {
                cloudStorage.downloadWithRetry(fetchParams.thumbType, fetchParams.key, fetchParams.uniqueId,
                        fetchParams.thumbSize, fetchParams.timestamp);
            }
            releaseKey(fetchParams.key);
            notifyComplete(fetchParams, false);
            callback.onComplete();
        } catch (BoxObjectException e) {
            // Only storage code 19 is recorded as an attempt for the unique id, using
            // tokenProvider's current time; other codes are only mapped.
            if (tryableChecker != null && e.getErrorCode() == 19) {
                tryableChecker.recordAttempt(fetchParams.uniqueId, tokenProvider.currentTimeMillis());
            }
            FetchThumbnailBoxFileException exception = toFetchException(e);
            notifyError(fetchParams, exception);
            callback.onError(exception);
            // On this path the key is released after the callback runs, whereas success releases
            // it before the callback.
            releaseKey(fetchParams.key);
        } catch (ConcurrentDuplicationChecker.DuplicationException e) {
            notifyDuplicate(fetchParams);
            // Code 2 marks the duplicate; no key is released on this path.
            FetchThumbnailBoxFileException exception = new FetchThumbnailBoxFileException(2, e);
            callback.onError(exception);
        } catch (TryableChecker.TryableCheckerException e) {
            notifyDefer(fetchParams);
            // The defer path uses code 1102, for which isTryableError is true.
            FetchThumbnailBoxFileException exception = new FetchThumbnailBoxFileException(FetchThumbnailBoxFileException.ERROR_MAX_DEFERRED, e);
            releaseKey(fetchParams.key);
            callback.onError(exception);
        } catch (Exception e) {
            // Any other exception frees the key and is rethrown.
            releaseKey(fetchParams.key);
            throw e;
        }
    }

    /**
     * Uses the same mapping as the original-file fetch, with two extra cases checked first:
     * storage code 19 becomes 1101 and 20 becomes 1001. For example, code 19 yields 1101, so
     * isTryableError is true and the tag is FTBF-1101. Code 20 yields 1001, for which isNotFound
     * is true and isTryableError is false.
     */
    private FetchThumbnailBoxFileException toFetchException(BoxObjectException e) {
        if (e.getErrorCode() == 19) {
            return new FetchThumbnailBoxFileException(FetchThumbnailBoxFileException.ERROR_NOT_FOUND_ON_REST, e);
        }
        if (e.getErrorCode() == 20) {
            return new FetchThumbnailBoxFileException(FetchThumbnailBoxFileException.ERROR_NOT_FOUND, e);
        }
        if (e.getErrorCode() == 7
                || e.getErrorCode() == 8
                || e.getErrorCode() == 9) {
            return new FetchThumbnailBoxFileException(3, e);
        }
        if (e.getErrorCode() == 12 ||
                e.getErrorCode() == 13 ||
                e.getErrorCode() == 14) {
            return new FetchThumbnailBoxFileException(5, e);
        }
        if (e.getErrorCode() == 99) {
            return new FetchThumbnailBoxFileException(4, e);
        }
        if (e.getErrorCode() == 101) {
            return new FetchThumbnailBoxFileException(6, "rename failed.");
        }
        return new FetchThumbnailBoxFileException(1, e);
    }

    private void releaseKey(final String key) {
        if (duplicationChecker != null) {
            duplicationChecker.unregister(key);
        }
    }

    /**
     * Checks the file built from path, never the temp file.
     */
    private boolean isCached(FetchThumbnailParams fetchParams) {
        return fetchParams.file.exists();
    }

    /**
     * Every event carries act, uniq_id and the thumb type's label.
     */
    private Analytics.EventBuilder buildEvent(String act, FetchThumbnailParams fetchParams) {
        return new Analytics.EventBuilder()
                .putString("act", act)
                .putString("uniq_id", fetchParams.uniqueId)
                .putString("thumbtyp", fetchParams.thumbType.label);
    }

    private void notifyStart(FetchThumbnailParams fetchParams) {
        if (listener != null) {
            listener.track(this, buildEvent("start", fetchParams));
        }
    }

    private void notifyComplete(FetchThumbnailParams fetchParams, final boolean cache) {
        if (listener != null) {
            Analytics.EventBuilder eventBuilder = buildEvent("complete", fetchParams);
            // cache tells whether the existing local file was used instead of a download.
            eventBuilder.putBoolean("cache", cache);
            listener.track(this, eventBuilder);
        }
    }

    private void notifyDuplicate(FetchThumbnailParams fetchParams) {
        if (listener != null) {
            listener.track(this, buildEvent("duplicate", fetchParams));
        }
    }

    private void notifyDefer(FetchThumbnailParams fetchParams) {
        if (listener != null) {
            listener.track(this, buildEvent("defer", fetchParams));
        }
    }

    private void notifyError(FetchThumbnailParams fetchParams, FetchThumbnailBoxFileException exception) {
        if (listener != null) {
            Analytics.EventBuilder eventBuilder = buildEvent("error", fetchParams);
            eventBuilder.putString("errtag", exception.getClass().getName());
            eventBuilder.putString("errmsg", exception.getMessage());
            eventBuilder.putInt("errcod", exception.getErrorCode());
            listener.track(this, eventBuilder);
        }
    }

    public static class FetchThumbnailBoxFileException extends FetchBoxFileException {

        /**
         * isTryableError accepts only codes above 1100, here 1101 and 1102; 1001 is a plain
         * not-found.
         */
        public static final int ERROR_NOT_FOUND = 1001;
        public static final int ERROR_NOT_FOUND_ON_REST = 1101;
        public static final int ERROR_MAX_DEFERRED = 1102;

        public FetchThumbnailBoxFileException(int errorCode, String detailMessage) {
            super(errorCode, detailMessage);
        }

        public FetchThumbnailBoxFileException(int errorCode, Throwable cause) {
            super(errorCode, cause);
        }

        @Override
        public String getErrorTag() {
            return "FTBF-" + errorCode;
        }

        public boolean isNotFound() {
            return errorCode == ERROR_NOT_FOUND;
        }

        public boolean isTryableError() {
            return errorCode > 1100;
        }
    }

    /**
     * Parameters for one thumbnail fetch. The key serves both as the duplication key and as the
     * identity used by equals and hashCode.
     */
    public static class FetchThumbnailParams implements KeyProvider {
        final RectSize thumbType;
        public final String path;
        public final String tempPath;
        public final String uniqueId;
        public final int thumbSize;
        public final long timestamp;
        public final File file;
        public final boolean useTemp;
        public final File tempFile;
        public final String key;

        public FetchThumbnailParams(RectSize thumbType, String path, String tempPath, String uniqueId, int thumbSize, long timestamp) {
            this.thumbType = thumbType;
            this.path = checkNotNull(path);
            this.tempPath = tempPath;
            this.uniqueId = checkNotNull(uniqueId);
            this.thumbSize = thumbSize;
            this.timestamp = timestamp;
            this.file = new File(path);
            this.useTemp = tempPath != null;
            this.tempFile = useTemp ? new File(tempPath) : null;
            // The key is the temp path when one is given, otherwise the path. For example, path
            // a.jpg with temp a.tmp gives key a.tmp and useTemp true.
            this.key = !useTemp ? this.path : tempPath;
        }

        /**
         * Equality looks only at the key, so two params with the same key but a different size,
         * type or timestamp are equal and hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FetchThumbnailParams that = (FetchThumbnailParams) o;
            return key.equals(that.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String getKey() {
            return key;
        }
    }

}
