/*
 * Holds a context holder and a preferences store as public final fields, each rejected with an
 * exception when null at construction; it has no behavior of its own.
 */
package app.cookie;

import cookie.client.ContextHolder;
import cookie.client.CookiePrefs;
import kotlin.jvm.internal.Intrinsics;

public final class AccessTokenStore {
    public final ContextHolder appContext;
    public final CookieStore appPref;

    public AccessTokenStore(ContextHolder appContext, CookiePrefs appPref) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(appPref, "appPref");

        this.appContext = appContext;
        this.appPref = appPref;
    }
}
