package sharedata;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import app.helpers.Logger;
import helpers.PackageVerifier;
import jp.co.weltalin.yconnect.sdk.ISharedDataService;
import jp.co.weltalin.yconnect.sdk.SharedData;

/**
 * Reads the login data (snonce, shared ID tokens, FIDO log list) that other apps with the login
 * SDK share through their SharedDataService. Only apps signed like this one are asked, one after
 * another; the first that returns data wins. The callback runs on the main thread, at once when no
 * app shares data.
 */
public class SharedDataFetcher {
    private static final String TAG = "SharedDataFetcher";
    /** Every app with the login SDK exports this service. */
    static final String SERVICE_CLASS = "jp.co.weltalin.yconnect.sdk.SharedDataService";
    /** How long one app's service may take to connect before the next one is asked. */
    private static final int DEFAULT_TIMEOUT_SECONDS = 3;

    private final Context context;

    public SharedDataFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public void fetchSharedData(SharedDataCallback callback) {
        requestSharedData(callback, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Like fetchSharedData, but each app's service gets timeoutSeconds to connect.
     */
    public void requestSharedData(final SharedDataCallback callback, int timeoutSeconds) {
        final SharedData[] result = new SharedData[1];
        visitServices(context, findServices(context), timeoutSeconds * 1000L, new ServiceVisitor() {
            @Override
            public boolean visit(ISharedDataService service) throws RemoteException {
                result[0] = service.loadData();
                return result[0] != null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onSharedDataReceived(result[0]);
            }
        });
    }

    /** One call on a connected service; true stops the walk over the remaining apps. */
    public interface ServiceVisitor {
        boolean visit(ISharedDataService service) throws RemoteException;
    }

    /**
     * The SharedDataService of every other installed app that PackageVerifier trusts.
     */
    public static List<ComponentName> findServices(Context context) {
        PackageManager pm = context.getPackageManager();
        String self = context.getPackageName();
        List<ComponentName> services = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            if (app.packageName.equals(self) || !PackageVerifier.verifier.isTrusted(context, app.packageName)) {
                continue;
            }
            ComponentName component = new ComponentName(app.packageName, SERVICE_CLASS);
            try {
                pm.getServiceInfo(component, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            services.add(component);
        }
        return services;
    }

    /**
     * Binds each service in turn, hands it to visitor and unbinds it; then runs onDone on the main
     * thread. A service that cannot be bound, does not connect in time or fails the call is
     * skipped.
     */
    public static void visitServices(Context context, List<ComponentName> services, ServiceVisitor visitor, Runnable onDone) {
        visitServices(context, services, DEFAULT_TIMEOUT_SECONDS * 1000L, visitor, onDone);
    }

    static void visitServices(Context context, List<ComponentName> services, long timeoutMillis, ServiceVisitor visitor, Runnable onDone) {
        visitNext(context.getApplicationContext(), new ArrayDeque<>(services), timeoutMillis, visitor, onDone);
    }

    private static void visitNext(final Context context, final Deque<ComponentName> queue, final long timeoutMillis,
                                  final ServiceVisitor visitor, final Runnable onDone) {
        final ComponentName next = queue.poll();
        if (next == null) {
            onDone.run();
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean[] finished = {false};
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (finished[0]) {
                    return;
                }
                finished[0] = true;
                handler.removeCallbacksAndMessages(null);
                boolean stop = false;
                try {
                    stop = visitor.visit(ISharedDataService.Stub.asInterface(binder));
                } catch (RemoteException | SecurityException e) {
                    Logger.warn(TAG, "Failed to call " + name.getPackageName() + ": " + e.getMessage());
                }
                unbind(context, this);
                if (stop) {
                    onDone.run();
                } else {
                    visitNext(context, queue, timeoutMillis, visitor, onDone);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent();
        intent.setComponent(next);
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            finished[0] = true;
            unbind(context, connection);
            visitNext(context, queue, timeoutMillis, visitor, onDone);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished[0]) {
                    return;
                }
                finished[0] = true;
                Logger.warn(TAG, "No answer from " + next.getPackageName());
                unbind(context, connection);
                visitNext(context, queue, timeoutMillis, visitor, onDone);
            }
        }, timeoutMillis);
    }

    private static void unbind(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            // not bound
        }
    }
}
