/*
 * Serves one VideoRequestInfo over a plain ServerSocket with a minimal HTTP/1.1 handler. start
 * binds and runs an accept thread, and each accepted socket gets its own thread running serve.
 * serve reads the request line and headers, answers 404 for any other path, and otherwise sends
 * the whole file or one byte range read through the content resolver. Every response says
 * Connection: close and the socket is closed afterwards, so each connection carries one request.
 * stop closes the shared socket, which ends the accept loop, then joins that thread.
 */
package app.webserver;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Serves one content Uri over HTTP at /<file name> (URL-encoded), answering byte ranges, so that
 * another device on the network can play it.
 */
public class VideoHttpServer {

    private final Context context;
    private final int port;
    private final VideoRequestInfo info;
    /**
     * Written by start and read by stop, which may run on another thread.
     */
    private volatile ServerSocket serverSocket;
    private Thread acceptThread;

    public VideoHttpServer(Context context, int port, VideoRequestInfo info) {
        this.context = context;
        this.port = port;
        this.info = info;
    }

    /**
     * Listens on the port on all interfaces; each connection is served on its own thread, with
     * timeout as its read timeout in ms.
     */
    public void start(int timeout, boolean daemon) throws IOException {
        ServerSocket socket = new ServerSocket();
        // Lets a restarted server bind the port again while old connections linger.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        serverSocket = socket;
        acceptThread = new Thread(() -> acceptLoop(socket, timeout, daemon), "VideoHttpServer");
        acceptThread.setDaemon(daemon);
        acceptThread.start();
    }

    /** Closes the socket and returns once the accept loop has ended, so that the port is free. */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // Waits until accept has thrown and the loop has seen the closed socket.
                acceptThread.join();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void acceptLoop(ServerSocket socket, int timeout, boolean daemon) {
        // Closing the socket makes accept throw; after the catch this check ends the loop.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                client.setSoTimeout(timeout);
                Thread thread = new Thread(() -> serve(client));
                thread.setDaemon(daemon);
                thread.start();
            } catch (IOException e) {
                // stop() closed the socket
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            // Split on spaces: method, path, protocol version.
            String[] request = readLine(in).split(" ");
            String range = null;
            // Headers end at the first empty line; readLine also returns empty at end of stream,
            // so a cut-off request ends the loop too.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    // 6 is the length of "range:"; the value keeps its case, e.g. "bytes=0-99".
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            // The query is dropped, and a request line without a path counts as "/".
            String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "/";
            // The path without its slash is URL-decoded and must equal fileName exactly, so
            // /my%20clip.mp4 matches "my clip.mp4".
            if (!URLDecoder.decode(path.substring(1), "utf-8").equals(info.fileName)) {
                writeHead(out, "404 Not Found", "Content-Length: 0\r\n");
                return;
            }
            long length = info.fileLength;
            long start = 0;
            // With no usable range the whole file goes out: for 1000 bytes, start 0 and end 999.
            long end = length - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", 2);
                // bytes=-100 on 1000 bytes gives start 900 and end 999.
                if (bounds[0].isEmpty()) {
                    // "bytes=-N": the last N bytes
                    start = length - Long.parseLong(bounds[1].trim());
                } else {
                    // bytes=200- keeps end at the last byte; bytes=200-5000 on 1000 bytes clamps
                    // end to 999.
                    start = Long.parseLong(bounds[0].trim());
                    if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                        end = Math.min(Long.parseLong(bounds[1].trim()), length - 1);
                    }
                }
                // bytes=-2000 on 1000 bytes gives start -1000, and bytes=1200- gives start past
                // end; both get 416 with the full length.
                if (start < 0 || start > end) {
                    writeHead(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\nContent-Length: 0\r\n");
                    return;
                }
            }
            // For start 900 and end 999 this is 100.
            long count = end - start + 1;
            String headers = "Content-Type: " + info.mimeType + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + count + "\r\n";
            // Any Range header gets 206; one not starting with bytes= keeps the whole-file bounds.
            if (range != null) {
                writeHead(out, "206 Partial Content", headers + "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n");
            } else {
                writeHead(out, "200 OK", headers);
            }
            // HEAD gets the same headers without a body.
            if ("HEAD".equals(request[0])) {
                return;
            }
            try (InputStream data = context.getContentResolver().openInputStream(info.uri)) {
                long skipped = 0;
                // skip may move fewer bytes than asked, so it repeats until start is reached or it
                // stops advancing.
                while (skipped < start) {
                    long n = data.skip(start - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                // Each read is capped by the bytes still owed, so no more than count bytes are
                // written.
                while (count > 0 && (read = data.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0) {
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
            out.flush();
        } catch (Exception e) {
            // the client went away or sent a bad request
            e.printStackTrace();
        }
    }

    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        // A blank line ends the head; ISO-8859-1 turns each char into one byte.
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to LF and drops CR, so CRLF and a bare LF both end a line.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
