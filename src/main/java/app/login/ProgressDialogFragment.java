/*
 * Hosts a LoadingDialog as a DialogFragment and reads its message and cancelability from the
 * arguments. The arguments must be set before the dialog is created.
 */
package app.login;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    private LoadingDialog dialog = null;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog getDialog() {
        return this.dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(getArguments().getBoolean("Cancelable", false));
        // Repeated onCreateDialog calls return the same dialog until onDestroy clears it.
        if (dialog != null) {
            return dialog;
        }
        dialog = new LoadingDialog(getActivity());
        dialog.setMessage(getArguments().getString("Message"));
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dialog = null;
    }
}
