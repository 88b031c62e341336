package url;

import android.content.Intent;

/**
 * Carries a request code inside an intent, for screens that report their result through the
 * manager rather than through startActivityForResult.
 */
public final class IntentHelper {

    public static final String EXTRA_REQUEST_CODE = "requestCode";

    private IntentHelper() {
    }

    public static void putRequestCode(Intent intent, int requestCode) {
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
    }
}
