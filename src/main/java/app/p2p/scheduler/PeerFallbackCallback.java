/*
 * Completes a segment whose peer transfer stopped partway, using the bytes already received from
 * the peer plus an HTTP range response for the rest. On success the two parts are joined into one
 * buffer for the waiting Segment. After that, the segment is cached and its sn recorded and
 * announced the same way as a plain HTTP load.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.LoadCallback;
import com.cdnbye.core.segment.SegmentCache;
import com.orhanobut.logger.Logger;

class PeerFallbackCallback implements LoadCallback {

    final PeerLoadCallback peerLoadCallback;
    final byte[] data;

    PeerFallbackCallback(PeerLoadCallback peerLoadCallback, byte[] data) {
        this.peerLoadCallback = peerLoadCallback;
        this.data = data;
    }

    @Override
    public void onFailure(String error) {
        Logger.e("failed to request ts from %s", peerLoadCallback.segment.getSegId());
        // Marks the segment completed and wakes the waiter without setting a buffer.
        peerLoadCallback.segment.setCompleted(true);
        synchronized (peerLoadCallback.segment) {
            peerLoadCallback.segment.notify();
        }
    }

    @Override
    public void onLoaded(byte[] httpData, String contentType) {
        Logger.d("receive ts from http size %d segId %s", httpData.length, peerLoadCallback.segment.getSegId());
        if (!peerLoadCallback.segment.isCompleted()) {
            // The peer bytes come first, then the HTTP tail: 300000 received bytes plus a
            // 200000-byte response give a 500000-byte buffer with the tail at offset 300000.
            byte[] array = new byte[data.length + httpData.length];
            System.arraycopy(data, 0, array, 0, data.length);
            System.arraycopy(httpData, 0, array, data.length, httpData.length);
            peerLoadCallback.segment.setBuffer(array);
            peerLoadCallback.segment.setContentType(contentType);
            if (peerLoadCallback.segment != null) {
                synchronized (peerLoadCallback.segment) {
                    peerLoadCallback.segment.notify();
                }
            }
        }

        SegmentCache cache = peerLoadCallback.scheduler.segmentCache;
        if (cache != null && !cache.contains(peerLoadCallback.segment.getSegId()) &&
                peerLoadCallback.segment.getBuffer() != null && peerLoadCallback.segment.getBufLength() > 0) {
            // The field is checked again under the lock because destroy() sets it to null on the
            // executor thread.
            synchronized (cache) {
                if (peerLoadCallback.scheduler.segmentCache != null) {
                    cache.put(peerLoadCallback.segment.getSegId(), peerLoadCallback.segment);
                }
            }
        }

        if (peerLoadCallback.scheduler.cachedSns.contains(peerLoadCallback.segment.getSN())) return;

        peerLoadCallback.scheduler.lastLoadedSn = peerLoadCallback.segment.getSN();

        peerLoadCallback.scheduler.segIdBySn.put(peerLoadCallback.segment.getSN(), peerLoadCallback.segment.getSegId());

        peerLoadCallback.scheduler.markSnCached(peerLoadCallback.segment.getSN());

        // Only the range response counts as HTTP traffic; the prefix received from the peer is not
        // added here.
        int size = httpData.length / 1024;
        peerLoadCallback.scheduler.httpDownloaded.getAndAdd(size);
        if (peerLoadCallback.scheduler.statsListener != null) peerLoadCallback.scheduler.statsListener.onHttpDownloaded(size);
    }
}
