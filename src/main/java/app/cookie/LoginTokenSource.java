package app.cookie;

import android.content.Context;

/**
 * The login state the A-Cookie requests carry; implemented by LoginTokenProvider.
 */
public interface LoginTokenSource {

    String getAccessToken(Context context);

    boolean isLoggedOut(Context context);
}
