/*
 * Plays the item published in the shared Playback state full screen on an ExoPlayer and writes the
 * player's state back into it. sync() snapshots the item, the play request and any pending seek
 * under Playback.lock, builds the player once, and then either prepares a fresh progressive source
 * (resetting all per-item fields) or seeks or restarts the current one. It runs on create and on
 * every new intent. Listener callbacks and a half-second tick drive report() and updateOverlay().
 * Renderer errors may trigger audio fallbacks that re-prepare, while other errors and the end of
 * playback schedule finish(); key handling adapts the stock controls to a remote.
 */
package com.example.beam.receiver

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Fullscreen player bound to the shared [Playback] state. [onNewIntent] rebinds to the
 * new [Playback.item] instead of restarting the activity.
 */
class PlayerActivity : Activity(), Playback.Host {

    /**
     * Main-thread handler for tick, autoHide, finishSoon and the poster result; onDestroy drops
     * everything still posted to it.
     */
    val main = Handler(Looper.getMainLooper())

    lateinit var playerView: PlayerView
    private lateinit var overlay: View
    private lateinit var posterView: ImageView
    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private lateinit var progressView: ProgressBar

    /**
     * Built by the first sync() that finds an item and reused for every later item; released only
     * in onDestroy.
     */
    var player: ExoPlayer? = null

    /** Shared with [HdrRenderersFactory]; reset to null for every newly loaded item. */
    private val dvBaseLayerActive = AtomicReference<Boolean?>(null)

    /** Learned audio fallbacks (ffmpeg formats, channel limit); created together with the player. */
    private var audioFallback: AudioFallback? = null

    /** The item currently prepared in [player]; identity for rebind-vs-replace decisions. */
    var loaded: Playback.Item? = null

    /** Non-null switches the overlay to message mode instead of status mode. */
    var message: String? = null
    /**
     * Keeps the Dolby Vision warning to one per loaded item; sync() clears it on every rebind.
     */
    private var unplayableWarned = false

    /**
     * True once a frame of the current item has rendered; it gates remote key interception, the
     * Paused overlay and PAUSED_PLAYBACK reporting.
     */
    private var firstFrame = false
    /**
     * Set when a key DOWN served only to show the controls, so its paired UP is swallowed instead
     * of reaching the newly focused Play button.
     */
    private var dpadShowConsumed = false
    /** Set when the back press hid visible controls, so the paired KEY_UP is swallowed too. */
    private var backConsumed = false

    /**
     * Posted 2 s after the end or 8 s after an error; sync() and a switch to playWhenReady cancel
     * it.
     */
    val finishSoon = Runnable { finish() }

    /**
     * Hides the controls a few seconds after the last key press while a video plays.
     * No-ops while paused or ended.
     */
    private val autoHide = Runnable {
        val p = player ?: return@Runnable
        // The controls also stay up while another window holds focus.
        if (!p.playWhenReady || p.playbackState == Player.STATE_ENDED || !hasWindowFocus()) return@Runnable
        if (playerView.isControllerFullyVisible) playerView.hideController()
    }
    /**
     * Removing first means repeated presses push the 3 s deadline back instead of stacking several
     * hides.
     */
    private fun armAutoHide() {
        main.removeCallbacks(autoHide)
        main.postDelayed(autoHide, 3000)
    }

    /**
     * Started in onCreate and removed in finish(), so position updates keep flowing even when no
     * listener event fires.
     */
    private val tick = object : Runnable {
        override fun run() {
            report()
            // Publish the player state twice a second
            main.postDelayed(this, 500)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Record the local intent only against the item it belongs to.
            loaded?.let { l ->
                synchronized(Playback.lock) {
                    // If a newer item has already been published but sync() has not rebound yet, a
                    // change on the old item must not overwrite the new item's play request.
                    if (Playback.item?.id == l.id) Playback.playRequested = playWhenReady
                }
            }
            // Resuming cancels a pending exit after end or error, so pressing Play on a finished
            // item keeps the activity open.
            if (playWhenReady) { main.removeCallbacks(finishSoon); armAutoHide() }
            updateOverlay()
            report()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                main.removeCallbacks(finishSoon)
                // Cancelled by sync() if a next item arrives in the meantime.
                main.postDelayed(finishSoon, 2000)
            }
            updateOverlay()
            report()
        }

        override fun onPlayerError(error: PlaybackException) {
            val p = player
            if (p != null) {
                val fallback = audioFallback
                // Only renderer errors are candidates. When a helper records a change in the
                // fallback, prepare() re-prepares the current media, and no message or exit is
                // scheduled.
                if (fallback != null && error is ExoPlaybackException &&
                    error.type == ExoPlaybackException.TYPE_RENDERER) {
                    // Decoder fallback is tried first. A format key already in the set returns
                    // false, so a repeat failure falls through to the channel check and then to
                    // the error message instead of looping.
                    if (decoderFallbackRequested(error, fallback)) { p.prepare(); return }
                    if (channelFallbackRequested(error, fallback)) { p.prepare(); return }
                }
            }
            val code = error.errorCodeName
            // The message takes over the overlay until the next rebind clears it.
            message = "Couldn't play this video ($code)."
            updateOverlay()
            report()
            // Leave the player after a while instead of sitting on the error.
            main.removeCallbacks(finishSoon)
            main.postDelayed(finishSoon, 8000)
        }

        override fun onRenderedFirstFrame() {
            firstFrame = true
            // Auto-show stays off until something is actually on screen.
            playerView.controllerAutoShow = true
            updateOverlay()
            // Still paused (e.g. resuming): show the controls right away.
            if (player?.playWhenReady == false)
                playerView.showController()
        }

        // Returns as soon as any selected video group appears. Otherwise it keeps the profile of
        // the last Dolby Vision track seen. For example, a file whose only video track is Dolby
        // Vision profile 5 and is left unselected yields the profile 5 message, which then covers
        // the video area even while audio plays.
        override fun onTracksChanged(tracks: Tracks) {
            if (unplayableWarned) return
            // Only worth surfacing when no video track got selected at all.
            var unplayableProfile = -1
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                if (group.isSelected) return
                for (i in 0 until group.length) {
                    val f = group.getTrackFormat(i)
                    if (f.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION)
                        unplayableProfile = f.dolbyVisionProfile()
                }
            }
            if (unplayableProfile != -1) {
                unplayableWarned = true
                message = "This TV can't play Dolby Vision profile $unplayableProfile " +
                    "(no HDR10 base layer)."
                updateOverlay()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Playback.appContext = applicationContext
        setContentView(R.layout.activity_player)
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        playerView = findViewById(R.id.player_view)
        // The overlay is inflated without attaching, then added with explicit MATCH_PARENT params
        // so it covers the whole overlay frame. If the frame is null, the overlay is never
        // attached.
        overlay = LayoutInflater.from(this)
            .inflate(R.layout.player_overlay, playerView.overlayFrameLayout, false)
        playerView.overlayFrameLayout?.addView(
            overlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        posterView = overlay.findViewById(R.id.rx_poster)
        // Clips the poster to its view outline, so a shaped background also bounds the image.
        posterView.clipToOutline = true
        titleView = overlay.findViewById(R.id.rx_title)
        statusView = overlay.findViewById(R.id.rx_status)
        progressView = overlay.findViewById(R.id.rx_progress)
        // Stock media3 controls.
        playerView.useController = true
        // Off until the first frame renders (see onRenderedFirstFrame).
        playerView.setControllerAutoShow(false)
        // No built-in timeout; hiding is driven by autoHide.
        playerView.controllerShowTimeoutMs = 0
        playerView.setShowPreviousButton(false)
        playerView.setShowNextButton(false)
        playerView.setShowSubtitleButton(true)
        playerView.setKeepScreenOn(true)
        // Every time the controls become visible, the hide countdown restarts.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { v -> if (v == View.VISIBLE) armAutoHide() },
        )
        playerView.requestFocus()
        // Registered before the first sync(); finish() and onDestroy unregister only if this
        // instance is still the host.
        Playback.host = this
        sync()
        main.post(tick) // tick begins *after* sync bound the item
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new cast while we're on screen: rebind instead of restarting.
        sync()
    }

    override fun onStop() {
        super.onStop()
        // Don't keep playing in the background.
        if (!isFinishing) {
            loaded?.let { l -> Playback.stoppedOnTv(l.id) }
            finish()
        }
    }

    override fun onDestroy() {
        // Clears tick, autoHide, finishSoon and a pending poster post before the player is
        // detached from the view and released.
        main.removeCallbacksAndMessages(null)
        if (Playback.host === this) Playback.host = null
        playerView.player = null
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun finish() {
        // Unbind before the activity vanishes.
        if (Playback.host === this) Playback.host = null
        main.removeCallbacks(tick)
        super.finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) armAutoHide()
    }

    /**
     * Remote handling: Back hides visible controls before leaving, and D-pad/select keys
     * first bring up the controls (landing on Play) instead of acting on the video.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val pv = playerView
        val code = event.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN
        // Any key DOWN, handled here or not, restarts the hide countdown.
        if (isDown) armAutoHide()
        // Back hides the visible controls rather than leaving the app.
        if (code == KeyEvent.KEYCODE_BACK) {
            // Hide on DOWN and swallow the paired UP.
            if (isDown && pv.isControllerFullyVisible) {
                backConsumed = true; pv.hideController(); return true
            }
            if (event.action == KeyEvent.ACTION_UP && backConsumed) { backConsumed = false; return true }
            // Back with no controls showing stops playback and leaves the player.
            if (event.action == KeyEvent.ACTION_UP) {
                loaded?.let { l -> Playback.stoppedOnTv(l.id) }
                // Stopping leaves the player idle, so a later play request for the same id is
                // treated as a rebind in sync().
                player?.stop(); finish()
            }
            return true
        }
        val isDpad = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
        val isSel = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER
        // Remote keys are intercepted only after the first frame; before that they go to default
        // dispatch.
        if ((isDpad || isSel) && firstFrame && pv.useController) {
            // Swallow the UP of the press that showed the controls, wherever focus has moved since.
            if (event.action == KeyEvent.ACTION_UP && dpadShowConsumed) { dpadShowConsumed = false; return true }
            val focused = pv.findFocus()
            // There are two cases: focus sits on a control inside the player view, or focus is on
            // the view itself or nowhere.
            if (focused != null && focused !== pv) {
                if (!pv.isControllerFullyVisible) {
                    // A control still holds focus while the controls are hidden or fading.
                    if (isDown) pv.showController()
                    // If the focused control consumes the key, it acts at once. Otherwise a D-pad
                    // DOWN moves focus manually in the pressed direction. Either way the event
                    // ends here.
                    if (focused.dispatchKeyEvent(event)) return true
                    if (isDpad && isDown) {
                        val dir = when (code) {
                            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                            else -> View.FOCUS_RIGHT
                        }
                        focused.focusSearch(dir)?.requestFocus(dir)
                    }
                    return true
                }
            } else {
                // With no control focused, the first press only reveals the controls.
                if (isDown) {
                    pv.showController()
                    // Land on Play.
                    pv.findViewById<View>(R.id.exo_play_pause)?.requestFocus()
                    dpadShowConsumed = true
                    return true
                }
            }
        }
        // Keys that reach this point are dispatched normally, including D-pad and select while the
        // controls are fully visible on a focused control.
        return super.dispatchKeyEvent(event)
    }

    fun sync() {
        // A sync that arrives after finishing has begun is ignored, so a closing activity never
        // rebuilds or resumes playback.
        if (isFinishing) return
        main.removeCallbacks(finishSoon)
        val item: Playback.Item?
        val wantPlay: Boolean
        val seekMs: Long
        // The pending seek is read and cleared under the lock, so each seek request is applied
        // exactly once; -1 means none.
        synchronized(Playback.lock) {
            item = Playback.item
            wantPlay = Playback.playRequested
            seekMs = Playback.pendingSeekMs
            Playback.pendingSeekMs = -1
        }
        if (item == null) {
            // No published item means nothing to play, so the activity exits.
            finish()
            return
        }

        var p = player
        if (p == null) {
            val tracks = DefaultTrackSelector(this).apply {
                setParameters(
                    buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true),
                )
            }
            val fallback = AudioFallback(this).also { audioFallback = it }
            // The renderers factory shares dvBaseLayerActive and the fallback, the same instances
            // that are reset on each rebind.
            p = ExoPlayer.Builder(this, HdrRenderersFactory(this, dvBaseLayerActive, fallback))
                .setTrackSelector(tracks)
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            30_000,  // minBufferMs
                            60_000,  // maxBufferMs
                            2_500,   // bufferForPlaybackMs
                            5_000,   // bufferForPlaybackAfterRebufferMs
                        )
                        .setTargetBufferBytes(128 * 1024 * 1024)
                        .build(),
                )
                .setReleaseTimeoutMs(2000)
                .build().apply {
                    // With this off, the player does not ask the display to switch refresh rate to
                    // match the video.
                    videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
                    addListener(listener)
                }
            playerView.player = p
            player = p
        }

        // A rebind happens for the first item, for a different id, or when play is requested while
        // the player is idle (after Back or an error). For example, the same id cast again after
        // Back reaches here with STATE_IDLE and wantPlay true, and it is re-prepared from the
        // pending seek or 0.
        val rebind = loaded == null || loaded?.id != item.id ||
            (wantPlay && p.playbackState == Player.STATE_IDLE)
        if (rebind) {
            // No pending seek means start from the beginning.
            val resumeMs = if (seekMs >= 0) seekMs else 0L
            // Record before prepare(): listener callbacks read `loaded`.
            loaded = item
            firstFrame = false; message = null; unplayableWarned = false
            audioFallback?.outputRetried = false
            // Null means unknown, so the factory starts this item without the previous item's
            // result.
            dvBaseLayerActive.set(null)
            playerView.controllerAutoShow = false
            playerView.hideController()
            // Reset the badge pills, else a prior title's badges linger under a new title.
            playerView.findViewById<LinearLayout>(R.id.beam_player_badges)?.apply {
                removeAllViews(); visibility = View.GONE
            }
            titleView.text = item.title
            posterView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            posterView.setImageResource(R.drawable.ic_launcher_foreground)
            // Load the poster artwork off the main thread.
            item.artUrl?.let { url ->
                val target = (300 * resources.displayMetrics.density).toInt().coerceAtLeast(300)
                Thread({
                    val art = runCatching {
                        val conn = URL(url).openConnection() as HttpURLConnection
                        try {
                            conn.connectTimeout = 5000
                            conn.readTimeout = 5000
                            // A non-200 response gives no artwork, and the launcher placeholder
                            // stays.
                            if (conn.responseCode != 200) return@runCatching null
                            // Give up on artwork larger than 8 MiB.
                            val bytes = conn.inputStream.use { input ->
                                val out = ByteArrayOutputStream()
                                val buf = ByteArray(16 * 1024)
                                do {
                                    val n = input.read(buf)
                                    if (n < 0) return@use out.toByteArray()
                                    out.write(buf, 0, n)
                                } while (out.size() <= 8 * 1024 * 1024)
                                null
                            } ?: return@runCatching null
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            // This first decode only fills in the dimensions.
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                            // Largest power-of-two downsample that keeps the height at or above target.
                            var sample = 1
                            // For example, with a height of 2160 and a target of 600, 2160/2 =
                            // 1080 ≥ 600 gives a sample of 2, and 2160/4 = 540 stops the loop, so
                            // the image decodes 1080 px tall. An unreadable header leaves
                            // outHeight negative, so the sample stays 1.
                            while (bounds.outHeight / (sample * 2) >= target) sample *= 2
                            BitmapFactory.decodeByteArray(
                                bytes, 0, bytes.size,
                                BitmapFactory.Options().apply { inSampleSize = sample },
                            )
                        } finally {
                            conn.disconnect()
                        }
                    }.getOrNull()
                    art?.let { bitmap ->
                        // Only for the item the fetch was started for.
                        main.post { if (!isDestroyed) loaded?.takeIf { it.id == item.id }?.let {
                            // Real artwork is cropped to fill; the placeholder uses CENTER_INSIDE.
                            posterView.scaleType = ImageView.ScaleType.CENTER_CROP
                            posterView.setImageBitmap(bitmap) } }
                    }
                }, "rx-poster").apply { isDaemon = true }.start()
            }
            val factory = DefaultHttpDataSource.Factory().setUserAgent("BeamReceiver/1.0")
                .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000)
            val extractors = DefaultExtractorsFactory()
            val mediaItem = MediaItem.Builder()
                .setUri(item.uri)
                .build()
            // The start position travels with the source, so playback begins at resumeMs without a
            // separate seek.
            p.setMediaSource(
                ProgressiveMediaSource.Factory(factory, extractors)
                    .createMediaSource(mediaItem),
                resumeMs,
            )
            p.prepare()
        } else if (seekMs >= 0) {
            // This is the same item, so a pending seek is applied in place without reloading.
            p.seekTo(seekMs)
        } else if (wantPlay && p.playbackState == Player.STATE_ENDED) {
            // Play requested on a finished item restarts it.
            p.seekTo(0)
        }

        // This is applied last, so a new source starts or stays paused per the shared request. The
        // listener then writes the same value back to Playback.
        if (p.playWhenReady != wantPlay) p.playWhenReady = wantPlay
        updateOverlay()
        report()
    }

    /** Remembers a decoder failure of an audio format ffmpeg can handle, so it goes to ffmpeg next time. */
    private fun decoderFallbackRequested(error: ExoPlaybackException, fallback: AudioFallback): Boolean {
        // Only decoder errors in the range from init failure to format unsupported are considered,
        // and only from the MediaCodec audio renderer.
        if (error.errorCode < PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            error.errorCode > PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) return false
        if (error.rendererName != "MediaCodecAudioRenderer") return false
        val format = error.rendererFormat ?: return false
        val mime = format.sampleMimeType ?: return false
        if (!MimeTypes.isAudio(mime) || !AudioFallbackKt.ffmpegDecodes(mime)) return false
        // The key is MIME type plus channel count, for example "audio/ac3|6", so the same codec at
        // another channel count is tracked separately.
        val key = "${format.sampleMimeType}|${format.channelCount}"
        // An existing key returns false, which prevents retrying the same format endlessly.
        if (!fallback.ffmpegFormats.add(key)) return false
        // A copy is stored, so the live set is never the instance handed to preferences.
        fallback.prefs.edit().putStringSet("ffmpeg_formats", HashSet(fallback.ffmpegFormats)).apply()
        return true
    }

    /**
     * On an AudioTrack init failure for PCM output, retries once as is, then lowers the
     * channel limit. A failure at stereo or below clears a stored limit.
     */
    private fun channelFallbackRequested(error: ExoPlaybackException, fallback: AudioFallback): Boolean {
        if (error.errorCode != PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED) return false
        // Walks the cause chain for the first audio sink initialization failure; if there is none,
        // the error is not handled here.
        val sinkError = generateSequence(error.cause) { it.cause }
            .filterIsInstance<AudioSink.InitializationException>()
            .firstOrNull() ?: return false
        val format = sinkError.format
        if (format.sampleMimeType != MimeTypes.AUDIO_RAW) return false
        // Consider 8-channel PCM with a limit of 8. The first failure only sets outputRetried and
        // retries as is. The second lowers the limit to 6 and persists it. The next failure sees
        // min(8, 6) = 6 and lowers it to 2. A failure at 2 resets the limit to 8 and returns
        // false, so the error is shown.
        val channels = min(format.channelCount, fallback.channelLimit)
        if (channels > 2) {
            if (!fallback.outputRetried) {
                fallback.outputRetried = true
            } else {
                fallback.channelLimit = if (channels > 6) 6 else 2
                fallback.prefs.edit().putInt(fallback.limitKey, fallback.channelLimit).apply()
            }
            return true
        }
        // At stereo or below there is nothing left to lower, so a stored limit is dropped rather
        // than kept for later items.
        if (fallback.channelLimit != 8) {
            fallback.channelLimit = 8
            fallback.prefs.edit().remove(fallback.limitKey).apply()
        }
        return false
    }

    /**
     * Priority runs from the error message, to no item (Stopped), to a paused rendered item
     * (dimmed Paused), to hidden while playing or ended, to Loading with a spinner before the
     * first frame.
     */
    fun updateOverlay() {
        val p = player
        val error = message
        when {
            error != null -> showOverlay(error, dim = false, spinner = false)
            loaded == null -> showOverlay("Stopped", dim = false, spinner = false)
            firstFrame -> {
                if (p != null && !p.playWhenReady && p.playbackState != Player.STATE_ENDED)
                    showOverlay("Paused", dim = true, spinner = false)
                else overlay.visibility = View.GONE
            }
            else -> showOverlay("Loading…", dim = false, spinner = true)
        }
    }

    private fun showOverlay(status: String, dim: Boolean, spinner: Boolean) {
        // Paused uses semi-transparent black so the frame shows through; every other state uses
        // opaque black that hides the surface. INVISIBLE keeps the spinner's layout space.
        overlay.setBackgroundColor(if (dim) 0xB3000000.toInt() else Color.BLACK)
        statusView.text = status
        progressView.visibility = if (spinner) View.VISIBLE else View.INVISIBLE
        overlay.visibility = View.VISIBLE
    }

    private fun report() {
        val p = player ?: return
        val item = loaded ?: return
        val errored = p.playerError != null
        // For example, playWhenReady while buffering reports TRANSITIONING, while paused before
        // any frame and not ready reports STOPPED. An error or an idle or ended player always
        // reports STOPPED.
        val state = when {
            errored -> "STOPPED"
            p.playbackState == Player.STATE_IDLE || p.playbackState == Player.STATE_ENDED -> "STOPPED"
            p.playWhenReady -> if (p.playbackState == Player.STATE_READY) "PLAYING" else "TRANSITIONING"
            else -> if (p.playbackState == Player.STATE_READY || firstFrame) "PAUSED_PLAYBACK" else "STOPPED"
        }
        synchronized(Playback.lock) {
            // Only report against the item this player is bound to.
            if (Playback.item?.id != item.id) return
            Playback.state = state
            Playback.status = if (errored) "ERROR_OCCURRED" else "OK"
            val ms = p.currentPosition
            // Negative positions and unknown or zero durations are skipped, so the last known
            // values stay published.
            if (ms >= 0) Playback.positionMs = ms
            val dur = p.duration
            if (dur > 0) Playback.durationMs = dur
        }
    }
}
