// Stand-in for the servers the app reaches over the network (the vendor's API and web pages, the
// audit endpoint, Exchange with its autodiscover names, the Microsoft sign-in service): one HTTPS server on
// 127.0.0.1:443 that answers every host name of stubs/hosts, with the test certificate of
// stubs/server/server.p12. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in and routes each request by its Host header to the handler of that host.
 * Areas register their host names in {@link #start()}; a new area is one more {@link Handler}.
 * <p>
 * Files are read from the folder named by the system property {@code standin.dir}, else from
 * {@code stubs/server} under the working directory. {@code standin.port} changes the port (443).
 */
public final class StandInServer {

    /** Answers the requests of one area (one or more host names). */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpsServer server;
    private static ExecutorService executor;
    private static VendorState state;
    private static ExchangeState exchange;
    private static final Map<String, Handler> HOSTS = new HashMap<>();

    /**
     * An outage, for tests: a request whose host + path this accepts gets no answer (its
     * connection is closed), as when the server cannot be reached. Null: all are answered.
     */
    public static volatile java.util.function.Predicate<String> unreachable;

    private StandInServer() {}

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            File dir = dir();
            state = new VendorState(new File(dir, "seed.json"), new File(dir, "templates"));

            VendorApi vendor = new VendorApi(state);
            HOSTS.put("www.vendor.example", vendor);
            HOSTS.put("ppe.vendor.example", vendor);
            HOSTS.put("localhost", vendor);
            HOSTS.put("127.0.0.1", vendor);
            HOSTS.put("api.audit-server.example", new AuditApi(state));
            exchange = new ExchangeState(new File(dir, "mailboxes.json"));
            ExchangeApi ews = new ExchangeApi(exchange);
            for (String h : new String[] {"outlook.office365.com", "mail.vendor.example", "vendor.example", "autodiscover.vendor.example"}) {
                HOSTS.put(h, ews);
            }
            HOSTS.put("login.microsoftonline.com", new SignInApi(exchange));

            // One test certificate from server.p12 is presented for every host name, while each
            // real service presents its own certificate. The app under test has to trust this one,
            // or the TLS handshake fails.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            int port = Integer.parseInt(System.getProperty("standin.port", "443"));
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            });
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            log("listening on https://127.0.0.1:" + port + "/ (" + dir + ")");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /** Stops the server and forgets all state (the next start reads the seed again). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            state = null;
            exchange = null;
            HOSTS.clear();
        }
    }

    /** The live state of the vendor stand-in (null while stopped), for checks in tests. */
    public static synchronized VendorState state() {
        return state;
    }

    /** The live state of the Exchange and sign-in stand-ins (null while stopped), for tests. */
    public static synchronized ExchangeState exchange() {
        return exchange;
    }

    public static void main(String[] args) throws Exception {
        start();
        log("running; stop with Ctrl-C");
        Thread.currentThread().join();
    }

    static File dir() {
        String d = System.getProperty("standin.dir");
        File f = d != null ? new File(d) : new File("stubs/server");
        if (!new File(f, "seed.json").isFile()) {
            throw new IllegalStateException("no seed.json in " + f.getAbsolutePath() + " (set -Dstandin.dir)");
        }
        return f;
    }

    static void log(String s) {
        System.err.println("[stand-in] " + s);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Call call = null;
        try {
            call = new Call(ex);
            java.util.function.Predicate<String> outage = unreachable;
            if (outage != null && outage.test(call.host + call.path)) {
                log(call.method + " " + call.host + call.path + " -> unreachable");
                // Unlike a host that really cannot be reached, the TCP connection and TLS
                // handshake succeed here, and the request is read in full by the Call constructor.
                // Only then is the exchange closed with no response, so the client sees the
                // failure while it waits for an answer, not when it connects.
                return;
            }
            Handler h;
            synchronized (StandInServer.class) {
                h = HOSTS.get(call.host);
            }
            if (h == null) {
                call.text(404, "no stand-in for host " + call.host);
            } else {
                h.handle(call);
            }
            if (!call.answered) {
                call.text(404, "not found: " + call.path);
            }
            log(call.method + " " + call.host + call.path + " -> " + call.status);
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            if (call == null || !call.answered) {
                byte[] b = ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            }
        } finally {
            ex.close();
        }
    }

    /** One request and its answer. */
    public static final class Call {
        public final HttpExchange exchange;
        public final String method;
        public final String host;
        /** Decoded path, always starting with "/". */
        public final String path;
        /** Raw query string, or "". */
        public final String query;
        public final byte[] body;
        int status;
        boolean answered;

        Call(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(']') < colon) {
                h = h.substring(0, colon);
            }
            host = h;
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            body = readAll(ex.getRequestBody());
        }

        /** "https://<host>/", the base URL the app used (its prodURL). */
        public String base() {
            return "https://" + host + "/";
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object, or null when it is not one. */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Fields of an application/x-www-form-urlencoded body (or of the query for GET). */
        public Map<String, String> form() {
            String s = "GET".equals(method) ? query : new String(body, StandardCharsets.UTF_8);
            Map<String, String> res = new LinkedHashMap<>();
            for (String pair : s.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    res.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // a malformed pair is left out
                }
            }
            return res;
        }

        /** Parts of a multipart/form-data body (boundary from Content-Type), or null. */
        public List<Part> multipart() {
            String ct = header("Content-Type");
            if (ct == null) {
                return null;
            }
            String boundary = null;
            for (String p : ct.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = p.substring(9).replace("\"", "");
                }
            }
            return boundary == null ? null : Part.parse(body, boundary);
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            if (answered) {
                throw new IllegalStateException("answered twice");
            }
            answered = true;
            this.status = status;
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(data);
                }
            }
        }

        public void json(JsonObject o) throws IOException {
            send(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        public void html(int status, String html) throws IOException {
            send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public void text(int status, String text) throws IOException {
            send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void setHeader(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        /** 303 See Other to an absolute URL. */
        public void redirect(String location) throws IOException {
            setHeader("Location", location);
            send(303, null, new byte[0]);
        }
    }

    /** One part of a multipart/form-data body. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** Splits the body at "--" + boundary; a preamble (even a bare CRLF) is skipped. */
        static List<Part> parse(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start = skipCrlf(body, start);
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd >= 0 && headEnd <= end) {
                    String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                    byte[] data = new byte[end - headEnd - 4];
                    System.arraycopy(body, headEnd + 4, data, 0, data.length);
                    String name = null;
                    String filename = null;
                    String type = null;
                    for (String line : head.split("\r\n")) {
                        String lower = line.toLowerCase(Locale.ROOT);
                        if (lower.startsWith("content-disposition:")) {
                            name = param(line, "name");
                            filename = param(line, "filename");
                        } else if (lower.startsWith("content-type:")) {
                            type = line.substring(13).trim();
                        }
                    }
                    parts.add(new Part(name, filename, type, data));
                }
                pos = next;
            }
            return parts;
        }

        private static String param(String line, String key) {
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    return p.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int skipCrlf(byte[] b, int i) {
            return i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n' ? i + 2 : i;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
