// Stand-in for the log and cookie collectors: the custom-log receiver (POST /api/v1/clb on
// collector.example, jp/co/weltalin/android/customlog/LogSender), the YAS stream receiver
// (POST /api/v1/stream/ on dsb.api.example, jp/co/weltalin/android/yas/core/CoreLogger), the
// telemetry gif (GET /api/v1/clear.gif on telemetry.example, yas/core/ErrorReporter) and the
// A-cookie lookup (GET /v2/acookie/elookup and /v2/acookie/lookup on aag-api.example,
// cookie/client/RequestBuilder2, parsed by cookie/client/CookieClient). Accepts what is sent
// (gunzipped when gzipped), keeps the last requests, and answers as the senders check.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class Collectors {
    public static final String CUSTOM_LOG = "/api/v1/clb";
    public static final String YAS_STREAM = "/api/v1/stream/";
    public static final String TELEMETRY_GIF = "/api/v1/clear.gif";
    public static final String ACOOKIE_ELOOKUP = "/v2/acookie/elookup";
    public static final String ACOOKIE_LOOKUP = "/v2/acookie/lookup";

    private static final int KEEP = 500;
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    /** One received request. */
    public static final class Request {
        public final String method, path, query;
        /** Header names in lower case. */
        public final Map<String, List<String>> headers;
        /** The body as sent (still gzipped if it was). */
        public final byte[] rawBody;
        /** The body, gunzipped when it was gzipped. */
        public final byte[] body;
        public final boolean gzipped;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] rawBody, byte[] body,
                boolean gzipped) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.rawBody = rawBody;
            this.body = body;
            this.gzipped = gzipped;
        }

        public String header(String name) {
            List<String> v = headers.get(name.toLowerCase());
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Decoded query parameters. */
        public Map<String, String> params() {
            return PhotoStorage.query(java.net.URI.create("http://x/?" + (query == null ? "" : query)));
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + headers + " " + bodyText();
        }
    }

    private final Deque<Request> received = new ArrayDeque<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final Map<String, String> cookiesByValue = new HashMap<>();
    private int aCookieCode = 20000;
    private long aCookieTtlSeconds = 36000;
    private String aCookieName = "A";

    void mountOn(StandIns s) {
        s.mount(CUSTOM_LOG, this::handle);
        s.mount(YAS_STREAM, this::handle);
        s.mount(TELEMETRY_GIF, this::handle);
        s.mount("/v2/acookie/", this::handle);
    }

    // ================================================================== reading and switches

    /** All kept requests (the last 500), oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(received);
    }

    /** Kept requests whose path starts with the prefix, e.g. Collectors.CUSTOM_LOG. */
    public synchronized List<Request> requests(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : received) if (r.path.startsWith(pathPrefix)) out.add(r);
        return out;
    }

    /** The newest request under the prefix, or null. */
    public synchronized Request last(String pathPrefix) {
        List<Request> l = requests(pathPrefix);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public synchronized void clear() {
        received.clear();
    }

    /** Answers requests under the prefix with this HTTP status instead of the normal one; 0 goes back to normal. */
    public synchronized void setStatus(String pathPrefix, int status) {
        if (status == 0) statuses.remove(pathPrefix);
        else statuses.put(pathPrefix, status);
    }

    /** response_code of A-cookie answers: 20000-20009 success (default 20000), 20010-20019 refresh, other error. */
    public synchronized void setACookieResponseCode(int code) {
        aCookieCode = code;
    }

    /** "expire" of A-cookie answers is now + this many seconds (default 36000). */
    public synchronized void setACookieTtl(long seconds) {
        aCookieTtlSeconds = seconds;
    }

    // ================================================================== HTTP

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = StandIns.readBody(ex);
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean gz = raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b
                || (enc != null && enc.toLowerCase().contains("gzip")) || (type != null && type.toLowerCase().contains("gzip"));
        byte[] body = raw;
        if (gz) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                gz = false;
            }
        }
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        String path = ex.getRequestURI().getRawPath();
        Request r = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                Collections.unmodifiableMap(headers), raw, body, gz);
        Integer forced = null;
        synchronized (this) {
            received.addLast(r);
            while (received.size() > KEEP) received.removeFirst();
            for (Map.Entry<String, Integer> e : statuses.entrySet()) if (path.startsWith(e.getKey())) forced = e.getValue();
        }
        if (forced != null) {
            StandIns.send(ex, forced, "text/plain", "");
            return;
        }
        if (path.startsWith("/v2/acookie/")) {
            StandIns.send(ex, 200, "application/json; charset=utf-8", aCookie(r));
        } else if (path.startsWith(TELEMETRY_GIF)) {
            StandIns.send(ex, 202, "image/gif", GIF);
        } else {
            // LogSender and HttpBeaconSender count only 202 as success.
            StandIns.send(ex, 202, "text/plain", "");
        }
    }

    /** {"response_code","message","status","expire","acookie":{"name","value","webview":[...],"pre_id"}}. */
    private synchronized String aCookie(Request r) {
        String sent = r.header("X-Z-YahooJ-A-Cookie");
        String value = sent != null && cookiesByValue.containsKey(sent) ? sent : null;
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
            cookiesByValue.put(value, r.header("X-Z-Ifa"));
        }
        long expire = System.currentTimeMillis() / 1000 + aCookieTtlSeconds;
        JsonObject o = new JsonObject();
        o.addProperty("response_code", aCookieCode);
        o.addProperty("message", aCookieCode >= 20000 && aCookieCode <= 20019 ? "OK" : "ERROR");
        o.addProperty("status", 200);
        o.addProperty("expire", expire);
        JsonObject ac = new JsonObject();
        ac.addProperty("name", aCookieName);
        ac.addProperty("value", value);
        JsonArray webview = new JsonArray();
        webview.add(aCookieName + "=" + value + "; Path=/; Max-Age=" + aCookieTtlSeconds);
        ac.add("webview", webview);
        String preId = r.header("X-Z-YahooJ-A-Cookie-Pre-Id");
        ac.addProperty("pre_id", preId != null && !preId.isEmpty() ? preId : UUID.randomUUID().toString());
        o.add("acookie", ac);
        return o.toString();
    }
}
