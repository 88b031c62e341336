/*
 * Sends error reports to a telemetry endpoint as a single HTTP request whose query string carries
 * the error, its stack trace and app, OS and device details. A lazily created singleton holds the
 * package name, version name and device type, which init fills from a Context; until then they
 * stay empty strings. sendErrorLog builds the URL and runs the request on its SerialExecutor, so
 * the caller never waits on the network. Failures are only logged at debug level or dropped.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class ErrorReporter {

    /**
     * Created on the first getInstance call. The synchronized getter keeps two threads from
     * creating separate instances.
     */
    private static ErrorReporter instance = null;
    private String packageName = "";
    private String versionName = "";
    private String deviceType = "";
    private SerialExecutor executor = new SerialExecutor();

    private ErrorReporter() {
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /**
     * A null context leaves the three fields as they were, so reports still go out, carrying empty
     * values.
     */
    void init(Context context) {
        if (context == null) {
            return;
        }
        packageName = getAppPackageName(context);
        versionName = getAppVersion(context);
        deviceType = getDeviceType(context);
    }

    void sendErrorLog(final String name, final String message, final Throwable throwable) {
        // schedule with delay 0 hands the task straight to the executor's scheduler, bypassing its
        // queue.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(
                            app.prefs.ServerUrl.rewrite(buildErrorUrl(name, message, throwable))).openConnection();
                    connection.setDoInput(false);
                    connection.setDoOutput(false);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    int code = connection.getResponseCode();
                    // Only 202 counts as accepted; any other code is just logged at debug level.
                    // IOExceptions, including a read timeout, are dropped.
                    if (code != 202) CoreLog.debug("メトリクスログ通信エラー:" + code);
                } catch (IOException e) {
                    // 何もしない
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }, 0);
    }

    private String buildErrorUrl(String name, String message, Throwable throwable) {
        String token = "YOUR_LOGGER_TOKEN";
        String stacktrace = getStackTraceText(throwable);
        return "https://telemetry.example/api/v1/clear.gif?tk=" + Uri.encode(token) +
                "&p=" + Uri.encode("ds_logger") + "&d=" + Uri.encode("ya_android_error") +
                "&name=" + Uri.encode(name) + "&message=" + Uri.encode(message) +
                "&stack=" + Uri.encode(stacktrace) +
                "&class=" + Uri.encode(getErrorClassName(throwable)) +
                "&method=" + Uri.encode(getErrorMethodName(throwable)) +
                "&line=" + getErrorLineNumber(throwable) +
                "&ts=" + getTimestamp() +
                "&apn=" + Uri.encode(packageName) +
                "&avn=" + Uri.encode(versionName) +
                "&os=" + Uri.encode(getOsName()) +
                "&osv=" + Uri.encode(getOsVersion()) +
                "&dc=" + Uri.encode(deviceType) +
                "&mdi=" + Uri.encode(getDeviceModel()) +
                "&clv=" + Uri.encode(getLibraryVersion());
    }

    private String getLibraryVersion() {
        return "1.8.7";
    }

    private long getTimestamp() {
        return System.currentTimeMillis();
    }

    private String getErrorClassName(Throwable throwable) {
        // Unknown is returned for a null throwable or a trace of fewer than two frames; otherwise
        // the top frame at index 0 is used. The two methods below follow the same rule.
        if (throwable == null || throwable.getStackTrace().length < 2) return "Unknown";
        return throwable.getStackTrace()[0].getClassName();
    }

    private String getErrorMethodName(Throwable throwable) {
        if (throwable == null || throwable.getStackTrace().length < 2) return "Unknown";
        return throwable.getStackTrace()[0].getMethodName();
    }

    private long getErrorLineNumber(Throwable throwable) {
        if (throwable == null || throwable.getStackTrace().length < 2) return 0;
        return throwable.getStackTrace()[0].getLineNumber();
    }

    private String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    private String getAppVersion(Context context) {
        String version = null;
        PackageManager manager = context.getPackageManager();
        try {
            // On NameNotFoundException the version stays null, so versionName can be null after
            // init.
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    private String getOsName() {
        return "Android";
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getDeviceType(Context context) {
        // Chooses by smallest width in dp, with 600 or more meaning tablet. So a 600 dp device
        // reports tablet and a 411 dp phone reports mobile.
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) ? "tablet" : "mobile";
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    private String getStackTraceText(Throwable throwable) {
        if (throwable == null) return "";
        // Printing into a StringWriter captures the full trace text, causes included. The flush
        // makes sure buffered output reaches the writer before it is read.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
