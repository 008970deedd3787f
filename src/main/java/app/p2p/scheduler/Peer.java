/*
 * Carries one connection to another player: a reader thread parses frames made of one type byte, a
 * four-byte length and a payload, and a single sender thread writes frames in the order they were
 * queued. JSON messages (have, lost, map, request, piece, piece_not_found) are handed to the
 * scheduler. Piece headers and data frames drive at most one tracked download at a time, whose
 * fields are guarded by this object's lock. A download ends by completing, by piece_not_found or
 * by its timeout, and each of these ends clears the state through resetDownloading so the peer can
 * read as idle again.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.LoadCallback;
import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// One connection to another player's scheduler: length-prefixed frames, JSON messages or segment bytes.
public class Peer {
    /**
     * Largest data-frame payload: a 300 KB (307200-byte) segment goes out as four 65536-byte
     * frames and one of 45056.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * The reader treats every type byte other than DATA_FRAME as UTF-8 JSON.
     */
    private static final byte JSON_FRAME = 0;
    /**
     * Package-visible, so frames of raw segment bytes can also be sent directly through send.
     */
    static final byte DATA_FRAME = 1;
    /**
     * One timer thread shared by every Peer for download timeouts; as a daemon it does not keep
     * the JVM alive.
     */
    private static final Timer timeoutTimer = new Timer("peer-timeout", true);

    final String peerId;
    /**
     * Cleared by the reader when the stream ends; from then on send drops every frame.
     */
    volatile boolean connected = true;
    /**
     * Volatile because the reader thread and sender tasks use it while setScheduler may replace
     * it.
     */
    private volatile PeerScheduler scheduler;
    private volatile boolean paused;
    final Socket socket;
    private final DataOutputStream out;
    /**
     * A single thread, so frames leave in call order and a segment's header always precedes its
     * data frames.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * SNs the remote player has announced, filled from its map and through addSn; a concurrent
     * set, so it is read and changed without this object's lock.
     */
    private final Set<Long> sns = ConcurrentHashMap.newKeySet();
    // the download in progress: a requested segment or a prefetch
    private boolean downloading;
    /**
     * -1 when nothing is downloading; onPieceHeader and endDownload ignore any SN that differs
     * from it.
     */
    private long downloadingSn = -1;
    private String downloadingSegId;
    /**
     * The size taken from the piece header; received stays null until that header arrives, so data
     * frames before it are dropped.
     */
    private int expectedSize;
    private ByteArrayOutputStream received;
    /**
     * Null for a download started by requestSn.
     */
    private LoadCallback callback;
    /**
     * Set only by requestSegment, and cancelled by resetDownloading.
     */
    private TimerTask timeoutTask;

    /**
     * The socket must already be connected. The reader starts at once, so messages can reach the
     * scheduler before the caller's next step.
     */
    public Peer(String peerId, Socket socket, PeerScheduler scheduler) throws IOException {
        this.peerId = peerId;
        this.socket = socket;
        this.scheduler = scheduler;
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "peer-" + peerId);
        // A daemon, so an open connection does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Blocks until the socket fails or ends; a clean close makes readByte throw EOFException,
     * which lands in the same catch. Each payload is read whole before dispatch, so no handler
     * sees a partial frame.
     */
    private void read(DataInputStream in) {
        try {
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == DATA_FRAME) {
                    onData(payload);
                } else {
                    onMessage(JSON.parseObject(new String(payload, StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            Logger.i("peer %s closed", peerId);
        }
        // Teardown order: stop sending, close the socket, then let the scheduler drop this peer.
        connected = false;
        sender.shutdown();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        scheduler.removePeer(peerId);
    }

    /**
     * seg_id and sn are read for every event, and getLongValue gives 0 when sn is absent; events
     * not named here are ignored.
     */
    private void onMessage(JSONObject msg) {
        String segId = msg.getString("seg_id");
        long sn = msg.getLongValue("sn");
        switch (msg.getString("event")) {
            case "have":
                scheduler.onPeerHave(peerId, sn);
                break;
            case "lost":
                scheduler.onPeerLost(peerId, sn);
                break;
            case "map":
                JSONArray cachedSns = msg.getJSONArray("sns");
                // The SNs are stored before addPeer, so hasSn already answers for them once the
                // scheduler holds this peer.
                for (int i = 0; i < cachedSns.size(); i++) addSn(cachedSns.getLongValue(i));
                scheduler.addPeer(this, cachedSns);
                break;
            case "request":
                scheduler.handlePeerRequest(peerId, segId, sn, false);
                break;
            case "piece":
                // Only the size travels in the header; the bytes follow as data frames.
                onPieceHeader(segId, sn, msg.getIntValue("size"));
                break;
            case "piece_not_found":
                scheduler.onPieceNotFound(peerId, segId, sn);
                // The scheduler is told first, then the download is ended.
                endDownload(sn);
                break;
        }
    }

    /**
     * A header for any SN other than the current download starts nothing. A zero size completes at
     * once, because sendSegment sends no data frames for an empty buffer.
     */
    private synchronized void onPieceHeader(String segId, long sn, int size) {
        if (!downloading || sn != downloadingSn) return;
        downloadingSegId = segId;
        expectedSize = size;
        received = new ByteArrayOutputStream(size);
        if (size == 0) onData(new byte[0]);
    }

    /**
     * Completes once at least expectedSize bytes are in; e.g. 100 KB arrives as a 65536-byte frame
     * and then a 36864-byte one, and finishes on the second.
     */
    private synchronized void onData(byte[] chunk) {
        if (received == null) return; // a download that was cleared
        received.write(chunk, 0, chunk.length);
        if (received.size() < expectedSize) return;
        byte[] data = received.toByteArray();
        // segId and callback are copied because resetDownloading clears them; the scheduler hears
        // of the piece before the waiting callback does.
        String segId = downloadingSegId;
        LoadCallback waiting = callback;
        resetDownloading();
        scheduler.onPieceReceived(peerId, segId, data);
        if (waiting != null) waiting.onLoaded(data, Segment.getDefaultContentType());
    }

    // a download that ends without the segment: the waiting callback sees what arrived, then it is cleared
    private synchronized void endDownload(long sn) {
        // A call for another SN, such as a timer left from an earlier request, does nothing.
        // onFailure runs before resetDownloading, so received can still be read through
        // getReceivedSize and getReceivedBytes; the lock is reentrant, so the callback can call
        // them on this thread.
        if (!downloading || sn != downloadingSn) return;
        if (callback != null) callback.onFailure(downloadingSegId);
        resetDownloading();
    }

    /**
     * Overwrites any earlier download without ending it, then sends the request.
     */
    private synchronized void startDownload(String segId, long sn, LoadCallback callback) {
        downloading = true;
        downloadingSn = sn;
        downloadingSegId = segId;
        received = null;
        this.callback = callback;
        sendJson(message("request", segId, sn));
    }

    /**
     * No callback and no timeout: the result reaches only the scheduler, through onPieceReceived
     * or onPieceNotFound.
     */
    void requestSn(long sn, boolean urgent) {
        startDownload(null, sn, null);
    }

    /**
     * The timeout task ends the download for this SN after timeoutMs ms; completing first cancels
     * it through resetDownloading.
     */
    synchronized void requestSegment(String segId, final long sn, LoadCallback callback, int timeoutMs) {
        startDownload(segId, sn, callback);
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                endDownload(sn);
            }
        };
        timeoutTimer.schedule(timeoutTask, timeoutMs);
    }

    /**
     * Clears every download field and cancels any timeout, so later header or data frames for that
     * download are dropped and the peer is idle unless it is paused or closed.
     */
    synchronized void resetDownloading() {
        if (timeoutTask != null) timeoutTask.cancel();
        timeoutTask = null;
        downloading = false;
        downloadingSn = -1;
        downloadingSegId = null;
        received = null;
        callback = null;
    }

    synchronized long getDownloadingSn() {
        return downloadingSn;
    }

    synchronized int getReceivedSize() {
        // 0 until the piece header has arrived.
        return received == null ? 0 : received.size();
    }

    synchronized byte[] getReceivedBytes() {
        // A copy of the bytes so far; empty until the header has arrived.
        return received == null ? new byte[0] : received.toByteArray();
    }

    synchronized boolean isIdle() {
        return connected && !paused && !downloading;
    }

    void pause() {
        paused = true;
    }

    void setScheduler(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    void addSn(long sn) {
        sns.add(sn);
    }

    void removeSn(long sn) {
        sns.remove(sn);
    }

    boolean hasSn(long sn) {
        return sns.contains(sn);
    }

    void sendHave(long sn) {
        sendJson(message("have", null, sn));
    }

    void sendLost(long sn) {
        sendJson(message("lost", null, sn));
    }

    void sendPieceNotFound(String segId, long sn) {
        sendJson(message("piece_not_found", segId, sn));
    }

    /**
     * Sent with sn 0 and no seg_id; the receiver stores every listed SN before it adds this peer.
     */
    void sendCachedSns(Set<Long> cachedSns) {
        JSONObject msg = message("map", null, 0);
        msg.put("sns", new ArrayList<>(cachedSns));
        sendJson(msg);
    }

    /**
     * The header, the data frames and then the upload report are queued in that order on the one
     * sender thread, so onPeerUploaded runs only after every frame before it has been handled.
     */
    void sendSegment(final Segment segment) {
        final byte[] data = segment.getBuffer();
        JSONObject header = message("piece", segment.getSegId(), segment.getSN());
        header.put("size", data.length);
        sendJson(header);
        for (int i = 0; i < data.length; i += CHUNK_SIZE) {
            send(DATA_FRAME, Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK_SIZE)));
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                scheduler.onPeerUploaded(peerId, segment.getSegId(), segment.getSN(), data.length);
            }
        });
    }

    /**
     * seg_id may be null; sn is always set.
     */
    private static JSONObject message(String event, String segId, long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", event);
        msg.put("seg_id", segId);
        msg.put("sn", sn);
        return msg;
    }

    void sendJson(JSONObject msg) {
        send(JSON_FRAME, JSON.toJSONString(msg).getBytes(StandardCharsets.UTF_8));
    }

    // frames go out in order on the sender thread, so that no caller waits on the socket
    void send(final byte type, final byte[] payload) {
        // Frames queued after the reader has marked the peer closed are dropped. A write error is
        // only logged, and the next queued frame is still tried.
        if (!connected) return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    out.writeByte(type);
                    out.writeInt(payload.length);
                    out.write(payload);
                    out.flush();
                } catch (IOException e) {
                    Logger.w("peer %s send failed", peerId);
                }
            }
        });
    }
}
