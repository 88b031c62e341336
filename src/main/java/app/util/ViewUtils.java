package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Checks on views before an image load starts into them.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * True when the activity that holds the view is finishing or destroyed. Glide refuses to start
     * a load for a destroyed activity, so the callers return early instead.
     */
    public static boolean shouldSkipLoading(View view) {
        Activity activity = findActivity(view.getContext());
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
