/*
 * Builds the title and message strings for two restore dialogs from the Android string resources
 * of the given context. Each method returns a Pair whose first element is the title and whose
 * second is the message.
 */
package restore;

import android.content.Context;

import androidx.core.util.Pair;

import jp.co.weltalin.android.ybackup.R;

public class RestoreDialogTexts {

    private final Context context;

    public RestoreDialogTexts(final Context context) {
        this.context = context;
    }

    public Pair<String, String> createCheckDataText() {
        return new Pair<>(
                context.getString(R.string.restore_vcf_indicate_check_data_title),
                context.getString(R.string.restore_vcf_indicate_check_data_msg));
    }

    public Pair<String, String> createRestoreText() {
        return new Pair<>(
                context.getString(R.string.restore_vcf_indicate_restore_title),
                context.getString(R.string.restore_vcf_indicate_restore_msg));
    }
}
