package com.example.beam.receiver

import android.content.Context
import android.media.AudioManager
import java.util.Collections
import java.util.HashSet

/**
 * Audio fallback state: the set of formats remembered for ffmpeg audio and the channel limit
 * used by the [downmix] processor (default 8).
 *
 * The channel limit is keyed per "audio signature" (all connected output devices: type + product
 * name, sorted and hashed), so different output setups keep separate limits. If the devices
 * can't be queried, the "default" key is used.
 */
internal class AudioFallback(context: Context) {
    val prefs = context.applicationContext.getSharedPreferences("audio_fallback", Context.MODE_PRIVATE)
    @JvmField
    val ffmpegFormats: MutableSet<String> =
        Collections.synchronizedSet(HashSet(prefs.getStringSet("ffmpeg_formats", null) ?: emptySet()))
    val limitKey: String =
        "channel_limit_" + runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .map { "${it.type}:${it.productName}" }.sorted().joinToString("|").hashCode().toString(16)
        }.getOrDefault("default")
    @Volatile
    var channelLimit: Int = prefs.getInt(limitKey, 8)
    val downmix = DownmixAudioProcessor { channelLimit }
    var outputRetried = false
}
