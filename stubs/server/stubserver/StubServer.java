/*
 * Stand-in for the app's backend and for the YouTube Data API, which can't be reached from here.
 * It answers from data.json beside it: the lyrics API, the link API with the mp3 it links to, and
 * the videos and channels lists that YouTubeEndpoint asks for.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    /** MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104 bytes a frame, 1152 samples a frame. */
    private static final byte[] MP3_HEADER = {(byte) 0xFF, (byte) 0xFB, 0x10, (byte) 0xC0};
    private static final int MP3_FRAME = 104;

    private final JSONObject data;
    private final HttpServer server;

    public StubServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to point Utils.backendUrl and YouTubeEndpoint.rootUrl at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/music/lyrics/")) {
                send(exchange, 200, lyrics(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/link/")) {
                JSONObject video = video(query.get("video_id"));
                if (video == null) {
                    send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, new JSONObject().put("title", video.getString("title"))
                            .put("link", url() + "/media/" + video.getString("id") + ".mp3")
                            .toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/media/") && path.endsWith(".mp3")) {
                JSONObject video = video(path.substring(7, path.length() - 4));
                if (video == null) send(exchange, 404, new byte[0]);
                else send(exchange, 200, silentMp3(video.getInt("seconds")));
            } else if (path.equals("/youtube/v3/videos")) {
                // The part and key query parameters are ignored here, unlike the YouTube Data API,
                // which requires part and an API key; every item gets its snippet and statistics
                // blocks whatever parts are asked for.
                send(exchange, 200, videosList(query.get("id")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/youtube/v3/channels")) {
                send(exchange, 200, channelsList(query.get("id")).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * By video id: its timed subtitles. By title: the song whose track the title holds, preferring
     * one whose artist line holds ft. Else "[]", the short answer for nothing found.
     */
    private String lyrics(Map<String, String> query) throws Exception {
        String id = query.get("youtube");
        if (id != null) {
            JSONObject video = video(id);
            if (video == null || !video.has("lines")) return "[]";
            JSONArray lines = video.getJSONArray("lines");
            JSONArray subtitles = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                long start = lines.getJSONArray(i).getLong(0) * 1000;
                long end = i + 1 < lines.length() ? lines.getJSONArray(i + 1).getLong(0) * 1000
                        : video.getLong("seconds") * 1000;
                subtitles.put(new JSONObject().put("tStartMs", start).put("dDurationMs", end - start)
                        .put("segs", new JSONArray().put(new JSONObject().put("utf8",
                                lines.getJSONArray(i).getString(1)))));
            }
            return subtitles.toString();
        }
        String title = String.valueOf(query.get("q")).toLowerCase();
        String ft = String.valueOf(query.get("ft")).trim().toLowerCase();
        JSONObject found = null;
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (!video.has("track") || !title.contains(video.getString("track").toLowerCase())) continue;
            if (found == null || (!ft.isEmpty() && video.getString("title").toLowerCase().contains(ft))) {
                found = video;
            }
        }
        if (found == null) return "[]";
        JSONArray lines = found.getJSONArray("lines");
        JSONArray timed = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            long second = lines.getJSONArray(i).getLong(0);
            timed.put(new JSONObject().put("text", lines.getJSONArray(i).getString(1))
                    .put("time", new JSONObject().put("seconds", second % 60).put("minutes", second / 60)));
        }
        return new JSONObject().put("choosen", new JSONObject()
                .put("track", found.getString("track"))
                .put("content_title", found.getString("artist"))
                .put("track_length", found.getLong("seconds"))
                .put("content_1", found.getString("description"))
                .put("content_3", timed)
                .put("content_img", thumbnail(found.getString("id")))).toString();
    }

    private String videosList(String ids) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : String.valueOf(ids).split(",")) {
            JSONObject video = video(id);
            if (video == null) continue;
            // Thumbnails hold only a medium url, while the YouTube Data API videos list also gives
            // default and high sizes, and the snippet here carries just five fields of the many
            // the real API returns.
            items.put(new JSONObject().put("id", id)
                    .put("snippet", new JSONObject()
                            .put("title", video.getString("title"))
                            .put("channelId", video.getString("channelId"))
                            .put("description", video.getString("description"))
                            .put("publishedAt", video.getString("publishedAt"))
                            .put("thumbnails", new JSONObject().put("medium",
                                    new JSONObject().put("url", thumbnail(id)))))
                    .put("statistics", video.isNull("viewCount") ? new JSONObject()
                            : new JSONObject().put("viewCount", video.getString("viewCount"))));
        }
        return new JSONObject().put("items", items).toString();
    }

    private String channelsList(String ids) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (String id : String.valueOf(ids).split(",")) {
            for (int i = 0; i < channels.length(); i++) {
                if (channels.getJSONObject(i).getString("id").equals(id)) {
                    // Each channel gets only its id and snippet title, whereas the YouTube Data
                    // API channels list fills the snippet with a description, thumbnails and more.
                    items.put(new JSONObject().put("id", id).put("snippet",
                            new JSONObject().put("title", channels.getJSONObject(i).getString("title"))));
                }
            }
        }
        return new JSONObject().put("items", items).toString();
    }

    private JSONObject video(String id) throws Exception {
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(id)) return videos.getJSONObject(i);
        }
        return null;
    }

    private static String thumbnail(String id) {
        return "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
    }

    /** Silent frames for the given length: each frame holds 1152 samples at 44100 a second. */
    private static byte[] silentMp3(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[MP3_FRAME];
        System.arraycopy(MP3_HEADER, 0, frame, 0, MP3_HEADER.length);
        for (long i = 0; i < seconds * 44100L / 1152; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                exchange.getRequestURI().getPath().endsWith(".mp3") ? "audio/mpeg" : "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + server.url());
    }
}
