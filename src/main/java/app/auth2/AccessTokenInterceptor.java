/*
 * Adds a bearer Authorization header to every request that passes through an OkHttp chain. The
 * login id comes from the constructor or, on the first request, from the login manager's current
 * id, and is then kept in cachedToken. The access token for that id is looked up again on every
 * call.
 */
package app.auth2;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import jp.co.weltalin.yconnect.YJLoginManager;

public class AccessTokenInterceptor implements Interceptor {
  private Context context;
  private String cachedToken = null;

  public AccessTokenInterceptor(Context context) {
    this.context = context;
  }

  public AccessTokenInterceptor(Context context, String targetYid) {
    this.context = context;
    this.cachedToken = targetYid;
  }

  @Override
  public Response intercept(final Interceptor.Chain chain) throws java.io.IOException {
    Request original = chain.request();
    YJLoginManager loginManager = YJLoginManager.getInstance();
    // If getCurrentYid returns null, the lookup is tried again on the next request.
    if (cachedToken == null) {
      cachedToken = loginManager.getCurrentYid(context);
    }
    String accessToken = loginManager.getAccessTokenForYid(context, cachedToken);
    // header() replaces any Authorization value the original request already carried.
    Request request = original.newBuilder().header("Authorization", "Bearer " + accessToken).build();
    return chain.proceed(request);
  }
}
