/*
 * Immutable copy of the playback fields, taken together under the lock in snapshot so callers see
 * one consistent state without holding the lock.
 */
package com.example.beam.receiver;

public final class Playback$Snapshot {
    public final Playback$Item item;
    public final String state, status;
    public final long positionMs, durationMs;
    public Playback$Snapshot(Playback$Item item, String state, String status, long positionMs, long durationMs) {
        this.item = item; this.state = state; this.status = status;
        this.positionMs = positionMs; this.durationMs = durationMs;
    }
}
