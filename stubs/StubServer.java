// Local stand-in for the M3U/XMLTV file host and the Xtream panel, used by the tests and for trying the app.
// From the repository root: java stubs/StubServer.java PORT [LOGFILE]   (PORT 0 picks a free port)
// Binds 127.0.0.1, serves from stubs/data/, prints "listening http://127.0.0.1:<port>" when ready and appends
// "path<TAB>User-Agent<TAB>Referer" to LOGFILE for every request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubServer {
    record Reply(int code, String type, byte[] body) {
        Reply(int code, String type, String text) { this(code, type, text.getBytes(StandardCharsets.UTF_8)); }
    }

    static Path data;
    static PrintWriter log;
    static final Set<String> LISTS = Set.of("get_live_categories", "get_vod_categories", "get_series_categories", "get_live_streams", "get_vod_streams");
    static final Pattern SEGMENT = Pattern.compile("(.+)/\\d+\\.mp3");
    static final long SEGMENT_MS = 2016; // 56 MP3 frames of 1152 samples at 32 kHz

    public static void main(String[] args) throws Exception {
        data = ProcessHandle.current().info().arguments().stream().flatMap(Arrays::stream)
            .filter(a -> a.endsWith("StubServer.java")).findFirst()
            .map(a -> Path.of(a).toAbsolutePath().resolveSibling("data")).orElse(Path.of("stubs", "data"));
        if (args.length > 1) log = new PrintWriter(new FileWriter(args[1], StandardCharsets.UTF_8, true), true);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        var h = ex.getRequestHeaders();
        if (log != null) log.println(ex.getRequestURI() + "\t" + Objects.requireNonNullElse(h.getFirst("User-Agent"), "-")
            + "\t" + Objects.requireNonNullElse(h.getFirst("Referer"), "-"));
        String base = "http://" + Objects.requireNonNullElse(h.getFirst("Host"), "127.0.0.1:" + ex.getLocalAddress().getPort());
        Reply r;
        try {
            r = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), base);
        } catch (Exception e) {
            r = new Reply(500, "text/plain", e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (var out = ex.getResponseBody()) { out.write(r.body()); }
    }

    static Reply route(String path, Map<String, String> q, String base) throws IOException {
        if (path.equals("/playlist.m3u")) return new Reply(200, "audio/x-mpegurl", read("playlist.m3u").replace("{base}", base));
        if (path.equals("/epg.xml")) return new Reply(200, "application/xml", guide());
        Map<String, Object> x = (Map) new Json(read("xtream.json")).value();
        boolean authorized = x.get("username").equals(q.get("username")) && x.get("password").equals(q.get("password"));
        if (path.equals("/player_api.php") || path.equals("/xmltv.php")) {
            if (!authorized) return new Reply(401, "application/json", "{\"user_info\":{\"auth\":0},\"error\":\"Invalid username or password\"}");
            if (path.equals("/xmltv.php")) return new Reply(200, "application/xml", guide());
            String action = q.getOrDefault("action", "");
            Object answer = null;
            if (LISTS.contains(action)) answer = x.get(action.substring(4));
            else if (action.equals("get_series")) answer = list(x, "series").stream().map(StubServer::withoutEpisodes).toList();
            else if (action.equals("get_series_info")) {
                Map s = list(x, "series").stream().filter(it -> String.valueOf(it.get("series_id")).equals(q.get("series_id"))).findFirst().orElse(null);
                if (s == null) return new Reply(404, "application/json", "{\"error\":\"No such series\"}");
                Map info = new LinkedHashMap();
                info.put("info", withoutEpisodes(s));
                info.put("episodes", s.get("episodes"));
                answer = info;
            }
            // A request with no action gets 400 here, while an Xtream panel answers it with the
            // account's user_info and server_info.
            if (answer == null) return new Reply(400, "application/json", "{\"error\":\"Unknown action\"}");
            return new Reply(200, "application/json", json(answer).replace("{base}", base));
        }
        if (path.startsWith("/logo/") && (read("playlist.m3u") + read("xtream.json")).contains("\"{base}" + path + "\"")) return new Reply(200, "image/png", png(path));
        if (path.endsWith(".m3u8") && known(path, x)) return new Reply(200, "application/vnd.apple.mpegurl", hls(path));
        Matcher m = SEGMENT.matcher(path);
        if (m.matches() && known(m.group(1) + ".m3u8", x)) return new Reply(200, "audio/mpeg", mp3());
        if (known(path, x)) return new Reply(200, "audio/wav", wav());
        return new Reply(404, "text/plain", "Not found: " + path);
    }

    // Xtream streams are /live|movie|series/USER/PASS/ID.ext with an id from xtream.json; M3U streams are the playlist's own lines.
    static boolean known(String path, Map<String, Object> x) throws IOException {
        String[] p = path.split("/");
        if (p.length == 5 && p[2].equals(x.get("username")) && p[3].equals(x.get("password"))) {
            String id = p[4].split("\\.")[0];
            Stream<Object> ids = switch (p[1]) {
                case "live" -> list(x, "live_streams").stream().map(s -> s.get("stream_id"));
                case "movie" -> list(x, "vod_streams").stream().map(s -> s.get("stream_id"));
                case "series" -> list(x, "series").stream().flatMap(s -> ((Map<String, List<Map>>) s.get("episodes")).values().stream())
                    .flatMap(List::stream).map(e -> e.get("id"));
                default -> Stream.empty();
            };
            if (ids.anyMatch(v -> String.valueOf(v).equals(id))) return true;
        }
        return read("playlist.m3u").lines().anyMatch(l -> l.trim().equals("{base}" + path));
    }

    // Programmes of each channel repeat in turn from a cycle start on the hour, covering 12 h before now to 36 h after.
    static String guide() throws IOException {
        var fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
        Instant from = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(12, ChronoUnit.HOURS), to = from.plus(49, ChronoUnit.HOURS);
        List<Map> channels = list((Map) new Json(read("guide.json")).value(), "channels");
        var s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"StubServer\">\n");
        for (Map c : channels)
            s.append("<channel id=\"").append(xml(c.get("id"))).append("\"><display-name>").append(xml(c.get("name"))).append("</display-name></channel>\n");
        for (Map c : channels) {
            List<List> programmes = (List) c.get("programmes");
            long cycle = programmes.stream().mapToLong(p -> ((Number) p.get(1)).longValue()).sum() * 60;
            Instant t = Instant.ofEpochSecond(Math.floorDiv(from.getEpochSecond(), cycle) * cycle);
            for (int i = 0; t.isBefore(to); i++) {
                List p = programmes.get(i % programmes.size());
                Instant end = t.plus(((Number) p.get(1)).longValue(), ChronoUnit.MINUTES);
                s.append("<programme start=\"").append(fmt.format(t)).append("\" stop=\"").append(fmt.format(end))
                    .append("\" channel=\"").append(xml(c.get("id"))).append("\"><title>").append(xml(p.get(0))).append("</title>");
                if (p.size() > 2) s.append("<desc>").append(xml(p.get(2))).append("</desc>");
                s.append("</programme>\n");
                t = end;
            }
        }
        return s.append("</tv>\n").toString();
    }

    // A live HLS media playlist: the last three segments of a clock-driven sequence, named NAME/SEQ.mp3 beside it.
    static String hls(String path) {
        long seq = System.currentTimeMillis() / SEGMENT_MS;
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
        var s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + (seq - 2) + "\n");
        for (long i = seq - 2; i <= seq; i++) s.append("#EXTINF:2.016,\n").append(name).append('/').append(i).append(".mp3\n");
        return s.toString();
    }

    // Silent MPEG-1 Layer III, 32 kbit/s, 32 kHz mono: 56 frames of 144 bytes (header, then zero side info and data).
    static byte[] mp3() {
        byte[] b = new byte[56 * 144];
        for (int f = 0; f < b.length; f += 144) { b[f] = (byte) 0xFF; b[f + 1] = (byte) 0xFB; b[f + 2] = 0x18; b[f + 3] = (byte) 0xC0; }
        return b;
    }

    // Two seconds of silent 16-bit mono PCM at 8 kHz.
    static byte[] wav() {
        int n = 32000;
        var b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    // A 1x1 logo whose colour comes from its path.
    static byte[] png(String path) throws IOException {
        var img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, path.hashCode() & 0xFFFFFF);
        var out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String read(String name) throws IOException { return Files.readString(data.resolve(name)); }

    static List<Map> list(Map m, String key) { return (List<Map>) m.get(key); }

    static Map withoutEpisodes(Map series) {
        Map copy = new LinkedHashMap(series);
        copy.remove("episodes");
        return copy;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String xml(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List<?> l) return l.stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
        var b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    // Just enough JSON for the data files: objects, arrays, strings, numbers, true/false/null.
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '{') {
                        String k = (String) value();
                        ws();
                        i++;
                        m.put(k, value());
                    } else l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') {
                var b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
                    if (c != '\\') continue;
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            return switch (t) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
            };
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
