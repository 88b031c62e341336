package app.login3;

/**
 * The choice made in the logout dialog.
 */
public interface LogoutDialogListener {
    void onLogoutClicked();

    void onAnotherAccount();

    void onCloseClicked();

    /** The dialog was cancelled (back key or a touch outside) without a choice. */
    void onDismissed();
}
