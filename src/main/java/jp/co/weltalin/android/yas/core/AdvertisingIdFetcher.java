/*
 * Looks up the device's advertising ID and limit-ad-tracking flag through AdvertisingIdClient and
 * returns them in an AdvertisingInfo. The result is always a non-null object. If called on the
 * main thread, or if the lookup fails, it keeps its defaults of a null ID and false, after logging
 * a warning.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

class AdvertisingIdFetcher {

    /**
     * 広告IDとオプトアウトフラグの情報を保持するデータクラス。
     */
    static class AdvertisingInfo {
        /**
         * The defaults mean that no ID is available. Callers such as getCexParams test the ID for
         * emptiness before using either value.
         */
        private String id = null;
        private boolean limitAdTrackingEnabled = false;

        String getId() {
            return id;
        }

        void setId(String id) {
            this.id = id;
        }

        void setLimitAdTrackingEnabled(boolean limitAdTrackingEnabled) {
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    static AdvertisingInfo fetchAdvertisingId(Context context) {
        AdvertisingInfo info = new AdvertisingInfo();

        // The client lookup blocks, so a call from the main thread returns the empty info at once
        // instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CoreLog.warn("広告IDの取得に失敗しました。広告ID取得メソッドはメインスレッドからは呼べません。");
            return info;
        }

        AdvertisingIdClient.Info advertisingIdInfo = null;
        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            // Any Throwable is caught, so every failure, errors included, yields the default info.
            // Only the logged message depends on the exception type.
            String message = "広告IDの取得に失敗しました。不明なエラーです。";
            if (e instanceof IOException) {
                message = "広告IDの取得に失敗しました。" +
                        "バージョンが古い可能性があります。";
            } else if (e instanceof GooglePlayServicesNotAvailableException) {
                message = "広告IDの取得に失敗しました。" +
                        "必要なライブラリが存在しない可能性があります。";
            }
            CoreLog.warn(message);
            CoreLog.printStackTrace(e);
        } finally {
            if (advertisingIdInfo != null) {
                info.setId(advertisingIdInfo.getId());
                info.setLimitAdTrackingEnabled(advertisingIdInfo.isLimitAdTrackingEnabled());
            }
        }

        return info;
    }
}
