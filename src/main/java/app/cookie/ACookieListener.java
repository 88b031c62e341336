/*
 * Callbacks for a request's failure (with an optional response), success, and refresh.
 */
package app.cookie;

public interface ACookieListener {
    void onError(ACookieResponse response, ACookieError error);

    void onSuccess(ACookieResponse response);

    void onRefresh(ACookieResponse response);
}
