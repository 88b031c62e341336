/*
 * Builds the intent that opens the agreement activity and reports whether the agreement is
 * complete. A pending intent for a follow-up activity is attached when one is given.
 */
package app.sbm;

import android.content.Context;
import android.content.Intent;

import app.prefs.PrefsStore;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.ybackup.carrier.sbm.SBMAgreementActivity;
import jp.co.weltalin.android.ybackup.carrier.sbm.SbmAgreementPrefs;

public final class SbmIntents {

    public static Intent createAgreementIntent(Context context, Class<?> doneActivityClass) {
        Intent intent = new Intent(context, SBMAgreementActivity.class);

        // With a null class no done extra is attached.
        if (doneActivityClass != null) {
            intent.putExtra(SBMAgreementActivity.EXTRA_DONE_INTENT, PendingIntentsKt
                    .getActivityPendingIntent(context, new Intent(context, doneActivityClass)));
        }

        return intent;
    }

    public static boolean isSbmAgreementDone() {
        // When the is_sbm_prein flag is false or unset, the agreement counts as done; otherwise
        // the answer comes from the preinstall-agreed state.
        return PrefsStore.getBoolean("is_sbm_prein", false) ?
                SbmAgreementPrefs.peekInstance().isPreinstallAgreed() :
                true;
    }
}
