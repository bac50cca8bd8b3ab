package com.example.flightdeck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the FlightDeck upload server (https://www.flightdeck.example/FlightDeck/request/Core/...), which
 * can't be had: it listens on localhost and takes the app's multipart posts. A file part is stored under its file
 * name in the folder given (uploadVideoFilePart writes it at the offset "psn" of its query, so the parts make up
 * the video again); each post's other fields are kept in {@link #posts}. It answers "OK &lt;bytes stored&gt;".
 */
public class FlightDeckServer {

    private final File dir;
    private HttpServer server;
    /** Per post, in order: "path" (the request path) and its fields without a file name. */
    public final List<Map<String, String>> posts = new ArrayList<>();

    public FlightDeckServer(File dir) {
        this.dir = dir;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL that replaces https://www.flightdeck.example. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/FlightDeck/request/Core/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(ex.getRequestMethod()) || b < 0)
                throw new IllegalArgumentException("multipart POST expected");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            long offset = query.containsKey("psn") ? Long.parseLong(query.get("psn")) : 0;
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("path", ex.getRequestURI().getPath());
            long stored = 0;
            byte[] body = readAll(ex.getRequestBody());
            byte[] delimiter = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0 && !startsWith(body, pos + delimiter.length, "--")) {
                int headStart = pos + delimiter.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, delimiter, headEnd);
                if (headEnd < 0 || next < 0)
                    throw new IllegalArgumentException("broken multipart body");
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                int dataStart = headEnd + 4, dataEnd = next - 2;   // the part ends with CRLF
                String name = param(head, "name"), filename = param(head, "filename");
                if (filename != null) {
                    File f = new File(dir, new File(filename).getName());
                    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                        raf.seek(offset);
                        raf.write(body, dataStart, dataEnd - dataStart);
                    }
                    stored += dataEnd - dataStart;
                } else {
                    fields.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
                }
                pos = next;
            }
            synchronized (posts) {
                posts.add(fields);
            }
            answer = "OK " + stored;
        } catch (RuntimeException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** A Content-Disposition parameter, quoted or not. */
    private static String param(String head, String key) {
        for (String item : head.split("[;\r\n]")) {
            item = item.trim();
            if (item.startsWith(key + "=")) {
                String v = item.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] data, int at, String s) {
        return at + s.length() <= data.length && new String(data, at, s.length(), StandardCharsets.ISO_8859_1).equals(s);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
