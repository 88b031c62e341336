package jp.co.weltalin.yconnect.core.http;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request or response headers, one value a name. Names are looked up ignoring case, so
 * get("location") finds "Location".
 */
public class HttpHeaders extends TreeMap<String, String> {

    private static final Pattern MAX_AGE = Pattern.compile("(?:^|[,\\s])max-age\\s*=\\s*\"?(\\d+)\"?", Pattern.CASE_INSENSITIVE);

    public HttpHeaders() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** The Cookie header, e.g. the stored browser cookies a redirect is followed with. */
    public void setCookie(String cookie) {
        put("Cookie", cookie);
    }

    /**
     * The max-age of Cache-Control in seconds; null when there is no such header or directive.
     */
    public Integer getMaxAge() {
        String cacheControl = get("Cache-Control");
        if (cacheControl == null) {
            return null;
        }
        Matcher m = MAX_AGE.matcher(cacheControl);
        if (!m.find()) {
            return null;
        }
        try {
            return Integer.valueOf(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
