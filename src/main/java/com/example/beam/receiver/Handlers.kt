package com.example.beam.receiver

/** What Upnp posts to [Playback.main] after an AVTransport change: SsdpTask's playback jobs. */
object Handlers {
    /** After SetAVTransportURI: opens the player, or syncs the one on screen. */
    val Load: Runnable = SsdpTask(2)
    val Pause: Runnable = SsdpTask(3)
    val Seek: Runnable = SsdpTask(4)
    val Stop: Runnable = SsdpTask(6)
}
