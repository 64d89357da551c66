/*
 * Reads bits most-significant-first from a byte array and decodes Exp-Golomb codes. A second
 * constructor makes it answer an MP4 sample-size box's queries instead. The two roles share data,
 * bitPos and bitLen: bit-reading methods cast data to byte[], while readNextSampleSize casts it to
 * ParsableByteArray, so an instance works only in the role it was built for.
 */
package com.example.beam.receiver;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

/** MSB-first bit reader over a byte array with Exp-Golomb decoding; also serves as the 'stsz'
 * sample size box, where bitPos holds the fixed sample size and bitLen the sample count. */
public final class BitReader {
  // byte[] when reading bits, the 'stsz' ParsableByteArray when used as a sample size box.
  public final Object data;
  public int bitPos;
  public final int bitLen;

  public BitReader(byte[] data) {
    this.data = data;
    bitLen = data.length * 8;
  }

  public BitReader(ParsableByteArray data, Format trackFormat) {
    this.data = data;
    // Skips the 8-byte box header and the 4-byte version and flags to reach the fixed sample size.
    data.setPosition(12);
    int fixedSampleSize = data.readUnsignedIntToInt();
    if (MimeTypes.AUDIO_RAW.equals(trackFormat.sampleMimeType)) {
      int pcmFrameSize = Util.getPcmFrameSize(trackFormat.pcmEncoding, trackFormat.channelCount);
      if (fixedSampleSize == 0 || fixedSampleSize % pcmFrameSize != 0) {
        // The sample size specified in the 'stsz' atom is invalid, so ignore it.
        Log.w(
            "AtomParsers",
            "Audio sample size mismatch. stsd sample size: "
                + pcmFrameSize
                + ", stsz sample size: "
                + fixedSampleSize);
        fixedSampleSize = pcmFrameSize;
      }
    }
    // Use the fixed sample size if it's non-zero. Otherwise (-1) use the length of each sample
    // specified by the sample size table.
    bitPos = fixedSampleSize == 0 ? -1 : fixedSampleSize;
    // The sample count follows the fixed size. With a variable size, later readNextSampleSize
    // calls continue from here through the per-sample table.
    bitLen = data.readUnsignedIntToInt();
  }

  public int getFixedSampleSize() {
    return bitPos;
  }

  public int getSampleCount() {
    return bitLen;
  }

  public int readBit() {
    int bitPos = this.bitPos;
    if (bitPos >= bitLen) {
      throw new IndexOutOfBoundsException();
    }
    // bitPos >>> 3 picks the byte and 7 - (bitPos & 7) the shift, so bitPos 10 reads byte 1 at
    // shift 5, its third-highest bit.
    int bit = ((byte[]) data)[bitPos >>> 3] >>> (7 - (bitPos & 7)) & 1;
    this.bitPos = bitPos + 1;
    return bit;
  }

  public long readBits(int count) {
    long value = 0L;
    for (int i = 0; i < count; i++) {
      // Each bit is shifted in from the right, so the first bit read ends up most significant.
      value = value << 1 | readBit();
    }
    return value;
  }

  public int readNextSampleSize() {
    return bitPos == -1 ? ((ParsableByteArray) data).readUnsignedIntToInt() : bitPos;
  }

  /** Reads a signed Exp-Golomb code. */
  public long readSe() {
    long ue = readUe();
    // Odd codes map to positives and even codes to negatives or zero: 3 gives 2, 4 gives -2 and 0
    // gives 0.
    return ue % 2L == 1L ? (ue + 1L) / 2L : -(ue / 2L);
  }

  /** Reads an unsigned Exp-Golomb code. */
  public long readUe() {
    int leadingZeros = 0;
    while (readBit() == 0) {
      if (++leadingZeros > 32) {
        throw new IndexOutOfBoundsException();
      }
    }
    if (leadingZeros == 0) {
      return 0L;
    }
    // Example: bits 00101 give two leading zeros, then readBits(2) reads 01, so the value is 4 - 1
    // + 1 = 4. More than 32 leading zeros throws before any suffix is read.
    return (1L << leadingZeros) - 1L + readBits(leadingZeros);
  }
}
