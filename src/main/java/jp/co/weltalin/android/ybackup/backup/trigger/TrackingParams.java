/*
 * Builds the key/value maps used as analytics parameters. It provides fixed "typ" maps for the
 * power-connect and Wi-Fi triggers, and action maps, which buildParams and buildParamsWithError
 * both produce through buildParamsInternal.
 */
package jp.co.weltalin.android.ybackup.backup.trigger;

import android.text.TextUtils;

import java.util.HashMap;

import app.analytics.LogListUtils;

public class TrackingParams extends LogListUtils {

    static HashMap<String, String> pconnectParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "pconnect");
        return params;
    }

    static HashMap<String, String> wifiParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "wifi");
        return params;
    }

    static HashMap<String, Object> buildParams(String act, String typ, String extra) {
        return buildParamsInternal(act, typ, extra, null, null);
    }

    static HashMap<String, Object> buildParamsWithError(String act, String typ, String errTag, String errMsg) {
        return buildParamsInternal(act, typ, null, errTag, errMsg);
    }

    /**
     * act, typ and the current time in milliseconds are always put, even when act or typ is null.
     * extra, errtag and errmsg are added only when non-empty, so buildParams(a, t, null) yields
     * exactly three keys.
     */
    private static HashMap<String, Object> buildParamsInternal(String act, String typ, String extra, String errTag, String errMsg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("act", act);
        params.put("typ", typ);
        params.put("systime", System.currentTimeMillis());
        if (!TextUtils.isEmpty(extra)) {
            params.put("extra", extra);
        }
        if (!TextUtils.isEmpty(errTag)) {
            params.put("errtag", errTag);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            params.put("errmsg", errMsg);
        }
        return params;
    }

}
