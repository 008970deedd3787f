/*
 * Holds the stream's settings as public static fields, shared by every reader in the process; the
 * cache directory defaults to p2p-cache under the system temporary directory.
 */
package com.cdnbye.core.tracking;

// The stream's state, set by whoever knows the stream.
public class StreamState {
    public static String cacheDir = System.getProperty("java.io.tmpdir") + "/p2p-cache";
    public static long lastSn;
    public static boolean rangeEnabled;
    public static boolean live;

    public static String getCacheDir() {
        return cacheDir;
    }

    public static long getLastSn() {
        return lastSn;
    }

    public static boolean isRangeEnabled() {
        return rangeEnabled;
    }

    public static boolean isLive() {
        return live;
    }
}
