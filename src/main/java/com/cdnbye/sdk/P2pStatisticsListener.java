/*
 * Receives traffic amounts in kilobytes and lists of peer IDs.
 */
package com.cdnbye.sdk;

import java.util.List;

public interface P2pStatisticsListener {
    void onHttpDownloaded(long kb);

    void onP2pDownloaded(long kb);

    void onP2pUploaded(long kb);

    void onPeers(List<String> peerIds);
}
