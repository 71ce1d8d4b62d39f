// Stand-in for the app's backend (not part of the app): JDK HTTP server, request parsing, JSON writer, media files.
package com.lornerel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;

    private StubServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). Media go to property lornerel.media or a new temp dir. */
    public static StubServer start(int port) {
        try {
            String dir = System.getProperty("lornerel.media", "");
            Path media = (dir.isEmpty() ? Files.createTempDirectory("lornerel-media") : Files.createDirectories(Paths.get(dir)))
                    .toAbsolutePath().normalize();
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            StubServer s = new StubServer(h, pool, new Store(media));
            h.createContext("/", s::serve);
            h.setExecutor(pool);
            Thread t = new Thread(h::start);
            t.setDaemon(true); // the dispatcher inherits it, so a caller that forgets stop() can still exit
            t.start();
            t.join();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public Path mediaDir() { return store.media; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code made for this phone (any action), or null. */
    public String lastCode(String phone) {
        synchronized (store) { return store.lastCodes.get(phone); }
    }

    /** The text of the last feedback stored, or null. */
    public String lastFeedback() {
        synchronized (store) { return store.feedbacks.isEmpty() ? null : (String) store.feedbacks.get(store.feedbacks.size() - 1).get("content"); }
    }

    /** Moves a post back in time by secs, as if it had been posted that long ago. */
    public void age(int pid, long secs) {
        synchronized (store) { store.posts.get(pid).time -= secs; }
    }

    /** A one-time WeChat authorization code for openid (null/empty = a new openid), for sns/oauth2/access_token. */
    public String wxCode(String openid) {
        synchronized (store) { return store.wxCode(openid); }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("lornerel.port", 8000);
        StubServer s = start(port);
        System.out.println("[stub] backend stand-in on " + s.url() + " media " + s.mediaDir());
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            if (path.startsWith("/media/")) {
                media(ex, path.substring(7), m);
                return;
            }
            Store.Req r = new Store.Req();
            r.method = m;
            r.path = path;
            r.port = port();
            r.host = ex.getRequestHeaders().getFirst("Host");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Token ")) r.token = auth.substring(6).trim();
            form(ex.getRequestURI().getRawQuery(), r.p, false);
            if (m.equals("POST") || m.equals("PUT")) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                ct = ct == null ? "" : ct;
                byte[] body = ex.getRequestBody().readAllBytes();
                Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
                if (ct.toLowerCase().startsWith("multipart/") && b.find()) multipart(body, b.group(1), r);
                else if (body.length > 0) form(new String(body, charset(ct)), r.p, true);
            }
            Map<String, Object> res;
            try {
                res = store.handle(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Store.o("code", Store.SERVER, "msg", "服务端错误");
            }
            if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "authtoken=" + r.cookie + "; Path=/");
            System.out.println("[http] " + m + " " + path + " -> " + res.getOrDefault("code", res.getOrDefault("errcode", "ok")));
            StringBuilder sb = new StringBuilder();
            json(sb, res);
            send(ex, 200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void media(HttpExchange ex, String rel, String m) throws IOException {
        Path f = store.media.resolve(rel).normalize();
        if (!m.equals("GET") || !f.startsWith(store.media) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getFileName().toString().toLowerCase();
        String ct = n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".amr") ? "audio/amr"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, ct, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static Charset charset(String header) {
        Matcher c = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(header);
        try {
            return c.find() ? Charset.forName(c.group(1)) : StandardCharsets.UTF_8;
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** a=b&c=d; %XX is decoded as UTF-8 and, in form bodies only, '+' means a space (the app writes a space in its query strings as %20). */
    private static void form(String s, Map<String, String> into, boolean plus) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(pct(k, plus), pct(v, plus));
        }
    }

    private static String pct(String s, boolean plus) {
        if (plus) s = s.replace('+', ' ');
        if (s.indexOf('%') < 0) return s;
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int h, l;
            if (in[i] == '%' && i + 2 < in.length && (h = Character.digit(in[i + 1], 16)) >= 0 && (l = Character.digit(in[i + 2], 16)) >= 0) {
                o.write(h * 16 + l);
                i += 2;
            } else {
                o.write(in[i]);
            }
        }
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    /** multipart/form-data: parts with a filename go to r.files (in arrival order), the rest to r.p. */
    private static void multipart(byte[] b, String boundary, Store.Req r) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(b, d, 0);
        while (pos >= 0) {
            int start = pos + d.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int next = indexOf(b, d, start), head = indexOf(b, crlf2, start);
            if (next < 0) break;
            if (head >= 0 && head < next) {
                String h = new String(b, start, head - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(h), file = Pattern.compile("(?i)filename=\"").matcher(h);
                byte[] v = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
                if (name.find()) {
                    if (file.find()) r.files.put(name.group(1), v);
                    else r.p.put(name.group(1), new String(v, charset(h)));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (hay[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Minimal JSON writer: Map, Collection, Number, Boolean, anything else as a string; null is written as "". */
    static void json(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object x : (Collection<?>) v) {
                sb.append(sep);
                json(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            String s = v == null ? "" : v.toString();
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
