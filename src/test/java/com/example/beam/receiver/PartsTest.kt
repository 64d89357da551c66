/*
 * Checks the receiver's stored identity and friendly name, the stereo downmix and its matrices,
 * Dolby Vision profile parsing and base-layer mapping, BitReader's bit, Exp-Golomb and stsz
 * answers, and the shared parcel creator, all under Robolectric. Each test builds its inputs
 * inline and asserts exact values, so every expected number can be traced by hand from the inputs.
 */
package com.example.beam.receiver

import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.metadata.mp4.SlowMotionData
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry
import androidx.media3.extractor.metadata.scte35.PrivateCommand
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand
import androidx.media3.extractor.metadata.vorbis.VorbisComment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.versionedparcelable.ParcelImpl
import androidx.versionedparcelable.SharedParcelableCreator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The receiver's identity, the downmix, Dolby Vision's base layers, BitReader and the shared parcel creator. */
@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun identityKeepsItsUuidAndNamesTheTv() {
        // The second call must return the same value, and that value must be the one stored under
        // "uuid" in the "receiver" preferences, so the id is made once and then read back.
        val uuid = Prefs.uuid(app)
        assertEquals(uuid, app.getSharedPreferences("receiver", 0).getString("uuid", null))
        assertEquals(uuid, Prefs.uuid(app))
        // The device name is trimmed before " (Beam)" is added. A name of spaces only counts as
        // missing, so the model is used instead, and a blank model falls back to "Android TV".
        Settings.Global.putString(app.contentResolver, "device_name", "  Den ")
        assertEquals("Den (Beam)", Prefs.friendlyName(app))
        Settings.Global.putString(app.contentResolver, "device_name", "   ")
        ShadowBuild.setModel("Bravia")
        assertEquals("Bravia (Beam)", Prefs.friendlyName(app))
        ShadowBuild.setModel(" ")
        assertEquals("Android TV (Beam)", Prefs.friendlyName(app))
    }

    @Test
    fun downmixMixesSixteenBitPcmDownToTheLimitAndClamps() {
        val fallback = AudioFallback(app)
        val downmix = fallback.downmix
        val six = AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_16BIT)
        // With no channel limit set, even six-channel 16-bit PCM is refused with NOT_SET. Once the
        // limit is 2, nine channels and float PCM are still refused, and only six-channel 16-bit
        // input is mixed to stereo.
        assertEquals(AudioProcessor.AudioFormat.NOT_SET, downmix.configure(six))
        fallback.channelLimit = 2
        assertEquals(AudioProcessor.AudioFormat.NOT_SET, downmix.configure(AudioProcessor.AudioFormat(48000, 9, C.ENCODING_PCM_16BIT)))
        assertEquals(AudioProcessor.AudioFormat.NOT_SET, downmix.configure(AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_FLOAT)))
        assertEquals(AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT), downmix.configure(six))
        // As with any AudioProcessor, flush follows configure before queueInput so that the new
        // format takes effect.
        downmix.flush()
        // Two six-channel frames. The first expects 1000 in channel one to come out as 707 left
        // and 0 right. The second, with several channels at 32767, expects the left to clamp at
        // 32767 rather than overflow, and the right to be 16383.
        val frames = shortArrayOf(1000, 0, 0, 0, 0, 0, 32767, 0, 32767, 32767, 32767, 0)
        downmix.queueInput(ByteBuffer.allocateDirect(frames.size * 2).order(ByteOrder.nativeOrder()).apply { asShortBuffer().put(frames) })
        val out = downmix.output.order(ByteOrder.nativeOrder()).asShortBuffer()
        assertArrayEquals(shortArrayOf(707, 0, 32767, 16383), ShortArray(out.remaining()).also { out.get(it) })

        // A 3-to-2 matrix holds six weights. The 8-to-6 matrix is checked only on indexes 36 to
        // 41, and 6-to-4 has no matrix at all, so it gives null.
        val m = AudioFallbackKt.downmixMatrix(3, 2)
        assertArrayEquals(floatArrayOf(0.8165f, 0f, 0f, 0.8165f, 0.5774f, 0.5774f), m, 1e-4f)
        val eight = AudioFallbackKt.downmixMatrix(8, 6)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 0f, 0.7071f, 0f), eight.copyOfRange(36, 42), 1e-4f)
        assertNull(AudioFallbackKt.downmixMatrix(6, 4))
    }

    @Test
    fun dolbyVisionProfilesMapToTheirBaseLayers() {
        fun dv(codecs: String?) = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION).setCodecs(codecs).build()
        // The regex skips the hvc1 entry and takes the digits after "dvh1.", so "08" becomes 8.
        // Null codecs search an empty string and give -1.
        assertEquals(8, dv("hvc1.2.4.L153,dvh1.08.06").dolbyVisionProfile())
        assertEquals(-1, dv(null).dolbyVisionProfile())
        // Profiles 7 and 8 map to H.265, 9 to H.264 and 10 to AV1. Profile 5 has no base layer and
        // gives null.
        val base = mapOf("dvhe.07.06" to MimeTypes.VIDEO_H265, "dvh1.08.06" to MimeTypes.VIDEO_H265,
            "dva1.09.05" to MimeTypes.VIDEO_H264, "dav1.10.09" to MimeTypes.VIDEO_AV1, "dvhe.05.06" to null)
        for ((codecs, mime) in base) assertEquals(codecs, mime, dvBaseLayerFormat(dv(codecs))?.sampleMimeType)
        assertNull(dvBaseLayerFormat(dv("dvh1.08.06"))!!.codecs)
        // The codecs string alone is not enough: a format whose MIME type is H.265 gets null even
        // with Dolby Vision codecs.
        assertNull(dvBaseLayerFormat(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).setCodecs("dvh1.08.06").build()))
    }

    @Test
    fun bitReaderReadsMsbFirstAndExpGolomb() {
        // The bits are 00101011 00100000. readUe reads two zeros, the 1, then 01, giving 3 + 1 = 4
        // after 5 bits. readSe reads 0, 1, then 1, which is ue 2 and maps to -1. The second byte
        // reads 001 then 00, which is ue 3 and maps to +2, leaving three zero bits for
        // readBits(3).
        val r = BitReader(byteArrayOf(0b00101011, 0b00100000))
        assertEquals(4L, r.readUe())
        assertEquals(-1L, r.readSe())
        assertEquals(2L, r.readSe())
        assertEquals(0L, r.readBits(3))
        assertThrows(IndexOutOfBoundsException::class.java) { r.readBit() }
        // Five zero bytes contain no terminating 1 bit, so the Exp-Golomb prefix runs past the end
        // and throws.
        assertThrows(IndexOutOfBoundsException::class.java) { BitReader(ByteArray(5)).readUe() }
    }

    @Test
    fun bitReaderAnswersAsTheStszBox() {
        // Builds the box with 20 header bytes (size, "stsz", version and flags, fixed size, then a
        // count of at least 3), followed by one int per listed size. With no sizes listed, the
        // count of 3 has no table behind it.
        fun stsz(fixed: Int, vararg sizes: Int) = ParsableByteArray(ByteBuffer.allocate(20 + 4 * sizes.size)
            .putInt(20 + 4 * sizes.size).put("stsz".toByteArray()).putInt(0).putInt(fixed).putInt(sizes.size.coerceAtLeast(3))
            .apply { sizes.forEach { putInt(it) } }.array())
        val video = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build()
        val table = BitReader(stsz(0, 100, 200, 300), video)
        // A fixed size of 0 means the sizes are per sample, so fixedSampleSize reports -1 and the
        // three table entries are read back in order.
        assertEquals(-1, table.fixedSampleSize)
        assertEquals(3, table.sampleCount)
        assertEquals(listOf(100, 200, 300), List(3) { table.readNextSampleSize() })
        // A nonzero fixed size is returned for the next sample without reading any table.
        assertEquals(512, BitReader(stsz(512), video).readNextSampleSize())
        val pcm = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_16BIT).setChannelCount(2).build()
        // Stereo 16-bit PCM has 4-byte frames. A fixed size of 1024 is kept as it is, while 6 is
        // expected to come back as 4.
        assertEquals(1024, BitReader(stsz(1024), pcm).fixedSampleSize)
        assertEquals(4, BitReader(stsz(6), pcm).fixedSampleSize)
    }

    @Test
    fun sharedCreatorBuildsTheTypeItsIdNames() {
        // Writes the value, rewinds to position 0 so that the creator reads from the start, and
        // recycles the parcel once the object is built.
        fun <T : Parcelable> roundTrip(id: Int, value: T): Any {
            val p = Parcel.obtain()
            value.writeToParcel(p, 0)
            p.setDataPosition(0)
            return SharedParcelableCreator(id).createFromParcel(p).also { p.recycle() }
        }
        assertEquals(SlowMotionData.Segment(10, 20, 4), roundTrip(1, SlowMotionData.Segment(10, 20, 4)))
        assertEquals(SmtaMetadataEntry(240f, 8), roundTrip(2, SmtaMetadataEntry(240f, 8)))
        assertTrue(roundTrip(5, SpliceNullCommand()) is SpliceNullCommand)
        assertEquals(VorbisComment("TITLE", "x"), roundTrip(8, VorbisComment("TITLE", "x")))
        assertTrue(roundTrip(9, LinearLayoutManager.SavedState()) is LinearLayoutManager.SavedState)
        // Id 10 has no case of its own, so it reaches the default,
        // StaggeredGridLayoutManager.SavedState.
        assertTrue(roundTrip(10, StaggeredGridLayoutManager.SavedState()) is StaggeredGridLayoutManager.SavedState)
        val arrays = listOf(ParcelImpl::class, SlowMotionData.Segment::class, SmtaMetadataEntry::class, PrivateCommand::class,
            SpliceInsertCommand::class, SpliceNullCommand::class, SpliceScheduleCommand::class, TimeSignalCommand::class,
            VorbisComment::class, LinearLayoutManager.SavedState::class, StaggeredGridLayoutManager.SavedState::class)
        // Each list index equals a creator id, so ids 0 to 10 are each checked against the
        // component type of the array that newArray allocates.
        arrays.forEachIndexed { id, type -> assertEquals(type.java, SharedParcelableCreator(id).newArray(1).javaClass.componentType) }
    }
}
