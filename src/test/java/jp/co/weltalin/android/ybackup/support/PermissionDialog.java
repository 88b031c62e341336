package jp.co.weltalin.android.ybackup.support;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's permission dialog: the user answers the last request a screen made, and the platform hands the
 * answer back as it does (Activity.dispatchRequestPermissionsResult, which also ends the pending request, so the
 * screen may ask again).
 */
public final class PermissionDialog {

    private PermissionDialog() {
    }

    /** Grants the listed permissions of the last request, denies the others, and calls the screen back. */
    public static void answer(Activity screen, String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            boolean grant = Arrays.asList(granted).contains(asked[i]);
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            }
            results[i] = grant ? PERMISSION_GRANTED : PERMISSION_DENIED;
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        ShadowLooper.idleMainLooper();
    }
}
