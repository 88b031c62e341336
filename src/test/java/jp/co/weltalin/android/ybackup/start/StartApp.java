package jp.co.weltalin.android.ybackup.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): starts the app under Robolectric the way Android would, through
 * {@link FirstScreen}, which prints the visible texts of the screen that comes up and writes a PNG of it.
 * Run with {@code mvn -B test-compile exec:exec@start}.
 */
public final class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(FirstScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
