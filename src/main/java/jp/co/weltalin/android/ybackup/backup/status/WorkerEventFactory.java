/*
 * Static builders for custom log data: parameter maps for events and errors, a notification map,
 * and link-module lists that name a module and its links. The event and error builders share
 * buildParams, which always sets act, typ and a systime timestamp, and adds each optional key only
 * when its value is non-empty. Each module method builds a new creator, adds its links in order
 * and wraps the result with listOf. RestartDialogFragment logs serverLimitDialogLog, whose link
 * names match its click labels.
 */
package jp.co.weltalin.android.ybackup.backup.status;

import android.text.TextUtils;

import java.util.HashMap;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

import app.analytics.LogListUtils;

/**
 * カスタムログ用のパラメータとリンクモジュールを作成するクラス
 */
class WorkerEventFactory extends LogListUtils {

    /**
     * extra is added only when non-empty; errtag and errmsg are never set on this path.
     */
    static HashMap<String, Object> buildEventParams(String act, String typ, String extra) {
        return buildParams(act, typ, extra, null, null);
    }

    /**
     * Example: act "a", typ "b", errTag "E1" and errMsg "" yield act, typ, systime and errtag=E1;
     * the empty message is left out.
     */
    static HashMap<String, Object> buildErrorParams(String act, String typ, String errTag, String errMsg ) {
        return buildParams(act, typ, null, errTag, errMsg);
    }

    /**
     * Unlike the other builders, values are strings and there is no timestamp; stat is always
     * bak_imp_ntf.
     */
    static HashMap<String, String> buildNotifyParams(String data) {
        HashMap<String, String> logdata = new HashMap<>();
        logdata.put("act", data);
        logdata.put("stat", "bak_imp_ntf");
        return logdata;
    }

    private static HashMap<String, Object> buildParams(String act, String typ, String extra, String errTag, String errMsg ) {
        HashMap<String, Object> params = new HashMap<>();
        // act and typ are stored even when null, since HashMap accepts null values.
        params.put("act", act);
        params.put("typ", typ);

        // Milliseconds since the epoch, taken when the map is built rather than when it is sent.
        params.put("systime", System.currentTimeMillis());

        // TextUtils.isEmpty treats both null and "" as empty, so either one skips the key.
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

    /**
     * Module pm_pt_dlg with links setting and cancel, in that order.
     */
    static CustomLogList<CustomLogMap> permissionPartiallyDialogLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("pm_pt_dlg");
        moduleCreator.addLinks("setting");
        moduleCreator.addLinks("cancel");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> apiMaintenanceDialogLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("api_mnt_dlg");
        moduleCreator.addLinks("lnk");
        return listOf(moduleCreator.get());
    }

    /**
     * Module nav with the single link mu.
     */
    static CustomLogList<CustomLogMap> navigationLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("nav");
        moduleCreator.addLinks("mu");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> restoreDialogLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("bkrest_dlg");
        moduleCreator.addLinks("lnk");
        moduleCreator.addLinks("start");
        moduleCreator.addLinks("cancel");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> stopLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("stop");
        moduleCreator.addLinks("btn");
        return listOf(moduleCreator.get());
    }

    /**
     * Shares the module name start with startLimitLog; only the link differs (now here, limit
     * there).
     */
    static CustomLogList<CustomLogMap> startNowLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("start");
        moduleCreator.addLinks("now");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> startLimitLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("start");
        moduleCreator.addLinks("limit");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> skipDataExistLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("skp_dat_ex");
        moduleCreator.addLinks("btn");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> settingLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("setting");
        moduleCreator.addLinks("btn");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> resultNotExistLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("res_not_ex");
        moduleCreator.addLinks("btn");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> capacityConfirmLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("cap_cnf");
        moduleCreator.addLinks("btn");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> capacityAddLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("cap_add");
        moduleCreator.addLinks("btn");
        return listOf(moduleCreator.get());
    }

    /**
     * Module inf_lmt with one hlp link; inflationLimitDialogLog uses a separate module,
     * inflmt_dlg, that adds close before hlp.
     */
    static CustomLogList<CustomLogMap> inflationLimitLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("inf_lmt");
        moduleCreator.addLinks("hlp");
        return listOf(moduleCreator.get());
    }

    static CustomLogList<CustomLogMap> inflationLimitDialogLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("inflmt_dlg");
        moduleCreator.addLinks("close");
        moduleCreator.addLinks("hlp");
        return listOf(moduleCreator.get());
    }

    /**
     * The links start and cancel match the labels RestartDialogFragment passes to logClick for
     * this module.
     */
    static CustomLogList<CustomLogMap> serverLimitDialogLog() {
        CustomLogLinkModuleCreator moduleCreator =
                new CustomLogLinkModuleCreator("srvlmt_dlg");
        moduleCreator.addLinks("start");
        moduleCreator.addLinks("cancel");
        return listOf(moduleCreator.get());
    }

    /**
     * Module comp with links adrs, photo and movie, added in that order.
     */
    static CustomLogList<CustomLogMap> completeLog() {
        CustomLogLinkModuleCreator moduleCreator =
            new CustomLogLinkModuleCreator("comp");
        moduleCreator.addLinks("adrs");
        moduleCreator.addLinks("photo");
        moduleCreator.addLinks("movie");
        return listOf(moduleCreator.get());
    }

}
