/*
 * Creates the confirm dialogs for the settings screen. The logout and mobile-limit dialogs are
 * tied to a target fragment and a request code so the answer can go back to the fragment that
 * asked.
 */
package jp.co.weltalin.android.ybackup.settings;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.dialog.ConfirmDialogFragment;

import jp.co.weltalin.android.ybackup.R;

/**
 * Collection of dialogs used in the settings page.
 */
class SettingsDialogs {

    /**
     * The dialog cannot be cancelled and has only an OK button, so the user has to acknowledge it
     * before going on.
     */
    static ConfirmDialogFragment buildLoginExpiredDialog(Context context) {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(context.getString(R.string.error));
        builder.message(context.getString(R.string.dialog_message_error_api_login_expired));
        builder.positiveButton(context.getString(android.R.string.ok));
        builder.setCancelable(false);

        return builder.build();
    }

    /**
     * The caller's requestCode is how the target fragment tells this dialog's yes or no answer
     * apart from other dialogs.
     */
    static ConfirmDialogFragment buildLogoutDialog(Context context, Fragment fragment, int requestCode) {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.message(context.getString(R.string.message_logout));
        builder.positiveButton(context.getString(R.string.yes));
        builder.negativeButton(context.getString(R.string.no));
        builder.setTargetFragment(fragment, requestCode);

        return builder.build();
    }

    /**
     * Uses the dialog's own factory instead of the builder. The caller's fragment and requestCode
     * are set on the instance directly.
     */
    static MobileLimitDialogFragment createConfirmDialog(Fragment fragment, int requestCode) {
        MobileLimitDialogFragment dialog = MobileLimitDialogFragment.newInstance();
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }
}
