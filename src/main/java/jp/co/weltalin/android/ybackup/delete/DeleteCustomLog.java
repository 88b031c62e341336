/*
 * Builds the analytics link modules for the delete screen. The activity and the confirm dialog
 * pass these modules to AnalyticsLogger, and the links match the clicks they later log.
 */
package jp.co.weltalin.android.ybackup.delete;

import app.analytics.LogListUtils;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

public class DeleteCustomLog extends LogListUtils {

    /**
     * 各デバイスのチェックボックスのログ
     */
    static CustomLogList<CustomLogMap> selectedItemsLog(int count) {
        CustomLogLinkModuleCreator linkCreator = new CustomLogLinkModuleCreator("atcl");
        // Adds one chkbx link per row, numbered from 1; for example, count 3 gives links 1, 2 and
        // 3, matching the positions logged on row clicks.
        for (int i = 0; i < count; i++) {
            // 各デバイスのチェックボックスのログ
            linkCreator.addLinks("chkbx", String.valueOf(i+1));
        }

        return listOf(linkCreator.get());
    }

    /**
     * 削除ボタンのログ
     */
    static CustomLogMap deleteButtonLog() {
        CustomLogLinkModuleCreator linkModule = new CustomLogLinkModuleCreator("delete");
        linkModule.addLinks("btn");
        return linkModule.get();
    }
    /**
     * ダイアログ
     */
    static CustomLogList<CustomLogMap> deleteDialogLog() {
        CustomLogLinkModuleCreator linkCreator = new CustomLogLinkModuleCreator("delete_dlg");
        // Both dialog buttons are declared, mirroring the ok and cancel clicks logged in
        // DeleteConfirmDialog.
        linkCreator.addLinks("ok");
        linkCreator.addLinks("cancel");

        return listOf(linkCreator.get());
    }
}
