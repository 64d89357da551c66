/*
 * Mixes interleaved 16-bit PCM down to a channel count supplied by a callback, using weights from
 * AudioFallbackKt.downmixMatrix. onConfigure decides whether the processor is active and
 * fixes the output channel count. queueInput lazily builds the weight table for the configured
 * counts and writes each output sample as a weighted sum of one input frame. onReset drops the
 * cached table so it is rebuilt.
 */
package com.example.beam.receiver;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/** Downmixes 16-bit PCM to the current channel limit with a fixed mixing matrix. */
public final class DownmixAudioProcessor extends BaseAudioProcessor {
  public final Function0<Integer> channelLimit;

  /**
   * Scratch buffer holding one input frame as floats, sized to the input channel count.
   */
  public float[] frame;
  public float[] matrix;
  /**
   * Channel counts the cached matrix was built for; the zeros set on reset force a rebuild.
   */
  public int matrixIn;
  public int matrixOut;

  public DownmixAudioProcessor(Function0<Integer> channelLimit) {
    this.channelLimit = channelLimit;
    matrix = new float[0];
    frame = new float[0];
  }

  @Override
  public AudioFormat onConfigure(AudioFormat inputAudioFormat) {
    // Resolve the current channel limit. It is read again on every configure, so a changed limit
    // takes effect at the next reconfiguration.
    int n = channelLimit.invoke();
    // Active only for 16-bit PCM with more channels than the limit and a known downmix matrix.
    boolean active = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT
        && inputAudioFormat.channelCount > n
        && AudioFallbackKt.downmixMatrix(inputAudioFormat.channelCount, n) != null;
    // Returning NOT_SET marks the processor inactive so audio passes through unchanged. For
    // example, 6-channel input with a limit of 2 yields 2-channel output at the same rate.
    return active
        ? new AudioFormat(inputAudioFormat.sampleRate, n, C.ENCODING_PCM_16BIT)
        : AudioFormat.NOT_SET;
  }

  @Override
  public void onReset() {
    matrix = new float[0];
    frame = new float[0];
    matrixIn = 0;
    matrixOut = 0;
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    int in = inputAudioFormat.channelCount;
    int out = outputAudioFormat.channelCount;
    if (matrixIn != in || matrixOut != out) {
      // Rebuild the matrix when the channel counts change; unknown layouts mix to silence.
      float[] m = AudioFallbackKt.downmixMatrix(in, out);
      if (m == null) m = new float[in * out];
      matrix = m;
      frame = new float[in];
      matrixIn = in;
      matrixOut = out;
    }
    // Reads from a slice so the caller's buffer position is untouched until it is marked fully
    // consumed below.
    ByteBuffer src = inputBuffer.slice().order(ByteOrder.nativeOrder());
    // Example: 1200 bytes of 6-channel input is 100 frames, which needs 100 × 2 × 2 = 400 output
    // bytes for stereo.
    int frames = src.remaining() / (in * 2);
    ByteBuffer dst = replaceOutputBuffer(frames * out * 2);
    Intrinsics.checkNotNullExpressionValue(dst, "replaceOutputBuffer(...)");
    float[] m = matrix;
    float[] f = frame;
    for (int i = 0; i < frames; i++) {
      for (int c = 0; c < in; c++) f[c] = src.getShort();
      for (int o = 0; o < out; o++) {
        float v = 0f;
        for (int c = 0; c < in; c++) v += f[c] * m[c * out + o];
        if (Float.isNaN(v)) {
          throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // Rounded sums are clamped to the 16-bit range, so loud mixes saturate instead of
        // wrapping.
        dst.putShort((short) RangesKt.coerceIn(Math.round(v), Short.MIN_VALUE, Short.MAX_VALUE));
      }
    }
    inputBuffer.position(inputBuffer.limit());
    dst.flip();
  }
}
