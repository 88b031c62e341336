/*
 * Receives the outcome of a web login attempt as one of two calls.
 */
package app.login3;

public interface LoginCallback {
    void onLoginSucceeded();
    void onLoginFailed();
}
