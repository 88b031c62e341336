/*
 * Builds the analytics link maps for the detail screen's dialogs, snackbar, menu, banners, tips
 * and buttons, plus the parameter map of size type and unique id. Each method creates a
 * CustomLogLinkModuleCreator under one module name, registers the link names that module can
 * report, and returns the built CustomLogMap. The delete view logs these maps when a dialog is
 * created, and it logs single actions with the same module and link names, such as "del_dlg" with
 * "delete". If a link is renamed here, the matching logAction call there must change with it.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import java.util.HashMap;

import app.analytics.LogListUtils;
import box.cache.CacheItem;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogMap;

public class DetailLogs extends LogListUtils {

    /**
     * Link map for the delete confirmation dialog, covering its cancel, delete and help-link
     * actions. MediaDetailDeleteView logs it on the dialog's CREATE event, and it logs each
     * button's action under the same names.
     */
    static CustomLogMap deleteDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("del_dlg");
        creator.addLinks("cancel", "0");
        creator.addLinks("delete", "0");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    /**
     * Logged once each time the undo snackbar is shown after a delete. It uses the one-argument
     * addLinks form, unlike the other methods here.
     */
    static CustomLogMap deleteSnackbarLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("del_snb");
        creator.addLinks("undo");
        return creator.get();
    }

    /**
     * The "dl" link is registered only when hasDownloadMenu is true, so a menu without a download
     * entry reports just share and delete. For example, false yields two links and true yields
     * three.
     */
    static CustomLogMap detailMenuLog(boolean hasDownloadMenu) {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("detail_mn");
        if (hasDownloadMenu) {
            creator.addLinks("dl", "0");
        }
        creator.addLinks("share", "0");
        creator.addLinks("delete", "0");
        return creator.get();
    }

    /**
     * The four download dialog maps that follow have the same cancel and dl links and differ only
     * in module name.
     */
    static CustomLogMap downloadEntireDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dl_e_dlg");
        creator.addLinks("cancel", "0");
        creator.addLinks("dl", "0");
        return creator.get();
    }

    static CustomLogMap downloadMediaDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dl_m_dlg");
        creator.addLinks("cancel", "0");
        creator.addLinks("dl", "0");
        return creator.get();
    }

    static CustomLogMap downloadRemoteDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dl_r_dlg");
        creator.addLinks("cancel", "0");
        creator.addLinks("dl", "0");
        return creator.get();
    }

    static CustomLogMap downloadSelectedDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dl_s_dlg");
        creator.addLinks("cancel", "0");
        creator.addLinks("dl", "0");
        return creator.get();
    }

    /**
     * Link map for the size dialog, with cancel and share links.
     */
    static CustomLogMap sizeDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dlsz_dlga");
        creator.addLinks("cancel", "0");
        creator.addLinks("share", "0");
        return creator.get();
    }

    /**
     * The failure dialog maps differ in whether they carry an "hlp" link; the delete view sends a
     * help action only for dialogs whose map registers one.
     */
    static CustomLogMap failDeleteDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("faildel_dlg");
        creator.addLinks("close", "0");
        creator.addLinks("hlp", "0");
        return creator.get();

    }

    /**
     * The failed-undo dialog is the only failure dialog here with a retry link, which matches the
     * retry button the delete view shows for a failed undo.
     */
    static CustomLogMap failUndoDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("failund_dlg");
        creator.addLinks("retry", "0");
        creator.addLinks("close", "0");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    static CustomLogMap failDownloadDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("faildl_dlg");
        creator.addLinks("close", "0");
        return creator.get();
    }

    static CustomLogMap failNetworkDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("failns_dlg");
        creator.addLinks("close", "0");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    static CustomLogMap failPlayerDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("failpl_dlg");
        creator.addLinks("close", "0");
        return creator.get();
    }

    static CustomLogMap failOpenDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("failop_dlg");
        creator.addLinks("close", "0");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    static CustomLogMap failShareDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("failsh_dlg");
        creator.addLinks("close", "0");
        return creator.get();
    }

    static CustomLogMap failOsDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("failos_dlg");
        creator.addLinks("close", "0");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    /**
     * Builds the plain parameter map rather than a link map. Only CacheItem.ORIGINAL maps to
     * "origin"; every other value, null included, maps to "standard". The uuid is stored as given
     * under "uniqid".
     */
    static HashMap<String, String> buildParams(CacheItem cacheItem, String uuid) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ssize", cacheItem == CacheItem.ORIGINAL ? "origin" : "standard");
        map.put("uniqid", uuid);
        return map;
    }

    /**
     * The banner and tips maps for the no-preview, no-load and retry states each register a single
     * link: "hlp" for banners and "tips" for tips.
     */
    static CustomLogMap noPreviewBannerLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("nopv_bl");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    static CustomLogMap noPreviewTipsLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("nopv_tp");
        creator.addLinks("tips", "0");
        return creator.get();
    }

    static CustomLogMap noLoadBannerLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("nllp_bl");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    static CustomLogMap noLoadTipsLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("nllp_tp");
        creator.addLinks("tips", "0");
        return creator.get();
    }

    /**
     * The player and retry button maps each register a single "btn" link.
     */
    static CustomLogMap playerLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("player");
        creator.addLinks("btn", "0");
        return creator.get();
    }

    static CustomLogMap retryBannerLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("retry_bl");
        creator.addLinks("hlp", "0");
        return creator.get();
    }

    static CustomLogMap retryLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("retry");
        creator.addLinks("btn", "0");
        return creator.get();
    }

    static CustomLogMap retryTipsLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("retry_tp");
        creator.addLinks("tips", "0");
        return creator.get();
    }

}
