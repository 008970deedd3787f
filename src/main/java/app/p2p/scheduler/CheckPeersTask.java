/*
 * Prefetches segments from idle peers. Starting a step past the last loaded sn, it walks forward
 * over sns that a peer has announced but this node lacks, and asks an idle, not yet used peer
 * holding each one for it. The count of peers used sets the next check delay.
 */
package app.p2p.scheduler;

import com.orhanobut.logger.Logger;

import java.util.HashSet;
import java.util.LinkedList;

class CheckPeersTask implements Runnable {

    final CheckDelayTask checkDelayTask;

    CheckPeersTask(CheckDelayTask checkDelayTask) {
        this.checkDelayTask = checkDelayTask;
    }

    @Override
    public void run() {
        PeerScheduler scheduler = checkDelayTask.scheduler;
        // Nothing runs before the first load, once a disk-mode stream has loaded its last sn, or
        // while no peer is idle.
        if (scheduler.lastLoadedSn == 0 || (!scheduler.memoryMode && scheduler.lastLoadedSn == scheduler.limitSn) ||
                !scheduler.hasIdlePeer()) {
            return;
        }
        Logger.d("-------check peers--------");
        LinkedList<Peer> idlePeers = new LinkedList<>();
        for (Peer peer : scheduler.peers.values()) {
            if (!peer.isIdle()) continue;
            idlePeers.add(peer);
        }
        long sn = scheduler.lastLoadedSn+scheduler.prefetchStep;
        HashSet<Peer> usedPeers = new HashSet<>();
        int offset = 0;
        // Cached sns don't advance offset, so with memory mode's step 1 and window 5 and
        // lastLoadedSn 10, the walk starts at 11 and examines up to six uncached sns, using at
        // most ten peers.
        while (usedPeers.size() < 10 && usedPeers.size() < idlePeers.size() && offset <= scheduler.prefetchWindow) {
            if (!scheduler.memoryMode && sn > scheduler.limitSn) return;
            if (scheduler.cachedSns.contains(sn)) {
                // cached sns don't count against the prefetch window
                sn ++;
                continue;
            }
            // The sn the player last requested is skipped, since loadSegment is already fetching
            // it.
            if (scheduler.pendingSnCounts.containsKey(sn) && sn != scheduler.lastRequestedSn) {
                for (Peer peer : idlePeers) {
                    if (usedPeers.contains(peer)) {
                        continue;
                    }
                    if (peer.hasSn(sn) && peer.isIdle()) {
                        Logger.i("request prefetch %d from peer %s", sn, peer.peerId);
                        peer.requestSn(sn, false);
                        usedPeers.add(peer);
                        break;
                    }
                }
            }
            offset ++;
            sn ++;
        }
        scheduler.loadedPeerCount = usedPeers.size();
    }
}
