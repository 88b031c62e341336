/*
 * Shows a dialog that cannot be cancelled, with a message and a hint from its arguments and two
 * buttons. Each button reports a result code to the target fragment and then closes the dialog.
 * newInstance stores the texts in the arguments bundle, which Android keeps when the fragment is
 * recreated. onCreateDialog builds the bare themed Dialog, and onCreateView inflates and fills the
 * layout that goes into it.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.weltalin.android.ybackup.R;

import app.dialog.RetainingDialogFragment;

/**
 * Asks whether to stop the restore. Stop sends RESULT_OK and continue sends RESULT_CANCELED to
 * the target fragment with the target request code; RestoreStatusFragment stops or resumes the
 * run on them.
 */
public class RestoreStopDialog extends RetainingDialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_HINT = "hint";

    public static RestoreStopDialog newInstance(String message, String hint) {
        RestoreStopDialog fragment = new RestoreStopDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        // The run is paused while the dialog is up, so only a button may close it.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.dialog_restore_stop, null);

        // The arguments come from newInstance. A missing message or hint leaves its TextView
        // empty, because setText treats null as empty text.
        Bundle args = getArguments();
        TextView textView = contentView.findViewById(R.id.text_dialog_restore_stop_message);
        textView.setText(args.getString(ARG_MESSAGE));
        textView = contentView.findViewById(R.id.text_dialog_restore_stop_hint);
        textView.setText(args.getString(ARG_HINT));

        Button button = contentView.findViewById(R.id.button_restore_stop);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(Activity.RESULT_OK);
            }
        });
        button = contentView.findViewById(R.id.button_restore_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(Activity.RESULT_CANCELED);
            }
        });
        return contentView;
    }

    /**
     * Without a target fragment the choice is dropped, but the dialog still closes. The data
     * Intent is null, so the target reads only the request and result codes.
     */
    private void sendResult(int resultCode) {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
        dismiss();
    }
}
