/*
 * Builds the dialog's page-log payload, which is one link module under MODULE holding the close
 * link, wrapped by the inherited listOf. The same ids tag the close-button click log.
 */
package sysalia;

import app.analytics.LogListUtils;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class SysaLiaLog extends LogListUtils {

    static class Ids {
        static final String MODULE = "stup_dlg";
        static final String ACTION_CLOSE = "close";
    }

    static CustomLogList<CustomLogMap> buildCloseLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator(Ids.MODULE);
        creator.addLinks(Ids.ACTION_CLOSE);
        return listOf(creator.get());
    }
}
