/*
 * Marker type for whoever presents playback; play checks it for PlayerActivity.
 */
package com.example.beam.receiver;

public interface Playback$Host {}
