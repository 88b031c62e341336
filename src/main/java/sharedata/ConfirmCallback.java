package sharedata;

/**
 * Called once the shared login data is gone and the account may be deleted.
 */
public interface ConfirmCallback {
    void onConfirmed();
}
