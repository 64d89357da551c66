/*
 * Answers audio format support before the usual decoder path. A format gets a low capability only
 * when three things hold: its MIME type and channel count are listed for FFmpeg, FFmpeg can decode
 * the MIME type, and the sink cannot take the format as is. Every other format gets
 * MediaCodecAudioRenderer's own answer.
 */
package com.example.beam.receiver;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import kotlin.jvm.internal.Intrinsics;

/** MediaCodecAudioRenderer that declines formats listed for the FFmpeg fallback when FFmpeg can
 * decode them and the audio sink cannot play them directly, so another renderer takes them.
 */
public final class FallbackAudioRenderer extends MediaCodecAudioRenderer {
  public final AudioSink sink;
  public final AudioFallback fallback;

  public FallbackAudioRenderer(
      Context context, MediaCodecAdapter.Factory mediaCodecAdapterFactory, Handler handler, AudioRendererEventListener eventListener, DefaultAudioSink audioSink, AudioFallback fallback) {
    super(context, mediaCodecAdapterFactory, MediaCodecSelector.DEFAULT, false, handler, eventListener, audioSink);
    // Kept so supportsFormat can ask the sink directly whether a format plays without decoding.
    sink = audioSink;
    this.fallback = fallback;
  }

  @Override
  public int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
      throws MediaCodecUtil.DecoderQueryException {
    Intrinsics.checkNotNullParameter(mediaCodecSelector, "mediaCodecSelector");
    Intrinsics.checkNotNullParameter(format, "format");
    String sampleMimeType = format.sampleMimeType;
    if (sampleMimeType != null) {
      // Keys join MIME type and channel count, so "audio/ac3" with 6 channels becomes
      // "audio/ac3|6", and the same MIME type with another count does not match.
      String key = sampleMimeType + "|" + format.channelCount;
      if (fallback.ffmpegFormats.contains(key) && AudioFallbackKt.ffmpegDecodes(sampleMimeType)
          && !sink.supportsFormat(format)) {
        // Reports an unsupported subtype with no other capability. Short-circuiting skips
        // the FFmpeg probe and the sink query for keys that are not listed.
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, RendererCapabilities.ADAPTIVE_NOT_SUPPORTED,
            RendererCapabilities.TUNNELING_NOT_SUPPORTED, RendererCapabilities.AUDIO_OFFLOAD_NOT_SUPPORTED);
      }
    }
    return super.supportsFormat(mediaCodecSelector, format);
  }
}
