/*
 * Runs two schedulers in one process against a local HTTP server of 300 KB segments, and prints
 * where each load came from and each scheduler's totals. A loads SNs 1 to 3 and then 2 again.
 * After a pause, B loads SN 3 with buffer time set.
 */
package app.p2p.example;

import app.p2p.scheduler.Loopback;
import app.p2p.scheduler.Peer;
import app.p2p.scheduler.PeerScheduler;
import app.p2p.timer.BufferTimer;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.tracking.StreamState;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

// The README example: plays the P2P engine's part for two players on this machine. It asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void twoPlayersShareSegments() throws Exception {
        Loopback net = new Loopback(300 * 1024);
        StreamState.live = false;
        StreamState.lastSn = 3;
        // Each scheduler gets its own cache directory, set just before it is built.
        StreamState.cacheDir = "target/example-cache/A";
        PeerScheduler playerA = new PeerScheduler(new P2pConfig(), listener("A"));
        StreamState.cacheDir = "target/example-cache/B";
        PeerScheduler playerB = new PeerScheduler(new P2pConfig(), listener("B"));
        Peer[] pair = Loopback.join(playerA, "A", playerB, "B");
        // Each side sends its cache map over its own end of the pair.
        playerA.syncCacheTo(pair[0]);
        playerB.syncCacheTo(pair[1]);

        for (long sn = 1; sn <= 3; sn++) load(net, "A", playerA, sn);
        // A already caches SN 2, so this load should not need a new HTTP request.
        load(net, "A", playerA, 2);
        Thread.sleep(500); // B hears A's "have"s
        // B's load runs with 20 seconds of buffer left; in PeerSchedulerTest, that is the case
        // where a load is served by a peer.
        BufferTimer.getInstance().start(20);
        load(net, "B", playerB, 3);

        for (PeerScheduler player : new PeerScheduler[]{playerA, playerB}) {
            System.out.printf("%s: HTTP %d KB, P2P down %d KB, P2P up %d KB, peers %d%n", player == playerA ? "A" : "B",
                    player.getHttpDownloaded(), player.getP2pDownloaded(), player.getP2pUploaded(), player.getPeerCount());
            player.destroy();
        }
        net.stop();
    }

    /**
     * Notes the HTTP request count and the P2P total before loading, then names the source by
     * which one grew: HTTP first, else peer, else cache.
     */
    private static void load(Loopback net, String name, PeerScheduler player, long sn) throws InterruptedException {
        Segment segment = new Segment(sn, net.url(sn), 10);
        int httpRequests = net.requests.get();
        int p2p = player.getP2pDownloaded();
        player.loadSegment(segment, new HashMap<String, String>());
        // Wakes every 100 ms to check again, so it works without a notify.
        synchronized (segment) {
            while (segment.getBuffer() == null && !segment.isCompleted()) segment.wait(100);
        }
        String from = net.requests.get() > httpRequests ? "HTTP" : player.getP2pDownloaded() > p2p ? "peer" : "cache";
        System.out.printf("%s loaded SN %d: %d bytes from %s%n", name, sn, segment.getBufLength(), from);
    }

    private static P2pStatisticsListener listener(final String name) {
        return new P2pStatisticsListener() {
            public void onHttpDownloaded(long kb) {
                System.out.println(name + ": onHttpDownloaded " + kb + " KB");
            }

            public void onP2pDownloaded(long kb) {
                System.out.println(name + ": onP2pDownloaded " + kb + " KB");
            }

            public void onP2pUploaded(long kb) {
                System.out.println(name + ": onP2pUploaded " + kb + " KB");
            }

            public void onPeers(List<String> peerIds) {
                System.out.println(name + ": onPeers " + peerIds);
            }
        };
    }
}
