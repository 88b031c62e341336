/*
 * Decides whether Chrome Custom Tabs can be used, opens URLs in them and warms the browser up
 * ahead of time. findChromePackage asks the PackageManager for services handling the Custom Tabs
 * action and keeps the first one whose package is in CHROME_PACKAGES in a static cache; the
 * version, update and warm-up checks all start from it. warmUp binds to that service, stores a new
 * session on the instance, hints the URI with mayLaunchUrl, reports to the WarmUpListener and
 * unbinds. launchUrlWithFlags builds its intent from that stored session, which stays null until a
 * warm-up has connected.
 */
package app.customtabs2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.helpers.Logger;

/**
 * Chrome Custom Tabs
 */
public class ChromeCustomTabs {

    // Debug Tag
    private static final String TAG = ChromeCustomTabs.class.getSimpleName();

    // Singleton
    private static ChromeCustomTabs instance;

    // 使用するパッケージ名
    private static final String[] CHROME_PACKAGES = new String[]{"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
    /**
     * Shared by all instances and never cleared. Once a non-empty name is stored,
     * findChromePackage returns it without querying the PackageManager again, even if that browser
     * is later removed.
     */
    private static String packageNameCache = null;

    // CustomTabs Session
    private CustomTabsSession customTabsSession;
    /**
     * Listener of the most recent warmUp call. A finished connection clears it only if it still
     * holds that connection's own listener.
     */
    private WarmUpListener listener;
    /**
     * Set by warmUp; the service connection keeps its own WeakReference field of the same name and
     * unbinds through that one.
     */
    private WeakReference<Context> contextRef;

    /**
     * The public constructor allows instances besides the singleton, and each instance has its own
     * session and listener.
     */
    public ChromeCustomTabs() {
    }

    /**
     * Get the instance.
     *
     * @return instance
     */
    static public ChromeCustomTabs getInstance() {
        // Created lazily on first call, with no locking around the check.
        if (instance == null) {
            instance = new ChromeCustomTabs();
        }
        return instance;
    }

    /**
     * CustomTabs対応のChromePackageを取得する
     *
     * @param context context
     * @return packageName
     */
    static public String findChromePackage(Context context) {

        // 一度決まったら変えないようにキャッシュする
        if (!TextUtils.isEmpty(packageNameCache)) {
            return packageNameCache;
        }

        // Only packages that expose a service for this Custom Tabs action are candidates.
        final Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);

        if (resolveInfos != null) {

            // The allowed names live in a set, so when several of them are installed, the order of
            // resolveInfos decides which one wins, not the order of CHROME_PACKAGES.
            final Set<String> packageNames = new HashSet<>(Arrays.asList(CHROME_PACKAGES));

            for (final ResolveInfo resolveInfo : resolveInfos) {
                final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                // Entries without a serviceInfo are skipped instead of dereferenced.
                if (serviceInfo != null && packageNames.contains(serviceInfo.packageName)) {

                    final String packageNameToUse = serviceInfo.packageName; // このパッケージを使う
                    Logger.verbose(TAG, "packageNameToUse: " + packageNameToUse);
                    // Only a found package is cached; a null result is queried again on the next
                    // call.
                    packageNameCache = packageNameToUse;
                    return packageNameToUse;
                }
            }
        }

        // No Chrome found.
        return null;
    }

    /**
     * Chromeが最新か？
     *
     * @param context context
     * @return 最新バージョンか否か
     */
    static public boolean isChromeUpToDate(final Context context) {

        final String packageNameToUse = findChromePackage(context);
        if (TextUtils.isEmpty(packageNameToUse)) {
            // No supported package found counts as not up to date.
            return false;
        }

        // パッケージ名がcom.android.chromeの場合はstatus of applicationもチェックする
        if (packageNameToUse.equals("com.android.chrome")) {
            try {
                final ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageNameToUse, 0);
                // FLAG_UPDATED_SYSTEM_APP is set when a preinstalled system app has received an
                // update. A factory copy of com.android.chrome that was never updated therefore
                // gets false.
                if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure falls through to the not-updated log and returns false.
                Logger.verbose(TAG, "failed to get status.");
            }

            // 最新ではありません
            Logger.verbose(TAG, "\"" + packageNameToUse + "\" has not updated.");
            return false;

        } else {
            // もしもcom.android.chrome以外が返されたらUpToDateとみなす
            return true;
        }
    }

    /**
     * check usable CustomTabs.
     *
     * @param context context
     * @return true:useCustomTabs false:fallback
     */
    static public boolean canUseCustomTabs(final Context context) {

        // Chromeバージョンが要件満たしていない場合
        if (!isChromeVersionSupported(context)) {
            // Fails when no allowed package is found or its major version is below 45. Below API
            // 26 (O), a passing version must also satisfy isChromeUpToDate.
            return false;
        }

        // Android8.0未満ではChromeが更新済みかも確認する
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isChromeUpToDate(context);
    }

    /**
     * CustomTabsが利用可能かを確認する
     *
     * @param context  Context
     * @param debugMode trueの場合は常に利用可能とするフラグ
     * @return true:可能, false:不要
     */
    static public boolean canUseCustomTabsWithOverride(final Context context, boolean debugMode) {

        // debugMode returns true before any PackageManager lookup is made.
        if (debugMode) {
            return true;
        }

        return canUseCustomTabs(context);
    }

    /**
     * Chromeのバージョン要件をチェック
     *
     * @param context Context
     * @return true:要件を満たす false:満たさない
     */
    static public boolean isChromeVersionSupported(final Context context) {

        final String packageName = findChromePackage(context);
        if (!TextUtils.isEmpty(packageName)) {
            try {
                final PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                final String versionName = pInfo.versionName;
                Logger.verbose(TAG, "versionName: " + versionName);
                // For example, versionName "120.0.1" splits into "120", "0", "1", and 120 passes.
                // "44.1" gives 44 and fails. A first segment that is not an integer throws
                // NumberFormatException, which is not caught here.
                final String[] versions = versionName.split("\\.", 0);
                final int majorVersion = Integer.parseInt(versions[0]);
                // The threshold is inclusive, so version 45 itself passes.
                if (45 <= majorVersion) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.verbose(TAG, "failed get app version.");
            }
        }

        return false;
    }

    /**
     * Custom Tabsを起動する。
     *
     * @param context    Context
     * @param packageName  packageName
     * @param uri Uri
     */
    public void launchUrl(final Context context, final String packageName, final Uri uri) {

        // FLAG_ACTIVITY_NO_HISTORY keeps the tab's activity out of the history stack once the user
        // leaves it.
        final List<Integer> flags = Arrays.asList(Intent.FLAG_ACTIVITY_NO_HISTORY);
        launchUrlWithFlags(context, packageName, uri, flags);
    }

    /**
     * Custom Tabsを起動する。
     *
     * @param context    Context
     * @param packageName  packageName
     * @param uri Uri
     */
    public void launchUrlWithFlags(final Context context, String packageName, Uri uri, List<Integer> flags) {

        Logger.info(TAG, "perform ChromeCustomTabs.");

        // Uses the session from the last connected warm-up, or null if none has connected, in
        // which case the tab opens without a session.
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(this.customTabsSession);
        final CustomTabsIntent customTabsIntent = builder.build();

        // パッケージとフラグを設定
        customTabsIntent.intent.setPackage(packageName);
        // Null flags means the intent gets no extra flags.
        if (flags != null) {
            for (Integer flag : flags) {
                customTabsIntent.intent.addFlags(flag);
            }
        }

        // packageName is set directly on the intent, so a null value leaves the choice of browser
        // to the system.
        customTabsIntent.launchUrl(context, uri);
    }

    /**
     * Warm Up CustomTabs
     *
     * @param context Context
     * @param uri     Uri
     * @param listener WarmUpListener
     */
    public void warmUp(final Context context, final Uri uri, final WarmUpListener listener) {
        Logger.verbose(TAG, "Start ChromeCustomTabs warming up.");

        // get Chrome's packageName
        final String packageName = findChromePackage(context);
        // findChromePackage returns either null or a non-empty name, so only null needs checking.
        if (packageName == null) {
            Logger.verbose(TAG, "Chrome's packageName is not found.");
            listener.onWarmUpFailed();
            return;
        }

        // assign from caller
        this.contextRef = new WeakReference<>(context);
        // Stored so that the connection can clear it after notifying, as long as no later warmUp
        // has replaced it.
        this.listener = listener;

        // bind CustomTabs Service
        final boolean success = CustomTabsClient.bindCustomTabsService(context, packageName, new CustomTabsServiceConnection() {
            // Each connection captures its own listener, so its result goes to the caller that
            // started it even if a later warmUp overwrites this.listener.
            private WarmUpListener connectionListener = listener;
            // A weak reference, so a pending connection does not keep the caller's Context alive.
            private WeakReference<Context> contextRef = new WeakReference<>(context);
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {

                // warming up
                client.warmup(0);
                // Assigned to the outer instance, so later launches reuse this session. It must be
                // set before notifyResult, which needs it for mayLaunchUrl.
                customTabsSession = client.newSession(new CustomTabsCallback() {
                    // Navigation callbacks are ignored; the session is only used for the prefetch
                    // hint and for launching.
                    @Override
                    public void extraCallback(String navigationEvent, Bundle extras) {
                    }

                    @Override
                    public void onNavigationEvent(int i, Bundle bundle) {

                    }
                });

                // notice to caller.
                notifyResult();

                // unbind CustomTabs Service
                unbindService();
            }

            // Disconnection leaves customTabsSession untouched, so launches keep using the stored
            // session.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Do nothing.
            }

            /**
             * Callback結果を呼び出し元に通知する
             */
            private void notifyResult() {
                // connectionListener is nulled after the first notification, so a repeated connect
                // callback does not notify the caller twice.
                if (connectionListener == null) {
                    Logger.error(TAG, "listener has been released.");
                    return;
                }

                // Call mayLaunchUrl only if we are sure we got a session.
                if (customTabsSession != null && customTabsSession.mayLaunchUrl(uri, null, null)) {
                    // Success requires both a session and a true result from mayLaunchUrl for the
                    // URI; anything else reports failure.
                    connectionListener.onWarmUpSucceeded();
                } else {
                    connectionListener.onWarmUpFailed();
                }

                // Compares by identity so that a listener registered by a newer warmUp call is not
                // dropped.
                if (ChromeCustomTabs.this.listener == connectionListener) {
                    ChromeCustomTabs.this.listener = null;
                }
                connectionListener = null;
            }

            /**
             * unbind CustomTabs Service
             */
            private void unbindService() {

                // contextRef is nulled after an unbind attempt, so repeat calls return here
                // without unbinding twice.
                if (contextRef == null) {
                    Logger.info(TAG, "weakContext has been released.");
                    return;
                }

                final Context context = contextRef.get();
                // The Context may have been garbage-collected; the service then stays bound.
                if (context == null) {
                    Logger.info(TAG, "context has been released.");
                    return;
                }

                try {
                    // unbindService throws a RuntimeException such as IllegalArgumentException if
                    // this connection is not bound; that is logged and ignored.
                    context.unbindService(this);
                } catch (RuntimeException e) {
                    Logger.info(TAG, "Failed to unbind CustomTabsServiceConnection");
                }

                contextRef = null;
            }
        });

        // When binding fails, no connection callback will run, so failure is reported here.
        if (!success) {
            Logger.verbose(TAG, "Failed to bind CustomTabsService.");
            listener.onWarmUpFailed();
        }
    }
}
