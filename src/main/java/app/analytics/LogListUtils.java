/*
 * Copies the given log maps, in argument order, into a fresh CustomLogList; with no arguments the
 * result is an empty list.
 */
package app.analytics;

import java.util.Arrays;

import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

public abstract class LogListUtils {

    public static CustomLogList<CustomLogMap> listOf(CustomLogMap... items) {
        CustomLogList<CustomLogMap> list = new CustomLogList<>();
        list.addAll(Arrays.asList(items));
        return list;
    }
}
