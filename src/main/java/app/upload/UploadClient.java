package app.upload;

import android.content.Context;

import api.photo.request.PhotoUploadRequest;

import app.api.ApiClient;
import app.api.response.ItemMetaResponse;
import app.backup.settings.LoginManager;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;

/**
 * The storage API client a backup run sends its folder listings and uploads with. Built lazily
 * from the access token on first use, as CloudStorageClient builds its own, and shared by every call
 * until cancel.
 */
public class UploadClient {
    private final LoginManager credentials;
    private ApiClient apiClient;
    private ApiClient.RequestOptions requestOptions;

    public UploadClient(Context context) {
        this.credentials = new LoginManager(context.getApplicationContext());
    }

    /**
     * A missing access token throws PSApiClientException 12 (a token error) before anything is cached,
     * so the next call tries again.
     */
    public synchronized ApiClient getApiClient() throws BoxException {
        if (apiClient == null) {
            try {
                String accessToken = credentials.getFreshAccessToken();
                if (accessToken == null) {
                    throw new BoxException(new PSApiClientException(12));
                }
                ApiClient client = new ApiClient(accessToken);
                client.setTokenProvider(credentials.getTokenProvider(), 3);
                apiClient = client;
            } catch (YConnectException e) {
                throw new BoxException(new PSApiClientException(e.isReLoginRequired() ? 10 : 11, e));
            }
        }
        return apiClient;
    }

    /**
     * The same 30 s timeouts as the backup folder lookups.
     */
    public synchronized ApiClient.RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new ApiClient.RequestOptions();
            requestOptions.setConnectTimeout(30 * 1000);
            requestOptions.setReadTimeout(30 * 1000);
            requestOptions.setWriteTimeout(30 * 1000);
        }
        return requestOptions;
    }

    /**
     * Sends one upload; the caller checks the status (201 for a new file, 200 for a replaced one).
     */
    public ItemMetaResponse upload(PhotoUploadRequest request) throws BoxException {
        try {
            request.setAppVersion("2.8.14");
            return new ItemMetaResponse(getApiClient().send(request, getRequestOptions()));
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Aborts the request in flight, if any.
     */
    public synchronized void cancel() {
        if (apiClient != null) {
            apiClient.cancel();
        }
    }
}
