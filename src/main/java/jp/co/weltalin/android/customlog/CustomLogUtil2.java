package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.weltalin.customlogpv.YJPvLibrary;

/**
 * Logging, string checks and device helpers shared by the custom log SDK. Errors always go to
 * Log.e under CustomLogger.SDK_NAME; debug and warning lines only when console logging is on.
 */
final class CustomLogUtil2 {

    /** The kind of an error written by logErrorWithType. */
    enum CustomLogErrorType {
        USAGE
    }

    /** Where an error written by logErrorWithType was found. */
    enum CustomLogStage {
        CONFIG, MSTPARAM, ORDER, PRMCONTEXT
    }

    private CustomLogUtil2() {
    }

    private static boolean isConsoleLog() {
        return CustomLogPrivate.getInstance().isConsoleLog();
    }

    static void logDebug(String message) {
        if (isConsoleLog()) {
            Log.d(CustomLogger.SDK_NAME, String.valueOf(message));
        }
    }

    static void logWarning(String message) {
        if (isConsoleLog()) {
            Log.w(CustomLogger.SDK_NAME, String.valueOf(message));
        }
    }

    static void logError(String message) {
        Log.e(CustomLogger.SDK_NAME, String.valueOf(message));
    }

    /**
     * Same form as CustomLogger's usage messages: "USAGE ORDER message".
     */
    static void logErrorWithType(CustomLogErrorType type, CustomLogStage stage, String message) {
        logError(type + " " + stage + " " + message);
    }

    static void logException(String where, Throwable e) {
        logError(where + ": " + getStackTraceString(e));
    }

    static String getStackTraceString(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * False only for the NUL char, which stands for "no interval".
     */
    static boolean isNotEmptyLong(char c) {
        return c != '\0';
    }

    static boolean isIntegerString(String s) {
        return s != null && s.matches("-?[0-9]+");
    }

    /**
     * True for a non-empty string of only '0' and '1'.
     */
    static boolean isBinaryString(String s) {
        return s != null && s.matches("[01]+");
    }

    /**
     * True when s has the length of format and parses under it strictly, e.g. "202401" for
     * "yyyyMM".
     */
    static boolean isValidDateFormat(String s, String format) {
        if (s == null || s.length() != format.length()) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    static String joinWithSeparator(Collection<?> items, char separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    static String generateRandomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The offset of the default time zone from UTC now, in hours: "9", or "5.5" for a half hour.
     */
    static String getTimeZoneOffsetHours() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        if (minutes % 60 == 0) {
            return String.valueOf(minutes / 60);
        }
        return String.valueOf(minutes / 60.0);
    }

    /**
     * The system http.agent, followed by the configured custom user agent when one is set.
     */
    static String getUserAgent() {
        String ua = System.getProperty("http.agent");
        String custom = CustomLogPrivate.getInstance().getCustomUserAgent();
        if (isNotEmpty(custom)) {
            return isNotEmpty(ua) ? ua + " " + custom : custom;
        }
        return ua;
    }

    /**
     * The token set through CustomLogger.setAccessToken, or null.
     */
    static String getAccessToken2() {
        return LogSender.getInstance().getAuthToken();
    }

    static boolean hasAccessToken() {
        return isNotEmpty(getAccessToken2());
    }

    /**
     * The B cookie, from this process or else shared between apps, under key "B"; empty when
     * there is none.
     */
    static Map<String, String> buildSharedBCookieParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        YJPvLibrary library = YJPvLibrary.getInstance();
        String bcookie = library.getBCookie();
        if (bcookie == null) {
            bcookie = library.getSharedBCookieFromPreferences(CustomLogPrivate.getInstance().context);
        }
        if (isNotEmpty(bcookie)) {
            params.put("B", bcookie);
        }
        return params;
    }

    /**
     * Takes the B cookie shared between apps into memory when this process has none yet.
     */
    static void ensureSharedBCookie(Context context) {
        YJPvLibrary library = YJPvLibrary.getInstance();
        if (library.getBCookie() == null) {
            library.startBcookieSync(context);
        }
    }

    /**
     * When the app was first installed, in seconds since the epoch; 0 when unknown.
     */
    static long getStoredInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception e) {
            logException("CustomLogUtil2.getStoredInstallTime", e);
            return 0L;
        }
    }

    static boolean haveSameSignature(Context context, String packageName1, String packageName2) {
        return context.getPackageManager().checkSignatures(packageName1, packageName2) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Packages that offer CustomLogDataShareService and are signed like this app.
     */
    static List<String> getSameSignaturePackages(Context context) {
        List<String> packageNames = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(CustomLogDataShareService.class.getName()), 0);
        if (services == null) {
            return packageNames;
        }
        for (ResolveInfo info : services) {
            String pkg = info.serviceInfo.packageName;
            if (!packageNames.contains(pkg) && haveSameSignature(context, pkg, context.getPackageName())) {
                packageNames.add(pkg);
            }
        }
        return packageNames;
    }
}
