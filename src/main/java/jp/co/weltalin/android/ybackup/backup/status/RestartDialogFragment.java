/*
 * Dialog that shows a message and a hint passed as arguments and offers restart and cancel
 * buttons, logging each click and the dialog view. Restart reports RESULT_OK to the target
 * fragment through onActivityResult with the target request code, then dismisses; cancel only
 * dismisses. The analytics logger is created in onCreate, so it exists before onCreateView
 * registers the click handlers that use it.
 */
package jp.co.weltalin.android.ybackup.backup.status;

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

import app.analytics.AnalyticsLogger;

import app.dialog.RetainingDialogFragment;

public class RestartDialogFragment extends RetainingDialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_HINT = "hint";

    private AnalyticsLogger analytics;

    /**
     * The text is kept in the arguments Bundle, so it is still there when the fragment is
     * recreated.
     */
    public static RestartDialogFragment newInstance(String message, String hint) {
        RestartDialogFragment fragment = new RestartDialogFragment();
        Bundle args = new Bundle();

        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.BACKUP_STATUS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null root; the superclass's return value is not used.
        View contentView = inflater.inflate(R.layout.dialog_backup_restart, null);

        // Requires the fragment to have been created through newInstance, which always sets both
        // arguments.
        Bundle args = getArguments();
        String message = args.getString(ARG_MESSAGE);
        String hint = args.getString(ARG_HINT);

        TextView textView = contentView.findViewById(R.id.text_dialog_backup_restart_message);
        textView.setText(message);

        textView = contentView.findViewById(R.id.text_dialog_backup_restart_hint);
        textView.setText(hint);

        Button button = contentView.findViewById(R.id.button_restart);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is whatever setTargetFragment set. With none, the restart is not
                // reported, but the dialog still closes and logs the click.
                Fragment targetFragment = getTargetFragment();
                int targetRequestCode = getTargetRequestCode();

                if (targetFragment != null) {
                    targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, null);
                }
                dismiss();
                // The module and link names match those registered in serverLimitDialogLog.
                analytics.logClick("srvlmt_dlg", "start");
            }
        });

        button = contentView.findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                analytics.logClick("srvlmt_dlg", "cancel");
            }
        });

        // Sent each time the view is created, including after recreation.
        analytics.logView(WorkerEventFactory.serverLimitDialogLog());
        return contentView;
    }

}
