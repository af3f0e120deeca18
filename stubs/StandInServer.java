/*
 * Stand-in for the outside servers the app talks to (not part of the app): the podcast host,
 * which serves audio files and an RSS 2.0 feed of them. Run: java stubs/StandInServer.java [port]
 * (default 8765). Tests call StandInServer.start(port) / stop().
 * Audio files come from stubs/media/ (or the folder in -Dstandin.media); /feed.xml lists them,
 * with title and artist read from their ID3v2 tags.
 * More endpoints (live stream, status page) are added in start() with server.createContext.
 * The radio station: /live broadcasts the media files' audio in a loop, paced at their bitrate, the
 * same position to every listener; /7.html is its SHOUTcast-style status page, "current listeners,
 * stream status,peak,max,unique listeners,bitrate,song title", computed from the open /live clients.
 */
package com.garlabex.alrimapourmonex;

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
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
    private static HttpServer server;
    static final int MAX_LISTENERS = 32;
    private static final List<HttpExchange> listeners = new ArrayList<>();
    private static int peakListeners;
    private static long onAirSince;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StandInServer on http://localhost:" + server.getAddress().getPort() + "/ media " + mediaDir().getAbsolutePath());
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/media/", StandInServer::media);
        server.createContext("/feed.xml", StandInServer::feed);
        server.createContext("/live", StandInServer::live);
        server.createContext("/7.html", StandInServer::status);
        // a thread per exchange, since a live listener holds its exchange open
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        onAirSince = System.currentTimeMillis();
        peakListeners = 0;
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static File mediaDir() {
        File dir = new File(System.getProperty("standin.media", "stubs/media"));
        return dir.isDirectory() ? dir : new File("../stubs/media");
    }

    static File[] mediaFiles() {
        File[] files = mediaDir().listFiles((d, name) -> name.endsWith(".mp3"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    static void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        File file = new File(mediaDir(), name);
        if (name.contains("/") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
    }

    static void feed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + server.getAddress().getPort();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in podcast</title><link>http://" + host + "/</link><description>Files served by the stand-in host</description>\n");
        for (File f : mediaFiles()) {
            String[] tags = id3Tags(f);
            xml.append("<item><title>").append(esc(tags[0] != null ? tags[0] : f.getName())).append("</title><description>")
                    .append(esc(tags[1] != null ? tags[1] : "")).append("</description><enclosure url=\"http://").append(host)
                    .append("/media/").append(esc(f.getName())).append("\" length=\"").append(f.length())
                    .append("\" type=\"audio/mpeg\"/></item>\n");
        }
        xml.append("</channel></rss>\n");
        send(ex, 200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Title (TIT2) and artist (TPE1) of an ID3v2.3/2.4 tag, null where absent. */
    static String[] id3Tags(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        String[] tags = new String[2];
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return tags;
        int end = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        for (int p = 10; p + 10 <= end && b[p] != 0; ) {
            String id = new String(b, p, 4, StandardCharsets.ISO_8859_1);
            int size = (b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff);
            if (b[3] == 4) size = (b[p + 4] & 0x7f) << 21 | (b[p + 5] & 0x7f) << 14 | (b[p + 6] & 0x7f) << 7 | (b[p + 7] & 0x7f);
            int slot = "TIT2".equals(id) ? 0 : "TPE1".equals(id) ? 1 : -1;
            if (slot >= 0 && size > 1) {
                tags[slot] = new String(b, p + 11, size - 1, b[p + 10] == 0 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8).trim();
            }
            p += 10 + size;
        }
        return tags;
    }

    /** The broadcast: each media file's audio, without its tag. */
    static byte[][] broadcast() throws IOException {
        File[] files = mediaFiles();
        byte[][] parts = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            byte[] b = Files.readAllBytes(files[i].toPath());
            int start = b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                    ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) : 0;
            parts[i] = Arrays.copyOfRange(b, Math.min(start, b.length), b.length);
        }
        return parts;
    }

    /** kbps of the broadcast's first frame if it is MPEG-1 Layer III, else 128. */
    static int bitrate(byte[][] parts) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        byte[] b = parts.length > 0 ? parts[0] : new byte[0];
        int i = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xfe) == 0xfa ? (b[2] & 0xf0) >> 4 : 0;
        return i > 0 && i < 15 ? kbps[i] : 128;
    }

    /** Bytes broadcast since the server went on air. */
    static long position(byte[][] parts) {
        return (System.currentTimeMillis() - onAirSince) * bitrate(parts) / 8;
    }

    /** {part, offset} of a broadcast position; the broadcast loops. */
    static int[] locate(byte[][] parts, long pos) {
        long total = 0;
        for (byte[] p : parts) total += p.length;
        pos %= total;
        int i = 0;
        while (pos >= parts[i].length) pos -= parts[i++].length;
        return new int[] {i, (int) pos};
    }

    static boolean onAir(byte[][] parts) {
        for (byte[] p : parts) if (p.length > 0) return true;
        return false;
    }

    static void live(HttpExchange ex) throws IOException {
        byte[][] parts = broadcast();
        synchronized (listeners) {
            if (!onAir(parts) || listeners.size() >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "off air or full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(ex);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        // No icy-metaint header is sent and an Icy-MetaData request header is ignored, so
        // listeners get plain audio with no song titles inside the stream, unlike a SHOUTcast
        // server, which mixes metadata blocks into the audio when the client asks for them.
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Stand-in radio");
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate(parts)));
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            for (long sent = position(parts); ; Thread.sleep(100)) {
                for (long now = position(parts); sent < now; ) {
                    int[] at = locate(parts, sent);
                    int n = (int) Math.min(now - sent, parts[at[0]].length - at[1]);
                    out.write(parts[at[0]], at[1], n);
                    sent += n;
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stopped
        } finally {
            synchronized (listeners) {
                listeners.remove(ex);
            }
        }
    }

    static void status(HttpExchange ex) throws IOException {
        byte[][] parts = broadcast();
        boolean onAir = onAir(parts);
        String song = "";
        if (onAir) {
            File file = mediaFiles()[locate(parts, position(parts))[0]];
            String[] tags = id3Tags(file);
            song = tags[0] == null ? file.getName() : tags[1] == null ? tags[0] : tags[1] + " - " + tags[0];
        }
        String body;
        synchronized (listeners) {
            long unique = listeners.stream().map(l -> l.getRemoteAddress().getAddress()).distinct().count();
            body = listeners.size() + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                    + bitrate(parts) + "," + esc(song);
        }
        send(ex, 200, "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
