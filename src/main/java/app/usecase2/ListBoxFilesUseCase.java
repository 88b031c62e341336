/*
 * Asks ForwardingCacheStore for the source paths matching a CacheEntry query and returns them
 * wrapped in a ListResult. A BoxCacheException from the lookup goes to callback.onError, and no
 * result is delivered.
 */
package app.usecase2;

import app.executor.UseCase;
import app.executor.UseCaseRunner;

import box.cache.CacheEntry;
import box.cache.ForwardingCacheStore;

import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;

public class ListBoxFilesUseCase extends UseCase<ListBoxFilesUseCase.ListRequest, ListBoxFilesUseCase.ListResult> {

    private ForwardingCacheStore repository;

    public ListBoxFilesUseCase(UseCaseRunner runner, ForwardingCacheStore boxCacheRepository) {
        super(runner);
        repository = boxCacheRepository;
    }

    @Override
    protected void compute(Callback<ListResult> callback, ListRequest param) {

    	try {
        List<String> result = repository.getSourcePaths(param.query);
        	callback.onResult(new ListResult(result));
        } catch (BoxCacheException e) {
            callback.onError(e);
        }
    }

    /**
     * The CacheEntry is passed to getSourcePaths unchanged.
     */
    public static class ListRequest {
        public final CacheEntry query;

        public ListRequest(CacheEntry query) {
            this.query = query;
        }
    }

    /**
     * names holds the list from getSourcePaths as returned, with no copying or filtering.
     */
    public static class ListResult {
        public final List<String> names;

        public ListResult(List<String> names) {
            this.names = names;
        }
    }
}
