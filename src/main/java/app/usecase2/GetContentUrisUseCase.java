/*
 * Resolves a content Uri for each requested file path through UriResolver and returns the results
 * in request order. Each request picks one of three resolver calls: getProviderUri on the File
 * when useProvider is false, findMediaUri on legacy external storage, or resolveUri with
 * providerPath and providerFlag otherwise. The first SecurityException, IllegalArgumentException
 * or FileNotFoundException aborts the whole batch and is wrapped in a GetContentUriException for
 * callback.onError.
 */
package app.usecase2;

import android.net.Uri;

import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.uri.UriResolver;
import app.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.backup.detail.domain.usecase.GetContentUriException;

public class GetContentUrisUseCase extends UseCase<List<GetContentUrisUseCase.ContentUriRequest>, List<GetContentUrisUseCase.ContentUriResult>> {

    /**
     * The two-argument constructor leaves providerPath null and providerFlag false, so it suits
     * requests that never reach resolveUri.
     */
    public static class ContentUriRequest {
        public final String path;
        public final String providerPath;
        public final boolean useProvider;
        public final boolean providerFlag;

        public ContentUriRequest(String path, boolean useProvider) {
            this.path = path;
            this.useProvider = useProvider;
            this.providerPath = null;
            this.providerFlag = false;
        }

        public ContentUriRequest(String filePath, boolean useProvider, String providerPath, boolean providerFlag) {
            this.path = filePath;
            this.useProvider = useProvider;
            this.providerPath = providerPath;
            this.providerFlag = providerFlag;
        }
    }

    public static class ContentUriResult {
        public final Uri contentUri;

        public ContentUriResult(Uri contentUri) {
            this.contentUri = contentUri;
        }
    }

    private UriResolver fileProvider;

    public GetContentUrisUseCase(UseCaseRunner runner, UriResolver fileProvider) {
        super(runner);
        this.fileProvider = fileProvider;
    }

    @Override
    protected void compute(Callback<List<ContentUriResult>> callback, List<ContentUriRequest> param) {
        try {
            List<ContentUriResult> results = new ArrayList<>();
            for (ContentUriRequest request : param) {
                File file = new File(request.path);
                Uri uri;
                if (request.useProvider) {
                    // On legacy external storage the lookup uses the File; otherwise it uses
                    // providerPath and providerFlag.
                    if (StorageUtils.isLegacyExternalStorage()) {
                        uri = fileProvider.findMediaUri(file);
                    } else {
                        uri = fileProvider.resolveUri(request.providerPath, request.providerFlag);
                    }
                } else {
                    uri = fileProvider.getProviderUri(file);
                }
                // Index i of the results answers request i; any results already gathered are
                // dropped if a later request throws.
                results.add(new ContentUriResult(uri));
            }
            callback.onResult(results);
        } catch (SecurityException | IllegalArgumentException | FileNotFoundException e) {
            callback.onError(new GetContentUriException(e));
        }
    }
}
