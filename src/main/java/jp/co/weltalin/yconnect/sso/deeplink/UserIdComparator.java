/*
 * Compares the app user ID with the deep-link user ID, ignoring case, to decide whether they
 * differ.
 */
package jp.co.weltalin.yconnect.sso.deeplink;

import token.TokenInfo;
import app.auth.token.DlToken;

class UserIdComparator {
    protected static boolean isDifferentUser(TokenInfo tokenInfo, DlToken dlToken) {
        String src = tokenInfo.getUserId();
        String dst = dlToken.getUserId();

        return !dst.equalsIgnoreCase(src);
    }
}
