/*
 * Stand-in for the podcast and SHOUTcast servers the app's tracks point at. It runs on this
 * machine (127.0.0.1) only and serves what it makes itself:
 *
 *   /audio/tone1.wav, /audio/tone2.wav  short WAV tones
 *   /podcast.rss                        an RSS feed with those tones as items (enclosure url, type, length)
 *   /live                               a live stream: tones sent for as long as the client stays connected
 *   /7.html                             the SHOUTcast v1 status line of /live, from the server's own state:
 *                                       current,status,peak,max,unique,bitrate,song
 *
 * Start: java stubs/MediaServer.java [port [maxListeners]]   (defaults 8765 and 32)
 * Tests start it in-process with new MediaServer(0, max) and read the port with port().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MediaServer {

    /** The tones: titles (with commas, as song titles often have) and frequencies in Hz. */
    public static final String[] TITLES = { "Tone one, A4 440 Hz", "Tone two, E5 660 Hz" };
    private static final int[] HERTZ = { 440, 660 };

    /** 8000 samples a second, 8-bit mono: 64 kbps. */
    private static final int RATE = 8000;
    private static final int BITRATE = RATE * 8 / 1000;
    /** Each song of the live stream lasts this long. */
    private static final long SONG_MILLIS = 10000;

    private final HttpServer server;
    private final int maxListeners;
    /** Connected listeners by address; their sum is the current count, their number the unique count. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peak;

    public MediaServer(int port, int maxListeners) throws IOException {
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Each live listener keeps a thread busy for as long as it stays.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MediaServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", e -> send(e, 404, "text/plain", bytes("not found")));
        server.createContext("/audio/", this::audio);
        server.createContext("/podcast.rss", e -> send(e, 200, "application/rss+xml; charset=utf-8", bytes(feed())));
        server.createContext("/live", this::live);
        server.createContext("/7.html", e -> send(e, 200, "text/html; charset=utf-8", bytes(
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine() + "</body></html>")));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** current,status,peak,max,unique,bitrate,song. The source is always on, so status is 1. */
    synchronized String statusLine() {
        int current = 0;
        for (int n : listeners.values()) {
            current += n;
        }
        return current + ",1," + peak + "," + maxListeners + "," + listeners.size() + "," + BITRATE + "," + TITLES[song()];
    }

    /** The song the live stream is sending now; the songs take turns. */
    private static int song() {
        return (int) (System.currentTimeMillis() / SONG_MILLIS % TITLES.length);
    }

    private void audio(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath();
        for (int i = 0; i < TITLES.length; i++) {
            if (path.equals("/audio/tone" + (i + 1) + ".wav")) {
                send(e, 200, "audio/x-wav", wav(i));
                return;
            }
        }
        send(e, 404, "text/plain", bytes("not found"));
    }

    private String feed() {
        String base = "http://127.0.0.1:" + port();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < TITLES.length; i++) {
            items.append("<item><title>").append(TITLES[i]).append("</title><description>A two-second ")
                    .append(HERTZ[i]).append(" Hz tone.</description><enclosure url=\"").append(base)
                    .append("/audio/tone").append(i + 1).append(".wav\" type=\"audio/x-wav\" length=\"")
                    .append(wav(i).length).append("\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Tones</title><link>"
                + base + "/</link><description>Test tones</description>" + items + "</channel></rss>";
    }

    /** Sends a WAV header and then the current song's tone in quarter seconds, until the client goes. */
    private void live(HttpExchange e) throws IOException {
        String address = e.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            int current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            if (current >= maxListeners) {
                send(e, 503, "text/plain", bytes("server full"));
                return;
            }
            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, current + 1);
        }
        try {
            e.getResponseHeaders().add("Content-Type", "audio/x-wav");
            e.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
            // This stub answers with an ordinary HTTP 200 status and an 8-bit WAV stream. A
            // SHOUTcast v1 server instead answers with an ICY 200 OK status line and sends
            // compressed audio such as MP3.
            e.sendResponseHeaders(200, 0);
            OutputStream out = e.getResponseBody();
            out.write(header(-1));
            while (true) {
                out.write(tone(HERTZ[song()], RATE / 4));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                listeners.merge(address, -1, Integer::sum);
                listeners.remove(address, 0);
            }
            e.close();
        }
    }

    private static byte[] wav(int i) {
        byte[] samples = tone(HERTZ[i], RATE * 2);
        byte[] file = new byte[44 + samples.length];
        System.arraycopy(header(samples.length), 0, file, 0, 44);
        System.arraycopy(samples, 0, file, 44, samples.length);
        return file;
    }

    /** A 44-byte PCM WAV header for 8-bit mono samples; -1 means no known end (the live stream). */
    private static byte[] header(int dataLength) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        int32(h, 4, dataLength < 0 ? -1 : 36 + dataLength);
        put(h, 8, "WAVEfmt ");
        int32(h, 16, 16);
        h[20] = 1;               // PCM
        h[22] = 1;               // mono
        int32(h, 24, RATE);
        int32(h, 28, RATE);      // bytes per second
        h[32] = 1;               // block align
        h[34] = 8;               // bits per sample
        put(h, 36, "data");
        int32(h, 40, dataLength);
        return h;
    }

    private static byte[] tone(int hertz, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / RATE));
        }
        return b;
    }

    private static void put(byte[] b, int at, String ascii) {
        System.arraycopy(ascii.getBytes(StandardCharsets.US_ASCII), 0, b, at, ascii.length());
    }

    private static void int32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange e, int code, String type, byte[] body) throws IOException {
        e.getResponseHeaders().add("Content-Type", type);
        e.sendResponseHeaders(code, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int max = args.length > 1 ? Integer.parseInt(args[1]) : 32;
        MediaServer s = new MediaServer(port, max);
        System.out.println("MediaServer on http://127.0.0.1:" + s.port()
                + "/ (audio/tone1.wav, audio/tone2.wav, podcast.rss, live, 7.html); Ctrl-C stops it");
    }
}
