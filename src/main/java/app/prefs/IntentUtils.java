/*
 * Builds and launches platform intents for sharing, viewing and the login promo screen. Most
 * launches go through startIntentSafely, which turns a missing handler into a false return instead
 * of an exception.
 */
package app.prefs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;

public final class IntentUtils {
    public static boolean shareFiles(Context context, List<Uri> l, List<String> mimeTypeList) {
        Intent intent = new Intent();
        // NEW_TASK lets the launch work from a non-activity context, and the read grant lets the
        // receiver open the shared uris.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<String> typeList = new ArrayList<>();
        List<String> subTypeList = new ArrayList<>();
        // Collects distinct top-level types and subtypes, skipping empty entries and those that do
        // not split into exactly two parts on the slash.
        for (String mimeType : mimeTypeList) {
            if (TextUtils.isEmpty(mimeType)) continue;
            String[] types = mimeType.split("/");
            if (types.length != 2) continue;
            if (!typeList.contains(types[0])) typeList.add(types[0]);
            if (!subTypeList.contains(types[1])) subTypeList.add(types[1]);
        }
        if (typeList.size() == 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(typeList.get(0)).append("/");
            if (subTypeList.size() == 1) {
                builder.append(subTypeList.get(0));
            } else {
                builder.append("*");
            }
            intent.setType(builder.toString());
        } else {
            intent.setType("*/*");
        }

        // An empty list returns false without launching; one uri uses a single stream extra, while
        // several use a list extra, which requires l to be an ArrayList.
        switch (l.size()) {
            case 0:
                return false;
            case 1:
                intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, l.get(0));
                break;
            default:
                intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) l);
                break;
        }

        return startIntentSafely(context, intent);
    }

    /**
     * Opens ACTION_VIEW for a file saved locally.
     */
    public static boolean viewFile(Context context, Uri uri, String mimeType) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Grants read access to the uri to the receiving activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return startIntentSafely(context, intent);
    }

    /**
     * Starts the activity; returns false if no activity can handle the intent.
     */
    public static boolean startIntentSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean startIntentFromFragment(Fragment fragment, Intent intent) {
        try {
            fragment.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the promo in a fresh task that replaces the current one, attaching the pending intent
     * as an extra when it is given. Unlike the other launchers, this one does not catch a missing
     * activity.
     */
    public static void openLoginPromo(Activity activity, PendingIntent returnIntent) {
        Intent intent = new Intent(activity, LoginPromoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if (returnIntent != null)
            intent.putExtra(LoginPromoActivity.EXTRA_DONE_INTENT, returnIntent);
        activity.startActivity(intent);
    }

    public static boolean viewUri(Context context, Uri uri) {
        return startIntentSafely(context, new Intent(Intent.ACTION_VIEW, uri));
    }
}
