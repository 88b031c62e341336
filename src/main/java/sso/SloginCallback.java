/*
 * Listener told of a login success or of a failure with an error code.
 */
package sso;

import java.util.EventListener;

public interface SloginCallback extends EventListener {
    void onFailure(final String errorCode);

    void onLoginSuccess();
}
