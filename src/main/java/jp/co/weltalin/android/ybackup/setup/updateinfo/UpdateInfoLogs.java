/*
 * Builds the analytics payloads for the update information screen: the view list for the start
 * button, and a map of the regular-backup settings that is logged with the tap.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

import java.util.HashMap;

import app.analytics.LogListUtils;
import app.backup2.GlobalConfig;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class UpdateInfoLogs extends LogListUtils {

    /**
     * 「はじめる」ボタンのログ
     */
    static CustomLogList<CustomLogMap> buildNextButtonLog() {
        CustomLogLinkModuleCreator linkModuleCreator = new CustomLogLinkModuleCreator("start");
        linkModuleCreator.addLinks("btn");
        return listOf(linkModuleCreator.get());
    }

    /**
     * Each setting becomes on or off, and the network becomes wifi or mobile. For example, backup
     * on, vcf and image on, video off and Wi-Fi only give auto=on, adrs=on, pic=on, mv=off,
     * ntwk=wifi.
     */
    static HashMap<String, String> buildSettingsMap(final GlobalConfig config) {
        HashMap<String, String> settingLog = new HashMap<>();
        settingLog.put("auto", config.isRegularBackupSetting() ? "on" : "off");
        settingLog.put("adrs", config.isRegularBackupTarget("vcf") ? "on" : "off");
        settingLog.put("pic", config.isRegularBackupTarget("image") ? "on" : "off");
        settingLog.put("mv", config.isRegularBackupTarget("video") ? "on" : "off");
        settingLog.put("ntwk", config.isRegularBackupWifiOnly() ? "wifi" : "mobile");
        return settingLog;
    }

}
