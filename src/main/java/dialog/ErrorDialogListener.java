package dialog;

/**
 * The user closed an ErrorDialog.
 */
public interface ErrorDialogListener {
    void onAction();
}
