package app.auth2;

import android.content.Context;

import jc.b0_2;
import jc.v_2;
import jc.z_2;

import jp.co.weltalin.yconnect.YJLoginManager;

/**
 * Adds a Bearer Authorization header to every request. The id is resolved once and then reused.
 */
public class AccessTokenInterceptor implements v_2 {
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
  public b0_2 a(final v_2.a_2 chain) {
    z_2 original = chain.b();
    YJLoginManager loginManager = YJLoginManager.getInstance();
    // If J returns null, the lookup is tried again on the next request.
    if (cachedToken == null) {
      cachedToken = loginManager.J(context);
    }
    String accessToken = loginManager.F(context, cachedToken);
    z_2 request = original.h().f("Authorization", "Bearer " + accessToken).b();
    return chain.a(request);
  }
}
