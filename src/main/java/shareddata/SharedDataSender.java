package shareddata;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import java.util.List;

import jp.co.weltalin.yconnect.sdk.ISharedDataService;
import jp.co.weltalin.yconnect.sdk.SharedData;
import jp.co.weltalin.yconnect.sdk.SharedDataService;
import sharedata.SharedDataFetcher;

/**
 * Hands login data to this app's own SharedDataService and to every other app that shares it (see
 * SharedDataFetcher); each stores the non-empty fields in its SharedDataService.
 */
public class SharedDataSender {
    private final Context context;

    public SharedDataSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public void send(final SharedData data, final SharedDataCallback callback) {
        List<ComponentName> services = SharedDataFetcher.findServices(context);
        // this app's own service keeps the data too: it is where the snonce of the login is stored
        services.add(0, new ComponentName(context, SharedDataService.class));
        SharedDataFetcher.visitServices(context, services, new SharedDataFetcher.ServiceVisitor() {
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
