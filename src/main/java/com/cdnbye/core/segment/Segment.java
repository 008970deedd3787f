/*
 * Holds one segment: its SN and string id, URL, duration, and the loaded bytes and content type.
 * Loader threads set the bytes and content type and other threads read them, so those fields are
 * volatile.
 */
package com.cdnbye.core.segment;

public class Segment {
    private final String segId;
    private final long sn;
    private String urlString;
    private float duration;
    private volatile byte[] buffer;
    private volatile String contentType;
    private volatile boolean completed;

    public Segment(String segId) {
        this.segId = segId;
        // segId must be a decimal number, because the SN is parsed from it: "3" gives SN 3.
        this.sn = Long.parseLong(segId);
    }

    public Segment(long sn, String urlString, float duration) {
        this(String.valueOf(sn));
        this.urlString = urlString;
        this.duration = duration;
    }

    public static String getDefaultContentType() {
        return "video/mp2t";
    }

    public String getSegId() {
        return segId;
    }

    public long getSN() {
        return sn;
    }

    public String getUrlString() {
        return urlString;
    }

    public float getDuration() {
        return duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getBufLength() {
        // 0 until a buffer is set.
        return buffer == null ? 0 : buffer.length;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
