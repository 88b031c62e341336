/*
 * Builds the view-log payload for the restore device list: one "rstrlst" module with one "lnk"
 * link per device, wrapped in a one-element list.
 */
package jp.co.weltalin.android.ybackup.restore.devicelist;

import app.analytics.LogListUtils;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class DeviceListLogHelper extends LogListUtils {
    static CustomLogList<CustomLogMap> buildDeviceListLog(int deviceNum) {
        CustomLogLinkModuleCreator module =
                new CustomLogLinkModuleCreator("rstrlst");

        // Links are numbered from 1, so a deviceNum of 3 gives "1", "2" and "3", and zero or less
        // gives a module with no links.
        for (int i = 0; i < deviceNum; i++) {
            module.addLinks("lnk", String.valueOf(i+1));
        }
        return listOf(module.get());
    }

}
