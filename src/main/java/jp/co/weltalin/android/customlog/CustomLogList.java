package jp.co.weltalin.android.customlog;

import java.util.ArrayList;

/**
 * An ordered list of custom log entries, such as the modules of linkData or the links of a module.
 */
public class CustomLogList<T> extends ArrayList<T> {
}
