package jp.co.weltalin.yconnect.core.http;

import java.util.LinkedHashMap;

/**
 * Request parameters (query or form body) in the order they were put, or the parameters parsed
 * from a redirect.
 */
public class HttpParameters extends LinkedHashMap<String, String> {
}
