/*
 * Receives the result of asking one peer for a segment the player is waiting on. On success it
 * hands the bytes to the Segment, credits its duration to the buffer timer and wakes the waiter.
 * On failure it resumes over HTTP from the byte offset the peer reached, if range requests are
 * enabled and this peer still holds partial data for this sn; otherwise it reloads the whole
 * segment over HTTP.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.HttpLoader;
import com.cdnbye.core.segment.LoadCallback;
import com.cdnbye.core.tracking.StreamState;
import com.orhanobut.logger.Logger;

import app.p2p.timer.BufferTimer;

import java.util.Map;

class PeerLoadCallback implements LoadCallback {

    final PeerScheduler scheduler;
    final Peer peer;
    final long sn;
    final Segment segment;
    final Map headers;

    PeerLoadCallback(PeerScheduler scheduler, Peer peer, long sn, Segment segment, Map headers) {
        this.scheduler = scheduler;
        this.peer = peer;
        this.sn = sn;
        this.segment = segment;
        this.headers = headers;
    }

    @Override
    public void onFailure(String segId) {
        if (StreamState.isRangeEnabled() && peer.getDownloadingSn() == sn && peer.getReceivedSize() > 0) {
            byte[] bytes = peer.getReceivedBytes();
            Logger.i("continue download from " + segment.getUrlString() + " range: " + bytes.length + "-");
            // Example: 40960 bytes received from the peer produce the header "bytes=40960-", which
            // asks the server only for the bytes after them.
            headers.put("Range", "bytes=" + bytes.length + "-");
            HttpLoader.load(segment, headers, new PeerFallbackCallback(this, bytes));
        } else {
            Logger.w("load Segment " + segId + " FromPeerById failed, turn to http");
            scheduler.loadViaHttp(segment, headers);
            peer.resetDownloading();
        }
    }

    @Override
    public void onLoaded(byte[] data, String contentType) {
        BufferTimer.getInstance().addBufferTime(segment.getDuration());
        scheduler.lastLoadedSn = segment.getSN();
        synchronized (segment) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            segment.notify();
        }
    }

}
