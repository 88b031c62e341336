package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the login has to be done again; the listener hears when the dialog is
 * closed, by its button or by cancelling.
 */
public class ErrorDialog {

    private final Context context;

    public ErrorDialog(Context context) {
        this.context = context;
    }

    public void show(final ErrorDialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("ログインエラー")
                .setMessage("ログインできませんでした。もう一度ログインしてください。")
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onAction();
                        }
                    }
                })
                .show();
    }
}
