package com.cdnbye.core.tracking;

// The stream's state, set by whoever knows the stream.
public class a_2 {
    public static String cacheDir = System.getProperty("java.io.tmpdir") + "/p2p-cache";
    public static long lastSn;
    public static boolean rangeEnabled;
    public static boolean live;

    public static String b() {
        return cacheDir;
    }

    public static long c() {
        return lastSn;
    }

    public static boolean g() {
        return rangeEnabled;
    }

    public static boolean h() {
        return live;
    }
}
