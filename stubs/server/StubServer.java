/*
 * Stand-in server for wxdict's outside services (dictservice.example, dict.example,
 * dict.service.example, feedback.example, voice-host.example). It is not the real service: a
 * small server of the project's own, written from the app's calls, that answers the same URLs on
 * this machine (port 80; the hosts file stubs/hosts points those names here) from its own small
 * data: the online dictionaries and pro entries below, the audio clips in stubs/audio, the voice
 * pack in stubs/voice, the extension list below with icons drawn on request, accounts' notes and
 * usage logs kept in memory. Sign-in and ads are plain stand-ins.
 * Started by the tests and the start command (StubServer.start()), or alone with main().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class StubServer {
    /** The newest app version that apkverchk.php knows of. */
    public static volatile int latestVersion = 11;
    /** The extension list's version that extlist.php gives. */
    public static volatile int listVersion = 3;
    /** Every usage log that appusetime.php took, as its posted values. */
    public static final List<Map<String, String>> usageLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each account's notes (word to meaning), as wordbook.php keeps them. */
    public static final Map<String, Map<String, String>> notes = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

    private static final String[][] ONLINE_DICTS = {
        // did, name, words (word=meaning;...)
        { "1", "柯林斯在线", "happy=feeling or showing pleasure;run=move fast on foot;book=a written work" },
        { "2", "牛津在线", "happy=pleased, glad;study=the activity of learning" },
        { "3", "汉英在线", "你好=hello;学习=to study, to learn" },
    };
    private static final String[][] PRO_DICT = {
        { "happy", "专业词典", "快乐的/幸福的/乐意的 &amp; 满意的" },
        { "run", "专业词典", "跑/运转/经营" },
        { "你好", "专业汉英词典", "hello/how do you do" },
    };
    private static final String[][] EXTENSIONS = new String[18][];
    static {
        for (int i = 0; i < EXTENSIONS.length; i++) {
            // id, name, show name (as XML text), type, version, login
            EXTENSIONS[i] = new String[] { Integer.toString(i + 1), "ext" + (i + 1), "扩展" + (i + 1) + (i == 2 ? "&amp;词典" : ""),
                i % 2 == 0 ? "U" : "P", "1", i % 5 == 4 ? "Y" : "N" };
        }
    }

    private static HttpServer server;
    private static final AtomicInteger logIds = new AtomicInteger(1000);

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server listening on port " + port());
    }

    public static int port() {
        return Integer.getInteger("stubs.port", 80);
    }

    /** Starts the server once; later calls, or a server already on the port, are taken as started. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 50);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", StubServer::handle);
        server.start();
    }

    /** Stops the server, as when the service is down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> p = params(ex);
            String path = ex.getRequestURI().getPath();
            switch (path) {
            case "/aponline.php": aponline(ex, p); break;
            case "/showdict.php": showdict(ex, p); break;
            case "/adpro.php": send(ex, 200, "text/html", "<a href=\"http://dict.service.example/\">万象词典专业版，立即体验</a>"); break;
            case "/apkverchk.php":
                send(ex, 200, "text/plain", Integer.parseInt(one(p, "ver", "0")) < latestVersion
                        ? "http://dict.service.example/apkdl.php?ver=" + latestVersion : "");
                break;
            case "/appusetime.php": usageLogs.add(flat(p)); send(ex, 200, "text/plain", "1"); break;
            case "/dlvoice.php": file(ex, new File(dir(), "voice/" + new File(one(p, "vname", "")).getName()), false); break;
            case "/wordbook.php": wordbook(ex, p); break;
            case "/extlist.php": extlist(ex); break;
            case "/extuse.php":
                ex.getResponseHeaders().add("Location", "/ext/" + one(p, "id", "0") + ".html");
                send(ex, 302, "text/plain", "");
                break;
            case "/appresp.php": page(ex, "意见反馈", "<form><textarea name=\"msg\"></textarea><input type=\"submit\" value=\"提交\"/></form>"); break;
            case "/login/index.php":
                page(ex, "登录", "<form onsubmit=\"window.jsInterface.getOpenId('1', this.uid.value, this.uid.value, 'm', '1'); return false;\">"
                        + "<input name=\"uid\"/><input type=\"password\" name=\"pw\"/><input type=\"submit\" value=\"登录\"/></form>");
                break;
            case "/login/resetpass.php":
                page(ex, "修改密码", "<form><input type=\"password\" name=\"old\"/><input type=\"password\" name=\"new\"/>"
                        + "<input type=\"submit\" value=\"修改\"/></form>");
                break;
            default:
                if (path.startsWith("/pgicon/") && path.endsWith(".png")) {
                    icon(ex, path.substring("/pgicon/".length(), path.length() - 4));
                } else if (path.matches("/ext/\\d+\\.html")) {
                    String id = path.substring(5, path.length() - 5);
                    page(ex, "扩展" + id, "<p>扩展" + id + "的页面</p>");
                } else {
                    send(ex, 404, "text/plain", "");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private static void aponline(HttpExchange ex, Map<String, List<String>> p) throws IOException {
        String qt = one(p, "qt", "");
        String word = unhex(one(p, "qk", ""));
        if (qt.equals("d") || qt.equals("c") || qt.equals("w")) {
            StringBuilder body = new StringBuilder(Integer.toString(logIds.incrementAndGet()));
            for (String[] d : ONLINE_DICTS) {
                String[] entries = d[2].split(";");
                for (int i = 0; i < entries.length; i++) {
                    String w = entries[i].split("=")[0];
                    if (qt.equals("w") ? w.startsWith(word.substring(0, Math.min(3, word.length()))) : w.equals(word)) {
                        body.append(',').append(d[0]).append(',').append(d[1]).append(',').append(i);
                    }
                }
            }
            send(ex, 200, "text/plain", body.toString());
        } else if (qt.equals("e")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>\n");
            for (String[] e : PRO_DICT) {
                if (e[0].equals(word)) {
                    xml.append("  <book>\n    <name>").append(e[1]).append("</name>\n    <tword>").append(e[0])
                            .append("</tword>\n    <def>").append(e[2]).append("</def>\n  </book>\n");
                }
            }
            send(ex, 200, "text/xml", xml.append("</r>").toString());
        } else if (qt.equals("v") || qt.equals("s") || qt.equals("a") || qt.equals("b")) {
            file(ex, new File(dir(), "audio/" + new File(word).getName() + ".wav"), true);
        } else {
            send(ex, 400, "text/plain", "");
        }
    }

    private static void showdict(HttpExchange ex, Map<String, List<String>> p) throws IOException {
        for (String[] d : ONLINE_DICTS) {
            if (d[0].equals(one(p, "did", ""))) {
                String[] entry = d[2].split(";")[Integer.parseInt(one(p, "wid", "-1"))].split("=");
                send(ex, 200, "text/html", "<div class=\"online-def\"><p class=\"head-word\">" + entry[0]
                        + "</p><p>" + entry[1] + "</p><p class=\"source\">" + d[1] + "</p></div>");
                return;
            }
        }
        send(ex, 404, "text/plain", "");
    }

    private static void wordbook(HttpExchange ex, Map<String, List<String>> p) throws IOException {
        String uid = one(p, "uid", "");
        if (uid.isEmpty()) {
            send(ex, 403, "text/plain", "");
            return;
        }
        if (one(p, "act", "").equals("up")) {
            Map<String, String> list = new LinkedHashMap<String, String>();
            List<String> words = p.getOrDefault("w", Collections.<String>emptyList());
            List<String> defs = p.getOrDefault("d", Collections.<String>emptyList());
            for (int i = 0; i < words.size(); i++) {
                list.put(words.get(i), i < defs.size() ? defs.get(i) : "");
            }
            notes.put(uid, list);
            send(ex, 200, "text/plain", Integer.toString(list.size()));
        } else {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : notes.getOrDefault(uid, Collections.<String, String>emptyMap()).entrySet()) {
                body.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            }
            send(ex, 200, "text/plain", body.toString());
        }
    }

    private static void extlist(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>\n  <lver>" + listVersion + "</lver>\n");
        for (String[] e : EXTENSIONS) {
            xml.append("  <p>\n    <id>").append(e[0]).append("</id>\n    <n>").append(e[1]).append("</n>\n    <z>").append(e[2])
                    .append("</z>\n    <t>").append(e[3]).append("</t>\n    <ver>").append(e[4]).append("</ver>\n    <l>")
                    .append(e[5]).append("</l>\n  </p>\n");
        }
        send(ex, 200, "text/xml", xml.append("</r>").toString());
    }

    /** A solid square, its colour from the extension's number, its size from the s, m or b ending. */
    private static void icon(HttpExchange ex, String name) throws IOException {
        int size = name.endsWith("s") ? 32 : name.endsWith("b") ? 64 : 48;
        int n = Integer.parseInt(name.replaceAll("\\D", ""));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((n * 0.13f) % 1f, 0.6f, 0.85f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>");
    }

    /** A file's bytes; audio is scrambled as the app unscrambles it (0x55 on every 16th byte, 0xAA else). */
    private static void file(HttpExchange ex, File f, boolean scramble) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "");
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        if (scramble) {
            for (int i = 0; i < data.length; i++) {
                data[i] ^= (i % 16 == 0) ? 0x55 : 0xAA;
            }
        }
        send(ex, 200, "application/octet-stream", data);
    }

    private static File dir() {
        return new File(System.getProperty("stubs.dir", "stubs"));
    }

    private static String unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!part.isEmpty()) {
                String[] kv = part.split("=", 2);
                p.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return p;
    }

    private static String one(Map<String, List<String>> p, String key, String def) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() ? def : v.get(0);
    }

    private static Map<String, String> flat(Map<String, List<String>> p) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String k : p.keySet()) {
            m.put(k, one(p, k, ""));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
