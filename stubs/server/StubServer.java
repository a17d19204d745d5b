// Stand-in for the app's own server (not the real one): HTTP on 80, HTTPS on 443, the image store and UpYun's API.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static StubServer instance;

    /** Images by path ("/group/12/abc"), as written through UpYun's API. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Log files received by appLog/logFile.htm, by file name. */
    public final Map<String, byte[]> logFiles = new ConcurrentHashMap<>();
    /** Query parameters of each appLog/log.htm call. */
    public final List<Map<String, String>> stats = new CopyOnWriteArrayList<>();
    /** URLs asked to be purged from the CDN. */
    public final List<String> purged = new CopyOnWriteArrayList<>();
    public final Api api = new Api(this);
    final PushServer push;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final HttpsServer https;

    public static synchronized StubServer start() throws Exception {
        if (instance == null)
            instance = new StubServer();
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance.pool.shutdownNow();
            instance.push.close();
            instance = null;
        }
    }

    private StubServer() throws Exception {
        push = new PushServer(api);
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/server/stub.jks")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    /** The msg_id of every ANSWER the push server received. */
    public List<String> answers() {
        return push.answers;
    }

    /** True once the push server took the user's CLIENT_CONNECT. */
    public boolean connected(long uid) {
        return push.clients.containsKey(uid);
    }

    /** Closes the user's push connection from the server's side, as a dropped network would. */
    public void drop(long uid) {
        push.clients.remove(uid).close();
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            byte[] out = null;
            int status = 200;
            if (r.host.endsWith(".api.upyun.com")) {
                r.path = r.path.substring(r.path.indexOf('/', 1));
                // Unlike UpYun's API, which rejects requests without a valid Authorization
                // signature, this stub takes any request and does not check credentials.
                if (r.method.equals("PUT") || r.method.equals("POST"))
                    images.put(r.path, r.body);
                else if (r.method.equals("DELETE"))
                    images.remove(r.path);
                else
                    out = image(r.path);
            } else if (r.host.startsWith("img.") || r.host.endsWith(".upaiyun.com")) {
                out = image(r.path);
            } else if (r.path.equals("/purge/")) {
                purged.addAll(List.of(r.s("purge").split("\n")));
                // This stub always answers with an empty invalid_domain_of_url list, whereas UpYun
                // lists there each submitted URL whose domain the account may not purge.
                out = "{\"invalid_domain_of_url\":[]}".getBytes(StandardCharsets.UTF_8);
            } else if (r.path.equals("/app/urlConfig.json")) {
                out = api.urlConfig.getBytes(StandardCharsets.UTF_8);
            } else {
                String s = api.call(r);
                if (s != null)
                    out = s.getBytes(StandardCharsets.UTF_8);
            }
            if (out == null && !r.method.equals("PUT") && !r.method.equals("POST") && !r.method.equals("DELETE"))
                status = 404;
            ex.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
            if (out != null)
                ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The stored image, ignoring UpYun thumbnail suffixes such as "!gt". */
    public byte[] image(String path) {
        // Unlike UpYun, which serves the image as processed by the thumbnail version named after
        // '!', this stub returns the stored original unchanged.
        int i = path.indexOf('!');
        return images.get(i < 0 ? path : path.substring(0, i));
    }

    static final class Req {
        final String method, host, contentType;
        String path;
        final byte[] body;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Object> out = new LinkedHashMap<>();
        String sso;

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            path = ex.getRequestURI().getPath();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            body = ex.getRequestBody().readAllBytes();
            parse(ex.getRequestURI().getRawQuery());
            if (contentType.startsWith("application/x-www-form-urlencoded"))
                parse(new String(body, StandardCharsets.UTF_8));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            for (String c : cookie == null ? new String[0] : cookie.split(";"))
                if (c.trim().startsWith("sso="))
                    sso = c.trim().substring(4);
            if (p.containsKey("sso"))
                sso = p.get("sso");
        }

        private void parse(String q) throws Exception {
            if (q == null || q.isEmpty())
                return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                p.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long l(String k) {
            String v = s(k);
            return v.isEmpty() || v.equals("null") ? 0 : Long.parseLong(v);
        }
    }
}
