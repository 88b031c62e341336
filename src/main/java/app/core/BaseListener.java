/*
 * Contract for components that can send a page log on request.
 */
package app.core;

public interface BaseListener {
    void sendPageLog();
}
