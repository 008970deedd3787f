/*
 * Holds engine settings with their defaults: a 30 MiB memory cache limit, a 500 MiB maximum buffer
 * size, a memory cache count limit of 0 and a 15000 ms peer download timeout; only the buffer size
 * and the timeout have setters.
 */
package com.cdnbye.sdk;

public class P2pConfig {
    private int memoryCacheLimit = 30 * 1024 * 1024;
    private long maxBufferSize = 500 * 1024 * 1024L;
    private int memoryCacheCountLimit = 0;
    private int dcDownloadTimeout = 15000;

    public int getMemoryCacheLimit() {
        return memoryCacheLimit;
    }

    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(long bytes) {
        maxBufferSize = bytes;
    }

    public int getMemoryCacheCountLimit() {
        return memoryCacheCountLimit;
    }

    public int getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    public void setDcDownloadTimeout(int ms) {
        dcDownloadTimeout = ms;
    }
}
