/*
 * Confirmation dialog for deleting backup data. It shows the message passed under
 * key_delete_backup_data_msg. Its delete button reports RESULT_OK with the target request code to
 * the hosting activity, but only when that activity is a ResultListener, and then dismisses.
 * Cancel only dismisses. A page-view log is sent on creation, and each button press logs a click.
 */
package jp.co.weltalin.android.ybackup.delete;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsLogger;
import app.dialog.ConfirmDialogFragment;

import jp.co.weltalin.android.ybackup.R;

public class DeleteConfirmDialog extends ConfirmDialogFragment {
    private AnalyticsLogger pageLogger;

    private void sendPageLog() {
        pageLogger.logView(DeleteCustomLog.deleteDialogLog());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before onCreateView wires the buttons that use it.
        pageLogger = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.BACKUP_DATA_DELETE);
        sendPageLog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses a custom theme and a transparent window background so only the inflated layout
        // shows; taps outside do not close it.
        Dialog dialog =new Dialog(getActivity(),R.style.AppTheme_Dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        // The message argument is required, so the dialog fails fast without arguments.
        if (arguments == null) throw new IllegalArgumentException("argument is null");
        String message = arguments.getString("key_delete_backup_data_msg");

        View dialogView = inflater.inflate(R.layout.dialog_delete_backup_data, null);
        TextView dialogTextView = (TextView)dialogView.findViewById(R.id.text_delete_dialog_msg);
        dialogTextView.setText(message);

        Button buttonDelete = (Button)dialogView.findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the request code the activity set with setTargetFragment, REQ_DELETE
                // there.
                int requestCode = getTargetRequestCode();
                FragmentActivity activity = getActivity();
                // A host that is not a ResultListener gets no callback, but the dialog still
                // closes.
                if (activity != null && activity instanceof ResultListener) {
                    ((ResultListener)activity).onDialogResult(requestCode, Activity.RESULT_OK);
                }
                dismiss();
                // ダイアログのOKボタンタップ
                pageLogger.logClick("delete_dlg", "ok");
            }
        });

        Button buttonCancel = (Button)dialogView.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // ダイアログのNGボタンタップ
                pageLogger.logClick("delete_dlg", "cancel");
            }
        });

        return dialogView;
    }
}
