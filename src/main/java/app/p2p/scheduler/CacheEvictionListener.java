/*
 * Keeps the scheduler's per-sn bookkeeping in step with the segment cache: an evicted sn leaves
 * the cached set, the pending counts and the sn-to-segment-id map. Only the callback that matches
 * the scheduler's memory or disk mode acts.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.SegmentCache;

class CacheEvictionListener implements SegmentCache.EvictionListener {

    final PeerScheduler scheduler;

    CacheEvictionListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onMemoryEvicted(long evictedSn) {
        if (scheduler.memoryMode) {
            scheduler.cachedSns.remove(evictedSn);
            scheduler.pendingSnCounts.remove(evictedSn);
            scheduler.segIdBySn.remove(evictedSn);
        }
    }

    @Override
    public void onDiskEvicted(long evictedSn) {
        if (!scheduler.memoryMode) {
            scheduler.cachedSns.remove(evictedSn);
            scheduler.pendingSnCounts.remove(evictedSn);
            scheduler.segIdBySn.remove(evictedSn);

            // In disk mode each connected peer is also sent a lost notice for the sn; memory-mode
            // evictions are not announced.
            for (Peer dc : scheduler.peers.values()) {
                if (dc.connected) {
                    dc.sendLost(evictedSn);
                }
            }
        }
    }

}
