/*
 * Builds the custom-log link modules for a navigation screen: a back link, category links that
 * depend on which sources are present, and a restore button. buildLogList joins them in that
 * order; rtDubDialogModule builds a separate dialog module for ok and cancel.
 */
package app.customlog;

import app.analytics.LogListUtils;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

public class NavLogModules extends LogListUtils {

    private static CustomLogMap buildCategoryLinks(boolean hasCloud, boolean hasLocal) {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("category");
        // Each flag adds its own link, so with both false the category module is built with no
        // links at all.
        if (hasCloud) {
            mc.addLinks("pctr", "0");
        }
        if (hasLocal) {
            mc.addLinks("mv", "0");
        }
        return mc.get();
    }

    public static CustomLogMap navModule() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("nav");
        mc.addLinks("back", "0");
        return mc.get();
    }

    public static CustomLogList<CustomLogMap> buildLogList(boolean hasCloud, boolean hasLocal) {
        // Modules go into the list in a fixed order: nav, category, then restore.
        return listOf(navModule(), buildCategoryLinks(hasCloud, hasLocal), buildRstrButtonModule());
    }

    public static CustomLogMap rtDubDialogModule() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("rt_dub_dlg");
        mc.addLinks("ok", "0");
        mc.addLinks("cancel", "0");
        return mc.get();
    }

    private static CustomLogMap buildRstrButtonModule() {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("rstr");
        mc.addLinks("btn", "0");
        return mc.get();
    }

}
