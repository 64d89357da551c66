/*
 * Immutable description of one media item; stoppedOnTv compares its id against the current item to
 * detect that it was replaced.
 */
package com.example.beam.receiver;

public final class Playback$Item {
    public final long id;
    public final String uri, metadata, title, artUrl;
    public Playback$Item(long id, String uri, String metadata, String title, String artUrl) {
        this.id = id; this.uri = uri; this.metadata = metadata; this.title = title; this.artUrl = artUrl;
    }
}
