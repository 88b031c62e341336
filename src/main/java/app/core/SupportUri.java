/*
 * Builds a support-page URI whose id query parameter packs the app version, OS release, device
 * model and user id.
 */
package app.core;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class SupportUri {

	public static Uri buildSupportUri(String userId) {
		return buildUriWithDeviceInfo("2.8.14", Build.VERSION.RELEASE, Build.MODEL, userId);
	}

	static Uri buildUriWithDeviceInfo(String versionName, String osVersion, String model, String userId) {
		// Format is "version,os; model,user"; e.g. 1.0, 13, M1 and abc give "1.0,13; M1,abc".
		String dinfo = String.format("%s,%s; %s,%s",
												sanitizeValue(versionName), sanitizeValue(osVersion),
												sanitizeValue(model), sanitizeValue(userId));
		return Uri.parse("https://support.example/voc/s/backup")
										.buildUpon()
										.appendQueryParameter("id", dinfo)
										.build();
	}

	/**
	 * Null or empty becomes "-", and commas become underscores so values don't clash with the
	 * separators.
	 */
	private static String sanitizeValue(String value) {
		if (TextUtils.isEmpty(value)) {
			return "-";
		}
		return value.replace(",", "_");
	}
}
