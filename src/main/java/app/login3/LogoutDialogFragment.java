/*
 * Shows the logout question and passes each button tap, or a cancel, to the hosting activity. If
 * the activity does not implement LogoutDialogListener, nothing is reported. The extra-account
 * button depends on a flag kept in the fragment arguments.
 */
package app.login3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to log out, to log in with another account (when enabled) or to close. The choice
 * goes to the hosting activity, which implements LogoutDialogListener.
 */
public class LogoutDialogFragment extends DialogFragment {

    private static final String ARG_ENABLE_LOGIN_ANOTHER_ACCOUNT = "enableLoginAnotherAccount";

    public static LogoutDialogFragment newInstance() {
        LogoutDialogFragment fragment = new LogoutDialogFragment();
        // An empty Bundle is set here so that setEnableLoginAnotherAccount has somewhere to write;
        // arguments are restored when the fragment is recreated, so the flag survives a
        // configuration change.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Call this before the dialog is created, because onCreateDialog reads the flag only once;
     * requireArguments throws if the fragment was made without arguments.
     */
    public void setEnableLoginAnotherAccount(boolean enable) {
        requireArguments().putBoolean(ARG_ENABLE_LOGIN_ANOTHER_ACCOUNT, enable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults to true, so a flag that was never set still shows the neutral button.
        boolean enableLoginAnotherAccount = requireArguments().getBoolean(ARG_ENABLE_LOGIN_ANOTHER_ACCOUNT, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle("ログアウト")
                .setMessage("ログアウトしますか？")
                .setPositiveButton("ログアウト", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogoutDialogListener listener = getListener();
                        if (listener != null) {
                            listener.onLogoutClicked();
                        }
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogoutDialogListener listener = getListener();
                        if (listener != null) {
                            listener.onCloseClicked();
                        }
                    }
                });
        if (enableLoginAnotherAccount) {
            builder.setNeutralButton("別のIDでログイン", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogoutDialogListener listener = getListener();
                    if (listener != null) {
                        listener.onAnotherAccount();
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Button taps dismiss the dialog without cancelling it, so onDismissed is reported only for
     * the back key or an outside touch.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        LogoutDialogListener listener = getListener();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Looked up on each event rather than cached, so a recreated activity receives it; null when
     * the fragment is detached.
     */
    private LogoutDialogListener getListener() {
        return getActivity() instanceof LogoutDialogListener ? (LogoutDialogListener) getActivity() : null;
    }
}
