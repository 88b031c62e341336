/*
 * Handles stored login data per account: clears its access token, ID token, ID token string and
 * user info, turns a relative lifetime into an absolute expiry, and reads two claims from an ID
 * token string, giving null for empty or unparsable input.
 */
package app.helpers;

import android.content.Context;
import android.text.TextUtils;

import app.account.SecureAccountStore;
import token.TokenInfo;

import java.util.Date;

import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;

public class SessionManager {
  private Date createdAt;

  public SessionManager() {
    createdAt = TimeUtils.now();
  }

  public static void clearSession(Context context, String account) {
    SecureAccountStore store = SecureAccountStore.getInstance();

    store.deleteAccessToken(context, account);
    store.deleteIdToken(context, account);
    store.deleteIdTokenStringForYid(context, account);
    store.deleteUserInfo(context, account);
  }

  public long computeExpiry(long expiresIn) {
    // Creation time in seconds plus the lifetime, less 60 seconds; created at 1,000,000 s with
    // expiresIn 3600, the result is 1,003,540.
    return expiresIn + createdAt.getTime() / 1000 - 60;
  }

  public static String parseTokenPrimary(String generatedIdToken) {
    if (TextUtils.isEmpty(generatedIdToken)) {
      return null;
    }

    try {
      TokenInfo tokenInfo = new TokenInfo(generatedIdToken);
      return tokenInfo.getYid();
    } catch (IdTokenException e) {
      return null;
    }
  }

  public static String parseTokenSecondary(String generatedIdToken) {
    if (TextUtils.isEmpty(generatedIdToken)) {
      return null;
    }

    try {
      TokenInfo tokenInfo = new TokenInfo(generatedIdToken);
      return tokenInfo.getSguid();
    } catch (IdTokenException e) {
      return null;
    }
  }
}
