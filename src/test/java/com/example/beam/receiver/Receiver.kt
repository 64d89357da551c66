/*
 * Gives the tests one way to start ReceiverService and one way to put the shared Playback state
 * back to its idle values. It also lets them send raw HTTP and SOAP to the server on Upnp.port and
 * run the main looper in step with real time. RealTimeAudioTrack makes a shadowed AudioTrack's
 * playback head advance with the wall clock while it plays. As a result, the player sees its
 * position move as it would on a device.
 */
package com.example.beam.receiver

import android.media.AudioTrack
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.net.Socket
import java.time.Duration

/** Test helpers: the receiver as ReceiverService starts it, raw HTTP and SOAP to it, the main looper. */
object Receiver {
    /**
     * Creates the service and delivers one start command with start id 1, as the first
     * startService would.
     */
    fun start() = Robolectric.buildService(ReceiverService::class.java).create().startCommand(0, 1)

    /**
     * Holding Playback.lock keeps a server thread from reading a half-cleared state. The values
     * are those of an idle receiver: NO_MEDIA_PRESENT, status OK and no pending seek (-1).
     */
    fun reset() = synchronized(Playback.lock) {
        Playback.item = null; Playback.host = null; Playback.playRequested = false; Playback.pendingSeekMs = -1
        Playback.positionMs = 0; Playback.durationMs = 0; Playback.state = "NO_MEDIA_PRESENT"; Playback.status = "OK"
    }

    /**
     * readBytes reads until end of stream, so this call returns only once the server closes the
     * connection.
     */
    fun http(request: String): String = Socket("127.0.0.1", Upnp.port).use { s ->
        s.getOutputStream().write(request.toByteArray())
        s.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    /**
     * Wraps the action in a SOAP envelope, with InstanceID 0 before any other arguments. With
     * header = false the SOAPACTION line is left out, so the server must take the action from the
     * body.
     */
    fun soap(service: String, action: String, args: String = "", header: Boolean = true): String {
        val ns = "urn:schemas-upnp-org:service:$service:1"
        val body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:$action xmlns:u=\"$ns\"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        val path = mapOf("AVTransport" to "/avt", "RenderingControl" to "/rc", "ConnectionManager" to "/cm")[service]
        val soapAction = if (header) "SOAPACTION: \"$ns#$action\"\r\n" else ""
        // Content-Length counts the body's UTF-8 bytes, not its characters.
        return http("POST $path/control HTTP/1.1\r\n${soapAction}Content-Length: ${body.toByteArray().size}\r\n\r\n$body")
    }

    fun avt(action: String, args: String = "") = soap("AVTransport", action, args)

    /**
     * Returns null when the response has no errorCode element, as in a successful response.
     */
    fun errorCode(response: String) = Regex("<errorCode>(\\d+)</errorCode>").find(response)?.groupValues?.get(1)?.toInt()

    /** Runs the main looper, its clock going with the wall clock, until [done] or [ms] pass. */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each pass idles 20 ms of looper time and then sleeps 20 ms. This keeps the looper
            // clock roughly level with the wall clock, so delayed messages fire near their real
            // times while server threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}

/** Robolectric's audio track, played in real time as a TV's would: its head follows the clock. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedNs = 0L
    private var since = -1L

    /**
     * Played time is the total banked at pauses, plus, while playing, the time since play or since
     * the last flush. since is -1 while paused.
     */
    private fun elapsed() = playedNs + if (since < 0) 0 else System.nanoTime() - since
    @Implementation override fun play() { super.play(); if (since < 0) since = System.nanoTime() }
    /**
     * Shadows the native pause: it banks the elapsed time and stops the clock.
     */
    @Implementation protected fun native_pause() { playedNs = elapsed(); since = -1 }
    /**
     * A flush restarts the clock from zero. The clock keeps running if the track was playing.
     */
    @Implementation override fun flush() { super.flush(); playedNs = 0; if (since >= 0) since = System.nanoTime() }
    /**
     * The head can pass neither the frames written nor what real time allows. For example, at
     * 48000 Hz after 0.5 s, elapsed is 500,000,000 ns and the cap is 24,000 frames.
     */
    @Implementation override fun getPlaybackHeadPosition() =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsed() * track.sampleRate / 1_000_000_000).toInt()
}
