/*
 * Builds the link-module log maps for the settings screen. Each builder names one module and adds
 * the link names it contains; get() returns the finished map. The private builders are reachable
 * only through buildAllLogs, which collects the page's main modules into one list.
 */
package jp.co.weltalin.android.ybackup.settings;

import app.analytics.LogListUtils;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class SettingsLogs extends LogListUtils {

    /**
     * "capa" is shared by three builders. They differ only in their link: "add" here, "trash" in
     * buildTrashLog and "resign" in buildResignLog.
     */
    static CustomLogMap buildAddCapaLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("capa");
        creator.addLinks("add");

        return creator.get();
    }

    /**
     * The nine links match the nine clickable rows handled in AppInfoSection, which logs each of
     * them under the same module on click.
     */
    static CustomLogMap buildOtherInfoLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("othinfo");
        creator.addLinks("share");
        creator.addLinks("rule");
        creator.addLinks("pvcyplc");
        creator.addLinks("pvcyctr");
        creator.addLinks("acq");
        creator.addLinks("gid");
        creator.addLinks("tokusho");
        creator.addLinks("sgid");
        creator.addLinks("cr");

        return creator.get();
    }

    private static CustomLogMap buildBackupSettingsLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("setbkup");
        creator.addLinks("btn");

        return creator.get();
    }

    /**
     * The three link names are always added together, in this order.
     */
    private static CustomLogMap buildBackupTargetLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("bkuptgt");
        creator.addLinks("adrs");
        creator.addLinks("pctr");
        creator.addLinks("mv");

        return creator.get();
    }

    /**
     * The "delete" link also appears in the deca_dlg module; it is told apart by the module name.
     */
    static CustomLogMap buildCacheControlLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("cach_ctl");
        creator.addLinks("del_cach");
        creator.addLinks("delete");
        creator.addLinks("rst_excl");

        return creator.get();
    }

    private static CustomLogMap buildTrashLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("capa");
        creator.addLinks("trash");

        return creator.get();
    }

    static CustomLogMap buildChangeYidLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("chg_yid");
        creator.addLinks("othrid");
        creator.addLinks("logout");
        creator.addLinks("dlt_yid");

        return creator.get();
    }

    static CustomLogMap buildResignLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("capa");
        creator.addLinks("resign");

        return creator.get();
    }

    /**
     * Each dialog module lists the dialog's buttons. Here these are delete and cancel, and
     * "cancel" reappears in the other dialog modules.
     */
    static CustomLogMap buildDecaDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("deca_dlg");
        creator.addLinks("delete");
        creator.addLinks("cancel");

        return creator.get();
    }

    static CustomLogMap buildDeleteYidDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dlt_yid_dlg");
        creator.addLinks("next");
        creator.addLinks("cancel");

        return creator.get();
    }

    /**
     * The medium and high builders add the same "pm_bat" link and differ only in the module name.
     */
    static CustomLogMap buildPmBatMediumLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("pm_bat_m");
        creator.addLinks("pm_bat");

        return creator.get();
    }

    static CustomLogMap buildPmBatHighLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("pm_bat_h");
        creator.addLinks("pm_bat");

        return creator.get();
    }

    private static CustomLogMap buildInfoLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("info");
        creator.addLinks("sevinf");
        creator.addLinks("fdbk");
        creator.addLinks("hlp");
        creator.addLinks("mdl_upg");

        return creator.get();
    }

    /**
     * Seven modules in a fixed order: nav, yid, capa (trash), info, bkuptgt, setbkup and cach_ctl.
     * The other builders are not in this list and must be logged on their own.
     */
    static CustomLogList<CustomLogMap> buildAllLogs() {
        return listOf(
                buildNavLog(),
                buildYidLog(),
                buildTrashLog(),
                buildInfoLog(),
                buildBackupTargetLog(),
                buildBackupSettingsLog(),
                buildCacheControlLog());
    }

    static CustomLogMap buildMobileLimitDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("moblmt_dlg");
        creator.addLinks("ok");
        creator.addLinks("cancel");

        return creator.get();
    }

    private static CustomLogMap buildNavLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("nav");
        creator.addLinks("close");

        return creator.get();
    }

    /**
     * Exactly one link is added: "report" when superModeEnabled is true, otherwise "pm_ntf".
     */
    static CustomLogMap buildNotificationSettingLog(boolean superModeEnabled) {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("ntf_set");
        if (superModeEnabled) {
            creator.addLinks("report");
        } else {
            creator.addLinks("pm_ntf");
        }

        return creator.get();
    }

    static CustomLogMap buildTrashDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("trsh_dlg");
        creator.addLinks("browser");
        creator.addLinks("cancel");

        return creator.get();
    }

    static CustomLogMap buildMemberLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("member");
        creator.addLinks("lnk");

        return creator.get();
    }

    static CustomLogMap buildResetExclDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rst_excl_dlg");
        creator.addLinks("ok");
        creator.addLinks("cancel");

        return creator.get();
    }

    private static CustomLogMap buildYidLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("yid");
        creator.addLinks("btn");

        return creator.get();
    }
}
