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
import androidx.media3.exoplayer.ExoPlayerImpl$$ExternalSyntheticLambda4;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil$$ExternalSyntheticLambda5;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.ResultKt;
import kotlin.text.RegexKt;

/** Video renderer that falls back to decoders for the Dolby Vision base layer when no decoder
 * supports the original format's MIME type and profile/level, and reports the base layer's
 * support when it is better.
 */
public final class HdrRenderersFactory$buildVideoRenderers$1 extends MediaCodecVideoRenderer {
  public final AtomicReference baseLayerFlag;

  public HdrRenderersFactory$buildVideoRenderers$1(Context context, Handler handler, ExoPlayerImpl$ComponentListener componentListener, AtomicReference atomicReference, DefaultMediaCodecAdapterFactory mediaCodecAdapterFactory) {
    super(context, mediaCodecAdapterFactory, handler, componentListener);
    this.baseLayerFlag = atomicReference;
  }

  @Override
  public ArrayList getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format, boolean requiresSecureDecoder) {
    RegexKt.checkNotNullParameter(mediaCodecSelector, "mediaCodecSelector");
    Context context = this.context;
    // Uses the current tunneling setting. The result is copied into a mutable list because it is
    // sorted in place.
    List decoderInfos = MediaCodecVideoRenderer.getDecoderInfos(context, mediaCodecSelector, format, requiresSecureDecoder, this.tunneling);
    ArrayList list = new ArrayList<>(decoderInfos);
    // Sorted with a comparator built from this format, so decoders are ranked for this stream
    // before the match check.
    Collections.sort(list, new MediaCodecUtil$$ExternalSyntheticLambda5(new ExoPlayerImpl$$ExternalSyntheticLambda4(10, format)));
    // Keep the regular decoders if one matches the MIME type and the profile/level.
    for (MediaCodecInfo info : (ArrayList<MediaCodecInfo>) list) {
      String mimeType = info.mimeType;
      // A single decoder matching both MIME type and profile/level is enough to return the whole
      // sorted list, non-matching entries included.
      if ((mimeType.equals(format.sampleMimeType)
          || mimeType.equals(MediaCodecUtil.getAlternativeCodecMimeType(format)))
          && info.isCodecProfileAndLevelSupported(format, false)) {
        return list;
      }
    }
    // Null when the format has no base-layer counterpart; in that case the original list, possibly
    // empty, is returned.
    Format baseLayerFormat = ResultKt.dvBaseLayerFormat(format);
    if (baseLayerFormat != null) {
      List baseLayerInfos = MediaCodecVideoRenderer.getDecoderInfos(context, mediaCodecSelector, baseLayerFormat, requiresSecureDecoder, this.tunneling);
      ArrayList baseLayerList = new ArrayList<>(baseLayerInfos);
      Collections.sort(baseLayerList, new MediaCodecUtil$$ExternalSyntheticLambda5(new ExoPlayerImpl$$ExternalSyntheticLambda4(10, baseLayerFormat)));
      // An empty base-layer list is not used, and the original list is returned instead.
      if (!baseLayerList.isEmpty()) {
        return baseLayerList;
      }
    }
    return list;
  }

  @Override
  public int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) {
    RegexKt.checkNotNullParameter(mediaCodecSelector, "mediaCodecSelector");
    RegexKt.checkNotNullParameter(format, "format");
    int i = super.supportsFormat(mediaCodecSelector, format);
    // Use the base layer's capabilities when its format support bits are higher.
    Format baseLayerFormat = ResultKt.dvBaseLayerFormat(format);
    if (baseLayerFormat != null) {
      int baseLayerSupport = super.supportsFormat(mediaCodecSelector, baseLayerFormat);
      // The low three bits hold the format-support level. For example, 3 against 4 takes the base
      // layer's whole value, adaptive and tunneling bits included, while a tie keeps the original.
      if ((baseLayerSupport & 7) > (i & 7)) {
        i = baseLayerSupport;
      }
    }
    return i;
  }
}
