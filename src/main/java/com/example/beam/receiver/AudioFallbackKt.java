/*
 * Holds two helpers for the audio fallback path. The first builds the downmix weight table used by
 * DownmixAudioProcessor; the second is the check FallbackAudioRenderer uses to ask whether FFmpeg
 * can decode a MIME type. The weight table is row-major, with one row per input channel and one
 * column per output channel, and is built fresh on each call. Probe results are memoized in a
 * concurrent map, so the reflective probe runs about once per MIME type across threads.
 */
package com.example.beam.receiver;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AudioFallbackKt {
  /** Cache of FFmpeg decoder probe results keyed by sample MIME type. */
  public static final ConcurrentHashMap<String, Boolean> ffmpegSupport = new ConcurrentHashMap<>();

  // Mixing matrix (in rows x out columns) from a known input layout to 6 or 2 output channels.
  // For stereo the LFE is dropped and centre/surrounds are mixed at -3 dB. Output columns whose
  // energy exceeds 1 are scaled down so they cannot clip. Null = unknown channel count combination.
  public static final float[] downmixMatrix(int in, int out) {
    // Maps each input position to a slot number, and the slot decides which output columns receive
    // that channel. Input counts not listed here give a null table.
    int[] ch;
    switch (in) {
      case 3:
        ch = new int[]{0, 1, 2};
        break;
      case 4:
        ch = new int[]{0, 1, 4, 5};
        break;
      case 5:
        ch = new int[]{0, 1, 2, 4, 5};
        break;
      case 6:
        ch = new int[]{0, 1, 2, 3, 4, 5};
        break;
      case 7:
        ch = new int[]{0, 1, 2, 3, 4, 5, 6};
        break;
      case 8:
        ch = new int[]{0, 1, 2, 3, 4, 5, 7, 8};
        break;
      default:
        ch = null;
        break;
    }
    float[] m = null;
    if (ch != null && (out == 6 || out == 2)) {
      // 0.70710677 is 1/√2, a gain of -3 dB.
      float a = 0.70710677f;
      m = new float[in * out];
      int l = ch.length;
      // Row i belongs to the i-th input channel. Slots 4 and 7 feed the same output, as do slots 5
      // and 8. A slot with no case in the chosen switch stays all zero, which is why slot 3 is
      // silent in the stereo table.
      for (int i = 0; i < l; i++) {
        int v = ch[i];
        int idx = i * out;
        if (out == 6) {
          switch (v) {
            case 0: m[idx + 0] = 1f; break;
            case 1: m[idx + 1] = 1f; break;
            case 2: m[idx + 2] = 1f; break;
            case 3: m[idx + 3] = 1f; break;
            case 4:
            case 7: m[idx + 4] = 1f; break;
            case 5:
            case 8: m[idx + 5] = 1f; break;
            case 6: m[idx + 4] = a; m[idx + 5] = a; break;
            default: break;
          }
        } else {
          switch (v) {
            case 0: m[idx + 0] = 1f; break;
            case 1: m[idx + 1] = 1f; break;
            case 2: m[idx + 0] = a; m[idx + 1] = a; break;
            case 4:
            case 7: m[idx + 0] = a; break;
            case 5:
            case 8: m[idx + 1] = a; break;
            case 6: m[idx + 0] = 0.5f; m[idx + 1] = 0.5f; break;
            default: break;
          }
        }
      }
      // Example for 3 in and 2 out: the rows are [1,0], [0,1] and [a,a], so column 0 has energy 1
      // + 0.5 = 1.5. It is scaled by 1/√1.5 ≈ 0.816, giving weights 0.816 and 0.577.
      for (int o = 0; o < out; o++) {
        float energy = 0f;
        for (int i = 0; i < in; i++) {
          float w = m[i * out + o];
          energy += w * w;
        }
        if (energy > 1f) {
          float scale = 1f / (float) Math.sqrt(energy);
          for (int i = 0; i < in; i++) m[i * out + o] *= scale;
        }
      }
    }
    return m;
  }

  // Whether the FFmpeg extension is present and decodes the MIME type; probed by reflection once
  // per MIME type, any failure counts as unsupported.
  public static final boolean ffmpegDecodes(String mimeType) {
    // Two threads that both miss can probe at once, but putIfAbsent keeps only the first stored
    // result and both callers return it.
    Boolean cached = ffmpegSupport.get(mimeType);
    if (cached == null) {
      boolean decodes;
      try {
        // Both static methods are looked up and invoked reflectively with a null receiver.
        // Boolean.TRUE.equals turns a null or non-Boolean result into false, and the Throwable
        // catch also covers the class failing to load.
        decodes = Boolean.TRUE.equals(FfmpegLibrary.class.getMethod("isAvailable").invoke(null))
            && Boolean.TRUE.equals(
                FfmpegLibrary.class.getMethod("supportsFormat", String.class).invoke(null, mimeType));
      } catch (Throwable e) {
        decodes = false;
      }
      cached = decodes;
      Boolean previous = ffmpegSupport.putIfAbsent(mimeType, cached);
      if (previous != null) {
        cached = previous;
      }
    }
    return cached;
  }
}
