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
    public static volatile Host host;

    public static long nextId = 1;
    public static Item item;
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
            Host h = host;
            if (h instanceof PlayerActivity) ((PlayerActivity) h).sync();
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

    public static Snapshot snapshot() {
        synchronized (lock) {
            return new Snapshot(item, state, status, positionMs, durationMs);
        }
    }

    /*
     * Marker type for whoever presents playback; play checks it for PlayerActivity.
     */
    public interface Host {}

    /*
     * Immutable description of one media item; stoppedOnTv compares its id against the current item to
     * detect that it was replaced.
     */
    public static final class Item {
        public final long id;
        public final String uri, metadata, title, artUrl;
        public Item(long id, String uri, String metadata, String title, String artUrl) {
            this.id = id; this.uri = uri; this.metadata = metadata; this.title = title; this.artUrl = artUrl;
        }
    }

    /*
     * Immutable copy of the playback fields, taken together under the lock in snapshot so callers see
     * one consistent state without holding the lock.
     */
    public static final class Snapshot {
        public final Item item;
        public final String state, status;
        public final long positionMs, durationMs;
        public Snapshot(Item item, String state, String status, long positionMs, long durationMs) {
            this.item = item; this.state = state; this.status = status;
            this.positionMs = positionMs; this.durationMs = durationMs;
        }
    }
}
