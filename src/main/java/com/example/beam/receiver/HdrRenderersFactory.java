/*
 * Configures the player's renderers factory. It holds the Dolby Vision base-layer flag and the
 * audio fallback as fields, switches MediaCodec adapters to asynchronous mode and turns extension
 * renderers on. Its video and audio renderers take the places of MediaCodecVideoRenderer and
 * MediaCodecAudioRenderer, and its audio sink carries the fallback's downmix.
 */
package com.example.beam.receiver;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

/** Renderers factory with asynchronous MediaCodec queueing and extension renderers enabled. */
public final class HdrRenderersFactory extends DefaultRenderersFactory {
  public final AtomicReference dvBaseLayerActive;
  public final AudioFallback audioFallback;

  public HdrRenderersFactory(Context context, AtomicReference dvBaseLayerActive, AudioFallback audioFallback) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
    // Only the base-layer flag is null-checked; a null audioFallback is not rejected.
    Intrinsics.checkNotNullParameter(dvBaseLayerActive, "dvBaseLayerActive");
    this.dvBaseLayerActive = dvBaseLayerActive;
    this.audioFallback = audioFallback;
    forceEnableMediaCodecAsynchronousQueueing();
    // With EXTENSION_RENDERER_MODE_ON, extension renderers are added after the built-in renderers
    // of the same type.
    setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
  }

  @Override
  protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
    int index = out.size();
    super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
        eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    out.set(index, new DolbyVisionVideoRenderer(
        context, eventHandler, eventListener, dvBaseLayerActive, getCodecAdapterFactory()));
  }

  @Override
  protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler,
      AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
    int index = out.size();
    super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
        audioSink, eventHandler, eventListener, out);
    out.set(index, new FallbackAudioRenderer(context, getCodecAdapterFactory(), eventHandler, eventListener,
        (DefaultAudioSink) audioSink, audioFallback));
  }

  @Override
  protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
    return new DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .setAudioProcessors(new AudioProcessor[] {audioFallback.getDownmix()})
        .build();
  }
}
