/*
 * Logs each tracked use case as an event named after it. The event carries the builder's
 * parameters plus a systime value from the client's clock, and is sent through an AnalyticsLogger
 * bound to the application context.
 */
package app.analytics;

import android.content.Context;

import java.util.Map;

import app.executor.Analytics;
import app.executor.UseCase;
import app.clients.CustomLoggerClient;

public class TimestampedEventTracker implements Analytics {

    private AnalyticsLogger logger;

    private CustomLoggerClient sink;

    public TimestampedEventTracker(Context context, CustomLoggerClient client) {
        this.logger = new AnalyticsLogger(context.getApplicationContext());
        this.sink = client;
    }

    @Override
    public void track(UseCase usecase, Analytics.EventBuilder builder) {
        String eventName = usecase.getName();
        Map<String, Object> params = builder.build();
        // Overwrites any systime the builder already set.
        params.put("systime", sink.currentTimeMillis());
        this.logger.logEventWithMap(eventName, params);
    }
}
