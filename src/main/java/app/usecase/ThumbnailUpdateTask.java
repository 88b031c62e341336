package app.usecase;

import app.boxinfo.BoxInfoAccessor;
import app.executor.Analytics;
import app.executor.UseCaseRunner;

/**
 * Built by ComponentFactory with a runner, the analytics logger and the box info accessor;
 * nothing in the app runs it, so it holds them only.
 */
public class ThumbnailUpdateTask {

    private final UseCaseRunner useCaseRunner;
    private final Analytics analytics;
    private final BoxInfoAccessor boxInfoAccessor;

    public ThumbnailUpdateTask(UseCaseRunner useCaseRunner, Analytics analytics, BoxInfoAccessor boxInfoAccessor) {
        this.useCaseRunner = useCaseRunner;
        this.analytics = analytics;
        this.boxInfoAccessor = boxInfoAccessor;
    }
}
