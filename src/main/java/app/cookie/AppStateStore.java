/*
 * Keeps a context holder and a preferences store as public final fields, both checked for null
 * when constructed; nothing else happens in it.
 */
package app.cookie;

import cookie.client.ContextHolder;
import cookie.client.CookiePrefs;
import kotlin.jvm.internal.Intrinsics;

public final class AppStateStore {
    public final ContextHolder appContext;
    public final CookieStore appPref;

    public AppStateStore(ContextHolder appContext, CookiePrefs appPref) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(appPref, "appPref");

        this.appContext = appContext;
        this.appPref = appPref;
    }
}
