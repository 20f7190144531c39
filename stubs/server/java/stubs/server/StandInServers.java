package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN, not the vendor's servers: the lookup (GSLB), licence and EULA servers the agent calls, on this machine.
 * One HTTPS server answers every path; a CONNECT proxy on this machine takes the agent's connections to the placeholder
 * hosts (gslb.example, service-lookup.example, eula.vendor.example, ...) there. start() points the JVM's https proxy
 * setting (https.proxyHost/https.proxyPort, which the agent's LMNetworkRequest classes read) at that proxy; the runs
 * trust the server's certificate through javax.net.ssl.trustStore (stubs/server/truststore.p12, set in the pom).
 * The lookup answers with this server's own address; the licence server always refuses (LicenceServer); the EULA
 * server serves the plain files under stubs/server/eula.
 */
public final class StandInServers {
    static final String DIR = System.getProperty("stub.server.dir", "stubs/server");
    static final char[] PASSWORD = "stand-in".toCharArray();

    private static HttpsServer server;
    private static ExecutorService workers;
    private static ServerSocket proxy;

    private StandInServers() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        received.clear();
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/keys.p12")) {
            all.load(in, PASSWORD);
        }
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setEntry("tls", all.getEntry("tls", new KeyStore.PasswordProtection(PASSWORD)), new KeyStore.PasswordProtection(PASSWORD));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        LicenceServer licence = new LicenceServer(all);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        workers = Executors.newCachedThreadPool();
        server.setExecutor(workers);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, licence);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();

        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(StandInServers::acceptTunnels, "stand-in proxy");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    public static synchronized void stop() {
        if (server == null) return;
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop(0);
        server = null;
        workers.shutdown();
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    /** When the licence server last answered with an error status, which the clients send again (after 5 s and 10 s). */
    static volatile long lastErrorAnswer;

    public static long lastErrorAnswerMillis() {
        return lastErrorAnswer;
    }

    /** Each request the licence server got since start(), decrypted, as "PATH: JSON". */
    static final List<String> received = new CopyOnWriteArrayList<>();

    public static List<String> requestsGot() {
        return new ArrayList<>(received);
    }

    /** The licence server's address on this machine, as the lookup hands it out. */
    static int port() {
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, LicenceServer licence) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/KnoxGSLB/lookup/")) {
            // Lookup with the signed {"data","signature"} body: one https endpoint for the asked service.
            JSONObject endpoint = new JSONObject().put("protocol", "https").put("url", "localhost").put("port", String.valueOf(port()));
            reply(exchange, 200, "application/json", new JSONObject().put("service", last).put("endpoint", new JSONArray().put(endpoint)).toString());
        } else if (path.startsWith("/gksl/v1/lookup/license/")) {
            reply(exchange, 200, "application/json", new JSONObject().put("serviceName", last)
                    .put("serviceUrl", new JSONArray().put("https://localhost:" + port())).toString());
        } else if (path.equals("/KnoxGSLB/policy")) {
            JSONObject klm = new JSONObject();
            for (String key : new String[]{"validateTrackKey", "enrollDevice", "uninstallLicense", "enrollContainer", "uninstallContainer", "notifyTrackKey"}) {
                klm.put(key, "on");
            }
            reply(exchange, 200, "application/json", new JSONObject().put("elm", new JSONObject().put("validate", "on"))
                    .put("spd", "off").put("klm", klm).put("kad", "https://localhost:" + port()).toString());
        } else if (path.startsWith("/klm-rest/") || path.startsWith("/knox-license/") || path.startsWith("/elm/")) {
            licence.refuse(exchange);
        } else if (path.startsWith("/EULA/")) {
            Path file = Paths.get(DIR, "eula", path.equals("/EULA/PPInfo") ? "PPInfo.json" : path.substring("/EULA/".length())).normalize();
            if (file.startsWith(Paths.get(DIR, "eula")) && Files.isRegularFile(file)) {
                reply(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "text/html",
                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The CONNECT proxy: every tunnel, whatever host it names, ends at the stand-in server. */
    private static void acceptTunnels() {
        ServerSocket listening = proxy;
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                Thread t = new Thread(() -> tunnel(client), "stand-in tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port())) {
            InputStream in = c.getInputStream();
            // Skip the CONNECT request line and its headers, up to the empty line.
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) return;
                matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pipe(upstream, c), "stand-in tunnel back");
            back.setDaemon(true);
            back.start();
            pipe(c, upstream);
            back.join();
        } catch (Exception ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
