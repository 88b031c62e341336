/*
 * Declares three analytics calls: an event with a string map, a click with tag, region and
 * position, and a custom log map.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import java.util.HashMap;

import app.core.BaseListener;
import jp.co.weltalin.android.customlog.CustomLogMap;

interface BackupItemLogger extends BaseListener {
    void logCustomEvent(String tag, HashMap<String, String> map);

    void logAction(String tag, String region, String pos);

    void logCustomMap(CustomLogMap customLogMap);
}
