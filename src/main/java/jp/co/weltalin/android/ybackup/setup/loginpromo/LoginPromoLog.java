/*
 * Builds the one-entry custom log list that LoginPromoActivity sends with its page view.
 */
package jp.co.weltalin.android.ybackup.setup.loginpromo;

import app.analytics.LogListUtils;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class LoginPromoLog extends LogListUtils {

    /**
     * Module "login" with link "btn" at position "0", the same triple logged on the start button
     * click.
     */
    static CustomLogList<CustomLogMap> buildLoginLog() {
        CustomLogLinkModuleCreator list = new CustomLogLinkModuleCreator("login");
        list.addLinks("btn", "0");
        return listOf(list.get());
    }
}
