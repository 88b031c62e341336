/*
 * Creates a new client object on every call, with no caching, and returns it as the interface type
 * each caller expects. Callers therefore depend only on those types, and @JvmStatic lets Java code
 * call each function as a static method. Each context-taking function hands the given context
 * straight to the constructor.
 */
package app.factory

import android.content.Context
import app.alarm.AlarmSchedulerImpl
import app.clients.AreaClient
import app.clients.CustomLoggerClient
import app.clients.MediaStoreGateway
import app.clients.NotificationSystemInfo
import app.clients.UserActionClient
import app.clients.YahooAnalyticsClient
import app.customlogger.CustomLoggerClientImpl
import app.mediastore.MediaStoreDataSource
import app.permission.MediaPermissionChecker
import app.system.SimInfo
import app.ult.UltClientImpl
import app.update.HttpClient
import app.upload.UploadClient
import app.useraction.UserActionClientImpl
import app.yahooanalytics.YahooAnalyticsClientImpl
import battery.BatteryOptimizationChecker
import device.DeviceInfo

/**
 * クライアント生成ファクトリオブジェクト
 */
object ClientFactory {

    /**
     * エリア判定クライアントを作成
     *
     * @param context コンテキスト
     * @return エリア判定クライアント実装
     */
    @JvmStatic
    fun createAreaClient(context: Context): AreaClient {
        // Returns a BatteryOptimizationChecker built on the context, typed as AreaClient.
        return BatteryOptimizationChecker(context)
    }

    /**
     * カスタムロガークライアントを作成
     *
     * @return カスタムロガークライアント実装
     */
    @JvmStatic
    fun createCustomLoggerClient(): CustomLoggerClient {
        // Returns a CustomLoggerClientImpl, which needs no context.
        return CustomLoggerClientImpl()
    }

    /**
     * MediaStoreゲートウェイを作成
     *
     * @param context コンテキスト
     * @return MediaStoreゲートウェイ実装
     */
    @JvmStatic
    fun createPermissionClient(context: Context): MediaStoreGateway {
        // Returns a MediaStoreDataSource typed as MediaStoreGateway.
        return MediaStoreDataSource(context)
    }

    /**
     * Yahoo! Analyticsクライアントを作成
     *
     * @return Analyticsクライアント実装
     */
    @JvmStatic
    fun createYahooAnalyticsClient(): YahooAnalyticsClient {
        // Returns a YahooAnalyticsClientImpl, which needs no context.
        return YahooAnalyticsClientImpl()
    }

    /**
     * ユーザーアクションクライアントを作成
     *
     * @param context コンテキスト
     * @return ユーザーアクションクライアント実装
     */
    @JvmStatic
    fun createUserActionClient(context: Context): UserActionClient {
        // Returns a UserActionClientImpl built on the context.
        return UserActionClientImpl(context)
    }

    /**
     * 通知ステータスクライアントを作成
     *
     * @param context コンテキスト
     * @return 通知ステータスクライアント実装
     */
    @JvmStatic
    fun createSsoClient(context: Context): NotificationSystemInfo {
        // Returns an AlarmSchedulerImpl typed as NotificationSystemInfo.
        return AlarmSchedulerImpl(context)
    }

    /**
     * デバイス状態クライアントを作成
     *
     * @param context コンテキスト
     * @return デバイス状態クライアント実装
     */
    @JvmStatic
    fun createFidoClient(context: Context): DeviceInfo {
        // Returns a MediaPermissionChecker typed as DeviceInfo.
        return MediaPermissionChecker(context)
    }

    /**
     * UltTrackingクライアントを作成
     *
     * @param context コンテキスト
     * @return UltTrackingクライアント実装
     */
    @JvmStatic
    fun createUltClient(context: Context): SimInfo {
        // Returns an UltClientImpl typed as SimInfo.
        return UltClientImpl(context)
    }

    /**
     * HTTPクライアントを作成
     *
     * @return HTTPクライアント
     */
    @JvmStatic
    fun createHttpClient(): HttpClient {
        // Each call yields a separate HttpClient instance.
        return HttpClient()
    }

    /**
     * アップロードクライアントを作成
     *
     * @param context コンテキスト
     * @return バックアップのアップロードに使うストレージAPIクライアント
     */
    @JvmStatic
    fun createUploadClient(context: Context): UploadClient {
        // Each call yields a separate UploadClient bound to the given context.
        return UploadClient(context)
    }

}
