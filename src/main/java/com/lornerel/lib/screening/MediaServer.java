/*
 * Serves registered files over plain HTTP on a port the system picks. The constructor starts an
 * accept loop on a daemon thread. add maps a key to a file path and content type. Each connection
 * is answered on its own thread by treating the request path as that key. close ends the loop.
 */
package com.lornerel.lib.screening;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Small HTTP server that lets the renderer fetch the cast files, each under /<base64Path>. */
final class MediaServer implements Runnable {
    /**
     * Port 0 lets the system choose a free port; port() reports it for building URLs.
     */
    private final ServerSocket socket = new ServerSocket(0);
    /** base64Path -> {file path, content type} */
    private final Map<String, String[]> files = new ConcurrentHashMap<>();

    MediaServer() throws IOException {
        Thread t = new Thread(this, "screening-http");
        t.setDaemon(true);
        t.start();
    }

    int port() { return socket.getLocalPort(); }

    /**
     * A later add with the same key replaces the earlier file and type.
     */
    void add(String base64Path, String path, String mime) { files.put(base64Path, new String[]{path, mime}); }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        // After close, accept throws and the closed check then ends the loop; that last exception
        // is logged as well.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> answer(client), "screening-http-client").start();
            } catch (IOException e) {
                ScreeningManager.log("http server", e);
            }
        }
    }

    private void answer(Socket client) {
        try (Socket s = client) {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = r.readLine();
            if (request == null) return;
            // Headers are read and discarded up to the blank line; only the request line is used.
            for (String line = r.readLine(); line != null && !line.isEmpty(); ) line = r.readLine();
            String[] parts = request.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            // Strips any query and the leading slash. '+' is turned into %2B so the decoder keeps
            // it as '+' instead of a space, e.g. /ab+c%3D?t=1 gives the key ab+c=.
            String key = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).substring(1).replace("+", "%2B"), "UTF-8");
            String[] entry = files.get(key);
            File file = entry == null ? null : new File(entry[0]);
            OutputStream out = s.getOutputStream();
            // An unknown key, or a path that is not a regular file such as a deleted one, gets an
            // empty 404.
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + entry[1] + "\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // A HEAD request gets only the headers; any other method gets the whole file in one
            // 200 response, with no byte ranges.
            if (!"HEAD".equals(parts[0])) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            ScreeningManager.log("http client", e);
        }
    }
}
