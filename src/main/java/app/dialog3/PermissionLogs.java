/*
 * Builds single-module custom-log lists for permission and agreement screens, each from a module
 * name plus its link names. Every method returns a fresh list holding one module.
 */
package app.dialog3;

import app.analytics.LogListUtils;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

public class PermissionLogs extends LogListUtils {

    public static CustomLogList<CustomLogMap> permissionNotificationLog() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("pm_ntf_dlg");
        // The one-argument addLinks form is used here, unlike the name-and-position pairs in the
        // navigation modules.
        mc.addLinks("permit");
        mc.addLinks("denied");
        return LogListUtils.listOf(mc.get());
    }

    public static CustomLogList<CustomLogMap> batteryOptimizeLog() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("pm_bat_dlg");
        mc.addLinks("optimized");
        mc.addLinks("denied");
        return LogListUtils.listOf(mc.get());
    }

    /**
     * This method and the three that follow build identical lists: module "agree" with a single
     * "btn" link.
     */
    public static CustomLogList<CustomLogMap> agreePageLog() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("agree");
        mc.addLinks("btn");
        return LogListUtils.listOf(mc.get());
    }

    public static CustomLogList<CustomLogMap> agreePageLogAlt() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("agree");
        mc.addLinks("btn");
        return LogListUtils.listOf(mc.get());
    }

    public static CustomLogList<CustomLogMap> agreePageLogSecond() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("agree");
        mc.addLinks("btn");
        return LogListUtils.listOf(mc.get());
    }

    public static CustomLogList<CustomLogMap> agreePageLogThird() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("agree");
        mc.addLinks("btn");
        return LogListUtils.listOf(mc.get());
    }
}
