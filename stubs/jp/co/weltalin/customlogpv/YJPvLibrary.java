// Stand-in for jp.co.weltalin.customlogpv.YJPvLibrary, the entry point of the maker's page-view
// SDK (not served by any registry). Callers: CustomLogPvRequest and CustomLogEICookieManager
// (getInstance, setExtraUAString, setYJPvRequestListener, requestPv, requestNopv, getBCookie,
// getSharedBCookieFromPreferences, startBcookieSync, stopBcookieSync) and
// CustomLogAppSharedIdProvider (getSharedBCookieFromPreferences,
// getSharedBCookieTimestampFromPreferences). Only those members are here.
package jp.co.weltalin.customlogpv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.weltalin.customlogpv.lib.PvLibLog;
import jp.co.weltalin.customlogpv.lib.UserAgent;

/**
 * Sends page-view beacons and keeps the B cookie (the equipment id) that the beacon server sets.
 * <p>
 * A pv is a GET of the parameters to the pv endpoint; a batch pv is a POST of the same parameters.
 * A nopv asks only for the B cookie. Requests run one at a time on a worker thread, and the
 * listener is called there.
 */
public class YJPvLibrary {

    private static final String PV_HOST = "pv.example";
    private static final String TEST_PV_HOST = "pv-test.example";
    private static final String PV_PATH = "/p";
    private static final String NOPV_PATH = "/nopv";
    private static final int TIMEOUT_MILLIS = 10000;

    private static final String BCOOKIE_NAME = "B";
    private static final String PREFERENCES_NAME = "jp.co.weltalin.customlogpv";
    private static final String KEY_SHARED_BCOOKIE = "shared_bcookie";
    private static final String KEY_SHARED_BCOOKIE_TIMESTAMP = "shared_bcookie_timestamp";

    // The id provider other apps of the same maker publish (see CustomLogAppSharedIdProvider).
    private static final String SHARED_ID_AUTHORITY_SUFFIX = ".appsharedidprovider";
    private static final String SHARED_ID_PATH = "appsharedid";
    private static final String COLUMN_SHARED_ID = "app_shared_id";
    private static final String COLUMN_TIMESTAMP = "timestamp";

    private static final YJPvLibrary INSTANCE = new YJPvLibrary();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final UserAgent userAgent = new UserAgent();

    private volatile YJPvRequestListener listener;
    private volatile String bCookie;
    private volatile boolean syncing;

    /**
     * While syncing, a B cookie stored by another request path is taken into memory at once.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    if (KEY_SHARED_BCOOKIE.equals(key)) {
                        String value = preferences.getString(KEY_SHARED_BCOOKIE, null);
                        if (value != null) {
                            bCookie = value;
                        }
                    }
                }
            };

    private YJPvLibrary() {
    }

    public static YJPvLibrary getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a string to the User-Agent header (checked by {@link UserAgent#setExtraString}).
     */
    public void setExtraUAString(String extraString) {
        synchronized (userAgent) {
            userAgent.setExtraString(extraString);
        }
    }

    public void setYJPvRequestListener(YJPvRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a page view.
     *
     * @param context any context of the app
     * @param batch true to send it as a POST
     * @param test true to send it to the test server
     */
    public void requestPv(Context context, boolean batch, boolean test) {
        submit(context, PV_PATH, batch, test);
    }

    /**
     * Asks the server for the B cookie without counting a page view.
     *
     * @param context any context of the app
     * @param test true to send it to the test server
     */
    public void requestNopv(Context context, boolean test) {
        submit(context, NOPV_PATH, false, test);
    }

    /**
     * @return the B cookie this process got from the server or from the sync, or null
     */
    public String getBCookie() {
        return bCookie;
    }

    /**
     * @return the B cookie stored for sharing between apps, or null
     */
    public String getSharedBCookieFromPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return preferences(context).getString(KEY_SHARED_BCOOKIE, null);
    }

    /**
     * @return when the shared B cookie was stored (milliseconds since the epoch), or 0
     */
    public long getSharedBCookieTimestampFromPreferences(Context context) {
        if (context == null) {
            return 0L;
        }
        return preferences(context).getLong(KEY_SHARED_BCOOKIE_TIMESTAMP, 0L);
    }

    /**
     * Takes the stored B cookie into memory, follows later changes to it, and adopts a newer one
     * published by another app's id provider.
     */
    public void startBcookieSync(Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        syncing = true;
        SharedPreferences preferences = preferences(appContext);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        String stored = preferences.getString(KEY_SHARED_BCOOKIE, null);
        if (stored != null) {
            bCookie = stored;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                pullSharedBCookie(appContext);
            }
        });
    }

    public void stopBcookieSync(Context context) {
        syncing = false;
        if (context != null) {
            preferences(context).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void submit(Context context, final String path, final boolean post, final boolean test) {
        final YJPvRequestListener requestListener = listener;
        if (context == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (requestListener != null) {
                        requestListener.requestFailed(new YJPvErrorInfo(YJPvErrorInfo.ERROR_INVALID_PARAMETER, "context is null", 0));
                    }
                }
            });
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The WebView user agent can only be read on the main thread; elsewhere UserAgent falls
        // back to one built from Build.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized (userAgent) {
                userAgent.init(appContext);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(appContext, path, post, test, requestListener);
            }
        });
    }

    private void send(Context context, String path, boolean post, boolean test, YJPvRequestListener requestListener) {
        if (requestListener != null) {
            requestListener.requestStart();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("apid", context.getPackageName());
        params.put("ts", String.valueOf(System.currentTimeMillis() / 1000L));
        if (PV_PATH.equals(path)) {
            params.put("batch", post ? "1" : "0");
        }
        String query = encode(params);
        String url = "https://" + (test ? TEST_PV_HOST : PV_HOST) + path + (post ? "" : "?" + query);

        String ua;
        synchronized (userAgent) {
            userAgent.init(context);
            ua = userAgent.getUserAgent();
        }
        String cookie = bCookie != null ? bCookie : getSharedBCookieFromPreferences(context);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setInstanceFollowRedirects(true);
            if (ua != null) {
                conn.setRequestProperty("User-Agent", ua);
            }
            if (cookie != null) {
                conn.setRequestProperty("Cookie", BCOOKIE_NAME + "=" + cookie);
            }
            if (post) {
                byte[] body = query.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }
            PvLibLog.debug("Request: " + conn.getRequestMethod() + " " + url);

            int status = conn.getResponseCode();
            readBCookie(context, conn);
            drain(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (status >= 200 && status < 300) {
                if (requestListener != null) {
                    requestListener.requestSuccess();
                }
            } else {
                PvLibLog.warn("Request failed with status " + status + ": " + url);
                if (requestListener != null) {
                    requestListener.requestFailed(new YJPvErrorInfo(YJPvErrorInfo.ERROR_HTTP_STATUS, "HTTP status " + status, status));
                }
            }
        } catch (IOException e) {
            PvLibLog.warn("Request failed: " + e);
            if (requestListener != null) {
                requestListener.requestFailed(new YJPvErrorInfo(YJPvErrorInfo.ERROR_NETWORK, String.valueOf(e.getMessage()), 0));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Keeps a B cookie the server sets, in memory and in the shared preferences.
     */
    private void readBCookie(Context context, HttpURLConnection conn) {
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            // The map's key case differs between HTTP stacks.
            if (field.getKey() == null || !field.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String header : field.getValue()) {
                readBCookie(context, header);
            }
        }
    }

    private void readBCookie(Context context, String header) {
        try {
            for (HttpCookie c : HttpCookie.parse(header)) {
                if (BCOOKIE_NAME.equals(c.getName()) && c.getValue() != null && c.getValue().length() > 0) {
                    storeBCookie(context, c.getValue(), System.currentTimeMillis());
                }
            }
        } catch (IllegalArgumentException e) {
            PvLibLog.warn("Unreadable Set-Cookie header: " + header);
        }
    }

    private void storeBCookie(Context context, String value, long timestamp) {
        bCookie = value;
        preferences(context).edit()
                .putString(KEY_SHARED_BCOOKIE, value)
                .putLong(KEY_SHARED_BCOOKIE_TIMESTAMP, timestamp)
                .apply();
        PvLibLog.debug("Stored B cookie: " + value);
    }

    /**
     * Reads the id providers of the other installed apps and adopts the newest B cookie, when it
     * is newer than the stored one.
     */
    private void pullSharedBCookie(Context context) {
        if (!syncing) {
            return;
        }
        List<ProviderInfo> providers;
        try {
            providers = context.getPackageManager().queryContentProviders(null, 0, 0);
        } catch (RuntimeException e) {
            PvLibLog.warn("Cannot list content providers: " + e);
            return;
        }
        if (providers == null) {
            return;
        }
        String newest = null;
        long newestTimestamp = getSharedBCookieTimestampFromPreferences(context);
        for (ProviderInfo info : providers) {
            String authority = info.authority;
            if (authority == null || !authority.endsWith(SHARED_ID_AUTHORITY_SUFFIX)
                    || context.getPackageName().equals(info.packageName)) {
                continue;
            }
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://" + authority + "/" + SHARED_ID_PATH);
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SHARED_ID));
                    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
                    if (id != null && id.length() > 0 && timestamp > newestTimestamp) {
                        newest = id;
                        newestTimestamp = timestamp;
                    }
                }
            } catch (RuntimeException e) {
                // A provider of another signature refuses with a SecurityException.
                PvLibLog.warn("Cannot read " + authority + ": " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (newest != null && syncing) {
            storeBCookie(context, newest, newestTimestamp);
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static void drain(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // The body is not used; reading it lets the connection be reused.
            }
        } finally {
            in.close();
        }
    }
}
