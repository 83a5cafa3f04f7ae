// Stand-in for the company's hub service, used by the tests and the start command; not the real service.
// It serves the JSON calls the app makes (paths under "mobile/", see HubState) from in-memory state that
// every start() reloads from stubs/hub-seed.json, plus the files in stubs/files.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The HTTP side of the stand-in: binds to loopback, turns each exchange into a call on HubState. */
public final class HubStandIn {
    public static final int DEFAULT_PORT = 8787;

    private final HttpServer server;
    private final ExecutorService pool;
    private final HubState state;
    private volatile boolean stopped;

    private HubStandIn(HttpServer server, ExecutorService pool, HubState state) {
        this.server = server;
        this.pool = pool;
        this.state = state;
    }

    /**
     * Loads a fresh state from hub-seed.json and serves it on 127.0.0.1:port (0 picks a free port).
     * The folder is the system property standin.dir if set, else "stubs", else "../stubs".
     */
    public static HubStandIn start(int port) throws IOException {
        Path dir = resolveDir();
        HubState state = HubState.load(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private int count;
            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "hub-standin-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        final HubStandIn standIn = new HubStandIn(server, pool, state);
        server.createContext("/", standIn::handle);
        server.setExecutor(pool);
        server.start();
        return standIn;
    }

    /** Stops at once and frees the port; calling it again does nothing. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
        final HubStandIn standIn = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Hub service stand-in listening on http://127.0.0.1:" + standIn.port()
                + " (seed: " + resolveDir().resolve(HubState.SEED_FILE).toAbsolutePath().normalize() + ")");
        // The server's dispatcher thread is not a daemon, so the JVM keeps running until it is stopped.
    }

    static Path resolveDir() throws IOException {
        String prop = System.getProperty("standin.dir");
        if (prop != null && !prop.trim().isEmpty()) {
            Path p = Paths.get(prop.trim());
            if (Files.isRegularFile(p.resolve(HubState.SEED_FILE))) return p;
            throw new FileNotFoundException("standin.dir=" + prop + " has no " + HubState.SEED_FILE);
        }
        for (String candidate : new String[] {"stubs", "../stubs"}) {
            Path p = Paths.get(candidate);
            if (Files.isRegularFile(p.resolve(HubState.SEED_FILE))) return p;
        }
        throw new FileNotFoundException("Cannot find stubs/" + HubState.SEED_FILE
                + " (set -Dstandin.dir or run from the repository root)");
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            HubState.Reply reply;
            try {
                String method = ex.getRequestMethod().toUpperCase();
                Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                String body = "POST".equals(method) ? readAll(ex.getRequestBody()) : null;
                String host = ex.getRequestHeaders().getFirst("Host");
                String baseUrl = "http://" + (host != null && !host.trim().isEmpty() ? host.trim() : "localhost:" + port());
                reply = state.handle(method, route(ex.getRequestURI().getPath()), query, body,
                        ex.getRequestHeaders().getFirst("X-Auth-Token"), baseUrl);
            } catch (IllegalArgumentException e) { // malformed %-escape in the query string
                reply = HubState.Reply.error(400, "The request is not valid.");
            } catch (RuntimeException e) {
                reply = HubState.Reply.error(500, "An unexpected error has occurred.");
            }
            send(ex, reply);
        } catch (IOException ignored) {
            // client went away; nothing to log
        } finally {
            ex.close();
        }
    }

    /** "/mobile/clock/status" (or with any prefix before "/mobile/") gives "mobile/clock/status". */
    static String route(String path) {
        String p = path == null ? "/" : path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int i = p.indexOf("/mobile/");
        if (i >= 0) return p.substring(i + 1).toLowerCase();
        return p.startsWith("/") ? p.substring(1) : p;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!out.containsKey(k)) out.put(k, v);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, HubState.Reply reply) throws IOException {
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.allow != null) ex.getResponseHeaders().set("Allow", reply.allow);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
