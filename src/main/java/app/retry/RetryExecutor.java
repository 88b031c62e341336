package app.retry;

import java.io.IOException;

/**
 * Runs a task, then runs it again while the retry condition holds (or the task threw an
 * IOException), at most maxRetryCount more times. The wait doubles from retryInterval up to
 * maxRetryInterval. An IOException of the last attempt is thrown.
 */
public class RetryExecutor {

    public interface Task {
        void call() throws IOException;
    }

    public interface RetryCondition {
        /** Asked after each attempt that did not throw. */
        boolean shouldRetry();
    }

    private final int maxRetryCount;
    private final long retryInterval;
    private final long maxRetryInterval;
    private final RetryCondition retryCondition;

    private RetryExecutor(Builder builder) {
        this.maxRetryCount = builder.maxRetryCount;
        this.retryInterval = builder.retryInterval;
        this.maxRetryInterval = builder.maxRetryInterval;
        this.retryCondition = builder.retryCondition;
    }

    public void execute(Task task) throws IOException {
        long interval = retryInterval;
        for (int attempt = 0; ; attempt++) {
            boolean retry;
            try {
                task.call();
                retry = retryCondition != null && retryCondition.shouldRetry();
            } catch (IOException e) {
                if (attempt >= maxRetryCount) {
                    throw e;
                }
                retry = true;
            }
            if (!retry || attempt >= maxRetryCount) {
                return;
            }
            if (interval > 0) {
                try {
                    Thread.sleep(Math.min(interval, maxRetryInterval));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted.", e);
                }
            }
            interval = Math.min(interval * 2, maxRetryInterval);
        }
    }

    public static class Builder {
        private int maxRetryCount;
        private long retryInterval;
        private long maxRetryInterval;
        private RetryCondition retryCondition;

        public Builder maxRetryCount(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        /** Milliseconds before the first retry. */
        public Builder retryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        /** The longest wait between two attempts, in milliseconds. */
        public Builder maxRetryInterval(long maxRetryInterval) {
            this.maxRetryInterval = maxRetryInterval;
            return this;
        }

        public Builder retryCondition(RetryCondition retryCondition) {
            this.retryCondition = retryCondition;
            return this;
        }

        public RetryExecutor build() {
            return new RetryExecutor(this);
        }
    }
}
