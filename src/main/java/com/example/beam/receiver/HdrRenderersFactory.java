/*
 * Configures the player's renderers factory. It holds the Dolby Vision base-layer flag and the
 * audio fallback as fields, switches MediaCodec adapters to asynchronous mode and turns extension
 * renderers on.
 */
package com.example.beam.receiver;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.text.RegexKt;

/** Renderers factory with asynchronous MediaCodec queueing and extension renderers enabled. */
public final class HdrRenderersFactory extends DefaultRenderersFactory {
  public final AtomicReference dvBaseLayerActive;
  public final AudioFallback audioFallback;

  public HdrRenderersFactory(Context context, AtomicReference dvBaseLayerActive, AudioFallback audioFallback) {
    super(context);
    RegexKt.checkNotNullParameter(context, "context");
    // Only the base-layer flag is null-checked; a null audioFallback is not rejected.
    RegexKt.checkNotNullParameter(dvBaseLayerActive, "dvBaseLayerActive");
    this.dvBaseLayerActive = dvBaseLayerActive;
    this.audioFallback = audioFallback;
    this.codecAdapterFactory.asynchronousMode = 1;
    // With EXTENSION_RENDERER_MODE_ON, extension renderers are added after the built-in renderers
    // of the same type.
    this.extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
  }
}
