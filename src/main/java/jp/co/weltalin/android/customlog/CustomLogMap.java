package jp.co.weltalin.android.customlog;

import java.util.HashMap;

/**
 * A module or link entry of the custom log: keys such as _cl_module, links, name and params with
 * String, CustomLogMap or CustomLogList values. clone() gives a shallow copy.
 */
public class CustomLogMap extends HashMap<String, Object> {
}
