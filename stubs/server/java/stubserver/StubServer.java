/*
 * Stand-in for the app's backend and for the third-party web services it calls (Google map web
 * services, postcode lookup, Slack webhook, Twitter, Facebook Graph), which can't be reached
 * here. Listens on the loopback address, port 443 (TLS, a self-signed certificate made with the
 * JDK's keytool into target/stubserver/) and port 80, and serves one set of paths under every
 * host name of stubs/hosts. Routes are in Backend and ThirdParty; state lives in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    /** What a route answers with when it returns neither a Map/List (JSON 200) nor null (204). */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, Object o) {
            return new Resp(status, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One request: method, host, path segments, query, headers, body and the path's wildcards. */
    static final class Req {
        final String method, host, path, body;
        final Map<String, String> query;
        final List<String> args = new ArrayList<>();
        private final HttpExchange ex;

        Req(HttpExchange ex, String body) {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            path = trim(ex.getRequestURI().getRawPath());
            query = form(ex.getRequestURI().getRawQuery());
            this.body = body;
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        double qd(String name) {
            try {
                return Double.parseDouble(q(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int arg(int i) {
            return Integer.parseInt(args.get(i));
        }

        /** The JSON body as an object (empty when the body is empty or no object). */
        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            try {
                Object o = Json.parse(body);
                if (o instanceof Map) return (Map<String, Object>) o;
            } catch (RuntimeException ignore) {
                // not JSON: treated as empty
            }
            return new LinkedHashMap<>();
        }
    }

    private static final List<Object[]> ROUTES = new ArrayList<>();
    private static final List<Map<String, String>> OUTBOX = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, List<Map<String, String>>> PUSH = new HashMap<>();
    private static boolean started;
    private static File work;
    private static volatile long clockOffset;

    private StubServer() {
    }

    /** Registers a route: method ("*" for any) and a path pattern where "*" matches one segment. */
    static void route(String method, String pattern, Handler h) {
        ROUTES.add(new Object[] {method, trim(pattern).split("/"), h});
    }

    /** Starts the server once per JVM (and makes this JVM trust its certificate). */
    public static synchronized void ensureStarted() {
        if (started) return;
        try {
            work = new File(base(), "target/stubserver");
            work.mkdirs();
            for (String log : new String[] {"outbox.txt", "requests.log", "slack.txt", "acknowledged.txt", "calllog.txt"}) {
                new File(work, log).delete();
            }
            File keystore = makeKeystore();
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            trust(ctx);
            Backend.register(new File(base(), "stubs/data/backend.json"));
            ThirdParty.register(new File(base(), "stubs/data/gazetteer.txt"));
            // the servers' dispatcher threads inherit daemon status, so start them from a daemon
            IOException[] failure = new IOException[1];
            Thread t = new Thread(() -> {
                try {
                    InetAddress lo = InetAddress.getLoopbackAddress();
                    HttpServer plain = HttpServer.create(new InetSocketAddress(lo, 80), 50);
                    HttpsServer tls = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
                    tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
                    for (HttpServer s : new HttpServer[] {plain, tls}) {
                        s.createContext("/", StubServer::serve);
                        s.setExecutor(Executors.newCachedThreadPool(r -> {
                            Thread w = new Thread(r, "stubserver");
                            w.setDaemon(true);
                            return w;
                        }));
                        s.start();
                    }
                } catch (BindException e) {
                    System.err.println("stubserver: ports 80/443 already in use, using what answers there: " + e);
                } catch (IOException e) {
                    failure[0] = e;
                }
            });
            t.setDaemon(true);
            t.start();
            t.join();
            if (failure[0] != null) throw failure[0];
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: cannot start", e);
        }
    }

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stubserver: listening on ports 80 and 443");
        Thread.currentThread().join();
    }

    /** Messages the stand-in SMS and mail gateway was given: maps with channel, to, text, code. */
    public static List<Map<String, String>> outbox() {
        synchronized (OUTBOX) {
            return new ArrayList<>(OUTBOX);
        }
    }

    /** The push token the server holds for a device id (DeviceId header), or null. */
    public static String pushToken(String deviceId) {
        return Bookings.token(deviceId);
    }

    /** References of the push messages the app has acknowledged, oldest first. */
    public static List<String> acknowledged() {
        synchronized (Bookings.ACKNOWLEDGED) {
            return new ArrayList<>(Bookings.ACKNOWLEDGED);
        }
    }

    /** Changes a parameter the server hands out (setting/appParameter or applicationInstanceConfig); returns the old value. */
    public static Object setParameter(String name, Object value) {
        return Backend.setParameter(name, value);
    }

    /** Takes (and removes) the push messages queued for a device id (with its customer's booking events); each is a map of extras. */
    public static List<Map<String, String>> takePushMessages(String deviceId) {
        Bookings.queueBookingEvents(deviceId);
        synchronized (PUSH) {
            List<Map<String, String>> l = PUSH.remove(deviceId);
            return l == null ? new ArrayList<>() : l;
        }
    }

    static void queuePush(String deviceId, Map<String, String> extras) {
        synchronized (PUSH) {
            PUSH.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(extras);
        }
    }

    static void send(String channel, String to, String text, String code) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("channel", channel);
        m.put("to", to);
        m.put("text", text);
        m.put("code", code);
        OUTBOX.add(m);
        append("outbox.txt", channel + "\t" + to + "\t" + text);
    }

    /** How much faster than real time bookings move on (system property stubserver.clockFactor). */
    static double clockFactor() {
        try {
            return Double.parseDouble(System.getProperty("stubserver.clockFactor", "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Moves the server's clock on, e.g. to let bookings reach their next status at once. */
    public static void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** Wall-clock milliseconds (through Date, which a test sandbox does not re-time) plus advanceClock. */
    static long now() {
        return new Date().getTime() + clockOffset;
    }

    static synchronized void append(String file, String line) {
        try (Writer w = new FileWriter(new File(work, file), StandardCharsets.UTF_8, true)) {
            w.write(line + "\n");
        } catch (IOException ignore) {
            // the log is only a convenience
        }
    }

    private static File base() {
        return new File(System.getProperty("stubserver.base", System.getProperty("user.dir")));
    }

    /** Host names of stubs/hosts (the certificate's subject alternative names). */
    private static Set<String> hosts(File f) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(f.toPath())) {
            String[] p = line.replaceAll("#.*", "").trim().split("\\s+");
            names.addAll(Arrays.asList(p).subList(Math.min(1, p.length), p.length));
        }
        names.remove("");
        return names;
    }

    /** Makes keystore.p12 and truststore.p12 with keytool unless they are newer than stubs/hosts. */
    private static File makeKeystore() throws Exception {
        File hostsFile = new File(base(), "stubs/hosts");
        File ks = new File(work, "keystore.p12");
        File ts = new File(work, "truststore.p12");
        File crt = new File(work, "server.crt");
        if (ks.exists() && ts.exists() && ks.lastModified() >= hostsFile.lastModified()) return ks;
        ks.delete();
        ts.delete();
        StringBuilder san = new StringBuilder();
        for (String h : hosts(hostsFile)) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String[] common = {"-storetype", "PKCS12", "-storepass", "changeit"};
        run(keytool, "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stubserver", "-ext", san.toString(),
                "-keystore", ks.getPath(), "-keypass", "changeit", common[0], common[1], common[2], common[3]);
        run(keytool, "-exportcert", "-alias", "stubserver", "-rfc", "-file", crt.getPath(),
                "-keystore", ks.getPath(), common[0], common[1], common[2], common[3]);
        run(keytool, "-importcert", "-noprompt", "-alias", "stubserver", "-file", crt.getPath(),
                "-keystore", ts.getPath(), common[0], common[1], common[2], common[3]);
        return ks;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /** Makes this JVM's default TLS clients (HttpsURLConnection, Apache's client) trust the server. */
    private static void trust(SSLContext ctx) {
        File ts = new File(work, "truststore.p12");
        System.setProperty("javax.net.ssl.trustStore", ts.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static void serve(HttpExchange ex) throws IOException {
        Resp resp;
        String body = "";
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Req r = new Req(ex, body);
            resp = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.json(500, Json.obj("text", "Internal error: " + e));
        }
        append("requests.log", ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " body=" + body.length() + " -> " + resp.status);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean empty = resp.body.length == 0 || resp.status == 204;
        ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty) out.write(resp.body);
        }
    }

    private static Resp dispatch(Req r) throws Exception {
        String[] segs = r.path.split("/");
        for (Object[] route : ROUTES) {
            String[] pat = (String[]) route[1];
            if (!(route[0].equals("*") || route[0].equals(r.method)) || pat.length != segs.length) continue;
            r.args.clear();
            boolean ok = true;
            for (int k = 0; k < pat.length && ok; k++) {
                if (pat[k].equals("*")) r.args.add(URLDecoder.decode(segs[k], StandardCharsets.UTF_8));
                else ok = pat[k].equalsIgnoreCase(segs[k]);
            }
            if (!ok) continue;
            Object o = ((Handler) route[2]).handle(r);
            if (o == null) return new Resp(204, "application/json", new byte[0]);
            if (o instanceof Resp) return (Resp) o;
            return Resp.json(200, o);
        }
        System.err.println("stubserver: no route for " + r.method + " " + r.host + "/" + r.path);
        return Resp.json(404, Json.obj("text", "No such resource"));
    }

    /** Parses a query or form body; '+' stays a plus (the app sends phone numbers unencoded). */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String trim(String p) {
        return p == null ? "" : p.replaceAll("^/+|/+$", "");
    }
}
