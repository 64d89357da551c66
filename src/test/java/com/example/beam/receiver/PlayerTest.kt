/*
 * Drives the receiver end to end. A local HTTP server serves generated WAV files and an image, the
 * test sends AVTransport actions as a phone would, and then it checks the PlayerActivity the app
 * starts, that activity's player and the transport state reported back. Each test begins with
 * Receiver.reset and a started service. down clears Playback.host and destroys the service, so the
 * next test starts with no player on screen. Private fields of the activity are read by reflection
 * to reach its listener and audio fallback. Decoder and AudioTrack errors are injected straight
 * into that listener.
 */
package com.example.beam.receiver

import android.content.Context
import android.media.MediaFormat
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.example.beam.receiver.Receiver.avt
import com.example.beam.receiver.Receiver.until

/** Runs inside the network namespace of ./netns: the cast URL is served on its veth address. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class PlayerTest {
    private lateinit var service: ServiceController<ReceiverService>
    private lateinit var server: HttpServer
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var base: String

    /**
     * Writes a 44-byte WAV header for 16-bit PCM, followed by silent samples. The data size is
     * frames times channels times 2, so wav(6, 20.0) at 8000 Hz holds 160000 frames, or 1920000
     * bytes, and its RIFF size is 36 plus that.
     */
    private fun wav(channels: Int, seconds: Double, rate: Int = 8000): ByteArray {
        val size = (rate * seconds).toInt() * channels * 2
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(size).array()
    }

    @Before fun up() {
        Receiver.reset()
        service = Receiver.start()
        // Port 0 picks a free port. The URL uses the LAN address rather than localhost, as a phone
        // on the network would.
        server = HttpServer.create(InetSocketAddress(0), 0)
        for ((path, bytes) in mapOf("/six.wav" to wav(6, 20.0), "/short.wav" to wav(2, 0.5),
                "/art.png" to File("src/main/res/drawable/ic_launcher_foreground.png").readBytes())) {
            server.createContext(path) { ex -> ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
        }
        server.start()
        base = "http://${Net.lanAddress()}:${server.address.port}"
    }

    @After fun down() {
        // Playback.host is cleared before the service goes down, so a later start does not see
        // this test's player.
        Playback.host = null; service.destroy(); server.stop(0)
    }

    /** Casts [path] as a phone does and opens the player that the app starts. */
    private fun cast(path: String, art: String = ""): PlayerActivity {
        // The DIDL-Lite is escaped with Net.esc so that it travels as text inside
        // CurrentURIMetaData, as a phone sends it.
        val meta = "<DIDL-Lite><item><dc:title>Cast $path</dc:title><upnp:albumArtURI>$art</upnp:albumArtURI></item></DIDL-Lite>"
        avt("SetAVTransportURI", "<CurrentURI>$base$path</CurrentURI><CurrentURIMetaData>${Net.esc(meta)}</CurrentURIMetaData>")
        var started: android.content.Intent? = null
        // Robolectric records started activities instead of creating them, so the test waits for
        // the app's Intent and then builds exactly that Intent into a running PlayerActivity.
        assertTrue(until { shadowOf(app).nextStartedActivity?.also { started = it } != null })
        assertEquals(PlayerActivity::class.java.name, started!!.component!!.className)
        return Robolectric.buildActivity(PlayerActivity::class.java, started).setup().get()
    }

    private fun PlayerActivity.status() = findViewById<TextView>(R.id.rx_status).text.toString()
    /**
     * Reads the reported transport state, such as PLAYING or PAUSED_PLAYBACK, out of a
     * GetTransportInfo reply.
     */
    private fun state() = Regex("<CurrentTransportState>(\\w+)<").find(avt("GetTransportInfo"))!!.groupValues[1]
    @Suppress("UNCHECKED_CAST")
    private fun <T> PlayerActivity.field(name: String) = PlayerActivity::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }
    private val PlayerActivity.listener get() = field<Player.Listener>("listener")
    private val PlayerActivity.fallback get() = field<AudioFallback>("audioFallback")

    @Test
    fun playsTheCastUrlAndFollowsThePhone() {
        val limits = app.getSharedPreferences("audio_fallback", Context.MODE_PRIVATE)
        // A stored limit of 2 channels sends the six-channel file through the downmix. The limit
        // is cleared at the end of the test, since the preferences outlive it.
        limits.edit().putInt(AudioFallback(app).limitKey, 2).commit()
        val a = cast("/six.wav", "$base/art.png")
        assertEquals("Cast /six.wav", a.findViewById<TextView>(R.id.rx_title).text.toString())
        assertEquals("Loading…", a.status())
        // With art given, the poster is expected to switch to CENTER_CROP.
        assertTrue(until { a.findViewById<ImageView>(R.id.rx_poster).scaleType == ImageView.ScaleType.CENTER_CROP })
        avt("Play")
        assertTrue(until { state() == "PLAYING" })
        // Twenty seconds of audio is 20000 ms, which formats as 0:00:20.
        assertTrue(avt("GetPositionInfo").contains("<TrackDuration>0:00:20</TrackDuration>"))
        // The factory's renderers and sink are the player's: the six channels are mixed down to the stored limit.
        val p = a.player!!
        val renderers = (0 until p.rendererCount).map { p.getRenderer(it).javaClass.simpleName }
        assertTrue(renderers.toString(), renderers.containsAll(listOf("DolbyVisionVideoRenderer", "FallbackAudioRenderer")))
        assertTrue(a.fallback.downmix.isActive)

        avt("Pause")
        assertTrue(until { !p.playWhenReady && state() == "PAUSED_PLAYBACK" })
        a.listener.onRenderedFirstFrame() // an audio item shows no frame: as if it had
        assertEquals("Paused", a.status())
        // REL_TIME 0:00:02 parses to 2000 ms. The window up to 2500 leaves room for playback to
        // move on before the check.
        avt("Seek", "<Unit>REL_TIME</Unit><Target>0:00:02</Target>")
        assertTrue(until { p.currentPosition in 2000..2500 })
        avt("Play")
        assertTrue(until { state() == "PLAYING" })
        // A new item while the player is on screen replaces the one playing.
        castWhileOnScreen(a, "/short.wav")
        avt("Stop")
        assertTrue(until { a.status() == "Stopped" })
        assertTrue(until { a.isFinishing })
        assertEquals(Player.STATE_IDLE, p.playbackState)
        limits.edit().clear().commit()
    }

    private fun castWhileOnScreen(a: PlayerActivity, path: String) {
        avt("SetAVTransportURI", "<CurrentURI>$base$path</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
        // With empty metadata, the title is expected to fall back to the last path segment of the
        // URL.
        assertTrue(until { a.loaded?.uri == "$base$path" && a.findViewById<TextView>(R.id.rx_title).text == "short.wav" })
    }

    @Test
    fun finishesTwoSecondsAfterTheEnd() {
        val a = cast("/short.wav")
        avt("Play")
        // The half-second file reaches STATE_ENDED. The transport reports STOPPED at once, while
        // the activity stays open until the delay has passed.
        assertTrue(until { a.player!!.playbackState == Player.STATE_ENDED })
        assertEquals("STOPPED", state())
        assertFalse(a.isFinishing)
        assertTrue(until(4000) { a.isFinishing })
    }

    @Test
    fun showsAnErrorAndFinishesEightSecondsLater() {
        // No context matches /missing.wav, so the server answers 404 and the player fails with a
        // bad HTTP status.
        val a = cast("/missing.wav")
        avt("Play")
        assertTrue(until { a.status().startsWith("Couldn't play this video (ERROR_CODE_IO_BAD_HTTP_STATUS)") })
        assertTrue(avt("GetTransportInfo").contains("<CurrentTransportStatus>ERROR_OCCURRED</CurrentTransportStatus>"))
        // The result is ignored, so this line only waits six seconds. The activity must still be
        // open after that, and it must close within the next four seconds.
        until(6000) { a.isFinishing }
        assertFalse(a.isFinishing)
        assertTrue(until(4000) { a.isFinishing })
    }

    @Test
    fun remoteKeysBringUpTheControlsAndBackLeaves() {
        val a = cast("/six.wav")
        avt("Play")
        assertTrue(until { state() == "PLAYING" })
        a.listener.onRenderedFirstFrame()
        // Boolean and does not short-circuit, so the up event is always dispatched, and both
        // events must be handled for key to return true.
        fun key(code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) and
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // The center key shows the controls with focus on play/pause, and playback carries on.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(until { a.playerView.isControllerFullyVisible })
        assertEquals(androidx.media3.ui.R.id.exo_play_pause, a.playerView.findFocus()?.id)
        assertTrue(a.player!!.playWhenReady)
        // The first Back only hides the controls. The second closes the player and sets the
        // transport to STOPPED.
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertFalse(a.playerView.isControllerFullyVisible)
        assertFalse(a.isFinishing)
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertTrue(a.isFinishing)
        assertEquals("STOPPED", Playback.state)
    }

    @Test
    fun anAudioDecoderFailureLeavesTheFormatToFfmpeg() {
        val a = cast("/six.wav")
        val ac3 = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3).setChannelCount(6).setSampleRate(48000).build()
        fun fail() = a.listener.onPlayerError(ExoPlaybackException.createForRenderer(RuntimeException(), "MediaCodecAudioRenderer",
            1, ac3, C.FORMAT_HANDLED, false, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        // AC3 is marked as supported by FFmpeg and a device AC3 decoder is added, so the renderer
        // first reports FORMAT_HANDLED. The and 7 keeps only the format-support bits.
        AudioFallbackKt.ffmpegSupport[MimeTypes.AUDIO_AC3] = true
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.ac3.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AC3, 48000, 6)).build()).build())
        val renderer = (0 until a.player!!.rendererCount).map { a.player!!.getRenderer(it) }.first { it is FallbackAudioRenderer }
        assertEquals(C.FORMAT_HANDLED, renderer.capabilities.supportsFormat(ac3) and 7)
        // The first decoder-init failure is absorbed: no error shows, "audio/ac3|6" is stored, and
        // the renderer now reports 1, FORMAT_UNSUPPORTED_SUBTYPE, for this format.
        fail()
        assertEquals("Loading…", a.status())
        assertEquals(setOf("audio/ac3|6"), app.getSharedPreferences("audio_fallback", 0).getStringSet("ffmpeg_formats", null))
        assertEquals(1, renderer.capabilities.supportsFormat(ac3) and 7)
        fail() // the same format again: no loop, the error shows
        assertTrue(a.status().startsWith("Couldn't play this video (ERROR_CODE_DECODER_INIT_FAILED)"))
        // ffmpegSupport and the preferences are shared across tests, so they are reset here.
        AudioFallbackKt.ffmpegSupport.clear()
        app.getSharedPreferences("audio_fallback", 0).edit().clear().commit()
    }

    @Test
    fun anAudioTrackFailureRetriesThenLowersTheChannelLimit() {
        val a = cast("/six.wav")
        val pcm = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setChannelCount(8).setSampleRate(48000).build()
        val f = a.fallback
        val limits = mutableListOf<Int>()
        // Four AudioTrack init failures in a row. The limit read after each is expected to go 8,
        // 6, 2, then back to 8 when the fourth failure shows the error, with no limit left stored.
        repeat(4) {
            val sink = AudioSink.InitializationException(0, 48000, 0, 1024, pcm, false, null)
            a.listener.onPlayerError(ExoPlaybackException.createForRenderer(sink, "MediaCodecAudioRenderer", 1, pcm,
                C.FORMAT_HANDLED, false, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED))
            limits += f.channelLimit
        }
        assertEquals(listOf(8, 6, 2, 8), limits)
        assertTrue(f.outputRetried)
        assertFalse(f.prefs.contains(f.limitKey))
        assertTrue(a.status().startsWith("Couldn't play this video (ERROR_CODE_AUDIO_TRACK_INIT_FAILED)"))
    }

    @Test
    fun dolbyVisionFallsBackToItsBaseLayerElseWarns() {
        // The decoder cache is cleared so that the query sees the newly added HEVC decoder.
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.hevc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H265, 1920, 1080)).setColorFormats(intArrayOf(21)).build()).build())
        val a = cast("/six.wav")
        val video = (0 until a.player!!.rendererCount).map { a.player!!.getRenderer(it) }
            .filterIsInstance<DolbyVisionVideoRenderer>().single()
        val dv8 = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION).setCodecs("dvhe.08.06").build()
        // No decoder handles Dolby Vision itself, so profile 8 gets the base layer's HEVC decoder
        // list and that decoder's support level.
        assertEquals(listOf("c2.test.hevc.decoder"), video.getDecoderInfos(MediaCodecSelector.DEFAULT, dv8, false).map { (it as MediaCodecInfo).name })
        assertEquals(C.FORMAT_HANDLED, video.capabilities.supportsFormat(dv8) and 7)
        val dv5 = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION).setCodecs("dvhe.05.06").build()
        // Profile 5 has no base layer. A track group marked FORMAT_UNSUPPORTED_SUBTYPE makes the
        // activity show the profile warning.
        val group = Tracks.Group(TrackGroup(dv5), false, intArrayOf(C.FORMAT_UNSUPPORTED_SUBTYPE), booleanArrayOf(false))
        a.listener.onTracksChanged(Tracks(listOf(group)))
        assertEquals("This TV can't play Dolby Vision profile 5 (no HDR10 base layer).", a.status())
    }
}
