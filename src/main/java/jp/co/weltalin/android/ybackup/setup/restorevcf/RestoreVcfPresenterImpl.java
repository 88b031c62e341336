/*
 * Drives the restore in three asynchronous steps, each reporting through a UseCase.Callback: key
 * fetch, restore check and VCF download. start runs the key fetch. On success the view calls back
 * into prepareRestore, which runs the check or asks for permission, and after the user confirms,
 * the view calls downloadVcf. The fetched key is kept in cachedKey for the download, so
 * downloadVcf depends on an earlier successful fetch. Failures in all three steps go through
 * handleError, which chooses the network, unknown or general error view method.
 */
package jp.co.weltalin.android.ybackup.setup.restorevcf;

import app.backup2.GlobalConfig;
import app.exception.ErrorCodeResolver;
import app.executor.UseCase;

import task.KeyFetchTask;
import task.RestoreCheckTask;
import task.VcfDownloadTask;

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

import restore.RestoreDialogTexts;

class RestoreVcfPresenterImpl implements RestoreVcfPresenter {

    private final RestoreVcfView view;
    private final RestoreCheckTask loader;
    private final KeyFetchTask keyFetcher;
    private final VcfDownloadTask downloader;
    private final GlobalConfig settings;
    private final RestoreDialogTexts messageProvider;

    RestoreVcfPresenterImpl(RestoreVcfView view,
                           RestoreCheckTask loader,
                           KeyFetchTask keyFetcher,
                           VcfDownloadTask downloader,
                           GlobalConfig settings,
                           RestoreDialogTexts provider) {
        this.view = view;
        this.loader = loader;
        this.keyFetcher = keyFetcher;
        this.downloader = downloader;
        this.settings = settings;
        messageProvider = provider;
    }

    /**
     * Called where the restore ends without a download: a false or null check result, a null key,
     * and cancelRestore.
     */
    private void clearFlag() {
        settings.setConfirmRestoreVcf(false);
    }

    /**
     * The check's onResult shows the confirmation dialog on true; on false or null it clears the
     * flag and closes the screen. Errors are reported in the confirm style, via showUnknownError.
     */
    private UseCase.Callback<Boolean> confirmCallback() {
        return new UseCase.Callback<Boolean>() {
            @Override
            public void onError(Throwable e) {
                view.hideLoading();
                handleError(e, true);
            }

            @Override
            public void onComplete() {
                view.hideLoading();
            }

            @Override
            public void onResult(Boolean result) {
                if (result != null && result) {
                    view.showRestoreConfirm();
                } else {
                    clearFlag();
                    view.finishRestore();
                }
            }
        };
    }

    /**
     * onComplete leaves the loading view up, so it carries on into the permission check. A null
     * key ends the restore; a non-null key is stored in cachedKey before onTokenReady, so a later
     * downloadVcf can use it.
     */
    private UseCase.Callback<String> tokenCallback() {
        return new UseCase.Callback<String>() {
            @Override
            public void onError(Throwable e) {
                view.hideLoading();
                handleError(e, true);
            }

            @Override
            public void onComplete() {
                // nothing to do here
            }

            @Override
            public void onResult(String result) {
                if (result == null) {
                    clearFlag();
                    view.finishRestore();
                    view.hideLoading();
                } else {
                    cachedKey = result;
                    view.onTokenReady();
                }
            }
        };
    }

    /**
     * Download errors pass false, so failures other than network ones go to showError rather than
     * showUnknownError.
     */
    private UseCase.Callback<String> vcfCallback() {
        return new UseCase.Callback<String>() {
            @Override
            public void onError(Throwable e) {
                view.hideLoading();
                handleError(e, false);
            }

            @Override
            public void onComplete() {
                view.hideLoading();
            }

            @Override
            public void onResult(String result) {
                view.onVcfDownloaded(result);
            }
        };
    }

    /**
     * Each known exception type sends some values to the network error dialog; for example, a
     * BoxException whose key is "TIMEOUT" calls showNetworkError. Other values become an error
     * code, taken from ErrorCodeResolver or the exception's own tag, and go to showUnknownError or
     * showError depending on shouldShowConfirm. Any other throwable always goes to
     * showUnknownError, whatever the flag.
     */
    private void handleError(Throwable e, boolean shouldShowConfirm) {
        if (e instanceof BoxException) {
            final BoxException boxException = (BoxException) e;
            switch (boxException.getErrorKey()) {
                case "NETWORK":
                case "TIMEOUT":
                    view.showNetworkError();
                    return;

                default:
                    String errorCode = ErrorCodeResolver.getErrorCode(boxException);
                    if (shouldShowConfirm) {
                        view.showUnknownError(errorCode);
                    } else {
                        view.showError(errorCode);
                    }
                    return;
            }
        }

        if (e instanceof BoxInfoException) {
            BoxInfoException boxInfoException = (BoxInfoException) e;
            switch (boxInfoException.getCode()) {
                case 2000:
                case 2001:
                    view.showNetworkError();
                    return;

                default:
                    String errorCode = ErrorCodeResolver.getErrorCode(boxInfoException);
                    if (shouldShowConfirm) {
                        view.showUnknownError(errorCode);
                    } else {
                        view.showError(errorCode);
                    }
                    return;
            }
        }

        if (e instanceof BoxObjectException) {
            BoxObjectException boxObjectException = (BoxObjectException) e;
            switch (boxObjectException.getErrorCode()) {
                case 7:
                case 8:
                case 9:
                    view.showNetworkError();
                    return;

                default:
                    String errorCode = boxObjectException.getErrorTag();
                    if (shouldShowConfirm) {
                        view.showUnknownError(errorCode);
                    } else {
                        view.showError(errorCode);
                    }
                    return;
            }
        }

        String errorCode = ErrorCodeResolver.getErrorCode(e);
        view.showUnknownError(errorCode);
    }

    @Override
    public void prepareRestore(boolean hasPermission) {
        view.showLoading(messageProvider.createCheckDataText());
        if (hasPermission) {
            // The check text is shown before branching, so the loading view stays up while
            // permission is requested.
            loader.execute(confirmCallback(), 3);
        } else {
            view.requestPermission();
        }
    }

    @Override
    public void cancelRestore() {
        clearFlag();
        view.finishRestore();
    }

    /**
     * Not part of RestoreVcfPresenter; the key is requested with null params.
     */
    public void fetchKey() {
        view.showLoading(messageProvider.createCheckDataText());
        keyFetcher.execute(tokenCallback(), null);
    }

    @Override
    public void downloadVcf(String filePath) {
        view.showLoading(messageProvider.createRestoreText());
        // Uses cachedKey as the last key fetch left it, which is null if no fetch has succeeded.
        downloader.execute(vcfCallback(), new VcfDownloadTask.Params(cachedKey, filePath));
    }

    /**
     * Written only by tokenCallback, and only with a non-null key.
     */
    private String cachedKey;



    /**
     * Also the retry target of the error dialogs, so a retry repeats the key fetch.
     */
    @Override
    public void start() {
        view.showLoading(messageProvider.createCheckDataText());
        fetchKey();
    }
}
