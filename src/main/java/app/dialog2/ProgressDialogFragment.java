/*
 * Shows a full-screen, non-cancellable progress dialog with an optional message. newInstance
 * stores the message in the fragment arguments. onCreateDialog builds the themed window.
 * onCreateView inflates the layout and calls bindProgressMessage, which reads the message back
 * from the arguments.
 */
package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.weltalin.android.ybackup.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Leaves the message TextView as the layout defines it when there are no arguments or no
     * message. Passing null to newInstance therefore shows no text rather than an empty visible
     * label.
     */
    private void bindProgressMessage(View baseView) {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String message = args.getString("progress_message");
        if (message != null) {
            TextView tv = (TextView) baseView.findViewById(R.id.text_dialog_progress_message);
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);
        }
    }

    /**
     * The message goes into the arguments Bundle so that it is still available when the fragment
     * is recreated, not only on this instance.
     */
    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("progress_message", message);
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window flag hides the status bar for this dialog only. The null check guards dialogs
        // that have no window yet.
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_ProgressDialog);
        // set to full screen
        if (dialog.getWindow() != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // prohibit the cancel by touching outside
        dialog.setCanceledOnTouchOutside(false);
        // prohibit the cancel by back button
        setCancelable(false);
        // Touching outside and the back button cannot dismiss it, so the caller must dismiss it
        // explicitly when the work ends.
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into the container and the returned view is then used to find the
        // message TextView.
        View v = inflater.inflate(R.layout.dialog_progress, container);
        bindProgressMessage(v);
        return v;
    }

}
