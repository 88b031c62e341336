/*
 * Builds the analytics payloads for the service info screen and its notifications. Link modules
 * are wrapped in a single-entry list by listOf, and event params are returned as plain maps.
 */
package jp.co.weltalin.android.ybackup.serviceinfo;

import android.text.TextUtils;

import java.util.HashMap;

import app.analytics.LogListUtils;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class ServiceInfoLogs extends LogListUtils {
    /**
     * Adds one "item" link per shown article, numbered from 1. For nItems 3 the links are 1, 2 and
     * 3. For 0, the module has no links.
     */
    static CustomLogList<CustomLogMap> buildItemsLog(int nItems) {
        CustomLogLinkModuleCreator logCreator = new CustomLogLinkModuleCreator("atcl");
        for (int i = 0; i < nItems; i++) {
            logCreator.addLinks("item", String.valueOf(i + 1));
        }

        return listOf(logCreator.get());
    }

    static CustomLogList<CustomLogMap> buildMoreLog() {
        CustomLogLinkModuleCreator logCreator = new CustomLogLinkModuleCreator("more");
        logCreator.addLinks("lnk", "0");

        return listOf(logCreator.get());
    }

    static CustomLogList<CustomLogMap> buildRetryLog() {
        CustomLogLinkModuleCreator logCreator = new CustomLogLinkModuleCreator("rld");
        logCreator.addLinks("btn", "0");

        return listOf(logCreator.get());
    }

    /**
     * The date key is added only for a non-empty date, so a null or "" date gives a map that holds
     * only the action.
     */
    static HashMap<String, String> buildTapLog(String articleDate) {
        HashMap<String, String> params = new HashMap<>();
        params.put("act", "tap");
        if (!TextUtils.isEmpty(articleDate)) {
            params.put("artcldt", articleDate);
        }
        return params;
    }

    static HashMap<String, String> buildViewLog() {
        HashMap<String, String> params = new HashMap<>();
        params.put("act", "view");
        return params;
    }
}
