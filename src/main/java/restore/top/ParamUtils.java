package restore.top;

import app.analytics.LogListUtils;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

/**
 * Builds the view log of the restore tab: the "category" module with a link for each category
 * row that is shown, at position "0" as the click logs send them.
 */
class ParamUtils extends LogListUtils {

    static CustomLogList<CustomLogMap> build(boolean vcfVisible, boolean mediaVisible) {
        CustomLogLinkModuleCreator mc = new CustomLogLinkModuleCreator("category");
        if (vcfVisible) {
            mc.addLinks("adrs", "0");
        }
        if (mediaVisible) {
            mc.addLinks("media", "0");
        }
        return listOf(mc.get());
    }
}
