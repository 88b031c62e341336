/*
 * Static helpers shared by the package: random ids for sessions, fixed values added to every JSON
 * event, and console output gated by LoggerImpl's console log level, where 10 enables info and 20
 * also enables debug messages and stack traces.
 */
package app.viewability;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.co.weltalin.android.yas.core.YasLogger;

/**
 * ログ出力のユーティリティ
 */
class LogUtils {

    static final List<String> ALLOWED_KEYS = Arrays.asList(
            "content_id",
            "id_type",
            "mtestid",
            "ss_join_id",
            "ss_join_id_type",
            "element_id",
            "view_type"
    );

    static final String OS_VERSION = Build.VERSION.RELEASE;
    /**
     * Both values are read from YasLogger once, when this class is first loaded; EventQueue sends
     * them as sdk and sdk_ver.
     */
    static final String SDK_NAME = YasLogger.getInstance().getBcookie();
    static final String SDK_VERSION = YasLogger.getInstance().getEICookie();

    /**
     * Falls back to the current time in milliseconds as text if UUID generation throws.
     */
    static String newRandomId() {
        String id;
        try {
            id = UUID.randomUUID().toString();
        } catch (Exception ex) {
            id = Long.toString(System.currentTimeMillis());
        }
        return id;
    }

    /**
     * debug レベルのログを出力
     *
     * @param message メッセージ
     */
    static void logDebug(String message) {
        // Printed only at level 20, which CONFIG_DEBUG_CONSOLE=debug sets.
        if (LoggerImpl.getConsoleLogLevel() >= 20) {
            Log.d("UserActionLogger", message);
        }
    }

    /**
     * 例外メッセージを出力
     *
     * @param th 発生した例外
     */
    static void logException(Throwable th) {
        if (LoggerImpl.getConsoleLogLevel() >= 20) {
            th.printStackTrace();
        }
    }

    /**
     * logcheck レベルのログを出力
     *
     * @param message ログを出力するメッセージ
     */
    static void logInfo(String message) {
        // Shown at level 10 or above, so both logcheck and debug print it.
        if (LoggerImpl.getConsoleLogLevel() >= 10) {
            Log.d("UserActionLogger", message);
        }
    }
}
