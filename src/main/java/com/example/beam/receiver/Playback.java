/*
 * Holds process-wide playback state as static fields guarded by one lock, with immutable items and
 * snapshots for handing values out. play marks a request under the lock, then posts to the main
 * thread to apply it on the current host or start the receiver service; stoppedOnTv clears state
 * only for the item still current, and snapshot copies the fields together.
 */
package com.example.beam.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Shared playback state. {@link #lock} guards the mutable fields; play requests are handed
 * to the main handler after the lock is released.
 */
public abstract class Playback {
    public static final Object lock = new Object();
    public static final Handler main = new Handler(Looper.getMainLooper());

    public static volatile Context appContext;
    public static volatile Playback$Host host;

    public static long nextId = 1;
    public static Playback$Item item;
    public static boolean playRequested;
    public static long positionMs, durationMs;
    /**
     * -1 means no seek is pending; stoppedOnTv resets it to that.
     */
    public static long pendingSeekMs = -1;
    public static String state = "NO_MEDIA_PRESENT";
    public static String status = "OK";

    /** Request play; false if no item is set. */
    public static boolean play() {
        synchronized (lock) {
            if (item == null) return false;
            playRequested = true;
            if (!"PLAYING".equals(state)) state = "TRANSITIONING";
        }
        // Posted after the lock is released; a host that is neither null nor a PlayerActivity gets
        // no action.
        main.post(() -> {
            Playback$Host h = host;
            if (h instanceof PlayerActivity) ((PlayerActivity) h).applyIntent();
            else if (h == null) ReceiverService.start(appContext);
        });
        return true;
    }

    /** Marks the given item stopped, unless another item has replaced it. */
    public static void stoppedOnTv(long forItem) {
        synchronized (lock) {
            if (item == null || item.id != forItem) return; // superseded while it finished
            playRequested = false;
            pendingSeekMs = -1;
            state = "STOPPED";
        }
    }

    public static Playback$Snapshot snapshot() {
        synchronized (lock) {
            return new Playback$Snapshot(item, state, status, positionMs, durationMs);
        }
    }
}
