/*
 * Sends analytics events by reflection through whichever of two optional logging SDKs can be
 * loaded at runtime. The constructor first tries to load the custom-log classes and keep a logger,
 * a sender and their methods. Only if that attempt throws does it set up the beacon SDK classes.
 * trackEvent builds a fixed six-key parameter map, and dispatchEvent routes it to the custom
 * sender when a logger was obtained, otherwise to the beacon. Lookup failures are logged at
 * verbose level and leave fields null, which turns later sends into no-ops instead of errors.
 */
package app.analytics2;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import util.ConnectivityUtil;

import app.helpers.Logger;

/**
 * 各機能からの計測用イベント送信処理を担う。
 * カスタムログ、Smart Sensor を使い分け実装する。
 */
public class AnalyticsTracker {
    private static final String TAG = "c";
    private String clientId;
    private String optType;
    /**
     * Beacon SDK handles; each stays null unless its lookup succeeded, and sendSmartSensorBeacon
     * checks them before invoking anything.
     */
    private Object smartSensorInstance = null;
    private Object beaconerInstance = null;
    private Method smartSensorIsStarted = null;
    private Method beaconMethod = null;
    /**
     * Custom-log SDK handles; a non-null customLogger alone makes dispatchEvent choose the custom
     * path.
     */
    private Object customLogger = null;
    private Object customLogSender = null;
    private Method customLoggerIsStarted = null;
    private Method logEventMethod = null;

    /**
     * Tracking用の初期化を行う。
     * CustomLogger が利用できればそれを使い、利用できない場合のみ Smart Sensor を用意する。
     *
     * @param context Contextインスタンス
     * @param clientId クライアントID
     */
    public AnalyticsTracker(Context context, String clientId) {
        this.clientId = clientId;
        // Computed once here and sent as the opttype value of every event.
        this.optType = ConnectivityUtil.isTablet(context) ? "tablet" : "smartphone";
        ClassLoader classLoader = context.getClassLoader();

        try {
            Class<?> customLoggerClass = classLoader.loadClass("jp.co.weltalin.android.customlog.CustomLogger");
            if (customLoggerClass == null) {
                return;
            } else {
                // getInstance is static, so invoke gets null as its target and returns the shared
                // logger.
                customLogger = customLoggerClass.getMethod("getInstance").invoke(null);
                customLoggerIsStarted = customLoggerClass.getMethod("isStarted");

                Class<?> customLogSenderClass = classLoader.loadClass("jp.co.weltalin.android.customlog.CustomLogSender");
                if (customLogSenderClass == null) {
                    return;
                }

                Constructor<?> customLogSenderClassConstructor = customLogSenderClass.getConstructor(Context.class, String.class, String.class);
                customLogSender = customLogSenderClassConstructor.newInstance(context, "", "");
                logEventMethod = customLogSenderClass.getMethod("logEvent", String.class, HashMap.class);
                // Returning after a complete custom setup skips the beacon setup below, so the
                // beacon fields stay null in that case.
                return;
            }
        } catch (InvocationTargetException e) {
            Logger.verbose(TAG, "Invocation error.(constructor)");
        } catch (IllegalAccessException | InstantiationException e) {
            Logger.verbose(TAG, "Illegal access error.(constructor)");
        } catch (NoSuchMethodException e) {
            Logger.verbose(TAG, "Not such method: logEvent");
        } catch (ClassNotFoundException e) {
            Logger.verbose(TAG, "CustomLogger SDK class not exists.");
        }

        // CustomLogger が利用できない場合は Smart Sensor のインスタンスを作っておく
        try {
            // Reached only after the custom-log setup threw one of the exceptions caught above; it
            // repeats the same getInstance, isStarted and constructor lookups for the beacon
            // classes.
            Class<?> smartSensorClass = classLoader.loadClass("jp.co.weltalin.android.yssens.YSmartSensor");
            if (smartSensorClass == null) {
                return;
            }
            smartSensorInstance = smartSensorClass.getMethod("getInstance").invoke(null);
            smartSensorIsStarted = smartSensorClass.getMethod("isStarted");

            Class<?> sensBeaconerClass = classLoader.loadClass("jp.co.weltalin.android.yssens.YSSensBeaconer");
            if (sensBeaconerClass == null) {
                return;
            }

            Constructor<?> sensBeaconerConstructor = sensBeaconerClass.getConstructor(Context.class, String.class, String.class);
            beaconerInstance = sensBeaconerConstructor.newInstance(context, "", "YOUR_APP_ID");
            beaconMethod = sensBeaconerClass.getMethod("doEventBeacon", String.class, HashMap.class);
        } catch (InvocationTargetException e) {
            Logger.verbose(TAG, "Invocation error.(constructor)");
        } catch (IllegalAccessException | InstantiationException e) {
            Logger.verbose(TAG, "Illegal access error.(constructor)");
        } catch (NoSuchMethodException e) {
            Logger.verbose(TAG, "Not such method: doEventBeacon");
        } catch (ClassNotFoundException e) {
            Logger.verbose(TAG, "Smart Sensor SDK class not exists.");
        }
    }

    /**
     * 設定されたイベントパラメータ集合をサービスに送信する。
     * カスタムトラッキングが有効であればカスタム トラッキングを、有効でなければ
     * Smart Sensor イベントビーコンをサービスに送信する。
     *
     * @param parameters イベントパラメータ集合
     */
    private void dispatchEvent(HashMap<String, String> parameters) {
        // The branch looks only at customLogger, not at whether the sender or its logEvent method
        // were found.
        if (customLogger != null) {
            sendCustomLog(parameters);
        } else {
            sendSmartSensorBeacon(parameters);
        }
    }

    /**
     * カスタムトラッキングでイベントを送信する。
     *
     * @param parameters イベントパラメータ集合
     */
    private void sendCustomLog(HashMap<String, String> parameters) {
        try {
            // CustomLog SDKが初期化されていない場合は、送信しない
            if (customLoggerIsStarted != null && (boolean) customLoggerIsStarted.invoke(customLogger) == false) {
                Logger.verbose(TAG, "CustomLogger has not yet started.");
                return;
            }

            if (logEventMethod != null) {
                // Each event goes out under the fixed name "yconnect" with the caller's map; a
                // null logEventMethod drops it without a log line.
                logEventMethod.invoke(customLogSender, "yconnect", parameters);
            }
        } catch (IllegalAccessException e) {
            Logger.verbose(TAG, "Invocation error.(sendEvent)");
        } catch (InvocationTargetException e) {
            Logger.verbose(TAG, "Illegal access error.(sendEvent)");
        }
    }

    /**
     * Smart Sensor イベントビーコンでイベントを送信する。
     * Smart Sensor SDK が初期化されていない場合は、送信しない。
     *
     * @param parameters イベントパラメータ集合
     */
    private void sendSmartSensorBeacon(HashMap<String, String> parameters) {
        try {
            // Unlike the custom path, this check also needs the SDK instance; if either the
            // instance or isStarted is null, control moves on to the next guard.
            if (smartSensorInstance != null && smartSensorIsStarted != null && (boolean) smartSensorIsStarted.invoke(smartSensorInstance) == false) {
                Logger.verbose(TAG, "Smart Sensor has not yet started.");
                return;
            }
            // Both the beaconer and its method must exist, so with no beacon SDK on the class path
            // the event is dropped silently.
            if (beaconerInstance != null && beaconMethod != null) {
                beaconMethod.invoke(beaconerInstance, "yconnect", parameters);
            }
        } catch (InvocationTargetException e) {
            Logger.verbose(TAG, "Invocation error.(sendEventBeacon)");
        } catch (IllegalAccessException e) {
            Logger.verbose(TAG, "Illegal access error.(sendEventBeacon)");
        }
    }

    /**
     * イベントパラメータ群を整形してから送信処理を呼び出す。
     *
     * @param act  項目値 act の値
     * @param stat 項目値 stat の値
     */
    public void trackEvent(String act, String stat) {
        // Example: trackEvent("login", "success") yields six entries: service, sdk_ver, opttype
        // such as "smartphone", id_cid set to the client ID, id_act "login" and id_stat "success".
        HashMap<String, String> p = new HashMap<>();
        p.put("service", "yconnect_sdk");
        p.put("sdk_ver", "6.10.0");
        p.put("opttype", optType);
        p.put("id_cid", clientId);
        p.put("id_act", act);
        p.put("id_stat", stat);
        dispatchEvent(p);
    }
}
