package util;

import android.app.Activity;
import android.content.Intent;

import url.IntentHelper;

/**
 * The request code a screen was started with, carried inside its intent
 * (IntentHelper.putRequestCode) instead of through startActivityForResult.
 */
public final class ActivityOptionUtil {

    private ActivityOptionUtil() {
    }

    /** The request code in the intent, or null when it carries none. */
    public static Integer getOption(Intent intent) {
        if (intent == null || !intent.hasExtra(IntentHelper.EXTRA_REQUEST_CODE)) {
            return null;
        }
        return intent.getIntExtra(IntentHelper.EXTRA_REQUEST_CODE, 0);
    }

    /**
     * Makes the screen's result carry its request code: until the screen sets another result, it
     * finishes as cancelled with the code in its result data.
     */
    public static void applyOption(Activity activity, Integer requestCode) {
        Intent data = new Intent();
        IntentHelper.putRequestCode(data, requestCode);
        activity.setResult(Activity.RESULT_CANCELED, data);
    }
}
