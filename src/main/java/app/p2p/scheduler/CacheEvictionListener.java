package app.p2p.scheduler;

import com.cdnbye.core.segment.f;

class CacheEvictionListener implements f.a_2 {

    final PeerScheduler scheduler;

    CacheEvictionListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void a(long evictedSn) {
        if (scheduler.memoryMode) {
            scheduler.cachedSns.remove(evictedSn);
            scheduler.pendingSnCounts.remove(evictedSn);
            scheduler.segIdBySn.remove(evictedSn);
        }
    }

    @Override
    public void b(long evictedSn) {
        if (!scheduler.memoryMode) {
            scheduler.cachedSns.remove(evictedSn);
            scheduler.pendingSnCounts.remove(evictedSn);
            scheduler.segIdBySn.remove(evictedSn);

            for (Peer dc : scheduler.peers.values()) {
                if (dc.connected) {
                    dc.sendLost(evictedSn);
                }
            }
        }
    }

}
