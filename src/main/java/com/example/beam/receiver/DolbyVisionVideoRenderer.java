/*
 * Video renderer that can fall back to decoders for a Dolby Vision base-layer format.
 * getDecoderInfos keeps the normal decoder list whenever one entry matches the stream's MIME type,
 * or its alternative, together with its profile and level. Otherwise it swaps in the base layer's
 * sorted decoder list if that list is non-empty. supportsFormat applies the same idea to
 * capabilities, reporting the base layer's support when its level is higher.
 */
package com.example.beam.receiver;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

/** Video renderer that falls back to decoders for the Dolby Vision base layer when no decoder
 * supports the original format's MIME type and profile/level, and reports the base layer's
 * support when it is better.
 */
public final class DolbyVisionVideoRenderer extends MediaCodecVideoRenderer {
  public final AtomicReference baseLayerFlag;

  public DolbyVisionVideoRenderer(Context context, Handler handler, VideoRendererEventListener componentListener, AtomicReference baseLayerFlag, MediaCodecAdapter.Factory mediaCodecAdapterFactory) {
    super(context, mediaCodecAdapterFactory, MediaCodecSelector.DEFAULT,
        DefaultRenderersFactory.DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS, false, handler, componentListener,
        DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
    this.baseLayerFlag = baseLayerFlag;
  }

  @Override
  public ArrayList getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format, boolean requiresSecureDecoder)
      throws MediaCodecUtil.DecoderQueryException {
    Intrinsics.checkNotNullParameter(mediaCodecSelector, "mediaCodecSelector");
    // Uses the current tunneling setting. The list comes sorted by support for this format, so
    // decoders are ranked for this stream before the match check.
    ArrayList<MediaCodecInfo> list = new ArrayList<>(super.getDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder));
    // Keep the regular decoders if one matches the MIME type and the profile/level.
    for (MediaCodecInfo info : list) {
      // A single decoder matching both MIME type (or its alternative) and profile/level is enough
      // to return the whole sorted list, non-matching entries included.
      if (info.isFormatFunctionallySupported(format)) {
        return list;
      }
    }
    // Null when the format has no base-layer counterpart; in that case the original list, possibly
    // empty, is returned.
    Format baseLayerFormat = DolbyVisionKt.dvBaseLayerFormat(format);
    if (baseLayerFormat != null) {
      ArrayList baseLayerList = new ArrayList<>(super.getDecoderInfos(mediaCodecSelector, baseLayerFormat, requiresSecureDecoder));
      // An empty base-layer list is not used, and the original list is returned instead.
      if (!baseLayerList.isEmpty()) {
        return baseLayerList;
      }
    }
    return list;
  }

  @Override
  public int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
      throws MediaCodecUtil.DecoderQueryException {
    Intrinsics.checkNotNullParameter(mediaCodecSelector, "mediaCodecSelector");
    Intrinsics.checkNotNullParameter(format, "format");
    int i = super.supportsFormat(mediaCodecSelector, format);
    // Use the base layer's capabilities when its format support bits are higher.
    Format baseLayerFormat = DolbyVisionKt.dvBaseLayerFormat(format);
    if (baseLayerFormat != null) {
      int baseLayerSupport = super.supportsFormat(mediaCodecSelector, baseLayerFormat);
      // The low three bits hold the format-support level. For example, 3 against 4 takes the base
      // layer's whole value, adaptive and tunneling bits included, while a tie keeps the original.
      if ((baseLayerSupport & FORMAT_SUPPORT_MASK) > (i & FORMAT_SUPPORT_MASK)) {
        i = baseLayerSupport;
      }
    }
    return i;
  }
}
