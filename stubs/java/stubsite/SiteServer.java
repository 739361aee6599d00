/*
 * Stand-in for the video sites that the app reads: the video site's search result and watch pages
 * and its thumbnails (youtube.com, i.ytimg.com), the media files (media.videosite.test), the vimeo
 * player config and pages, the format lookup page (topvideodownloader.com) and the home pages of
 * dailymotion, instagram and vimeo. For tests and runs only, never part of the app.
 *
 * One JDK HTTP server builds every answer from a small catalogue file (stubs/catalogue.tsv).
 * Requests arrive as /HOST/PATH?QUERY (see stubsite.Routing), HOST with "www." or "m." stripped.
 */
package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves the stand-in sites from a catalogue. Start with {@link #start(File, int)}; stop with
 * {@link #stop()}.
 */
public final class SiteServer {
    /** Results per search page. */
    public static final int PAGE_SIZE = 6;
    /** Host of the media files; each stream is https://MEDIA_HOST/ID/LABEL.SUFFIX. */
    public static final String MEDIA_HOST = "media.videosite.test";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Video> aliases = new LinkedHashMap<>();
    private final Map<String, Media> media = new LinkedHashMap<>();
    private final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();

    /** One catalogue row. */
    static final class Video {
        String id;
        String title;
        String description;
        int seconds;
        int ageLimit;
        long views;
        final List<Media> streams = new ArrayList<>();
    }

    /** One stream of a video. kind is "video", "video-only" or "audio". */
    static final class Media {
        Video video;
        String format;
        String kind;
        String label;
        long size;

        String suffix() {
            switch (format) {
                case "MPEG_4": return "mp4";
                case "M4A": return "m4a";
                case "WEBM":
                case "WEBMA": return "webm";
                case "MP3": return "mp3";
                case "OPUS": return "opus";
                default: throw new IllegalArgumentException("unknown format " + format);
            }
        }

        String path() {
            return "/" + video.id + "/" + label + "." + suffix();
        }

        String url() {
            return "https://" + MEDIA_HOST + path();
        }
    }

    private SiteServer(File catalogue, int port) throws IOException {
        readCatalogue(catalogue);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubsite");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reads the catalogue and starts serving on 127.0.0.1; port 0 takes any free port. */
    public static SiteServer start(File catalogue, int port) throws IOException {
        return new SiteServer(catalogue, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: catalogue path, port (0 or absent = any free port). Runs until killed. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File catalogue = new File(args.length > 0 ? args[0] : "stubs/catalogue.tsv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        SiteServer site = start(catalogue, port);
        System.out.println("stub sites on http://127.0.0.1:" + site.getPort() + "/HOST/PATH");
    }

    // ---- catalogue ----

    private void readCatalogue(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] col = line.split("\t");
            if (col.length != 8) throw new IOException("catalogue row needs 8 columns: " + line);
            Video v = new Video();
            v.id = col[0];
            v.title = col[1];
            v.description = col[2];
            v.seconds = Integer.parseInt(col[3]);
            v.ageLimit = Integer.parseInt(col[4]);
            v.views = Long.parseLong(col[5]);
            if (videos.put(v.id, v) != null) throw new IOException("duplicate id " + v.id);
            if (!col[6].equals("-")) {
                for (String alias : col[6].split(",")) aliases.put(alias.trim(), v);
            }
            for (String s : col[7].trim().split(" +")) {
                String[] p = s.split("/");
                if (p.length != 4) throw new IOException("bad stream " + s);
                Media m = new Media();
                m.video = v;
                m.format = p[0];
                m.kind = p[1];
                m.label = p[2];
                m.size = Long.parseLong(p[3]);
                if (!Arrays.asList("video", "video-only", "audio").contains(m.kind)) {
                    throw new IOException("bad stream kind " + s);
                }
                if (media.put(m.path(), m) != null) throw new IOException("duplicate media " + m.path());
                v.streams.add(m);
            }
        }
    }

    private Video find(String id) {
        Video v = videos.get(id);
        return v != null ? v : aliases.get(id);
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            int slash = path.indexOf('/', 1);
            String host = (slash < 0 ? path.substring(1) : path.substring(1, slash)).toLowerCase(Locale.ROOT);
            String rest = slash < 0 ? "/" : path.substring(slash);
            if (host.startsWith("www.")) host = host.substring(4);
            else if (host.startsWith("m.")) host = host.substring(2);
            route(ex, host, rest, rawQuery == null ? "" : rawQuery);
        } catch (RuntimeException e) {
            // Any RuntimeException while routing becomes a 500 whose plain-text body is the
            // exception text. A real site never shows that body.
            send(ex, 500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, String query) throws IOException {
        String[] seg = path.substring(1).split("/");
        switch (host) {
            case "youtube.com":
                if (path.equals("/results")) {
                    html(ex, 200, searchPage(param(query, "search_query"), param(query, "page")));
                    return;
                }
                if (path.equals("/watch")) {
                    Video v = videos.get(param(query, "v"));
                    if (v != null) html(ex, 200, watchPage(v));
                    else notFound(ex);
                    return;
                }
                break;
            case "i.ytimg.com":
                if (seg.length == 3 && seg[0].equals("vi") && seg[2].endsWith(".jpg") && videos.containsKey(seg[1])) {
                    send(ex, 200, "image/jpeg", thumbnail(seg[1]));
                    return;
                }
                break;
            case MEDIA_HOST:
                Media m = media.get(path);
                if (m != null) {
                    sendMedia(ex, m);
                    return;
                }
                break;
            case "player.vimeo.com":
                if (seg.length == 3 && seg[0].equals("video") && seg[2].equals("config") && find(seg[1]) != null) {
                    send(ex, 200, "application/json", vimeoConfig(find(seg[1])).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                break;
            case "vimeo.com":
                // /search gives the same fixed page as the home page and lists no videos, unlike
                // Vimeo's search, which shows matching results.
                if (path.equals("/") || path.equals("/search")) {
                    html(ex, 200, simplePage("Vimeo", "Search videos on Vimeo"));
                    return;
                }
                if (seg.length == 1 && find(seg[0]) != null) {
                    Video v = find(seg[0]);
                    html(ex, 200, simplePage(v.title + " on Vimeo", v.description));
                    return;
                }
                break;
            case "dailymotion.com":
                if (path.equals("/")) {
                    html(ex, 200, simplePage("Dailymotion", "Home"));
                    return;
                }
                if (seg.length == 2 && seg[0].equals("video") && find(seg[1]) != null) {
                    Video v = find(seg[1]);
                    html(ex, 200, simplePage(v.title + " - Dailymotion", v.description));
                    return;
                }
                break;
            case "instagram.com":
                // Every path on this host gets the same home page with status 200, unlike the real
                // site, which serves a page for each path.
                html(ex, 200, simplePage("Instagram", "Home"));
                return;
            case "topvideodownloader.com":
                if (path.equals("/")) {
                    html(ex, 200, formatsPage(query));
                    return;
                }
                break;
            default:
                break;
        }
        notFound(ex);
    }

    // ---- pages ----

    private String searchPage(String query, String pageParam) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(pageParam));
        } catch (NumberFormatException e) {
            // no or bad page parameter: first page
        }
        List<Video> matches = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        // A match needs every lowercased query word to appear inside the title. A blank query
        // yields no results. Unlike YouTube's search, descriptions and other fields are never
        // searched.
        if (!query.trim().isEmpty()) {
            for (Video v : videos.values()) {
                String title = v.title.toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) all &= title.contains(w);
                if (all) matches.add(v);
            }
        }
        int from = Math.min(matches.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(matches.size(), from + PAGE_SIZE);
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(query)).append(" - YouTube</title></head><body>\n");
        b.append("<ol id=\"results\">\n");
        for (Video v : matches.subList(from, to)) {
            b.append("<li class=\"video-entry\" data-age-limit=\"")
                    .append(v.ageLimit).append("\">\n")
                    .append("  <a class=\"video-link\" href=\"").append(watchUrl(v)).append("\">")
                    .append("<img class=\"video-thumb\" src=\"").append(thumbnailUrl(v)).append("\" alt=\"\"></a>\n")
                    .append("  <h3 class=\"video-title\"><a href=\"").append(watchUrl(v)).append("\">")
                    .append(esc(v.title)).append("</a></h3>\n")
                    .append("  <span class=\"video-time\">").append(clock(v.seconds)).append("</span>\n")
                    .append("  <span class=\"video-views\">").append(v.views).append(" views</span>\n")
                    .append("  <div class=\"video-description\">").append(esc(v.description)).append("</div>\n")
                    .append("</li>\n");
        }
        b.append("</ol>\n");
        b.append("</body></html>\n");
        return b.toString();
    }

    private String watchPage(Video v) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(v.title))
                .append(" - YouTube</title>\n");
        if (v.ageLimit > 0) {
            b.append("<meta property=\"og:restrictions:age\" content=\"").append(v.ageLimit).append("+\">\n");
        }
        b.append("</head><body>\n<div id=\"watch7-content\">\n")
                .append("  <link itemprop=\"url\" href=\"").append(watchUrl(v)).append("\">\n")
                .append("  <meta itemprop=\"duration\" content=\"").append(isoDuration(v.seconds)).append("\">\n")
                .append("  <link itemprop=\"thumbnailUrl\" href=\"").append(thumbnailUrl(v)).append("\">\n")
                .append("</div>\n")
                .append("<h1 id=\"eow-title\" title=\"").append(esc(v.title)).append("\">").append(esc(v.title))
                .append("</h1>\n")
                .append("<div id=\"watch-description-text\"><p>").append(esc(v.description)).append("</p></div>\n");
        // Stream data: one row per stream; the app's StreamInfo reads the data-* attributes.
        b.append("<table id=\"stream-data\"><tbody>\n");
        for (Media m : v.streams) {
            b.append("<tr class=\"stream\" data-format=\"").append(m.format).append("\" data-kind=\"").append(m.kind)
                    .append("\" data-label=\"").append(m.label).append("\" data-url=\"").append(m.url())
                    .append("\"><td>").append(m.format).append(' ').append(m.kind).append(' ').append(m.label)
                    .append("</td></tr>\n");
        }
        b.append("</tbody></table>\n</body></html>\n");
        return b.toString();
    }

    /** JSON read by the vimeo extractor: the progressive MPEG_4 files. */
    private String vimeoConfig(Video v) {
        StringBuilder b = new StringBuilder();
        // Only the progressive list is written, holding MPEG_4 streams of kind video. Vimeo's own
        // player config also carries other delivery entries beside progressive.
        b.append("{\"request\":{\"files\":{\"progressive\":[");
        boolean first = true;
        for (Media m : v.streams) {
            if (!m.format.equals("MPEG_4") || !m.kind.equals("video")) continue;
            if (!first) b.append(',');
            first = false;
            b.append("{\"quality\":\"").append(json(m.label)).append("\",\"url\":\"").append(json(m.url()))
                    .append("\"}");
        }
        b.append("]}}}");
        return b.toString();
    }

    /**
     * The format lookup page. Its "url" parameter is the page address, URL-encoded; the video id
     * is the last path segment of that address.
     */
    private String formatsPage(String query) {
        String pageUrl = param(query, "url");
        int cut = pageUrl.indexOf('?');
        if (cut >= 0) pageUrl = pageUrl.substring(0, cut);
        cut = pageUrl.indexOf('#');
        if (cut >= 0) pageUrl = pageUrl.substring(0, cut);
        while (pageUrl.endsWith("/")) pageUrl = pageUrl.substring(0, pageUrl.length() - 1);
        String id = pageUrl.substring(pageUrl.lastIndexOf('/') + 1);
        Video v = find(id);
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Formats</title></head><body>\n")
                .append("<h1>").append(v == null ? "No video found" : esc(v.title)).append("</h1>\n")
                .append("<table class=\"formats-table\"><thead><tr><th>Format</th><th>Size</th><th>Link</th></tr>")
                .append("</thead><tbody>\n");
        if (v != null) {
            for (Media m : v.streams) {
                if (!m.format.equals("MPEG_4") || !m.kind.equals("video")) continue;
                String shortName = m.label.substring(0, m.label.length() - 1);
                b.append("<tr><td>").append(m.label).append("</td><td id=\"format-id-size-").append(shortName)
                        .append("\">").append(humanSize(m.size)).append("</td><td><a href=\"").append(m.url())
                        .append("\">Download</a></td></tr>\n");
            }
        }
        b.append("</tbody></table>\n</body></html>\n");
        return b.toString();
    }

    private static String simplePage(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>\n";
    }

    // ---- bytes ----

    /** A small generated JPEG per video, its colours taken from the id. */
    private byte[] thumbnail(String id) {
        return thumbnails.computeIfAbsent(id, key -> {
            int h = key.hashCode();
            BufferedImage img = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(h & 0xffffff));
            g.fillRect(0, 0, 480, 360);
            g.setColor(new Color((h >>> 8) ^ 0x808080));
            g.fillRect(120, 90, 240, 180);
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[] {210, 210, 290}, new int[] {140, 220, 180}, 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** size deterministic bytes (a pattern seeded by the path); HEAD gets only the length. */
    private void sendMedia(HttpExchange ex, Media m) throws IOException {
        String type = m.kind.equals("audio") ? "audio/" + m.suffix() : "video/" + m.suffix();
        ex.getResponseHeaders().set("Content-Type", type);
        // Range headers are ignored. Every GET receives status 200 and the whole body, unlike
        // media servers that answer a Range request with 206 partial content.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(m.size));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] body = new byte[(int) m.size];
        int seed = m.path().hashCode();
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (seed + i * 131 + (i >>> 8));
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void html(HttpExchange ex, int code, String page) throws IOException {
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, simplePage("Not Found", ex.getRequestURI().toString()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- text helpers ----

    private static String watchUrl(Video v) {
        return "https://www.youtube.com/watch?v=" + v.id;
    }

    private static String thumbnailUrl(Video v) {
        return "https://i.ytimg.com/vi/" + v.id + "/hqdefault.jpg";
    }

    /** Minutes and seconds only, minutes past 59 included: 4508 s gives PT75M8S. */
    static String isoDuration(int seconds) {
        return "PT" + (seconds / 60) + "M" + (seconds % 60) + "S";
    }

    /** 270 s gives 4:30, 4508 s gives 1:15:08. */
    static String clock(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** The decoded value of one parameter of a raw query, "" when absent. */
    private static String param(String rawQuery, String name) {
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                try {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
