/*
 * Stand-in servers for the outside services the app and the referral SDK call.
 * Not the real services: one in-process JDK HttpServer on 127.0.0.1:80 and one HttpsServer on
 * 127.0.0.1:443 (keystore made by the build with keytool), routing each request by its Host
 * header to the handler registered for that host (see stubs/hosts, which maps the names here).
 * Tests and the start use it as a JUnit rule: @Rule public StubServer server = new StubServer();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.rules.ExternalResource;

public class StubServer extends ExternalResource {
    /** The handlers, one per outside service, by host name. */
    public final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public StubServer() {
        // one line per outside service: host name, handler
        on("timetable.mmts.stub", new TimetableStandIn());
        on("127.0.0.1", new LiveFeedStandIn());
        on("maps.googleapis.com", new MapsStandIn());
        on("feeds.feedburner.com", new FeedStandIn());
        on("play.google.com", new PlayStoreStandIn());
        ReferralStandIn referral = new ReferralStandIn();
        on("ri.referral-sdk.example", referral).on("stats.referral-sdk.example", referral).on("api.referral-sdk.example", referral);
    }

    public StubServer on(String host, HttpHandler handler) {
        handlers.put(host, handler);
        return this;
    }

    @Override
    public void before() throws Exception {
        // requests that an earlier test left on the app's serial executor end before a new test starts
        java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(60, java.util.concurrent.TimeUnit.SECONDS);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::route);
        http.start();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::route);
        https.start();
    }

    @Override
    public void after() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    private void route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
        HttpHandler h = handlers.get(host);
        try {
            if (h == null) send(ex, 404, "text/plain", "no stand-in for " + host);
            else h.handle(ex);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // helpers for the handlers

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    public static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
