/*
 * Mutable holder for one Android Context reference, with no logic.
 */
package cookie.client;

import android.content.Context;

public final class ContextHolder {

    public Context context;
}
