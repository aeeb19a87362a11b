/*
 * Stand-in for the stream server (a Shoutcast-like host), which can't be had here. It serves the
 * media dir's files, one live stream that loops through its audio files at the bitrate's pace,
 * and the stream's status page, computed from its own state:
 *   GET /files/<name>   the file
 *   GET /stream         the live stream; each connection counts as a listener while connected
 *   GET /stream/7.html  "<html><body>current,1,peak,max,unique,bitrate,song</body></html>"
 * Started by hand:  java stubs/StreamServer.java [port] [media dir]
 * (defaults 8765 and src/main/assets; -DmaxListeners=32 -DbitrateKbps=128), on 127.0.0.1 only.
 * From tests:  StreamServer server = StreamServer.start(0, dir); server.port(); server.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {

    public volatile int maxListeners = Integer.getInteger("maxListeners", 32);
    public volatile int bitrateKbps = Integer.getInteger("bitrateKbps", 128);

    private final File mediaDir;
    private final List<File> songs = new ArrayList<>();
    private final List<byte[]> songBytes = new ArrayList<>();
    private long totalBytes;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;
    private HttpServer server;
    private ExecutorService executor;

    private StreamServer(File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        File[] files = mediaDir.listFiles();
        if (files == null) {
            throw new IOException("No media dir " + mediaDir);
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.length() > 0 && contentType(file.getName()).startsWith("audio/")) {
                songs.add(file);
                songBytes.add(Files.readAllBytes(file.toPath()));
                totalBytes += songBytes.get(songBytes.size() - 1).length;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "src/main/assets"));
        System.out.println("Stream server on http://127.0.0.1:" + server.port() + "/ with " + server.songs);
    }

    public static StreamServer start(int port, File mediaDir) throws IOException {
        StreamServer stream = new StreamServer(mediaDir);
        stream.executor = Executors.newCachedThreadPool();
        stream.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stream.server.setExecutor(stream.executor);
        stream.server.createContext("/files/", stream::serveFile);
        stream.server.createContext("/stream", stream::serveStream);
        stream.server.start();
        return stream;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static String contentType(String name) {
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(mediaDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !mediaDir.equals(file.getParentFile())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stream/7.html")) {
            String page;
            synchronized (this) {
                // The second field is always 1 here, so the page reports the stream as up whenever
                // this server answers, even with no songs; a Shoutcast server sets that field from
                // whether a source is connected.
                page = "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + listeners.size() + ","
                        + bitrateKbps + "," + currentSong() + "</body></html>";
            }
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (!path.equals("/stream") || songs.isEmpty()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                current++;
                peak = Math.max(peak, current);
                listeners.merge(address, 1, Integer::sum);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", contentType(songs.get(0).getName()));
                exchange.sendResponseHeaders(200, 0);
                // A listener joins at the live point and gets the bytes the pace has reached since.
                long sent = position();
                while (true) {
                    Thread.sleep(100);
                    sent = write(out, sent, position());
                }
            } catch (IOException | InterruptedException e) {
                // The listener left or the server stopped.
            } finally {
                synchronized (this) {
                    current--;
                    listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
                }
                exchange.close();
            }
        }
    }

    /** Bytes of the endless loop through the songs, played since the start at the bitrate. */
    private long position() {
        return (System.currentTimeMillis() - startMillis) * bitrateKbps / 8;
    }

    /** The index of the song at a position of the loop, and the offset within it. */
    private int[] songAt(long position) {
        long offset = position % totalBytes;
        int index = 0;
        while (offset >= songBytes.get(index).length) {
            offset -= songBytes.get(index++).length;
        }
        return new int[]{index, (int) offset};
    }

    private String currentSong() {
        if (songs.isEmpty()) {
            return "";
        }
        String name = songs.get(songAt(position())[0]).getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private long write(OutputStream out, long from, long to) throws IOException {
        while (from < to) {
            int[] at = songAt(from);
            byte[] bytes = songBytes.get(at[0]);
            int count = (int) Math.min(to - from, bytes.length - at[1]);
            out.write(bytes, at[1], count);
            from += count;
        }
        out.flush();
        return from;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
