/*
 * Thin static wrappers for getting resources: a colour state list goes through ContextCompat and a
 * drawable goes through AppCompat's internal resource manager.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

@SuppressLint({"RestrictedAPI"})
public final class ResourceCompat {

    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        // The shared manager singleton is asked for the drawable, which is why the class
        // suppresses the restricted-API lint check.
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
