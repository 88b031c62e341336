/*
 * Collects device, locale, app and network facts into the parameter map that goes with logged
 * events. buildParams always adds the fixed library name and version, the model, SDK level and
 * language, and the static advertising and tracking fields. Only when it has a non-null Context
 * does it add package, label, version, screen size, orientation and connectivity. The connection
 * and carrier types are added only when they resolve to a value. advertisingId, userAdTracking and
 * mobileTrackingId are read as they stand at call time, so values set later appear only in maps
 * built later.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

abstract class DeviceInfo {
	static String advertisingId;
	static boolean userAdTracking;

	static final String deviceModel = Build.MODEL;
	/**
	 * The numeric API level as text, e.g. "30", not the release name.
	 */
	static final String androidVersion = Integer.toString(Build.VERSION.SDK_INT);

	static String getLanguage2(){
		String language = Locale.getDefault().getLanguage();
		// TextUtils.isEmpty also covers null, so a missing language becomes "".
		return TextUtils.isEmpty(language) ? "" : language;
	}

	static String getAppName(Context context){
		ApplicationInfo appInfo = context.getApplicationInfo();
		int  resourceId    = appInfo.labelRes;
		// The plain label is only the fallback; a label resource id, when present, replaces it.
		String appName = appInfo.nonLocalizedLabel == null ? "" : appInfo.nonLocalizedLabel.toString();
		if(resourceId != 0){
			appName = context.getString(resourceId);
		}
		return TextUtils.isEmpty(appName) ? "" : appName;
	}

	static void setAdvertisingId(String advertisingId){
		DeviceInfo.advertisingId = advertisingId;
	}

	static void setUserAdTracking(boolean userAdTracking){
		DeviceInfo.userAdTracking = userAdTracking;
	}

	static String getAppVersion(Context context){
		PackageManager pm = context.getPackageManager();

		String appVersion = null;
		try {
			// NameNotFoundException leaves appVersion null, and the return maps that to "".
			appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		return TextUtils.isEmpty(appVersion) ? "" : appVersion;
	}

	static String mobileTrackingId = null;

	static Map buildParams(Context context) {
		Map params = new HashMap();
		params.put("lsn", "YASYahooAnalyticsLogger-Android");
		params.put("lsv", "2.6.2");
		params.put("mdi", DeviceInfo.deviceModel);
		params.put("ds", "app");
		params.put("al", DeviceInfo.androidVersion);
		params.put("ul", DeviceInfo.getLanguage2());
		// HashMap accepts nulls, so "aui" and "mti" may hold null and "uaui" holds a Boolean, not
		// a string.
		params.put("uaui", DeviceInfo.userAdTracking);
		params.put("aui", DeviceInfo.advertisingId);
		params.put("mti", mobileTrackingId);

		// Without a Context the map has only the nine entries above.
		if (context == null) {
			return params;
		}
		// context 系のデータ
		params.put("ai", DeviceInfo.getPackageName(context));
		params.put("an", DeviceInfo.getAppName(context));
		params.put("av", DeviceInfo.getAppVersion(context));
		// Width and height are stored as strings, or "" when the display metrics are null.
		params.put("sw", context.getResources().getDisplayMetrics() != null ? String.valueOf(context.getResources().getDisplayMetrics().widthPixels) : "");
		params.put("sh", context.getResources().getDisplayMetrics() != null ? String.valueOf(context.getResources().getDisplayMetrics().heightPixels) : "");
		params.put("do", DeviceInfo.getOrientation(context));
		params.put("io", DeviceInfo.isConnected(context));

		// ネットワーク
		String connectionType = DeviceInfo.getConnectionType(context);
		// "ct" is left out entirely when there is no connectivity service or no active network.
		if (connectionType != null){
			params.put("ct", connectionType);
		}

		// "mnt" is left out only when no TelephonyManager is available.
		String mobileNetworkType = DeviceInfo.getCarrierNetworkType(context);
		if(mobileNetworkType != null){
			params.put("mnt", mobileNetworkType);
		}
		return params;
	}
	/**
	 * Only the mobile and wifi types are named; any other active type, such as ethernet, becomes
	 * "other".
	 */
	static String getConnectionType(Context context) {
		Integer networkType = DeviceInfo.getNetworkType(context);
		if (networkType == null) {
			return null;
		} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		} else if (networkType == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return "other";
	}
	static String getOrientation(Context context) {
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return "portrait";
			case Configuration.ORIENTATION_LANDSCAPE:
				return "landscape";
			default:
				// Covers ORIENTATION_UNDEFINED and any other value.
				return "";
		}
	}
	/**
	 * Codes are grouped by generation; 16 and 17 are matched by number. An unlisted code, or a
	 * SecurityException from getNetworkType, yields "other".
	 */
	static String getCarrierNetworkType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null){
			return null;
		}
		try {
			switch (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case 16:/* NETWORK_TYPE_GSM */
					return "2g";

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case 17:/* NETWORK_TYPE_TD_SCDMA */
					return "3g";
				case TelephonyManager.NETWORK_TYPE_LTE:
					return "4g";
			}
		}catch (SecurityException e){
			return "other";

		}
		return "other";
	}

	/**
	 * Returns a boxed Integer so that null can mean "no service or no active network", distinct
	 * from any real type code.
	 */
	private static Integer getNetworkType(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			return null;
		}
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		if (netInfo == null) {
			return null;
		}
		return netInfo.getType();
	}

	static String getPackageName(Context context){
		return context.getPackageName();
	}

	/**
	 * Returns false, not null, when there is no service or no active network.
	 */
	static boolean isConnected(Context context){
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			return false;
		}
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		return netInfo.isConnected();
	}
}
