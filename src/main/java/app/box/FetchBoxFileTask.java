package app.box;

import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.media.index.MediaRepository;

/**
 * Resets the exclusions of the local media index: images, videos and address book files left out
 * of backup get their statuses reset, so they are considered again. Failures are tracked as
 * analytics error events.
 */
public class FetchBoxFileTask extends UseCase<Void, Void> {

    private final Analytics analytics;
    private final MediaRepository mediaRepository;

    public FetchBoxFileTask(UseCaseRunner useCaseRunner, Analytics analytics, MediaRepository mediaRepository) {
        super(useCaseRunner);
        this.analytics = analytics;
        this.mediaRepository = mediaRepository;
    }

    @Override
    protected void onError(Exception e) {
        analytics.track(this, Analytics.ErrorEventFactory.create(e));
    }

    @Override
    protected void compute(Callback<Void> callback, Void value) {
        mediaRepository.resetImageStatuses();
        mediaRepository.resetVideoStatuses();
        mediaRepository.resetVcfStatuses();
    }
}
