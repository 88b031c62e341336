package sharedata;

import android.content.Context;
import android.os.RemoteException;

import app.account.SecureAccountStore;
import jp.co.weltalin.yconnect.sdk.ISharedDataService;

/**
 * Before an account's login data is deleted from the device, the ID tokens shared with the other
 * apps (and this app's own copies) are removed, so no app logs in with them again.
 */
public class AccountDeleteChecker {
    private final Context context;

    public AccountDeleteChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void checkBeforeDelete(final ConfirmCallback callback) {
        SecureAccountStore store = SecureAccountStore.getInstance();
        store.deleteV1SharedIdToken(context);
        store.deleteV2SharedIdToken(context);
        SharedDataFetcher.visitServices(context, SharedDataFetcher.findServices(context), new SharedDataFetcher.ServiceVisitor() {
            @Override
            public boolean visit(ISharedDataService service) throws RemoteException {
                service.clearData();
                return false;
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onConfirmed();
            }
        });
    }
}
