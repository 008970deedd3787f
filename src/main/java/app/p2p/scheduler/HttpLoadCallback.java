/*
 * Handles the result of an HTTP segment download. It fills the waiting Segment and wakes its
 * waiter, stores the segment in the cache, and the first time the sn is seen records it as loaded,
 * maps it to its id, announces it through markSnCached and adds the KB to the HTTP counter.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.LoadCallback;
import com.cdnbye.core.segment.SegmentCache;
import com.orhanobut.logger.Logger;

class HttpLoadCallback implements LoadCallback {

    final PeerScheduler scheduler;
    final Segment segment;
    final String segId;

    HttpLoadCallback(PeerScheduler scheduler, Segment segment, String segId) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segId = segId;
    }

    @Override
    public void onFailure(String error) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // The waiter is woken with no buffer set, so a thread waiting on the segment's monitor
        // returns without data.
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void onLoaded(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());

        if (!segment.isCompleted()) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            synchronized (segment) {
                segment.notify();
            }
        }

        SegmentCache cache = scheduler.segmentCache;
        if (cache != null && !cache.contains(segment.getSegId()) &&
                segment.getBuffer() != null && segment.getBufLength() > 0) {
            synchronized (cache) {
                if (scheduler.segmentCache != null) {
                    cache.put(segId, segment);
                }
            }
        }

        // An sn that is already cached skips the bookkeeping and stats, so one segment isn't
        // counted twice.
        if (scheduler.cachedSns.contains(segment.getSN())) return;

        scheduler.lastLoadedSn = segment.getSN();

        scheduler.segIdBySn.put(segment.getSN(), segId);

        scheduler.markSnCached(segment.getSN());

        // Integer division: a 1500-byte body adds 1 KB, and anything under 1024 bytes adds 0.
        int size = data.length / 1024;
        scheduler.httpDownloaded.getAndAdd(size);
        if (scheduler.statsListener != null) scheduler.statsListener.onHttpDownloaded(size);
    }
}
