/*
 * Decides where each player segment comes from and holds the state that this package's callbacks
 * and tasks read and write. loadSegment serves a segment from the cache, from an idle peer known
 * to hold it when more than 5 s of buffer remain, or from HTTP. The callbacks then fill the
 * segment and call markSnCached. Peer announcements through addPeer, onPeerHave and onPeerLost
 * maintain per-sn pending counts, which both peer selection and the periodic prefetch check rely
 * on.
 */
package app.p2p.scheduler;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.cdnbye.core.segment.HttpLoader;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCache;
import com.cdnbye.core.tracking.StreamState;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import app.p2p.timer.BufferTimer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerScheduler implements Scheduler {
    private P2pConfig config;
    P2pStatisticsListener statsListener;
    Map<String, Peer> peers;
    /**
     * markSnCached removes an sn from pendingSnCounts as it adds it here, and peer announcements
     * of an sn already here are not counted.
     */
    Set<Long> cachedSns;
    /**
     * Per sn this node lacks, the number of have announcements from peers. Every stored count is
     * positive, so a key being present is the test loadSegment and CheckPeersTask make before
     * asking a peer.
     */
    Map<Long, Integer> pendingSnCounts;
    /**
     * Traffic counters in KB, fed by integer division of byte counts.
     */
    private AtomicInteger p2pDownloaded;
    AtomicInteger httpDownloaded;
    private AtomicInteger p2pUploaded;
    /**
     * Volatile because destroy() sets it to null on the executor thread while callbacks read it on
     * others; readers copy it to a local before use.
     */
    volatile SegmentCache segmentCache;
    Map<Long, String> segIdBySn;
    int loadedPeerCount = 0;
    boolean memoryMode;
    private boolean paused;
    int prefetchWindow;
    int prefetchStep;
    /**
     * lastLoadedSn stays 0 until the first delivery, which keeps CheckPeersTask from running.
     */
    long lastRequestedSn;
    long lastLoadedSn;
    /**
     * Stays -1 in memory mode; in disk mode it is the stream's last sn, past which prefetching
     * stops.
     */
    long limitSn = -1;
    /**
     * Static, so shared across instances: the handler runs CheckDelayTask on the main thread, and
     * the single executor runs peer checks and cache teardown in order.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public PeerScheduler(P2pConfig p2pConfig, P2pStatisticsListener listener) {
        config = p2pConfig;
        statsListener = listener;
        memoryMode = StreamState.isLive();
        HttpLoader.stopped = false;
        checkTask = new CheckDelayTask(this);
        if (memoryMode) {
            prefetchWindow = 5;
            prefetchStep = 1;
        } else {
            prefetchWindow = 100;
            prefetchStep = 2;
            limitSn = StreamState.getLastSn();
        }
        // loadedPeerCount is still 0 here, so the first check is 3000 ms away.
        mainHandler.postDelayed(checkTask, getCheckDelay());
        long cacheSize;
        if (memoryMode) {
            cacheSize = config.getMemoryCacheLimit();
        } else {
            cacheSize = config.getMaxBufferSize();
        }
        cachedSns = ConcurrentHashMap.newKeySet();
        peers = new ConcurrentHashMap();
        pendingSnCounts = new ConcurrentHashMap<>();
        segIdBySn = new ConcurrentHashMap<>();
        p2pDownloaded = new AtomicInteger(0);
        p2pUploaded = new AtomicInteger(0);
        httpDownloaded = new AtomicInteger(0);
        Logger.d("CacheDir: " + StreamState.getCacheDir());
        boolean enableDiskCache = !memoryMode;
        // A max buffer size of 0 turns disk caching off even in disk mode.
        if (p2pConfig.getMaxBufferSize() == 0) {
            enableDiskCache = false;
        }
        boolean memeryLimitUseCount = false;
        int memorySize = p2pConfig.getMemoryCacheLimit();
        // A positive count limit makes the memory cache count segments rather than size, and in
        // memory mode that count also becomes the total limit.
        if (p2pConfig.getMemoryCacheCountLimit() > 0) {
            memeryLimitUseCount = true;
            memorySize = p2pConfig.getMemoryCacheCountLimit();
            if (memoryMode) cacheSize = memorySize;
        }
        segmentCache = new SegmentCache(memorySize, memeryLimitUseCount, cacheSize, enableDiskCache, StreamState.getCacheDir());
        segmentCache.setEvictionListener(new CacheEvictionListener(this));
    }

    void loadViaHttp(Segment seg, Map<String, String> headers) {
        String segId = seg.getSegId();
        HttpLoader.load(seg, headers, new HttpLoadCallback(this, seg, segId));
    }

    private Runnable checkTask;

    /**
     * 3000 ms when no peer was used in the last check; otherwise 1670 ms plus 330 ms per peer,
     * truncated by the cast, giving roughly 2000 ms for one peer and roughly 4970 ms for ten.
     */
    final long getCheckDelay() {
        if (loadedPeerCount == 0) return 3000;
        return (long) ((loadedPeerCount * 0.33 + 1.67) * 1000.0);
    }

    private void notifyPeerList() {
        ArrayList<String> peerIds = new ArrayList<String>(peers.keySet());
        if (statsListener != null) statsListener.onPeers(peerIds);
    }

    /**
     * A repeated sn returns early without announcing it again; otherwise the sn stops being
     * pending and every connected peer is sent a have for it.
     */
    void markSnCached(long sn) {
        if (cachedSns.contains(sn)) {
            return;
        }
        cachedSns.add(sn);
        if (pendingSnCounts.containsKey(sn)) {
            pendingSnCounts.remove(sn);
        }

        for (Peer dc : peers.values()) {
            if (dc.connected) {
                dc.sendHave(sn);
            }
        }
    }

    /**
     * Removes one announcement. At a count of 1 the key is removed rather than set to 0, so a
     * count of 2 becomes 1 and a count of 1 deletes the key.
     */
    private void releasePending(long sn) {
        if (pendingSnCounts.containsKey(sn)) {
            Integer count = pendingSnCounts.get(sn);
            if (count == null) return;
            if (count == 1) {
                pendingSnCounts.remove(sn);
            } else {
                pendingSnCounts.put(sn, count - 1);
            }
        }

    }

    /**
     * The first announcement stores 1 and each later one adds 1; the null check covers a key
     * removed between containsKey and get.
     */
    private void addPending(long sn) {
        if (!pendingSnCounts.containsKey(sn)) {
            pendingSnCounts.put(sn, 1);
        } else {
            Integer count = pendingSnCounts.get(sn);
            if (count == null) return;
            pendingSnCounts.put(sn, count + 1);
        }
    }

    public void subtractP2pDownloaded(int size) {
        p2pDownloaded.getAndAdd(-size);
    }

    public void subtractP2pUploaded(int size) {
        p2pUploaded.getAndAdd(-size);
    }

    public void subtractHttpDownloaded(int size) {
        httpDownloaded.getAndAdd(-size);
    }

    public int getP2pDownloaded() {
        return p2pDownloaded.get();
    }

    public int getP2pUploaded() {
        return p2pUploaded.get();
    }

    public int getHttpDownloaded() {
        return httpDownloaded.get();
    }

    public int getPeerCount() {
        return peers.size();
    }

    /**
     * addPeer reads this flag, so it also applies to peers added later.
     */
    public void setPaused(boolean bool) {
        paused = bool;
    }

    /**
     * Returns at once; the segment is filled later by a cache-reading thread or a load callback,
     * each of which calls notify on it.
     */
    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();
        Logger.d("scheduler loadSegment");

        float bufferTime = 0;
        // Requests in order (the first one, the same sn again, or the next sn) carry the remaining
        // buffer time into a restarted timer. A jump such as 10 to 14 restarts it at 0, which
        // sends an uncached segment to HTTP.
        if (lastRequestedSn == 0 || segment.getSN() == lastRequestedSn || segment.getSN() == lastRequestedSn + 1) {
            bufferTime = BufferTimer.getInstance().getBufferTime();
            BufferTimer.getInstance().reset();
            BufferTimer.getInstance().start(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            BufferTimer.getInstance().reset();
            BufferTimer.getInstance().start(0L);
        }
        Logger.i("bufferTime: " + bufferTime);
        lastRequestedSn = segment.getSN();

        final SegmentCache cache = segmentCache;
        if (cache != null && cache.contains(segId)) {
            Logger.i("hit cache " + segId);
            lastLoadedSn = sn;
            // The cache is read on a new thread; the waiter is notified even if the entry has
            // gone, in which case the segment stays empty.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Segment segInCache = cache.get(segId);
                    if (segInCache != null && segInCache.getBuffer() != null) {
                        segment.setBuffer(segInCache.getBuffer());
                        segment.setContentType(segInCache.getContentType());
                        BufferTimer.getInstance().addBufferTime(segment.getDuration());
                    }
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }).start();
            return;
        } else if (bufferTime > 5) {
            // enough buffer left: try a peer first, below
        } else {
            Logger.i("http loadSegment " + segId);
            HttpLoader.load(segment, headers, new HttpLoadCallback(this, segment, segId));
            return;
        }

        Peer selectedPeer = null;
        if (hasIdlePeer()) {
            // A peer is searched for only if the sn is pending, meaning a peer announced it and it
            // isn't cached.
            if (pendingSnCounts.containsKey(sn)) {
                for (Peer peer : peers.values()) {
                    if (peer.isIdle() && peer.hasSn(sn)) {
                        Logger.i("found sn %d from peer %s", sn, peer.peerId);
                        selectedPeer = peer;
                        break;
                    }
                }
            }
        }

        if (selectedPeer != null) {
            // The buffer beyond 5 s becomes the peer timeout, capped at dcDownloadTimeout and
            // otherwise raised to at least 3000 ms: 12 s buffered gives 7000 ms, and 6 s gives
            // 1000 ms, raised to 3000.
            int timeout = (int)(1000*(bufferTime - 5));
            if (timeout > config.getDcDownloadTimeout()) {
                timeout = config.getDcDownloadTimeout();
            } else if (timeout < 3000) {
                timeout = 3000;
            }
            Logger.i("request ts from peer %s timeout %d", selectedPeer.peerId, timeout);
            selectedPeer.requestSegment(segId, sn, new PeerLoadCallback(this, selectedPeer, sn, segment, headers), timeout);
        } else {
            Logger.i("http loadSegment " + segId);
            HttpLoader.load(segment, headers, new HttpLoadCallback(this, segment, segId));
        }
    }

    /**
     * Loads and the periodic check stop at once, but the cache is cleared on the executor after
     * any queued peer check; callbacks that arrive later see a null segmentCache and skip caching.
     */
    public void destroy() {
        HttpLoader.stopped = true;
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(checkTask);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (segmentCache != null) {
                    segmentCache.clear();
                    segmentCache = null;
                }
            }
        });
        peers.clear();
        segIdBySn.clear();
        notifyPeerList();
        Logger.i("scheduler destroy");
    }

    public boolean hasIdlePeer() {
        Logger.i("total peers " + peers.size());
        if (peers.size() == 0) return false;
        for (Peer peer : peers.values()) {
            if (peer.isIdle()) {
                Logger.i("has idle peer");
                return true;
            }
        }
        return false;
    }

    /**
     * Each announced sn this node lacks adds one pending count, which makes the new peer a
     * candidate for those segments.
     */
    public void addPeer(Peer peer, JSONArray cachedSns) {
        peers.put(peer.peerId, peer);
        peer.setScheduler(this);
        if (paused) {
            peer.pause();
        }
        for (int i = 0; i < cachedSns.size(); i++) {
            Long sn = cachedSns.getLong(i);
            if (!this.cachedSns.contains(sn)) {
                addPending(sn);
            }
        }
        notifyPeerList();
    }

    public void syncCacheTo(Peer peer) {
        if (peer != null) peer.sendCachedSns(cachedSns);
    }

    public void removePeer(String peerId) {
        peers.remove(peerId);
        notifyPeerList();
    }

    /**
     * Requests may carry only an sn, which segIdBySn resolves. Anything not in the cache,
     * including an id that can't be resolved, gets a not-found reply; after destroy no reply is
     * sent.
     */
    public void handlePeerRequest(String peerId, String segId, long sn, boolean isRangeRequest) {
        final Peer peer = peers.get(peerId);
        if (peer == null) return;
        if (segId == null) segId = segIdBySn.get(sn);
        SegmentCache cache = segmentCache;
        if (cache == null) return;
        if (segId != null && cache.contains(segId)) {
            final Segment segment = cache.get(segId);
            peer.sendSegment(segment);
        } else {
            peer.sendPieceNotFound(segId, sn);
        }
    }

    /**
     * Records that the peer holds the sn and counts it as pending unless it is already cached.
     */
    public void onPeerHave(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peer.addSn(sn);
            if (!cachedSns.contains(sn)) {
                addPending(sn);
            }
        }
    }

    public void onPeerLost(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        Peer peer = peers.get(peerId);
        if (peer == null) return;
        peer.removeSn(sn);
        releasePending(sn);
    }

    public void onPeerUploaded(String peerId, String segId, long sn, long size) {
        long kb = size / 1024;
        p2pUploaded.getAndAdd((int) kb);
        if (statsListener != null) statsListener.onP2pUploaded(kb);
    }

    /**
     * Handled like a lost announcement; when the reply has no positive sn, the sn is taken from
     * the segment id.
     */
    public void onPieceNotFound(String peerId, String segId, long sn) {
        Peer peer = peers.get(peerId);
        if (peer == null) return;
        if (sn <= 0) {
            sn = new Segment(segId).getSN();
        }
        Logger.i("piece %d not found", sn);
        peer.removeSn(sn);
        releasePending(sn);
    }

    /**
     * Stores a segment delivered by a peer only once: an id already in the cache, or a destroyed
     * scheduler, returns before stats are counted. Otherwise the segment is cached, announced and
     * mapped from its sn.
     */
    public void onPieceReceived(String peerId, String segId, byte[] data) {
        SegmentCache cache = segmentCache;
        if (cache == null || cache.contains(segId)) {
            return;
        }
        Segment segment = new Segment(segId);
        segment.setBuffer(data);
        segment.setContentType(Segment.getDefaultContentType());
        cache.put(segId, segment);
        Logger.d("segment manager add seg %s", segId);
        markSnCached(segment.getSN());
        segIdBySn.put(segment.getSN(), segId);
        int size = data.length / 1024;
        p2pDownloaded.getAndAdd(size);
        if (statsListener != null) statsListener.onP2pDownloaded(size);
    }
}
