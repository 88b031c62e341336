// Stand-in for the photo storage API that api/photo/request builds requests for (hosts
// photo-storage.yahooapis.jp, upload-photo-storage.yahooapis.jp, gallery.host.example and their
// staging twins), answering in the shapes app/api/response parses. Keeps a real per-user tree of
// folders and files in memory, with a trash and a quota computed from what is stored.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Serves the photo storage HTTP API from in-memory per-user trees, so tests can drive and inspect
 * it through the public setters and snapshot methods. Each API request to handle first waits out
 * any delay set by delayNext and is logged; then, under the instance lock, it answers with any
 * failure queued by failNext, or goes through route. Route checks the bearer token, then
 * maintenance and high load, then the user endpoints, and only then requires a service user who is
 * not suspended. A user and its root, holding one linked-services folder, are created on first
 * use. download_url stores a ticket that the unauthenticated download path later resolves to the
 * file, or to its thumbnail scaled to JPEG outside the lock.
 */
public final class PhotoStorage {
    /** Path under which the URLs handed out by download_url are served (no auth, like a plain file URL). */
    public static final String DOWNLOAD_PREFIX = "/photo-storage-dl/";

    /** status.service values of GET /v1/user/basic. */
    public static final int NOT_SERVICE_USER = 0, SERVICE_USER = 1, SUSPENDED = 2, AGREED_NOT_SERVICE_USER = 3;

    /** A snapshot of one stored item, for tests. */
    public static final class Entry {
        public final String uniqId, name, path, mime, md5, parentId;
        public final boolean folder, trashed;
        public final long size, modifiedMillis;
        public final int mimeType;
        public final String backupType;

        Entry(Node n) {
            uniqId = n.id;
            name = n.name;
            path = n.path();
            mime = n.mime;
            md5 = n.md5;
            parentId = n.parent == null ? null : n.parent.id;
            folder = n.folder;
            trashed = n.inTrash();
            size = n.folder ? 0 : n.data.length;
            modifiedMillis = n.modified;
            mimeType = n.mimeType;
            backupType = n.backupType;
        }

        @Override
        public String toString() {
            return (trashed ? "[trash] " : "") + path + (folder ? (path.endsWith("/") ? "" : "/") : " (" + size + " bytes, " + mime + ")") + " #" + uniqId;
        }
    }

    static final class Node {
        String id, name;
        boolean folder;
        Node parent;
        final LinkedHashMap<String, Node> children = new LinkedHashMap<>();
        byte[] data = new byte[0];
        byte[] thumbnail;
        String md5 = "", mime = "", backupType;
        int mimeType = -1, version = 1, width = -1, height = -1;
        long modified;
        boolean trashed;

        String path() {
            if (parent == null) return "/";
            String p = parent.path();
            return (p.endsWith("/") ? p : p + "/") + name;
        }

        boolean inTrash() {
            for (Node n = this; n != null; n = n.parent) if (n.trashed) return true;
            return false;
        }

        String etag() {
            return md5(((folder ? "d" : md5) + ":" + id + ":" + version).getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class User {
        final String id;
        int service;
        boolean suspended;
        Node root;
        final Map<String, Node> byId = new HashMap<>();
        long maxQuota;
        boolean unlimited;
        long capRemaining = -1, capTtl = -1;
        int setupCount;
        long lastModified, lastAccess;
        int premiumType;
        final Map<String, Boolean> member = new LinkedHashMap<>();

        User(String id) {
            this.id = id;
            for (String k : new String[]{"premium", "ybb_standard", "ybb_premium", "tokuhodai", "ymobile",
                    "smart_login", "ios_backup", "android_backup"}) member.put(k, false);
        }
    }

    private static final class Ticket {
        final String userId, nodeId, thumbnail;

        Ticket(String userId, String nodeId, String thumbnail) {
            this.userId = userId;
            this.nodeId = nodeId;
            this.thumbnail = thumbnail;
        }
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private final StandIns server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private Function<String, String> tokenValidator = t -> t;
    private boolean maintenance, highLoad;
    private int defaultState = SERVICE_USER;
    private long defaultMaxQuota = 5L * 1024 * 1024 * 1024;
    private long maxFileSize = 2L * 1024 * 1024 * 1024;
    private String datePattern = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
    private final List<String> requestLog = new ArrayList<>();
    private final Map<String, Object[]> failures = new HashMap<>();
    private final Map<String, Long> delays = new HashMap<>();

    PhotoStorage(StandIns server) {
        this.server = server;
    }

    void mountOn(StandIns s) {
        s.mount("/v1/", this::handle);
        s.mount("/v2/file/", this::handle);
        s.mount(DOWNLOAD_PREFIX, this::download);
    }

    // ================================================================== switches (for tests)

    /** The sign-in stand-in plugs in here: access token -> user id, or null for a token it did not issue. */
    public synchronized void setTokenValidator(Function<String, String> tokenToUserIdOrNull) {
        tokenValidator = tokenToUserIdOrNull;
    }

    /** All API calls answer 503 SYSTEM_MAINTENANCE while on. */
    public synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** All API calls answer 503 SYSTEM_HIGH_LOAD while on. */
    public synchronized void setHighLoad(boolean on) {
        highLoad = on;
    }

    /** A suspended user gets service 2 from /v1/user/basic and 403 SUSPEND_USER elsewhere. */
    public synchronized void setSuspended(String userId, boolean suspended) {
        user(userId).suspended = suspended;
    }

    /** 0 not a user, 1 user, 3 agreed but not a user (2 = suspended, same as setSuspended(true)). */
    public synchronized void setUserState(String userId, int service) {
        User u = user(userId);
        if (service == SUSPENDED) {
            u.suspended = true;
            service = SERVICE_USER;
        }
        u.service = service;
        if (service != SERVICE_USER) u.setupCount = 0;
    }

    /** State of users not seen before (default 1: a service user with an empty root). */
    public synchronized void setDefaultUserState(int service) {
        defaultState = service;
    }

    public synchronized void setQuota(String userId, long maxBytes) {
        User u = user(userId);
        u.maxQuota = maxBytes;
        u.unlimited = false;
    }

    /** Unlimited plan: quota.unlimited true, and "cap" {remaining, ttl} reported and spent by uploads. */
    public synchronized void setUnlimited(String userId, long capRemaining, long capTtlSeconds) {
        User u = user(userId);
        u.unlimited = true;
        u.capRemaining = capRemaining;
        u.capTtl = capTtlSeconds;
    }

    public synchronized void setDefaultMaxQuota(long maxBytes) {
        defaultMaxQuota = maxBytes;
    }

    /** Uploads larger than this answer 413 REQUEST_FILE_SIZE_TOO_LARGE. */
    public synchronized void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    public synchronized void setSetupCount(String userId, int count) {
        user(userId).setupCount = count;
    }

    /** Flags of GET /v1/user/member: premium, ybb_standard, ybb_premium, tokuhodai, ymobile, smart_login, ios_backup, android_backup. */
    public synchronized void setMember(String userId, String flag, boolean value) {
        User u = user(userId);
        if (!u.member.containsKey(flag)) throw new IllegalArgumentException("unknown member flag " + flag);
        u.member.put(flag, value);
    }

    public synchronized void setPremiumType(String userId, int premiumType) {
        user(userId).premiumType = premiumType;
    }

    /**
     * Pattern of every date the API writes (default yyyy-MM-dd'T'HH:mm:ssXXX, e.g.
     * 2024-05-01T10:00:00+09:00) and its zone (default Asia/Tokyo, so no "Z" suffix).
     */
    public synchronized void setDateFormat(String pattern, TimeZone tz) {
        datePattern = pattern;
        zone = tz;
    }

    /** Root folder id of the user (creating the user with the default state if unknown). */
    public synchronized String rootId(String userId) {
        return user(userId).root.id;
    }

    /** Every item of the user (trash included), depth first from the root. */
    public synchronized List<Entry> tree(String userId) {
        List<Entry> out = new ArrayList<>();
        walk(user(userId).root, n -> out.add(new Entry(n)));
        return out;
    }

    /** Readable dump of tree(userId), one line per item. */
    public synchronized String dump(String userId) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : tree(userId)) sb.append(e).append('\n');
        return sb.toString();
    }

    /** The item at the given path ("/Device/Photos/Photo/a.jpg"), trash included; null if none. */
    public synchronized Entry find(String userId, String path) {
        for (Entry e : tree(userId)) if (e.path.equals(path)) return e;
        return null;
    }

    public synchronized byte[] content(String userId, String uniqId) {
        Node n = user(userId).byId.get(uniqId);
        return n == null || n.folder ? null : n.data.clone();
    }

    /** Seeds a folder (for tests); returns its uniq id. */
    public synchronized String addFolder(String userId, String parentId, String name) {
        User u = user(userId);
        return addNode(u, u.byId.get(parentId), name, true, null, System.currentTimeMillis()).id;
    }

    /** Seeds a file (for tests); returns its uniq id. */
    public synchronized String addFile(String userId, String parentId, String name, byte[] bytes, long modifiedMillis) {
        User u = user(userId);
        return addNode(u, u.byId.get(parentId), name, false, bytes, modifiedMillis).id;
    }

    /** Moves an item into the trash, as a delete from another device does. */
    public synchronized void moveToTrash(String userId, String uniqId) {
        User u = user(userId);
        u.byId.get(uniqId).trashed = true;
        touch(u);
    }

    /** Takes an item out of the trash again. */
    public synchronized boolean restore(String userId, String uniqId) {
        User u = user(userId);
        Node n = u.byId.get(uniqId);
        if (n == null || !n.trashed) return false;
        n.trashed = false;
        touch(u);
        return true;
    }

    /** Removes everything in the user's trash for good. */
    public synchronized void emptyTrash(String userId) {
        User u = user(userId);
        List<Node> gone = new ArrayList<>();
        walk(u.root, n -> {
            if (n.trashed) gone.add(n);
        });
        for (Node n : gone) {
            if (n.parent != null) n.parent.children.remove(n.id);
            walk(n, d -> u.byId.remove(d.id));
        }
        touch(u);
    }

    /**
     * The next count requests of method to path (e.g. "POST", "/v1/user") answer status with {"error":{"message":
     * code}}, before any other check; a 3xx status is sent without a Location.
     */
    public synchronized void failNext(String method, String path, int status, String code, int count) {
        failures.put(method.toUpperCase(Locale.ROOT) + " " + path, new Object[]{status, code, count});
    }

    /** The next request of method to path is answered only after millis (e.g. past the client's read timeout). */
    public synchronized void delayNext(String method, String path, long millis) {
        delays.put(method.toUpperCase(Locale.ROOT) + " " + path, millis);
    }

    /** Method and URI of every API request received, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    public synchronized void reset() {
        users.clear();
        tickets.clear();
        requestLog.clear();
        failures.clear();
        delays.clear();
        maintenance = false;
        highLoad = false;
    }

    // ================================================================== model

    private User user(String userId) {
        User u = users.get(userId);
        if (u == null) {
            u = new User(userId);
            u.service = defaultState;
            u.maxQuota = defaultMaxQuota;
            u.setupCount = defaultState == SERVICE_USER ? 1 : 0;
            Node root = new Node();
            root.id = newId();
            root.name = "";
            root.folder = true;
            root.modified = System.currentTimeMillis();
            u.root = root;
            u.byId.put(root.id, root);
            u.lastModified = root.modified;
            users.put(userId, u);
            // the service holds the top folder of its linked services (backups among them) for every user
            addNode(u, root, "連携サービス", true, null, root.modified);
        }
        return u;
    }

    private String newId() {
        return "ps" + Long.toString(ids.incrementAndGet(), 36) + UUID.randomUUID().toString().substring(0, 8);
    }

    private static void walk(Node n, java.util.function.Consumer<Node> f) {
        f.accept(n);
        for (Node c : new ArrayList<>(n.children.values())) walk(c, f);
    }

    private void touch(User u) {
        u.lastModified = Math.max(System.currentTimeMillis(), u.lastModified + 1000);
    }

    private Node addNode(User u, Node parent, String name, boolean folder, byte[] data, long modified) {
        if (parent == null || !parent.folder) throw new IllegalArgumentException("no such folder");
        Node n = new Node();
        n.id = newId();
        n.name = name;
        n.folder = folder;
        n.parent = parent;
        n.modified = modified;
        if (!folder) setContent(n, data);
        parent.children.put(n.id, n);
        u.byId.put(n.id, n);
        touch(u);
        return n;
    }

    private void setContent(Node n, byte[] data) {
        n.data = data;
        n.md5 = md5(data);
        n.mime = mimeOf(n.name, data);
        n.mimeType = category(n.mime);
        n.width = n.height = -1;
        n.thumbnail = null;
        int[] wh = imageSize(data);
        if (wh != null) {
            n.width = wh[0];
            n.height = wh[1];
        }
    }

    private static Node liveChild(Node folder, String name) {
        for (Node c : folder.children.values()) if (!c.trashed && c.name.equals(name)) return c;
        return null;
    }

    /** "name(2)", "name(3)", ... (before the extension for files) until the name is free. */
    private static String freeName(Node folder, String name, boolean isFolder) {
        int dot = isFolder ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; ; i++) {
            String candidate = base + "(" + i + ")" + ext;
            if (liveChild(folder, candidate) == null) return candidate;
        }
    }

    private long used(User u, boolean trash) {
        long[] sum = {0};
        walk(u.root, n -> {
            if (!n.folder && n.inTrash() == trash) sum[0] += n.data.length;
        });
        return sum[0];
    }

    // ================================================================== HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI());
        byte[] body = StandIns.readBody(ex);
        int[] status = {200};
        String json;
        String key = method.toUpperCase(Locale.ROOT) + " " + path;
        Long delay;
        synchronized (this) {
            delay = delays.remove(key);
        }
        if (delay != null) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            requestLog.add(method + " " + ex.getRequestURI());
            try {
                Object[] failure = failures.get(key);
                if (failure != null) {
                    int left = (Integer) failure[2] - 1;
                    if (left <= 0) failures.remove(key);
                    else failure[2] = left;
                    throw new ApiError((Integer) failure[0], (String) failure[1]);
                }
                JsonObject out = route(ex, method, path, q, body, status);
                json = out == null ? "{}" : out.toString();
            } catch (ApiError e) {
                status[0] = e.status;
                JsonObject err = new JsonObject();
                err.addProperty("message", e.code);
                JsonObject o = new JsonObject();
                o.add("error", err);
                json = o.toString();
            }
        }
        ex.getResponseHeaders().set("x-z-photo-storage-requestid", UUID.randomUUID().toString());
        StandIns.send(ex, status[0], "application/json; charset=utf-8", json);
    }

    private JsonObject route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body,
                             int[] status) throws ApiError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        String userId = token == null || token.isEmpty() ? null : tokenValidator.apply(token);
        if (userId == null) throw new ApiError(401, "invalid_token");
        if (maintenance) throw new ApiError(503, "SYSTEM_MAINTENANCE");
        if (highLoad) throw new ApiError(503, "SYSTEM_HIGH_LOAD");
        User u = user(userId);
        u.lastAccess = System.currentTimeMillis();
        String[] p = path.substring(1).split("/");
        for (int i = 0; i < p.length; i++) p[i] = percentDecode(p[i]);

        if (is(method, "GET") && path.equals("/v1/user/basic")) return userBasic(u);
        if (is(method, "GET") && path.equals("/v1/user/member")) return userMember(u);
        if (is(method, "POST") && path.equals("/v1/user")) {
            if (u.service == SERVICE_USER) throw new ApiError(409, "ALREADY_SERVICE_USER");
            u.service = SERVICE_USER;
            u.setupCount++;
            touch(u);
            status[0] = 201;
            return userBasic(u);
        }
        if (u.service != SERVICE_USER) throw new ApiError(401, "NOT_SERVICE_USER");
        if (u.suspended) throw new ApiError(403, "SUSPEND_USER");

        boolean v1 = p[0].equals("v1");
        if (is(method, "GET") && v1 && p.length == 3 && p[1].equals("files")) return list(u, p[2], q);
        if (is(method, "GET") && v1 && p.length == 4 && p[1].equals("files") && p[3].equals("search")) return search(u, p[2], q);
        if (is(method, "DELETE") && path.equals("/v1/files")) return delete(u, body);
        if (is(method, "POST") && v1 && p.length == 3 && p[1].equals("file")) {
            status[0] = 201;
            return createFolder(u, p[2], q, body);
        }
        if (is(method, "GET") && v1 && p.length == 4 && p[1].equals("file") && p[3].equals("download_url")) return downloadUrl(u, p[2], q);
        if (is(method, "PUT") && v1 && p.length == 3 && p[1].equals("trash")) return trash(u, p[2]);
        if (is(method, "POST") && path.equals("/v1/purchase/android")) return purchase(body);
        if (is(method, "POST") && path.equals("/v2/file/upload")) {
            status[0] = 201;
            return upload(ex, u, null, body);
        }
        if (is(method, "PUT") && path.equals("/v2/file/upload/thumbnail")) return thumbnail(ex, u, body);
        if (is(method, "PUT") && p.length == 4 && p[0].equals("v2") && p[3].equals("upload")) {
            Node target = u.byId.get(p[2]);
            if (target != null && target.folder) status[0] = 201;
            return upload(ex, u, p[2], body);
        }
        throw new ApiError(404, "OBJECT_NOT_FOUND");
    }

    private static boolean is(String a, String b) {
        return a.equalsIgnoreCase(b);
    }

    // ------------------------------------------------------------------ user

    private JsonObject userBasic(User u) {
        int service = u.service == SERVICE_USER && u.suspended ? SUSPENDED : u.service;
        JsonObject user = new JsonObject();
        JsonObject st = new JsonObject();
        st.addProperty("service", service);
        user.add("status", st);
        if (service == SERVICE_USER || service == SUSPENDED) {
            long used = used(u, false), trash = used(u, true);
            JsonObject quota = new JsonObject();
            quota.addProperty("max", u.maxQuota);
            quota.addProperty("used", used);
            quota.addProperty("trash", trash);
            quota.addProperty("over", !u.unlimited && used + trash > u.maxQuota);
            quota.addProperty("unlimited", u.unlimited);
            user.add("quota", quota);
            if (u.unlimited) user.add("cap", cap(u));
            int[] counts = {0, 0};
            walk(u.root, n -> {
                if (n != u.root && !n.inTrash()) counts[n.folder ? 1 : 0]++;
            });
            JsonObject storage = new JsonObject();
            storage.addProperty("setup_count", u.setupCount);
            storage.addProperty("root_uniqid", u.root.id);
            storage.addProperty("last_modified", date(u.lastModified));
            storage.addProperty("file_count", counts[0]);
            storage.addProperty("dir_count", counts[1]);
            storage.addProperty("last_access_date", date(u.lastAccess));
            user.add("storage", storage);
        }
        JsonObject o = new JsonObject();
        o.add("user", user);
        return o;
    }

    private static JsonObject cap(User u) {
        JsonObject cap = new JsonObject();
        cap.addProperty("remaining", u.capRemaining);
        cap.addProperty("ttl", u.capTtl);
        return cap;
    }

    private JsonObject userMember(User u) {
        JsonObject m = new JsonObject();
        m.addProperty("premium_type", u.premiumType);
        for (Map.Entry<String, Boolean> e : u.member.entrySet()) m.addProperty(e.getKey(), e.getValue());
        JsonObject user = new JsonObject();
        user.add("member", m);
        JsonObject o = new JsonObject();
        o.add("user", user);
        return o;
    }

    private JsonObject purchase(byte[] body) throws ApiError {
        JsonObject o = parseObject(body, "INVALID_REQUEST_BODY");
        if (!o.has("receipt") || !o.get("receipt").isJsonObject()) throw new ApiError(400, "INVALID_REQUEST_BODY");
        // No store to ask: a paid purchase is never found.
        throw new ApiError(404, "RECEIPT_NOT_FOUND");
    }

    // ------------------------------------------------------------------ listing

    private Node folderArg(User u, String id) throws ApiError {
        Node n = u.byId.get(id);
        if (n == null || n.inTrash()) throw new ApiError(404, "OBJECT_NOT_FOUND");
        if (!n.folder) throw new ApiError(400, "FILE_CANNOT_SPECIFIED");
        return n;
    }

    private JsonObject list(User u, String id, Map<String, String> q) throws ApiError {
        Node folder = folderArg(u, id);
        boolean all = bool(q, "all", false, "PARAM_ALL_INVALID");
        List<Node> found = new ArrayList<>();
        for (Node c : folder.children.values()) if (!c.trashed) found.add(c);
        filterType(found, q);
        return page(found, q, all, true, false);
    }

    private JsonObject search(User u, String id, Map<String, String> q) throws ApiError {
        Node folder = folderArg(u, id);
        List<Node> found = new ArrayList<>();
        for (Node c : folder.children.values()) {
            if (!c.trashed) walkLive(c, found);
        }
        filterType(found, q);
        if (q.containsKey("mime_type")) {
            Set<Integer> types = new HashSet<>();
            try {
                for (String s : q.get("mime_type").split(",")) types.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "PARAM_MIME_TYPE_INVALID");
            }
            found.removeIf(n -> n.folder || !types.contains(n.mimeType));
        }
        String query = q.get("query");
        if (query != null) {
            if (query.isEmpty()) throw new ApiError(400, "PARAM_QUERY_INVALID");
            String lq = query.toLowerCase(Locale.ROOT);
            found.removeIf(n -> !n.name.toLowerCase(Locale.ROOT).contains(lq));
        }
        String startWith = q.get("start_with");
        if (startWith != null) {
            if (startWith.isEmpty()) throw new ApiError(400, "PARAM_START_WITH_INVALID");
            String ls = startWith.toLowerCase(Locale.ROOT);
            found.removeIf(n -> !n.name.toLowerCase(Locale.ROOT).startsWith(ls));
        }
        boolean total = bool(q, "total_results_available", true, "PARAM_TOTAL_RESULTS_AVAILABLE_INVALID");
        return page(found, q, false, total, true);
    }

    private static void walkLive(Node n, List<Node> out) {
        out.add(n);
        for (Node c : n.children.values()) if (!c.trashed) walkLive(c, out);
    }

    private static void filterType(List<Node> found, Map<String, String> q) throws ApiError {
        String type = q.get("type");
        if (type == null) return;
        if (!type.equals("1") && !type.equals("2")) throw new ApiError(400, "PARAM_TYPE_INVALID");
        boolean folders = type.equals("2");
        found.removeIf(n -> n.folder != folders);
    }

    /** Sorts, pages (start is 1-based) and writes metadata/items (and trees for search). */
    private JsonObject page(List<Node> found, Map<String, String> q, boolean all, boolean withTotal, boolean trees)
            throws ApiError {
        String sort = q.getOrDefault("sort", "+name");
        if (sort.length() < 2 || (sort.charAt(0) != '+' && sort.charAt(0) != '-' && sort.charAt(0) != ' ')) {
            throw new ApiError(400, "PARAM_SORT_INVALID");
        }
        Comparator<Node> cmp;
        switch (sort.substring(1)) {
            case "name":
                cmp = Comparator.comparing(n -> n.name);
                break;
            case "modifiedtime":
            case "modified_time":
                cmp = Comparator.comparingLong(n -> n.modified);
                break;
            case "size":
                cmp = Comparator.comparingLong(n -> n.data.length);
                break;
            default:
                throw new ApiError(400, "PARAM_SORT_INVALID");
        }
        if (sort.charAt(0) == '-') cmp = cmp.reversed();
        found.sort(cmp.thenComparing(n -> n.id));
        int start = intParam(q, "start", 1, 1, Integer.MAX_VALUE, "PARAM_START_INVALID");
        int results = intParam(q, "results", 100, 1, 1000, "PARAM_RESULTS_INVALID");
        if (all) results = Integer.MAX_VALUE;
        List<Node> pageItems = new ArrayList<>();
        for (int i = start - 1; i < found.size() && pageItems.size() < results; i++) pageItems.add(found.get(i));

        JsonObject meta = new JsonObject();
        if (withTotal) meta.addProperty("total_results_available", found.size());
        meta.addProperty("total_results_returned", pageItems.size());
        meta.addProperty("first_result_position", start);
        JsonArray items = new JsonArray();
        for (Node n : pageItems) items.add(item(n));
        JsonObject o = new JsonObject();
        o.add("metadata", meta);
        o.add("items", items);
        if (trees) {
            JsonArray t = new JsonArray();
            Set<String> seen = new HashSet<>();
            for (Node n : pageItems) {
                Node parent = n.parent;
                if (parent != null && seen.add(parent.id)) {
                    JsonObject tree = new JsonObject();
                    tree.addProperty("uniq_id", parent.id);
                    tree.addProperty("name", parent.name);
                    t.add(tree);
                }
            }
            o.add("trees", t);
        }
        return o;
    }

    private JsonObject item(Node n) {
        JsonObject o = new JsonObject();
        o.add("meta", meta(n));
        if (!n.folder) {
            JsonObject fm = new JsonObject();
            fm.addProperty("mime_type", n.mimeType);
            fm.addProperty("mime", n.mime);
            fm.addProperty("size", n.data.length);
            fm.addProperty("md5", n.md5);
            fm.addProperty("etag", n.etag());
            fm.addProperty("bookmark", false);
            o.add("file_meta", fm);
            if (n.width > 0) {
                JsonObject im = new JsonObject();
                JsonObject orig = new JsonObject();
                orig.addProperty("width", n.width);
                orig.addProperty("height", n.height);
                im.add("original", orig);
                for (int box : new int[]{480, 1280}) {
                    int[] wh = fit(n.width, n.height, box);
                    JsonObject r = new JsonObject();
                    r.addProperty("width", wh[0]);
                    r.addProperty("height", wh[1]);
                    r.addProperty("exist", true);
                    im.add("rect" + box, r);
                }
                o.add("image_meta", im);
            }
        }
        return o;
    }

    private JsonObject meta(Node n) {
        JsonObject m = new JsonObject();
        m.addProperty("uniq_id", n.id);
        m.addProperty("type", n.folder ? 2 : 1);
        m.addProperty("name", n.name);
        m.addProperty("path", n.path());
        m.addProperty("modified_time", date(n.modified));
        if (n.parent != null) m.addProperty("parent_uniq_id", n.parent.id);
        return m;
    }

    // ------------------------------------------------------------------ changes

    private JsonObject createFolder(User u, String parentId, Map<String, String> q, byte[] body) throws ApiError {
        boolean rename = bool(q, "rename", false, "RENAME_INVALID");
        JsonObject o = parseObject(body, "REQUEST_BODY_INVALID");
        JsonElement item = o.get("item");
        if (item == null || !item.isJsonObject() || !item.getAsJsonObject().has("name")) {
            throw new ApiError(400, "REQUEST_BODY_INVALID");
        }
        String name = item.getAsJsonObject().get("name").getAsString();
        Node parent = u.byId.get(parentId);
        if (parent == null || parent.inTrash()) throw new ApiError(404, "PARENT_FOLDER_NOT_FOUND");
        if (!parent.folder) throw new ApiError(400, "FILE_CANNOT_SPECIFIED");
        checkName(name);
        Node same = liveChild(parent, name);
        if (same != null) {
            if (!rename) throw new ApiError(409, same.folder ? "OBJECT_DUPLICATE" : "ANOTHER_FILETYPE_OBJECT_DUPLICATE");
            name = freeName(parent, name, true);
        }
        Node n = addNode(u, parent, name, true, null, System.currentTimeMillis());
        return itemInfo(u, n);
    }

    private JsonObject delete(User u, byte[] body) throws ApiError {
        JsonObject o = parseObject(body, "REQUEST_BODY_INVALID");
        JsonElement items = o.get("items");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) {
            throw new ApiError(400, "REQUEST_BODY_INVALID");
        }
        if (items.getAsJsonArray().size() > 100) throw new ApiError(400, "MULTI_REQUEST_EXCEEDED");
        JsonArray out = new JsonArray();
        for (JsonElement e : items.getAsJsonArray()) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("uniq_id")) throw new ApiError(400, "REQUEST_BODY_INVALID");
            String id = e.getAsJsonObject().get("uniq_id").getAsString();
            Node n = u.byId.get(id);
            boolean ok = n != null && n != u.root && !n.inTrash();
            if (ok) {
                n.trashed = true;
                n.modified = System.currentTimeMillis();
                touch(u);
            }
            JsonObject r = new JsonObject();
            r.addProperty("uniq_id", id);
            r.addProperty("status", ok);
            out.add(r);
        }
        JsonObject res = new JsonObject();
        res.add("items", out);
        return res;
    }

    /** PUT /v1/trash/{id}: takes the item out of the trash again (TrashRequest, the viewer's undo of a delete). */
    private JsonObject trash(User u, String id) throws ApiError {
        Node n = u.byId.get(id);
        if (n == null) throw new ApiError(404, "OBJECT_NOT_FOUND");
        if (n == u.root || !n.trashed) throw new ApiError(400, "OBJECT_NOT_OPERATED");
        n.trashed = false;
        touch(u);
        return itemInfo(u, n);
    }

    private JsonObject downloadUrl(User u, String id, Map<String, String> q) throws ApiError {
        String thumb = q.get("thumbnail");
        if (thumb != null && !thumb.equals("rect480") && !thumb.equals("rect1280")) {
            throw new ApiError(400, "PARAM_THUMBNAIL_INVALID");
        }
        Node n = u.byId.get(id);
        if (n == null || n.inTrash()) throw new ApiError(404, "OBJECT_NOT_FOUND");
        if (n.folder) throw new ApiError(400, "FOLDER_CANNOT_SPECIFIED");
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new Ticket(u.id, n.id, thumb));
        JsonObject o = new JsonObject();
        o.addProperty("url", server.baseUrl() + DOWNLOAD_PREFIX + ticket + "/" + percentEncode(n.name));
        return o;
    }

    /** POST /v2/file/upload (targetId null) and PUT /v2/file/{id}/upload. */
    private JsonObject upload(HttpExchange ex, User u, String targetId, byte[] body) throws ApiError {
        String parentId = header(ex, "x-z-photo-storage-parentuniqid");
        String fileName = header(ex, "x-z-photo-storage-filename");
        String md5 = header(ex, "x-z-photo-storage-md5");
        String modifiedText = header(ex, "x-z-photo-storage-modifiedtime");
        boolean force = boolHeader(ex, "x-z-photo-storage-force", "FORCE_INVALID");
        boolean rename = boolHeader(ex, "x-z-photo-storage-rename", "RENAME_INVALID");
        String backupType = header(ex, "x-z-photo-storage-backuptype");
        if (md5 != null && !md5.matches("[0-9a-fA-F]{32}")) throw new ApiError(400, "MD5_INVALID");
        long modified = System.currentTimeMillis();
        if (modifiedText != null) modified = parseTime(modifiedText);
        if (md5 != null && !md5.equalsIgnoreCase(md5(body))) throw new ApiError(417, "MD5_NO_MATCH");
        if (body.length > maxFileSize) throw new ApiError(413, "REQUEST_FILE_SIZE_TOO_LARGE");

        Node replace = null, parent;
        if (targetId != null) {
            Node target = u.byId.get(targetId);
            if (target == null || target.inTrash()) throw new ApiError(404, "OBJECT_NOT_FOUND");
            if (target.folder) {
                if (fileName == null) throw new ApiError(400, "FOLDER_CANNOT_SPECIFIED");
                parent = target;
            } else {
                replace = target;
                parent = target.parent;
            }
        } else {
            if (parentId == null || parentId.isEmpty()) throw new ApiError(400, "PARENT_UNIQ_ID_INVALID");
            parent = u.byId.get(parentId);
            if (parent == null || parent.inTrash()) throw new ApiError(404, "PARENT_FOLDER_NOT_FOUND");
            if (!parent.folder) throw new ApiError(400, "FILE_CANNOT_SPECIFIED");
            if (fileName == null) throw new ApiError(400, "OBJECT_NAME_INVALID");
        }
        String name = replace != null ? replace.name : percentDecode(fileName);
        if (replace == null) {
            checkName(name);
            Node same = liveChild(parent, name);
            if (same != null) {
                if (rename) {
                    name = freeName(parent, name, false);
                } else if (same.folder) {
                    throw new ApiError(409, "ANOTHER_FILETYPE_OBJECT_DUPLICATE");
                } else if (force) {
                    replace = same;
                } else {
                    throw new ApiError(409, "OBJECT_DUPLICATE");
                }
            }
        }
        long grow = body.length - (replace == null ? 0 : replace.data.length);
        if (u.unlimited) {
            if (u.capRemaining >= 0 && body.length > u.capRemaining) throw new ApiError(507, "CAP_LIMIT_EXCEEDED");
        } else if (used(u, false) + used(u, true) + grow > u.maxQuota) {
            throw new ApiError(507, "QUOTA_OVER_IF_OPERATE");
        }
        Node n;
        if (replace != null) {
            n = replace;
            setContent(n, body);
            n.modified = modified;
            n.version++;
            touch(u);
        } else {
            n = addNode(u, parent, name, false, body, modified);
        }
        if (backupType != null) n.backupType = backupType;
        if (u.unlimited && u.capRemaining >= 0) u.capRemaining -= body.length;
        return itemInfo(u, n);
    }

    private JsonObject thumbnail(HttpExchange ex, User u, byte[] body) throws ApiError {
        String id = header(ex, "x-z-photo-storage-uniqid");
        String md5 = header(ex, "x-z-photo-storage-md5");
        if (id == null || id.isEmpty()) throw new ApiError(400, "UNIQ_ID_INVALID");
        if (md5 != null && !md5.matches("[0-9a-fA-F]{32}")) throw new ApiError(400, "MD5_INVALID");
        if (md5 != null && !md5.equalsIgnoreCase(md5(body))) throw new ApiError(417, "MD5_NO_MATCH");
        Node n = u.byId.get(id);
        if (n == null || n.inTrash()) throw new ApiError(404, "OBJECT_NOT_FOUND");
        if (n.folder) throw new ApiError(400, "FOLDER_CANNOT_SPECIFIED");
        n.thumbnail = body;
        int[] wh = imageSize(body);
        if (n.width <= 0 && wh != null) {
            n.width = wh[0];
            n.height = wh[1];
        }
        return itemInfo(u, n);
    }

    /** {"item":{...},"user":{"storage":{"last_modified"},"cap"}} as ItemInfoResponse / ItemMetaResponse read it. */
    private JsonObject itemInfo(User u, Node n) {
        JsonObject item = meta(n);
        item.addProperty("etag", n.etag());
        item.addProperty("mime_type", n.folder ? -1 : n.mimeType);
        if (!n.folder) {
            item.addProperty("mime", n.mime);
            item.addProperty("size", n.data.length);
            item.addProperty("md5", n.md5);
        }
        JsonObject storage = new JsonObject();
        storage.addProperty("last_modified", date(u.lastModified));
        JsonObject user = new JsonObject();
        user.add("storage", storage);
        if (u.unlimited) user.add("cap", cap(u));
        JsonObject o = new JsonObject();
        o.add("item", item);
        o.add("user", user);
        return o;
    }

    private static void checkName(String name) throws ApiError {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.chars().anyMatch(c -> c < 0x20)) {
            throw new ApiError(400, "OBJECT_NAME_INVALID");
        }
        if (name.length() > 255) throw new ApiError(400, "OBJECT_NAME_TOO_LONG");
    }

    // ------------------------------------------------------------------ download (no auth)

    private void download(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getRawPath().substring(DOWNLOAD_PREFIX.length());
        int slash = rest.indexOf('/');
        String ticketId = slash < 0 ? rest : rest.substring(0, slash);
        byte[] bytes;
        String type;
        String thumb;
        synchronized (this) {
            Ticket t = tickets.get(ticketId);
            User u = t == null ? null : users.get(t.userId);
            Node n = u == null ? null : u.byId.get(t.nodeId);
            if (n == null || n.inTrash() || !ex.getRequestMethod().equalsIgnoreCase("GET")) {
                StandIns.send(ex, 404, "text/plain", "not found");
                return;
            }
            thumb = t.thumbnail;
            bytes = thumb != null && n.thumbnail != null ? n.thumbnail : n.data;
            type = n.mime;
        }
        if (thumb != null) {
            byte[] scaled = scale(bytes, thumb.equals("rect480") ? 480 : 1280);
            if (scaled != null) {
                bytes = scaled;
                type = "image/jpeg";
            }
        }
        StandIns.send(ex, 200, type.isEmpty() ? "application/octet-stream" : type, bytes);
    }

    private static int[] fit(int w, int h, int box) {
        if (w <= box && h <= box) return new int[]{w, h};
        double s = Math.min((double) box / w, (double) box / h);
        return new int[]{Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s))};
    }

    /** JPEG no larger than box x box, or null when the bytes are not an image ImageIO can read. */
    private static byte[] scale(byte[] data, int box) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            int[] wh = fit(src.getWidth(), src.getHeight(), box);
            BufferedImage dst = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, wh[0], wh[1], java.awt.Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(dst, "jpg", out)) return null;
            return out.toByteArray();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static int[] imageSize(byte[] data) {
        if (data == null || data.length == 0) return null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader r = readers.next();
            try {
                r.setInput(in);
                return new int[]{r.getWidth(0), r.getHeight(0)};
            } finally {
                r.dispose();
            }
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static String mimeOf(String name, byte[] data) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            case "mp4": case "m4v": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "vcf": return "text/x-vcard";
            case "txt": case "meta": return "text/plain";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "doc": case "docx": return "application/msword";
            case "xls": case "xlsx": return "application/vnd.ms-excel";
            case "ppt": case "pptx": return "application/vnd.ms-powerpoint";
            default:
                if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
                if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
                return "application/octet-stream";
        }
    }

    /** FileListResponse.FileCategory codes: 0 unknown, 1 image, 2 movie, 3 music, 4 text, 5 word, 6 excel, 7 ppt, 8 pdf, 9 compressed. */
    private static int category(String mime) {
        if (mime.startsWith("image/")) return 1;
        if (mime.startsWith("video/")) return 2;
        if (mime.startsWith("audio/")) return 3;
        if (mime.startsWith("text/")) return 4;
        if (mime.equals("application/msword")) return 5;
        if (mime.equals("application/vnd.ms-excel")) return 6;
        if (mime.equals("application/vnd.ms-powerpoint")) return 7;
        if (mime.equals("application/pdf")) return 8;
        if (mime.equals("application/zip")) return 9;
        return 0;
    }

    private String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(datePattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    /** Accepts what PhotoUploadRequest sends (yyyy-MM-dd'T'HH:mm:ss.SSS with +09:00, +0900 or Z). */
    private static long parseTime(String s) throws ApiError {
        String t = s.trim().replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        try {
            return OffsetDateTime.parse(t, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
        } catch (Exception e) {
            throw new ApiError(400, "PARAM_MODIFIED_TIME_INVALID");
        }
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static boolean boolHeader(HttpExchange ex, String name, String code) throws ApiError {
        String v = header(ex, name);
        if (v == null) return false;
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        throw new ApiError(400, code);
    }

    private static boolean bool(Map<String, String> q, String key, boolean def, String code) throws ApiError {
        String v = q.get(key);
        if (v == null) return def;
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        throw new ApiError(400, code);
    }

    private static int intParam(Map<String, String> q, String key, int def, int min, int max, String code) throws ApiError {
        String v = q.get(key);
        if (v == null) return def;
        try {
            int i = Integer.parseInt(v);
            if (i < min || i > max) throw new ApiError(400, code);
            return i;
        } catch (NumberFormatException e) {
            throw new ApiError(400, code);
        }
    }

    private static JsonObject parseObject(byte[] body, String code) throws ApiError {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new ApiError(400, code);
            return e.getAsJsonObject();
        } catch (ApiError a) {
            throw a;
        } catch (Exception e) {
            throw new ApiError(400, code);
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(percentDecode(k.replace('+', ' ')), percentDecode(v.replace('+', ' ')));
        }
        return q;
    }

    /** %XX decoding as UTF-8 that leaves '+' alone; text that is not valid percent-encoding is kept as it is. */
    static String percentDecode(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%') {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            return s;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String percentEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
