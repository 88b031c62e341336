/*
 * Receives success or failure from ChromeCustomTabs.warmUp.
 */
package app.customtabs2;

import java.util.EventListener;

public interface WarmUpListener extends EventListener {
    void onWarmUpSucceeded();
    void onWarmUpFailed();
}
