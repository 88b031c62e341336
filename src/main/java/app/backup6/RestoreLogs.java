/*
 * Builds analytics log maps for the restore screens. Each static method creates a
 * CustomLogLinkModuleCreator under one module name, registers its link entries and returns the
 * built map. restoreListLog also wraps its map in a list through the inherited listOf. The methods
 * share no state, so they can be called in any order.
 */
package app.backup6;

import app.analytics.LogListUtils;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

public class RestoreLogs extends LogListUtils{

    public static CustomLogMap restoreDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("ab_enc_dlg");
        creator.addLinks("rstr", "0");
        creator.addLinks("hlp", "0");
        creator.addLinks("cancel", "0");
        return creator.get();
    }

    public static CustomLogMap adbLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("adb_enc");
        creator.addLinks("dlg_open", "0");
        return creator.get();
    }

    public static CustomLogMap rldLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rld");
        creator.addLinks("btn", "0");
        return creator.get();
    }

    public static CustomLogMap retryDubDialogLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rt_dub_dlg");
        creator.addLinks("ok", "0");
        creator.addLinks("cancel", "0");
        return creator.get();
    }

    public static CustomLogMap restoreButtonLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rstr");
        creator.addLinks("btn", "0");
        return creator.get();
    }

    /**
     * Adds one lnk entry per list row, numbered from 1 rather than 0. For N = 3 it registers 1, 2
     * and 3; for N of zero or less it registers none, which leaves the module with no links.
     */
    public static CustomLogList<CustomLogMap> restoreListLog(final int N) {
        CustomLogLinkModuleCreator correctCreator = new CustomLogLinkModuleCreator("rstrlst");
        for (int i = 0; i < N; i++) {
            correctCreator.addLinks("lnk", String.valueOf(1+i));
        }
        return listOf(correctCreator.get());
    }

    public static CustomLogMap retryLog() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("retry");
        creator.addLinks("btn", "0");
        return creator.get();
    }
}
