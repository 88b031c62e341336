/*
 * Runs the box-info source's parameter conversion as a use case, passing the given map through
 * convertParams and delivering the converted map to onResult synchronously in compute.
 */
package app.backup5;

import app.boxinfo.CachingBoxInfoSource;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import java.util.HashMap;

public class MapConvertTask extends UseCase<HashMap<String, String>, HashMap<String, String>> {

    private final CachingBoxInfoSource infoSource;

    public MapConvertTask(UseCaseRunner useCaseRunner, CachingBoxInfoSource infoSource) {
        super(useCaseRunner);
        this.infoSource = infoSource;
    }

    @Override
    protected void compute(Callback<HashMap<String, String>> callback, HashMap<String, String> args) {
        callback.onResult(infoSource.convertParams(args));
    }
}
