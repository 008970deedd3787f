/*
 * Holds one process-wide count of buffered seconds: start sets it and notes the clock, and
 * getBufferTime subtracts the real time elapsed, never going below zero. addBufferTime adds to it
 * without restarting the clock; e.g. start(10), then addBufferTime(2) four seconds later, gives 8.
 */
package app.p2p.timer;

import android.os.SystemClock;

// The seconds of video the player has buffered ahead, counting down in real time.
public class BufferTimer {
    private static final BufferTimer instance = new BufferTimer();
    private float bufferTime;
    private long startedAt;
    private boolean running;

    public static BufferTimer getInstance() {
        return instance;
    }

    public synchronized void start(float seconds) {
        bufferTime = seconds;
        startedAt = SystemClock.elapsedRealtime();
        running = true;
    }

    public synchronized float getBufferTime() {
        // Before start, or after reset, the value does not count down.
        float left = running ? bufferTime - (SystemClock.elapsedRealtime() - startedAt) / 1000f : bufferTime;
        return Math.max(0, left);
    }

    public synchronized void addBufferTime(float seconds) {
        bufferTime += seconds;
    }

    public synchronized void reset() {
        running = false;
        bufferTime = 0;
    }
}
