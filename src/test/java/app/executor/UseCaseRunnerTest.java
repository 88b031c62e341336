/*
 * Checks that cancelAll on one UseCase drops only its own queued task, even when another use case
 * has queued a task with the same value "photos". One shared latch holds every running Echo, so
 * the later tasks stay queued until it opens.
 */
package app.executor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Use cases on the shared thread pool: cancelling one leaves the others' work alone. */
@RunWith(RobolectricTestRunner.class)
public class UseCaseRunnerTest {

    /** Waits for the gate, then hands its value on. */
    private static class Echo extends UseCase<String, String> {
        /**
         * Shared by every Echo in the test; one countDown releases them all.
         */
        private final CountDownLatch gate;

        Echo(UseCaseRunner runner, CountDownLatch gate) {
            super(runner);
            this.gate = gate;
        }

        @Override
        protected void compute(Callback<String> callback, String value) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the value is still handed on.
                Thread.currentThread().interrupt();
            }
            callback.onResult(value);
        }
    }

    /**
     * Collects results only; errors and completion are ignored.
     */
    private static UseCase.Callback<String> into(List<String> results) {
        return new UseCase.Callback<String>() {
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(String result) {
                results.add(result);
            }
        };
    }

    @Test
    public void cancellingAUseCaseKeepsAnotherUseCasesQueuedTaskOfEqualValue() throws Exception {
        UseCaseRunner runner = new UseCaseRunner(new ThreadPoolScheduler());
        CountDownLatch gate = new CountDownLatch(1);
        List<String> results = new ArrayList<>();
        Echo busy = new Echo(runner, gate);
        // Each gets its own throwaway list, so their null results never reach results.
        for (int i = 0; i < 8; i++) {
            busy.execute(into(new ArrayList<>()), null); // more than the pool's threads
        }
        new Echo(runner, gate).execute(into(results), "photos");
        Echo cancelled = new Echo(runner, gate);
        // Same value as the task above, so only the queuing use case tells them apart.
        cancelled.execute(into(results), "photos");

        // Cancelled while both tasks still wait behind the blocked ones.
        cancelled.cancelAll();
        gate.countDown();

        // Waits at most 100 × 50 ms, about 5 s, idling the main looper so posted callbacks run.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one "photos": the kept task ran and the cancelled one did not.
        assertEquals(List.of("photos"), results);
    }
}
