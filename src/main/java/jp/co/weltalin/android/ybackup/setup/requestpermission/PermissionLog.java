/*
 * Builds the custom log payloads that the permission screen sends for the agreement view and for
 * each dialog it tracks. The module and link names match the logClick and logClickWithPos calls in
 * RequestPermissionActivity, so each logged view pairs with a later click.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import app.analytics.LogListUtils;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class PermissionLog extends LogListUtils {
    /**
     * Returned as a list for logView, while the dialog builders return single maps for
     * logViewModule.
     */
    static CustomLogList<CustomLogMap> buildAgreeLog(){
        CustomLogLinkModuleCreator list = new CustomLogLinkModuleCreator("agree");
        list.addLinks("btn", "0");
        return listOf(list.get());
    }

    static CustomLogMap buildContactsDialogLog() {
        // Contacts prompt: its two links are the permit and denied outcomes logged in
        // logPermissionResults.
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("pm_con_dlg");
        creator.addLinks("permit", "0");
        creator.addLinks("denied", "0");
        return creator.get();
    }

    static CustomLogMap buildAppDialogLog() {
        // Settings dialog: its two links are the setting and close outcomes logged in
        // onDialogResult.
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("pm_app_dlg");
        creator.addLinks("setting", "0");
        creator.addLinks("close", "0");
        return creator.get();
    }

    static CustomLogMap buildStorageDialogLog() {
        // Storage prompt, logged with the same permit and denied links as contacts.
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("pm_srg_dlg");
        creator.addLinks("permit", "0");
        creator.addLinks("denied", "0");
        return creator.get();
    }
}
