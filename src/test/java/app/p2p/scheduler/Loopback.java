/*
 * Serves segment bytes that depend only on SN and offset, counts and records requests so tests can
 * check them, and connects two schedulers through a real loopback TCP pair whose Peers start
 * reading at once.
 */
package app.p2p.scheduler;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

// For the example and tests: an HTTP server of made-up segments on 127.0.0.1 (/SN.ts; a Range request
// gets 206 and the rest), and a loopback socket pair that joins two schedulers as the signalling would.
public class Loopback {
    /**
     * Counts every request, including those answered 404.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * Headers of the last segment request, so a test can check what a loader sent.
     */
    volatile Headers lastHeaders;
    private final int segmentSize;
    private final HttpServer http;

    public Loopback(int segmentSize) throws IOException {
        this.segmentSize = segmentSize;
        // Port 0 picks a free port, which url reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url(long sn) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + sn + ".ts";
    }

    byte[] bytes(long sn) {
        byte[] data = new byte[segmentSize];
        // Each byte is (sn*31 + i) modulo 256, so SN 1 starts 31, 32, 33; each SN's bytes differ,
        // and tests compare buffers against bytes(sn).
        for (int i = 0; i < data.length; i++) data[i] = (byte) (sn * 31 + i);
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (!path.matches("/\\d+\\.ts")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Strips every non-digit from the path: "/12.ts" gives SN 12.
        byte[] body = bytes(Long.parseLong(path.replaceAll("\\D", "")));
        lastHeaders = exchange.getRequestHeaders();
        String range = lastHeaders.getFirst("Range");
        // The start offset is the header's digits: "bytes=1000-" sends bytes from 1000 to the end,
        // with status 206.
        if (range != null) body = Arrays.copyOfRange(body, Integer.parseInt(range.replaceAll("\\D", "")), body.length);
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop() {
        http.stop(0);
    }

    // a Peer at each end: [0] in a, standing for b; [1] in b, standing for a
    public static Peer[] join(PeerScheduler a, String aId, PeerScheduler b, String bId) throws IOException {
        // The client connects before accept, which the backlog of 1 allows; closing the listening
        // socket afterwards leaves both connected sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            return new Peer[]{new Peer(bId, socket, a), new Peer(aId, server.accept(), b)};
        }
    }
}
