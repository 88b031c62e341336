package shareddata;

import android.content.Context;
import android.os.RemoteException;

import jp.co.weltalin.yconnect.sdk.ISharedDataService;
import jp.co.weltalin.yconnect.sdk.SharedData;
import sharedata.SharedDataFetcher;

/**
 * Hands login data to every other app that shares it (see SharedDataFetcher); each stores the
 * non-empty fields in its SharedDataService.
 */
public class SharedDataSender {
    private final Context context;

    public SharedDataSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public void send(final SharedData data, final SharedDataCallback callback) {
        SharedDataFetcher.visitServices(context, SharedDataFetcher.findServices(context), new SharedDataFetcher.ServiceVisitor() {
            @Override
            public boolean visit(ISharedDataService service) throws RemoteException {
                service.saveData(data);
                return false;
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }
}
