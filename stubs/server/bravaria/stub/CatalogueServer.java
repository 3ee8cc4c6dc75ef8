/*
 * Stand-in for the servers the app talks to and that cannot be reached here: the music catalogue's
 * search host, its download host, and the registry that results are published to. It serves the
 * tracks of stubs/catalogue.tsv on 127.0.0.1, makes a silent MP3 of each track's length, and keeps
 * what is posted to the registry. Run on its own from the project folder with
 * `java stubs/server/bravaria/stub/CatalogueServer.java [port]`.
 */
package bravaria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the catalogue once at construction, skipping its first line as a header, then answers
 * three loopback paths until stop is called. Search and download read the stored rows: the id is
 * the first column and the length in seconds is the ninth. Each post is added to a per-name list,
 * and entries returns that same live list, so a caller holding it also sees later posts.
 */
public class CatalogueServer {

    private static final String[] FIELDS = {"id", "name", "artist_name", "album_name", "album_id", "artist_id", "license_cc", "license_ccurl"};
    private static final int FRAME_SIZE = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding
    private static final double FRAMES_PER_SECOND = 44100 / 1152.0;

    private final List<String[]> tracks = new ArrayList<>();
    private final Map<String, List<String>> entries = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        CatalogueServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Listening on " + server.url());
    }

    public static CatalogueServer start(int port) throws IOException {
        return new CatalogueServer(port);
    }

    private CatalogueServer(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs", "catalogue.tsv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            tracks.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/solr/jamcom", this::search);
        server.createContext("/download/track/", this::download);
        server.createContext("/register/entries/", this::register);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's settings at this server. */
    public void pointAppHere() {
        System.setProperty("bravaria.search.url", url() + "/solr/jamcom?q={query}&start=0&fq=license_cc:(-nc)");
        System.setProperty("bravaria.download.url", url() + "/download/track/{id}/mp32");
        System.setProperty("bravaria.registry.url", url());
    }

    /** The bodies posted to the registry's entry of that name, oldest first. */
    public List<String> entries(String name) {
        return entries.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        String fq = params.getOrDefault("fq", "");
        String excluded = fq.startsWith("license_cc:(-") && fq.endsWith(")") ? fq.substring(13, fq.length() - 1) : null;
        int start = Integer.parseInt(params.getOrDefault("start", "0"));

        List<String[]> found = new ArrayList<>();
        for (String[] track : tracks) {
            // Unlike Solr, which matches analysed terms, this requires every query word as a plain
            // substring of the name, artist or album, and it always pages ten results at a time
            // whatever rows value is asked for.
            String text = (track[1] + "\n" + track[2] + "\n" + track[3]).toLowerCase(Locale.ROOT);
            boolean matches = excluded == null || !track[6].contains(excluded);
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                found.add(track);
            }
        }
        StringBuilder docs = new StringBuilder();
        for (String[] track : found.subList(Math.min(start, found.size()), Math.min(start + 10, found.size()))) {
            docs.append(docs.length() == 0 ? "{" : ",{");
            for (int i = 0; i < FIELDS.length; i++) {
                docs.append(i == 0 ? "" : ",").append(quote(FIELDS[i])).append(':').append(quote(track[i]));
            }
            docs.append('}');
        }
        String body = "{\"response\":{\"numFound\":" + found.size() + ",\"start\":" + start + ",\"docs\":[" + docs + "]}}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // /download/track/{id}/mp32
        if (parts.length == 5 && parts[4].equals("mp32")) {
            for (String[] track : tracks) {
                if (track[0].equals(parts[3])) {
                    send(exchange, 200, "audio/mpeg", silentMp3(Integer.parseInt(track[8])));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void register(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/register/entries/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        entries(name).add(body);
        System.out.println("Registry entry " + name + ": " + body);
        send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Frames of silence: each a frame header followed by zeroed side information and data. */
    private static byte[] silentMp3(int seconds) {
        // Serves silence of the track's length instead of real audio: 3 seconds gives ceil(3 ×
        // 38.28) = 115 frames of 417 bytes, 47,955 bytes in all.
        int frames = (int) Math.ceil(seconds * FRAMES_PER_SECOND);
        byte[] mp3 = new byte[frames * FRAME_SIZE];
        for (int frame = 0; frame < frames; frame++) {
            int offset = frame * FRAME_SIZE;
            mp3[offset] = (byte) 0xFF;
            mp3[offset + 1] = (byte) 0xFB;
            mp3[offset + 2] = (byte) 0x90;
            mp3[offset + 3] = (byte) 0x44;
        }
        return mp3;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
