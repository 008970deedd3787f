/*
 * Drives PeerScheduler end to end with real sockets from Loopback and a Robolectric main looper.
 * Schedulers load segments over HTTP, from cache and from each other, and the tests check bytes,
 * request counts, listener calls recorded as strings, and the fields the scheduler exposes. The
 * static state in StreamState and BufferTimer is reset before each test. Background threads are
 * awaited by polling, and work driven by timers is reached by advancing the looper's clock.
 */
package app.p2p.scheduler;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.p2p.timer.BufferTimer;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCache;
import com.cdnbye.core.tracking.StreamState;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;
import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeerSchedulerTest {
    Loopback net;
    P2pConfig config = new P2pConfig();
    /**
     * Listener calls arrive on other threads, hence a copy-on-write list; entries read like "A
     * http 100".
     */
    List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        net = new Loopback(100 * 1024);
        // StreamState and BufferTimer are process-wide, so each test starts from a 10-SN VOD
        // stream with no Range and a stopped, empty buffer.
        StreamState.live = false;
        StreamState.lastSn = 10;
        StreamState.rangeEnabled = false;
        BufferTimer.getInstance().reset();
    }

    @After
    public void tearDown() {
        net.stop();
    }

    PeerScheduler scheduler(String name) {
        // Set before construction, so each scheduler gets its own cache, e.g. target/cache-A.
        StreamState.cacheDir = "target/cache-" + name;
        return new PeerScheduler(config, new P2pStatisticsListener() {
            public void onHttpDownloaded(long kb) { calls.add(name + " http " + kb); }
            public void onP2pDownloaded(long kb) { calls.add(name + " down " + kb); }
            public void onP2pUploaded(long kb) { calls.add(name + " up " + kb); }
            public void onPeers(List<String> ids) { calls.add(name + " peers " + ids); }
        });
    }

    Peer[] pair(PeerScheduler a, PeerScheduler b) throws Exception {
        Peer[] p = Loopback.join(a, "A", b, "B");
        a.syncCacheTo(p[0]);
        b.syncCacheTo(p[1]);
        // Both sides must have taken in the other's map before a test goes on.
        waitFor(() -> a.getPeerCount() == 1 && b.getPeerCount() == 1);
        return p;
    }

    Segment load(PeerScheduler s, long sn) throws Exception {
        Segment segment = new Segment(sn, net.url(sn), 10);
        // The extra header lets a test check that request headers reach the server.
        s.loadSegment(segment, new HashMap<>(Map.of("X-Player", "test")));
        waitFor(() -> segment.getBuffer() != null || segment.isCompleted());
        // A load that produced bytes also waits until its SN is in cachedSns, so later steps see
        // it cached.
        waitFor(() -> segment.getBuffer() == null || s.cachedSns.contains(sn));
        return segment;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 seconds, then fails if the condition is still
        // false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            // Each round moves the main looper's clock 3 s forward, running timers that are due,
            // then gives background threads 100 ms; 20 rounds cover 60 s.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void httpLoadCachesAnnouncesAndCounts_orCompletesOnError() throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        Peer[] p = pair(a, b);
        Segment segment = load(a, 1);
        assertArrayEquals(net.bytes(1), segment.getBuffer());
        assertEquals("video/mp2t", segment.getContentType());
        assertEquals("test", net.lastHeaders.getFirst("X-Player"));
        assertTrue(a.segmentCache.contains("1"));
        // 100 KB over HTTP is reported as 100, and B learns SN 1 from A's have.
        waitFor(() -> p[1].hasSn(1) && a.getHttpDownloaded() == 100);
        assertTrue(calls.contains("A http 100"));

        // The .m3u8 path fails the server's pattern and gets 404, so the load completes with no
        // bytes and is not cached.
        Segment missing = new Segment(2, net.url(2).replace(".ts", ".m3u8"), 10);
        a.loadSegment(missing, new HashMap<>());
        waitFor(missing::isCompleted);
        assertNull(missing.getBuffer());
        assertFalse(a.cachedSns.contains(2L));
    }

    @Test
    public void cacheHitAddsDurationToBuffer() throws Exception {
        PeerScheduler a = scheduler("A");
        load(a, 1);
        int requests = net.requests.get();
        // A cache hit makes no new request. The timer was reset rather than started, so the buffer
        // is exactly the segment's 10 s duration, with no countdown.
        assertArrayEquals(net.bytes(1), load(a, 1).getBuffer());
        assertEquals(requests, net.requests.get());
        assertEquals(10, BufferTimer.getInstance().getBufferTime(), 0.01);
    }

    @Test
    public void peerLoadWithBufferLeft() throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        Peer[] p = pair(a, b);
        load(a, 1);
        waitFor(() -> p[1].hasSn(1));
        int requests = net.requests.get();
        // With 20 s of buffer, B takes SN 1 from A and not over HTTP.
        BufferTimer.getInstance().start(20);
        assertArrayEquals(net.bytes(1), load(b, 1).getBuffer());
        assertEquals(requests, net.requests.get());
        assertEquals(100, b.getP2pDownloaded());
        assertTrue(calls.contains("B down 100"));
    }

    @Test
    public void peerTimeoutFallsBackToHttp_withRangeForTheRest() throws Exception {
        // A 300 ms peer timeout keeps the test short, and Range lets the fallback fetch only the
        // missing tail.
        config.setDcDownloadTimeout(300);
        StreamState.rangeEnabled = true;
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        load(b, 1);
        load(b, 2);
        Peer[] p = Loopback.join(a, "A", b, "B");
        b.syncCacheTo(p[1]); // B never adds A, so it leaves A's requests unanswered
        // A holds B as a peer once B's map, with SN 2, has arrived.
        waitFor(() -> p[0].hasSn(2));

        BufferTimer.getInstance().start(20);
        // Nothing arrives before the timeout, so HTTP fetches the whole of SN 1 without a Range
        // header.
        Segment plain = load(a, 1);
        assertArrayEquals(net.bytes(1), plain.getBuffer());
        assertNull(net.lastHeaders.getFirst("Range"));

        BufferTimer.getInstance().start(20);
        Segment segment = new Segment(2, net.url(2), 10);
        a.loadSegment(segment, new HashMap<>());
        // The test plays B's part by hand: a header announcing 102400 bytes, then only the first
        // 1000.
        JSONObject header = new JSONObject(Map.of("event", "piece", "seg_id", "2", "sn", 2, "size", 100 * 1024));
        p[1].sendJson(header);
        p[1].send(Peer.DATA_FRAME, Arrays.copyOf(net.bytes(2), 1000));
        waitFor(() -> segment.getBuffer() != null);
        assertArrayEquals(net.bytes(2), segment.getBuffer());
        // The tail from offset 1000 is joined to the 1000 bytes from the peer. The piece never
        // completed, so no P2P download is counted and the peer is idle again.
        assertEquals("bytes=1000-", net.lastHeaders.getFirst("Range"));
        assertEquals(0, a.getP2pDownloaded());
        assertTrue(p[0].isIdle());
    }

    @Test
    public void cacheMapsHaveLostAndClose() throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        load(a, 1);
        Peer[] p = pair(a, b);
        // SN 1 was cached before pairing, so B learns it from A's map rather than from a have.
        assertTrue(p[1].hasSn(1));
        assertEquals(1, (int) b.pendingSnCounts.get(1L));
        assertTrue(calls.contains("B peers [A]"));
        load(a, 2);
        waitFor(() -> b.pendingSnCounts.containsKey(2L));
        // A lost message for SN 2 removes it from B's peer and from B's pending counts.
        p[0].sendLost(2);
        waitFor(() -> !p[1].hasSn(2) && !b.pendingSnCounts.containsKey(2L));
        // Closing one socket ends both readers, so both schedulers drop the peer.
        p[0].socket.close();
        waitFor(() -> a.getPeerCount() == 0 && b.getPeerCount() == 0);
        assertTrue(calls.contains("B peers []"));
        // Calls that name a peer already removed must not throw.
        b.onPeerLost("A", 1);
        b.onPieceNotFound("A", null, 1);
    }

    @Test
    public void servesSegmentOrPieceNotFound() throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        load(a, 1);
        Peer[] p = pair(a, b);
        // B asks A directly, without a callback: A serves SN 1, B caches it and A counts 100 KB
        // uploaded.
        p[1].requestSn(1, false);
        waitFor(() -> b.cachedSns.contains(1L) && a.getP2pUploaded() == 100);
        assertTrue(calls.contains("A up 100"));

        // B's peer claims SN 7, which A lacks; A's piece_not_found frees the peer, and B forgets
        // that A has 7.
        p[1].addSn(7);
        p[1].requestSn(7, false);
        waitFor(() -> p[1].isIdle());
        assertFalse(p[1].hasSn(7));
    }

    /**
     * A caches SNs 1 up to cached before pairing; then B loads SN 1, and the test waits until B
     * records it as the last loaded.
     */
    PeerScheduler[] prefetchFrom(int cached) throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        for (long sn = 1; sn <= cached; sn++) load(a, sn);
        pair(a, b);
        load(b, 1);
        waitFor(() -> b.lastLoadedSn == 1);
        return new PeerScheduler[]{a, b};
    }

    @Test
    public void prefetchOnTimerStopsAtVodLastSn() throws Exception {
        StreamState.lastSn = 4;
        PeerScheduler b = prefetchFrom(5)[1];
        // The check delay is 3000 ms after the first load, and 2000 once SNs 3 and 4 have been
        // prefetched.
        assertEquals(3000, b.getCheckDelay());
        tickUntil(() -> b.cachedSns.contains(3L) && b.cachedSns.contains(4L));
        assertEquals(2000, b.getCheckDelay());
        tickUntil(() -> b.hasIdlePeer());
        // Six more seconds of looper time bring nothing new: SN 5, which A holds, lies past lastSn
        // 4 and is not fetched.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        assertEquals(Set.of(1L, 3L, 4L), b.cachedSns);
    }

    @Test
    public void prefetchRunsForLive() throws Exception {
        StreamState.live = true;
        PeerScheduler[] ab = prefetchFrom(3);
        tickUntil(() -> ab[1].cachedSns.containsAll(Set.of(2L, 3L)));
        // B announces what it prefetched, so A's peer for B comes to hold SN 3.
        waitFor(() -> ab[0].peers.get("B").hasSn(3));
    }

    @Test
    public void boundedDiskCacheTellsPeersLost() throws Exception {
        // With a 250 KB bound and 100 KB segments, the third load takes the total to 300 KB and
        // drops SN 1, leaving 2 and 3; B's peer for A then loses SN 1.
        config.setMaxBufferSize(250 * 1024);
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        Peer[] p = pair(a, b);
        for (long sn = 1; sn <= 3; sn++) load(a, sn);
        assertEquals(Set.of(2L, 3L), a.cachedSns);
        waitFor(() -> p[1].hasSn(3) && !p[1].hasSn(1));
    }

    @Test
    public void cacheBoundsGiveTheirEvictionCalls() throws Exception {
        List<String> evicted = new ArrayList<>();
        SegmentCache.EvictionListener listener = new SegmentCache.EvictionListener() {
            public void onMemoryEvicted(long sn) { evicted.add("memory " + sn); }
            public void onDiskEvicted(long sn) { evicted.add("disk " + sn); }
        };
        // Each cache gets three 100-byte segments. A 250-byte memory bound evicts SN 1 at 300
        // bytes, and a count of 2 evicts SN 1 on the third put. A 100-byte memory bound evicts SN
        // 1 and then 2, and the 250-byte disk bound then evicts SN 1, already gone from memory.
        SegmentCache bytes = new SegmentCache(250, false, 0, false, "target/cache");
        SegmentCache count = new SegmentCache(2, true, 0, false, "target/cache");
        SegmentCache disk = new SegmentCache(100, false, 250, true, "target/cache");
        for (SegmentCache cache : List.of(bytes, count, disk)) {
            cache.setEvictionListener(listener);
            for (long sn = 1; sn <= 3; sn++) {
                Segment segment = new Segment(String.valueOf(sn));
                segment.setBuffer(new byte[100]);
                cache.put(segment.getSegId(), segment);
            }
        }
        assertEquals(List.of("memory 1", "memory 1", "memory 1", "memory 2", "disk 1"), evicted);
        assertFalse(disk.contains("1"));
        // SN 2 has left memory but is read back from its disk file.
        assertEquals(100, disk.get("2").getBufLength());
        disk.clear();
        assertFalse(new File("target/cache/3").exists());
    }

    @Test
    public void statisticsTotalsAndSubtract() throws Exception {
        PeerScheduler a = scheduler("A");
        load(a, 1);
        waitFor(() -> a.getHttpDownloaded() == 100);
        // Subtraction is not clamped, so totals can go negative.
        a.subtractHttpDownloaded(100);
        a.subtractP2pDownloaded(5);
        a.subtractP2pUploaded(7);
        assertEquals(List.of(0, -5, -7), List.of(a.getHttpDownloaded(), a.getP2pDownloaded(), a.getP2pUploaded()));
    }

    @Test
    public void pausedPeersAreNeverIdle() throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        load(a, 1);
        // B is paused before pairing, so its peer for A is never idle and, even with 20 s of
        // buffer, B loads SN 1 over HTTP.
        b.setPaused(true);
        Peer[] p = pair(a, b);
        assertFalse(p[1].isIdle());
        int requests = net.requests.get();
        BufferTimer.getInstance().start(20);
        load(b, 1);
        assertEquals(requests + 1, net.requests.get());
    }

    @Test
    public void destroyStopsTimersCacheAndLoads() throws Exception {
        PeerScheduler a = scheduler("A"), b = scheduler("B");
        pair(a, b);
        load(a, 1);
        File file = new File("target/cache-A/1");
        assertTrue(file.exists());
        a.destroy();
        b.destroy();
        // After destroy, no main-looper task remains, the cache file is deleted and every peer is
        // dropped.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        waitFor(() -> !file.exists());
        assertEquals(0, a.getPeerCount());
        assertTrue(calls.contains("A peers []"));
        int requests = net.requests.get();
        // A load after destroy makes no HTTP request.
        a.loadSegment(new Segment(2, net.url(2), 10), new HashMap<>());
        Thread.sleep(200);
        assertEquals(requests, net.requests.get());
    }

    @Test
    public void bufferTimerCountsDownNeverBelowZero() {
        BufferTimer timer = BufferTimer.getInstance();
        timer.start(10);
        // idleFor also moves the clock that BufferTimer reads: 10 − 4 + 2 = 8, and 20 s later the
        // value stops at 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        timer.addBufferTime(2);
        assertEquals(8, timer.getBufferTime(), 0.01);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, timer.getBufferTime(), 0);
    }
}
