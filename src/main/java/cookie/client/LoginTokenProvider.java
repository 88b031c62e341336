package cookie.client;

import android.content.Context;
import android.util.Log;

import app.cookie.LoginTokenSource;
import app.cookie.YjaLog;

/**
 * Reads the login access token from the login SDK, looked up at run time as the other log
 * libraries do, so the A-Cookie library works without it (then it sees a logged-out user).
 */
public final class LoginTokenProvider implements LoginTokenSource {

    @Override
    public String getAccessToken(Context context) {
        try {
            Class<?> cls = Class.forName("jp.co.weltalin.yconnect.AppLoginExplicit");
            Object instance = cls.getMethod("getInstance").invoke(null);
            return (String) cls.getMethod("getAccessToken", Context.class).invoke(instance, context);
        } catch (ClassNotFoundException e) {
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", "AppLoginExplicit not found; the login state is not sent.");
            }
        } catch (Throwable e) {
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", "Failed to get the access token.", e);
            }
        }
        return null;
    }

    /**
     * True when there is no access token.
     */
    @Override
    public boolean isLoggedOut(Context context) {
        String token = getAccessToken(context);
        return token == null || token.length() == 0;
    }
}
