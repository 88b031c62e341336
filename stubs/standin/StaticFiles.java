// Stand-in for the static file hosts the app downloads from: service_info.json and
// serverload_info_v2_0_6.json (static.example, app/service/ServiceInfoLoader and
// app/backup/ServerLoadHelper via app/util/FileDownloader) and update.json (files.example,
// app/versioncheck/UpdateCheckRemoteDataSource). Serves the files of stubs/standin/data/ (or of
// the folder in the system property "standin.data"), honouring If-Modified-Since.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class StaticFiles {
    /** Paths as the app code writes them. */
    public static final String SERVICE_INFO = "/dl/box/backup/android/service_info.json";
    public static final String SERVER_LOAD = "/dl/box/backup/android/serverload_info_v2_0_6.json";
    public static final String UPDATE = "/dl/backup/android/update.json";

    private final StandIns server;
    private Path dataDir;
    private final Map<String, byte[]> overrides = new HashMap<>();
    private final Map<String, Long> lastModified = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    StaticFiles(StandIns server) {
        this.server = server;
        dataDir = defaultDataDir();
    }

    void mountOn(StandIns s) {
        s.mount("/dl/", this::handle);
    }

    static Path defaultDataDir() {
        String prop = System.getProperty("standin.data");
        if (prop != null && !prop.isEmpty()) return Paths.get(prop);
        for (String c : new String[]{"stubs/standin/data", "target/sources/standin/data", "../stubs/standin/data"}) {
            Path p = Paths.get(c);
            if (Files.isDirectory(p)) return p.toAbsolutePath();
        }
        return Paths.get("stubs/standin/data").toAbsolutePath();
    }

    // ================================================================== switches (for tests)

    /** Folder the files are read from (default stubs/standin/data). */
    public synchronized void setDataDir(Path dir) {
        dataDir = dir;
    }

    public synchronized Path dataDir() {
        return dataDir;
    }

    /** Serves these bytes at the path instead of the data file (null goes back to the file). */
    public synchronized void put(String path, String content) {
        put(path, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void put(String path, byte[] content) {
        if (content == null) overrides.remove(path);
        else overrides.put(path, content);
        lastModified.put(path, System.currentTimeMillis() / 1000 * 1000);
    }

    /** Last-Modified of the path (default: the data file's time, or when put() was called). */
    public synchronized void setLastModified(String path, long millis) {
        lastModified.put(path, millis / 1000 * 1000);
    }

    /** Answers the path with this status and no body (e.g. 404, 500); 0 goes back to normal. */
    public synchronized void setStatus(String path, int status) {
        if (status == 0) statuses.remove(path);
        else statuses.put(path, status);
    }

    /** Same switch as StandIns.setRegion: "X-Z-Chihaya: r=n" on every response, null for none. */
    public void setRegion(Integer n) {
        server.setRegion(n);
    }

    /** "METHOD path If-Modified-Since=..." of every request, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /** The current content of a path (override or data file), or null. */
    public synchronized byte[] content(String path) {
        byte[] b = overrides.get(path);
        if (b != null) return b;
        Path f = fileFor(path);
        try {
            return f != null && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path fileFor(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.startsWith(".")) return null;
        return dataDir.resolve(name);
    }

    // ================================================================== HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        byte[] body;
        long modified;
        Integer forced;
        synchronized (this) {
            requestLog.add(ex.getRequestMethod() + " " + path + (ims == null ? "" : " If-Modified-Since=" + ims));
            forced = statuses.get(path);
            body = content(path);
            Long lm = lastModified.get(path);
            if (lm == null && body != null && !overrides.containsKey(path)) {
                lm = Files.getLastModifiedTime(fileFor(path)).toMillis() / 1000 * 1000;
            }
            modified = lm == null ? 0 : lm;
        }
        if (forced != null) {
            StandIns.send(ex, forced, "text/plain", (byte[]) null);
            return;
        }
        if (body == null || !(ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD"))) {
            StandIns.send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        if (ims != null) {
            try {
                if (modified <= http.parse(ims).getTime()) {
                    StandIns.send(ex, 304, null, (byte[]) null);
                    return;
                }
            } catch (java.text.ParseException ignored) {
                // An unreadable date is ignored and the file is sent.
            }
        }
        StandIns.send(ex, 200, path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream", body);
    }
}
