/*
 * Gets the Google Play Services advertising ID and the limit-ad-tracking flag and caches them for
 * the getters. fetchAdvertisingId() makes the blocking call only off the main thread. When it
 * refuses or fails, both cached values are set to null, so a null from the getters means not yet
 * fetched or not available.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertisingIdHolder {

	Context context = null;
	private String advertisingId = null;
	private Boolean limitAdTracking = null;

	AdvertisingIdHolder() {
		this.context = CustomLogPrivate.getInstance().context;
	}

	protected String getAdvertisingId() {
		return advertisingId;
	}

	protected Boolean getLimitAdTracking() {
		return limitAdTracking;
	}

	protected void fetchAdvertisingId() {
		try {
			AdvertisingIdClient.Info advertisingIdInfo = null;
			// The Play Services lookup blocks and is not allowed on the main thread, so the main
			// looper is turned away here.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (advertisingIdInfo != null) {
						advertisingId = advertisingIdInfo.getId();
						limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
						CustomLogUtil.logDebug("GooglePlayService AdvertisingID 取得成功 : " + advertisingId);
					}
					// A null info result returns here and leaves whatever values were cached
					// before unchanged.
					return;
				} catch (Exception e) {
					CustomLogUtil.logError("GooglePlayService AdvertisingID 取得失敗");
					CustomLogUtil.logDebug(CustomLogUtil.getStackTraceString(e));
				}
			} else {
				CustomLogUtil.logError("GooglePlayService メインスレッドからは呼び出せません。");
			}
			advertisingId = null;
			limitAdTracking = null;
		} catch (Throwable t) {
			CustomLogUtil.logDebug("GooglePlayService から AdvertisingID 取得に失敗");
			CustomLogUtil.logDebug(CustomLogUtil.getStackTraceString(t));
			advertisingId = null;
			limitAdTracking = null;
		}
	}

}
