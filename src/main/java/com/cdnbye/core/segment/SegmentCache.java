/*
 * Keeps segments by id in two access-ordered maps, memory and disk, each with a running byte
 * total. put stores a segment in memory and, when the disk is enabled, writes its buffer to a file
 * named by the id in dir. It then evicts least recently used entries past each bound and tells the
 * listener. get serves memory first and otherwise reads a disk file back into memory; a segment
 * evicted from disk is also dropped from memory.
 */
package com.cdnbye.core.segment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The segment cache: a memory level and, when enabled, a disk level, each least recently used first.
public class SegmentCache {
    public interface EvictionListener {
        // the segment left the memory level
        void onMemoryEvicted(long sn);

        // the segment left the disk level
        void onDiskEvicted(long sn);
    }

    /**
     * Access order: every get moves an entry to the end, so iteration starts at the least recently
     * used.
     */
    private final LinkedHashMap<String, Segment> memory = new LinkedHashMap<>(16, 0.75f, true);
    private final LinkedHashMap<String, Long> disk = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * A segment count or a byte total, as memoryLimitIsCount says.
     */
    private final int memoryLimit;
    private final boolean memoryLimitIsCount;
    private final long diskLimit;
    private final boolean diskEnabled;
    private final File dir;
    private long memoryBytes;
    private long diskBytes;
    private EvictionListener listener;

    public SegmentCache(int memoryLimit, boolean memoryLimitIsCount, long diskLimit, boolean diskEnabled, String dir) {
        this.memoryLimit = memoryLimit;
        this.memoryLimitIsCount = memoryLimitIsCount;
        this.diskLimit = diskLimit;
        this.diskEnabled = diskEnabled;
        this.dir = new File(dir);
        // The directory is created only when the disk is enabled.
        if (diskEnabled) this.dir.mkdirs();
    }

    public synchronized void setEvictionListener(EvictionListener listener) {
        this.listener = listener;
    }

    public synchronized boolean contains(String segId) {
        return memory.containsKey(segId) || disk.containsKey(segId);
    }

    public synchronized void put(String segId, Segment segment) {
        putInMemory(segId, segment);
        if (!diskEnabled) return;
        try {
            Files.write(new File(dir, segId).toPath(), segment.getBuffer());
        } catch (IOException e) {
            // A failed write leaves the segment in memory only, with no disk entry.
            return;
        }
        Long old = disk.put(segId, (long) segment.getBufLength());
        // Putting an id again changes the total by the size difference instead of adding the size
        // twice.
        diskBytes += segment.getBufLength() - (old == null ? 0 : old);
        Iterator<Map.Entry<String, Long>> it = disk.entrySet().iterator();
        // The newest entry always stays, even alone over the limit. E.g. with a 250-byte limit and
        // 100-byte segments, the third put reaches 300 and evicts the eldest, leaving 200.
        while (diskBytes > diskLimit && disk.size() > 1) {
            Map.Entry<String, Long> eldest = it.next();
            it.remove();
            diskBytes -= eldest.getValue();
            new File(dir, eldest.getKey()).delete();
            // The memory copy goes too, with no onMemoryEvicted call; only onDiskEvicted is
            // called.
            Segment inMemory = memory.remove(eldest.getKey());
            if (inMemory != null) memoryBytes -= inMemory.getBufLength();
            if (listener != null) listener.onDiskEvicted(new Segment(eldest.getKey()).getSN());
        }
    }

    public synchronized Segment get(String segId) {
        Segment segment = memory.get(segId);
        // disk.get counts as an access as well, moving the id to the newest place on disk; an id
        // found in neither level gives null.
        if (disk.get(segId) == null || segment != null) return segment;
        segment = new Segment(segId);
        try {
            segment.setBuffer(Files.readAllBytes(new File(dir, segId).toPath()));
        } catch (IOException e) {
            return null;
        }
        // A file read back gets the default content type, and putting it back into memory may
        // evict other segments.
        segment.setContentType(Segment.getDefaultContentType());
        putInMemory(segId, segment);
        return segment;
    }

    public synchronized void clear() {
        // No eviction calls are made.
        for (String segId : disk.keySet()) {
            new File(dir, segId).delete();
        }
        disk.clear();
        memory.clear();
        diskBytes = 0;
        memoryBytes = 0;
    }

    private void putInMemory(String segId, Segment segment) {
        Segment old = memory.put(segId, segment);
        memoryBytes += segment.getBufLength() - (old == null ? 0 : old.getBufLength());
        Iterator<Map.Entry<String, Segment>> it = memory.entrySet().iterator();
        // At least one segment always stays. A count limit of 2 evicts on the third put; a byte
        // limit of 100 evicts on the second 100-byte put.
        while (memory.size() > 1 && (memoryLimitIsCount ? memory.size() > memoryLimit : memoryBytes > memoryLimit)) {
            Segment eldest = it.next().getValue();
            it.remove();
            memoryBytes -= eldest.getBufLength();
            if (listener != null) listener.onMemoryEvicted(eldest.getSN());
        }
    }
}
