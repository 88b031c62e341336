package app.box;

import app.clients.AreaClient;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

/**
 * Tells whether the battery optimisation settings should be offered: true while the app is still
 * subject to the system's battery optimisation. The value is not used.
 */
public class BoxAccountStore extends UseCase<Void, Boolean> {

    private final AreaClient areaClient;

    public BoxAccountStore(UseCaseRunner useCaseRunner, AreaClient areaClient) {
        super(useCaseRunner);
        this.areaClient = areaClient;
    }

    @Override
    protected void compute(Callback<Boolean> callback, Void value) {
        callback.onResult(areaClient.isNotIgnored());
    }
}
