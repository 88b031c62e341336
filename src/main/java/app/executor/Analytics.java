/*
 * Describes an analytics sink that records a use case together with a map of event parameters
 * assembled by EventBuilder.
 */
package app.executor;

import java.util.HashMap;
import java.util.Map;

public interface Analytics {

    void track(UseCase useCase, EventBuilder builder);

    class ErrorEventFactory {

        /**
         * Builds an event for an unhandled exception from its class name and message. The message
         * may be null, and the map then holds a null value.
         */
        public static EventBuilder create(Exception e) {
            return new EventBuilder()
                    .putString("act", "unhandled_error")
                    .putString("errtag", e.getClass().getName())
                    .putString("errmsg", e.getMessage());
        }
    }

    class EventBuilder {

        private final HashMap<String, Object> params = new HashMap();

        public EventBuilder() {
        }

        public EventBuilder putInt(String key, int value) {
            params.put(key, value);
            return this;
        }

        public EventBuilder putLong(String key, long value) {
            params.put(key, value);
            return this;
        }

        public EventBuilder putString(String key, String value) {
            params.put(key, value);
            return this;
        }

        public EventBuilder putBoolean(String key, boolean value) {
            params.put(key, value);
            return this;
        }

        /**
         * Returns a copy, so later puts on this builder do not change maps that were already
         * built.
         */
        public Map<String, Object> build() {
            return new HashMap<>(params);
        }

        @Override
        public String toString() {
            return params.toString();
        }
    }
}
