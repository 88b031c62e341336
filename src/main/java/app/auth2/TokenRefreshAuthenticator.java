/*
 * Retries a rejected OkHttp request with a refreshed access token, but only when the response's
 * WWW-Authenticate header reports the error invalid_token. The login id is resolved lazily: it
 * comes from the constructor or from the login manager's current id, and is then cached. The login
 * manager refreshes that id's token, and the original request is rebuilt with the new bearer
 * header.
 */
package app.auth2;

import android.content.Context;

import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.helpers.AttributeParser;

import jp.co.weltalin.yconnect.YJLoginManager;

public class TokenRefreshAuthenticator implements okhttp3.Authenticator {
  private Context context;
  private String cachedToken = null;
  private YJLoginManager loginManager = YJLoginManager.getInstance();

  public TokenRefreshAuthenticator(Context context) {
    this.context = context;
  }

  public TokenRefreshAuthenticator(Context context, String targetYid) {
    this.context = context;
    this.cachedToken = targetYid;
  }

  @Override
  public Request authenticate(Route route, Response response) {
    String authorization = response.header("WWW-Authenticate");
    if (!isTokenInvalid(authorization)) {
      return null; // not our problem;
    }
    if (this.cachedToken == null) {
      this.cachedToken = this.loginManager.getCurrentYid(this.context);
    }
    if (this.cachedToken == null) { // if still null then we give up.
      // Returning null tells OkHttp to stop retrying and hand the unauthorized response to the
      // caller.
      return null;
    }
    String newAccessToken = loginManager.refreshAccessToken(this.context, this.cachedToken);
    Request request = response.request().newBuilder().header("Authorization", "Bearer " + newAccessToken).build();
    return request;
  }

  /**
   * Parses the header's attributes and compares the error value exactly, so a missing header or
   * any other error code yields false.
   */
  private boolean isTokenInvalid(String authorization) {
    if (authorization == null) {
      return false;
    }
    Map<?, ?> parameters = AttributeParser.parseAttributes(authorization);
    String errorCode = (String) parameters.get("error");
    if ("invalid_token".equals(errorCode)) {
      return true;
    } else {
      return false;
    }
  }

}
