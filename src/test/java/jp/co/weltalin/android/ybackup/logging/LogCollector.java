package jp.co.weltalin.android.ybackup.logging;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.Predicate;

import jp.co.weltalin.android.yas.core.YasInitProvider;
import jp.co.weltalin.android.yas.yaplugin.YAContentProvider;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import standin.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the logging tests share: the device's network as Android reports it, the SDK providers that Android creates
 * with the process, and waiting for the collector stand-in to receive what the SDKs send from their own threads.
 * <p>
 * The SDKs keep process-wide singletons bound to the first Application; each test therefore runs in its own
 * Robolectric sandbox (a distinct {@code @Config(instrumentedPackages)}), which starts them fresh like a new process.
 */
final class LogCollector {

    private LogCollector() {
    }

    static Collectors collector() {
        return StandInBackupApplication.standIns.collector();
    }

    /** A connected Wi-Fi network with its type name, as a device reports it (Robolectric's default has none). */
    static void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * The YAS providers of the manifest, which Android creates with the process (attached to the Application itself)
     * and Robolectric leaves out.
     */
    static void createYasProviders() {
        attach(new YasInitProvider(), "jp.co.weltalin.android.ybackup.yasinitprovider");
        attach(new YAContentProvider(), "jp.co.weltalin.android.ybackup.yacontentprovider");
    }

    private static void attach(ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = provider.getClass().getName();
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
    }

    /** Waits up to timeoutMs, running the main looper, for a request under the path that matches; null if none came. */
    static Collectors.Request await(String path, Predicate<Collectors.Request> match, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            ShadowLooper.idleMainLooper();
            List<Collectors.Request> received = collector().requests(path);
            for (Collectors.Request r : received) {
                if (match.test(r)) {
                    return r;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
