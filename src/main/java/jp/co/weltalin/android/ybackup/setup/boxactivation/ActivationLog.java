/*
 * Builds the view-log payload for the registration dialog: a single link module named "rgist_dlg"
 * listing the four link ids that BoxActivationActivity later reports with logClick.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

import app.analytics.LogListUtils;

class ActivationLog extends LogListUtils {

    /**
     * Called from sendActivationLogs each time the confirm dialog is shown.
     */
    static CustomLogList<CustomLogMap> getActivationLogs() {
        return listOf(buildLogModule());
    }

    private static CustomLogMap buildLogModule() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rgist_dlg");
        creator.addLinks("othrid");
        creator.addLinks("rgst");
        creator.addLinks("cancel");
        creator.addLinks("gdln");
        return creator.get();
    }

}
