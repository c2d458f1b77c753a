/*
 * Every host here is served over one self-signed certificate, which a client accepts only when
 * given the trust store named by clientProperties, and each reply comes whole in one response.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every outside host that WelneVelLoader calls: the game's file servers, Fabric's
 * meta and Maven, Modrinth, the launcher's own update server, the skin renderer and Microsoft's
 * sign-in chain. It listens on 127.0.0.1 as an HTTPS proxy: a CONNECT to one of {@link #HOSTS}
 * is tunnelled into an in-process HTTPS server that ends TLS with a certificate made by the
 * JDK's keytool for those names, and answers each request by its Host. Anything else is a 404.
 */
public final class StandIn implements AutoCloseable {
    public static final List<String> HOSTS = List.of(
            "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
            "resources.download.minecraft.net", "meta.fabricmc.net", "maven.fabricmc.net",
            "api.modrinth.com", "cdn.modrinth.com", "updates.example", "mc-heads.net",
            "login.live.com", "device.auth.xboxlive.com", "sisu.xboxlive.com",
            "api.minecraftservices.com");
    public static final Path DIR = Path.of("target", "stubs").toAbsolutePath();
    public static final Path TRUST_STORE = DIR.resolve("truststore.p12");
    public static final Path PEM = DIR.resolve("standin.pem");
    public static final String PASSWORD = "standin";

    /** The published WelneVelClient version; null publishes a manifest without a version. */
    public volatile String clientVersion = "1.2.0";
    /** The published launcher version. */
    public volatile String launcherVersion = "1.0.0";
    /** When not 0, every Modrinth API request answers this HTTP status. */
    public volatile int modrinthError;

    /** Fixed files by "host/path". */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Answers made per request, by host; a null answer falls back to the fixed files. */
    private final Map<String, Route> routes = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpsServer https;
    private final ServerSocket proxy;

    interface Route {
        Reply answer(Request r) throws Exception;
    }

    record Request(String method, String host, String path, Map<String, String> query,
            Map<String, String> headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        Map<String, String> form() {
            return params(text());
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Reply of(String type, byte[] body) {
            return new Reply(200, type, body, Map.of());
        }
    }

    public StandIn(int port) throws Exception {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.setExecutor(pool);
        https.createContext("/", this::answer);
        GameFiles.publish(this);
        Mods.publish(this);
        UpdateServer.publish(this);
        SignIn.publish(this);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** The JVM settings that send a client's HTTPS through this stand-in and trust its certificate. */
    public Map<String, String> clientProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("https.proxyHost", "127.0.0.1");
        p.put("https.proxyPort", String.valueOf(port()));
        p.put("javax.net.ssl.trustStore", TRUST_STORE.toString());
        p.put("javax.net.ssl.trustStorePassword", PASSWORD);
        return p;
    }

    void route(String host, Route route) {
        routes.put(host, route);
    }

    void file(String url, byte[] body) {
        files.put(url.replaceFirst("^https://", ""), body);
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
        pool.shutdownNow();
    }

    // ---- the HTTPS side ----

    private void answer(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new HashMap<>();
            // Only the first value of each request header is kept, so a header sent several times
            // reaches a route with just that first value, unlike a real server, which sees them
            // all.
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            Request r = new Request(ex.getRequestMethod(), host, path,
                    params(ex.getRequestURI().getRawQuery()), headers, ex.getRequestBody().readAllBytes());
            Reply reply;
            try {
                Route route = routes.get(host);
                reply = route != null ? route.answer(r) : null;
            } catch (Exception e) {
                // Any route that throws answers 500 with the exception's text in errorMessage, a
                // body none of the imitated services sends.
                reply = Reply.json(500, obj("error", "stand-in failed", "errorMessage", String.valueOf(e)));
            }
            if (reply == null) {
                byte[] f = files.get(host + path);
                // The Content-Type of a fixed file comes only from the path's ending: .json gives
                // application/json, .png gives image/png, anything else application/octet-stream.
                reply = f != null ? Reply.of(type(path), f)
                        : Reply.json(404, obj("error", "not_found", "errorMessage", "Not found: " + host + path));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            reply.headers().forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
    }

    private static String type(String path) {
        return path.endsWith(".json") ? "application/json"
                : path.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- the proxy side ----

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT: a known host is piped into the HTTPS server, anything else is a 404. */
    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] line = readHead(in).split("\r\n", 2)[0].split(" ");
            String host = line.length > 1 ? line[1].replaceFirst(":\\d+$", "") : "";
            // Only a CONNECT to one of HOSTS is served; any other request, a plain-HTTP proxy
            // request included, gets a 404 and the connection closes, where a general HTTPS proxy
            // would forward it.
            if (!"CONNECT".equals(line[0]) || !HOSTS.contains(host)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                pool.execute(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other direction closes both sockets
                    }
                });
                server.getInputStream().transferTo(out);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            String s = head.toString(StandardCharsets.US_ASCII);
            if (s.endsWith("\r\n\r\n")) return s;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    /** Makes the key store, trust store and PEM certificate with keytool on first start. */
    private static SSLContext tls() throws Exception {
        Path keyStore = DIR.resolve("keystore.p12");
        if (!Files.exists(TRUST_STORE)) {
            Files.createDirectories(DIR);
            for (Path p : List.of(keyStore, PEM)) Files.deleteIfExists(p);
            String san = HOSTS.stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=WelneVelLoader stand-in", "-ext", "SAN=" + san,
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(),
                    "-storepass", PASSWORD, "-file", PEM.toString());
            Path tmp = DIR.resolve("truststore.tmp");
            Files.deleteIfExists(tmp);
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", PEM.toString(),
                    "-keystore", tmp.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.move(tmp, TRUST_STORE);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---- helpers for the hosts ----

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A jar of the given entries (name to bytes), with a manifest and fixed times, so it is the same on every start. */
    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            JarEntry m = new JarEntry("META-INF/MANIFEST.MF");
            m.setTime(0);
            jar.putNextEntry(m);
            manifest.write(jar);
            for (var e : entries.entrySet()) {
                JarEntry entry = new JarEntry(e.getKey());
                entry.setTime(0);
                jar.putNextEntry(entry);
                jar.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A JSON object from key/value pairs; values are strings, numbers, booleans or JSON. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(json(item));
        return a;
    }

    private static JsonElement json(Object v) {
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(String.valueOf(v));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        StandIn s = new StandIn(Integer.parseInt(opts.getOrDefault("--port", "8877")));
        s.clientVersion = opts.getOrDefault("--client-version", s.clientVersion);
        s.launcherVersion = opts.getOrDefault("--launcher-version", s.launcherVersion);
        String props = s.clientProperties().entrySet().stream()
                .map(e -> "-D" + e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" "));
        System.out.println("Stand-ins listening on 127.0.0.1:" + s.port() + " (client v" + s.clientVersion
                + ", launcher v" + s.launcherVersion + ").");
        System.out.println("Start the launcher against them:");
        System.out.println("  java " + props + " -jar target/welnevel-loader.jar");
        System.out.println("Approve a sign-in code from a terminal (CODE as the dialog shows it, any account name):");
        System.out.println("  curl --proxy http://127.0.0.1:" + s.port() + " --cacert " + PEM
                + " 'https://login.live.com/oauth20_remoteconnect.srf?otc=CODE&name=Alex'");
        Thread.currentThread().join();
    }
}
