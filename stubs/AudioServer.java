/*
 * Stand-in for the remote audio host and a SHOUTcast v1 server, which the app's track arrays name
 * and which can't be had here. Run: java stubs/AudioServer.java 8765
 *   /audio/NAME.mp3  audio/mpeg: silent MPEG-1 Layer III frames made here
 *   /list.m3u        an M3U list of /audio/ tracks on this port
 *   /live            an audio/mpeg live stream, paced in real time for a minute
 *   /7.html          the SHOUTcast v1 status line, from the live listeners counted here
 *   anything else    404 text/html
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioServer {
    /** 32 kbit/s, 32 kHz, mono, no CRC: 144 bytes and 36 ms a frame; the zero side info is silence. */
    static final byte[] FRAME = new byte[144];
    static final int FRAME_MS = 36;
    static final int MAX_LISTENERS = 32;
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Map<String, Integer> hosts = new ConcurrentHashMap<>(); // live listeners per address
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x18; FRAME[3] = (byte) 0xC0;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AudioServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // /live holds its thread
        server.start();
        System.out.println("AudioServer on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try (ex) {
            if (path.matches("/audio/[^/]+\\.mp3")) {
                byte[] body = new byte[FRAME.length * 100];
                for (int i = 0; i < body.length; i += FRAME.length) System.arraycopy(FRAME, 0, body, i, FRAME.length);
                send(ex, 200, "audio/mpeg", body);
            } else if (path.equals("/list.m3u")) {
                String base = "http://localhost:" + port + "/audio/";
                send(ex, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Stand-in Track One\n" + base + "track1.mp3\n"
                        + "#EXTINF:-1,Stand-in Track Two\n" + base + "track2.mp3\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                String line = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + hosts.size()
                        + ",32,Stand-in Radio, Test Tone";
                send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void live(HttpExchange ex) throws IOException {
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        String host = ex.getRemoteAddress().getAddress().getHostAddress();
        hosts.merge(host, 1, Integer::sum);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (int i = 0; i < 60000 / FRAME_MS; i++) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (InterruptedException | IOException e) {
            // The listener hung up.
        } finally {
            listeners.decrementAndGet();
            hosts.computeIfPresent(host, (h, n) -> n == 1 ? null : n - 1);
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
