/*
 * Builds the intent that opens YmobileAgreementActivity and reports whether its agreement is done.
 * The agreement prefs are consulted only when the preinstall flag is set.
 */
package app.carrier;

import android.content.Context;
import android.content.Intent;

import app.prefs.PrefsStore;

import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.carrier.ym.YmobileAgreementActivity;
import jp.co.weltalin.android.ybackup.carrier.ym.YmobileAgreementPrefs;

public final class YmobileIntents {

    /**
     * When onAgreed is non-null, an activity pending intent for it is attached as
     * EXTRA_DONE_INTENT; when it is null, no extra is added.
     */
    public static Intent createAgreementIntent(Context context, final Class<?> onAgreed) {
        Intent agreementIntent = new Intent(context, YmobileAgreementActivity.class);
        if (onAgreed != null) {
            Intent intent = new Intent(context, onAgreed);
            agreementIntent.putExtra(YmobileAgreementActivity.EXTRA_DONE_INTENT, PendingIntentsKt.getActivityPendingIntent(context, intent));
        }

        return agreementIntent;
    }

    /**
     * Returns true without checking any agreement when the is_ym_prein preference is false or
     * missing.
     */
    public static boolean isYmAgreementDone() {
        boolean isYmPreinstalled = PrefsStore.getBoolean("is_ym_prein", false);
        if (isYmPreinstalled) {
            return YmobileAgreementPrefs.peekInstance().isPreinstallAgreed();
        } else {
            return true;
        }
    }
}
