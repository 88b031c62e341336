// Stand-in for every server the app talks to: one local HTTP server on 127.0.0.1 (free port) that
// holds the photo storage API (PhotoStorage), the static files the app downloads (StaticFiles)
// and the log / A-cookie collectors (Collectors). Other stand-ins mount their handlers with
// mount(prefix, handler). Paths are the ones the app code writes; only scheme/host/port differ.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandIns {
    private final HttpServer server;
    private final ExecutorService executor;
    // Longest prefix first, so "/v2/acookie/" wins over "/v2/".
    private final Map<String, HttpHandler> routes =
            new ConcurrentSkipListMap<>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));
    private volatile Integer region;
    private final PhotoStorage storage;
    private final StaticFiles files;
    private final Collectors collector;

    private StandIns() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        storage = new PhotoStorage(this);
        files = new StaticFiles(this);
        collector = new Collectors();
        storage.mountOn(this);
        files.mountOn(this);
        collector.mountOn(this);
    }

    /** Starts one server on 127.0.0.1 with a free port and mounts the storage, file and collector stand-ins. */
    public static StandIns start() {
        try {
            StandIns s = new StandIns();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Adds a handler for every path that starts with pathPrefix (the longest matching prefix wins). */
    public void mount(String pathPrefix, HttpHandler h) {
        routes.put(pathPrefix, h);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public PhotoStorage storage() {
        return storage;
    }

    public StaticFiles files() {
        return files;
    }

    public Collectors collector() {
        return collector;
    }

    /**
     * Region switch read by tracker/AreaInterceptor: with n set, every response carries
     * "X-Z-Chihaya: r=n"; null (the default) sends no such header.
     */
    public void setRegion(Integer n) {
        region = n;
    }

    public Integer region() {
        return region;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            Integer r = region;
            if (r != null) {
                ex.getResponseHeaders().set("X-Z-Chihaya", "r=" + r);
            }
            String path = ex.getRequestURI().getRawPath();
            for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    e.getValue().handle(ex);
                    return;
                }
            }
            send(ex, 404, "text/plain", "no stand-in for " + path);
        } catch (Throwable t) {
            try {
                send(ex, 500, "text/plain", "stand-in failure: " + t);
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------ helpers shared by the stand-ins

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        send(ex, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /** A null or empty body sends no body at all (Content-Length 0 or none). */
    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || body.length == 0 || status == 304 || status == 204
                || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
    }
}
