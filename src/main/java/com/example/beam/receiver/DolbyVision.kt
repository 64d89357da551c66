package com.example.beam.receiver

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

/** Dolby Vision profile from the codecs string (dvhe, dvh1, dvav, dva1 or dav1, then .PP.LL); -1 when unknown. */
fun Format.dolbyVisionProfile(): Int =
    Regex("""(?:dvhe|dvh1|dvav|dva1|dav1)\.(\d+)\.\d+""").find(codecs ?: "")?.groupValues?.get(1)?.toInt() ?: -1

/**
 * The base layer that ordinary decoders play, for a Dolby Vision format whose profile carries one
 * (7 and 8: HEVC, 9: AVC, 10: AV1), with its codecs cleared; null for any other format or profile.
 */
fun dvBaseLayerFormat(format: Format): Format? {
    if (format.sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION) return null
    val mime = when (format.dolbyVisionProfile()) {
        7, 8 -> MimeTypes.VIDEO_H265
        9 -> MimeTypes.VIDEO_H264
        10 -> MimeTypes.VIDEO_AV1
        else -> return null
    }
    return format.buildUpon().setSampleMimeType(mime).setCodecs(null).build()
}
