/*
 * Runs one background job chosen by the constructor id: the SSDP multicast listener, the periodic
 * SSDP advertiser and its byebye sign-off, start, sync and stop actions on the PlayerActivity held
 * in Playback.host, or the UPnP HTTP accept loop. The listener and advertiser loop while
 * Ssdp.running and the server loop while Upnp.running, so clearing those flags ends them. The jobs
 * coordinate through Ssdp.announceNow and Upnp.port. The server publishes its bound port in
 * Upnp.port, which the SSDP code needs before it will answer or announce.
 */
package com.example.beam.receiver

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException

/** Background jobs for SSDP, playback and the UPnP HTTP server, picked by [id]. */
class SsdpTask(private val id: Int) : Runnable {
    override fun run() {
        when (id) {
            0/* listen */ -> {
                val group = InetAddress.getByName(Ssdp.GROUP)
                outer@ while (Ssdp.running) {
                    // Each pass binds a fresh socket; the loop retries until a network exists at all.
                    var sock: MulticastSocket? = null
                    try {
                        // MulticastSocket(null) is created unbound so reuseAddress can be set
                        // before bind, letting port 1900 be shared with other SSDP listeners on
                        // the device. The 15-second timeout wakes receive so the running flag and
                        // the interface set get rechecked.
                        // A socket whose setup throws is closed before the retry.
                        sock = MulticastSocket(null).also { mcast ->
                            try {
                                mcast.reuseAddress = true
                                mcast.soTimeout = 15_000
                                mcast.bind(InetSocketAddress(Ssdp.PORT))
                            } catch (e: Exception) { mcast.close(); throw e }
                        }
                    } catch (_: Exception) { }
                    // A failed bind leaves sock null and drops to the sleep-and-retry at the
                    // bottom of the loop.
                    if (sock != null) try {
                        // Join the group on every multicast-capable interface so we hear searches no matter
                        // which network the phone lands on.
                        var ifaces = 0
                        for (iface in NetworkInterface.getNetworkInterfaces()) {
                            if (!iface.isUp || iface.isLoopback || !iface.supportsMulticast()) continue
                            try { sock.joinGroup(InetSocketAddress(group, Ssdp.PORT), iface); ifaces++ } catch (_: Throwable) {
                                // Skip interfaces that refuse the join.
                            }
                        }
                        // No usable interface yet: wait and retry.
                        if (ifaces == 0) { sock.close(); Thread.sleep(10_000); continue@outer }
                        Ssdp.socket = sock
                        // Remember the interface set we joined: when it changes, the socket is recycled.
                        val signature = Net.interfaceSignature()
                        Ssdp.announceNow = true     // re-appear on the new network
                        // One buffer is reused for every packet; each new DatagramPacket resets
                        // the length to 2048, so a short packet never truncates the next one.
                        val buf = ByteArray(2048)
                        while (Ssdp.running) {
                            val pkt = DatagramPacket(buf, buf.size)
                            // On timeout, recycle the socket if the interface set changed since we joined.
                            try { sock.receive(pkt) }
                            catch (_: SocketTimeoutException) { if (Net.interfaceSignature() == signature) continue else break }
                            // Decoded with ISO-8859-1 so byte values map one-to-one. Only M-SEARCH
                            // requests are acted on, so NOTIFY traffic from other devices is
                            // ignored.
                            val text = String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1)
                            if (text.startsWith("M-SEARCH", true)) Ssdp.handleSearch(text, pkt.address, pkt.port)
                        }
                        // Stopped or the interfaces changed: rebind right away.
                        try { sock.close() } catch (_: Throwable) {}
                        // Jumping to the outer loop skips the ten-second pause below, and the
                        // outer condition ends the job if running was cleared.
                        continue@outer
                    } catch (_: Exception) { /* socket unusable; the loop retries */ }
                    try { sock?.close() } catch (_: Throwable) {}
                    if (!Ssdp.running) break
                    Thread.sleep(10_000) // let the interface settle before re-binding
                }
            }
            1 -> {}
            2/* open player */ -> {
                // If a player already exists, it is just synced to the new state instead of
                // starting another one.
                val host = Playback.host
                if (host != null) {
                    (host as PlayerActivity).sync()
                    return
                }
                val ctx = Playback.appContext ?: return
                // Wake the screen - a URL means someone is actively waiting on their phone.
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // Only a non-interactive device with the screen off gets a wake lock, and the
                // 10-second timeout releases it without an explicit release call.
                if (pm != null && !pm.isInteractive) {
                    @Suppress("DEPRECATION")
                    val lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "beamreceiver:wake")
                    try { lock.acquire(10_000) } catch (_: Throwable) {}
                }
                // Starting the player from the background needs "Display over other apps" on Android 10+;
                // say so unless the setup screen is already showing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(ctx) && !ReadyActivity.visible) Toast.makeText(ctx, "Beam Receiver needs \"Display over other apps\" to open videos by itself. Open Beam Receiver on the TV for setup.", Toast.LENGTH_LONG).show()
                // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from a
                // non-activity context. Failures such as a blocked background start are swallowed.
                try { ctx.startActivity(Intent(ctx, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) { }
            }
            3 -> (Playback.host as PlayerActivity?)?.sync()
            4 -> (Playback.host as PlayerActivity?)?.sync()
            5 -> (Playback.host as PlayerActivity?)?.sync()
            // Ignored when no player exists or it is already finishing. Otherwise playback is
            // stopped and cleared, overlay state is reset, and the activity is scheduled to
            // finish.
            6/* stop */ -> (Playback.host as PlayerActivity?)?.takeUnless { it.isFinishing }?.also { host -> host.player?.apply { stop(); clearMediaItems() }
                host.loaded = null; host.message = null
                host.playerView.hideController()
                host.updateOverlay()
                // Removing any pending finishSoon first keeps a single pending finish, so repeated
                // stops push it to 1.5 seconds after the latest one.
                host.main.removeCallbacks(host.finishSoon)
                host.main.postDelayed(host.finishSoon, 1500)
            }
            7/* advertise */ -> {
                // ticks counts roughly one-second sleeps, and 900 of them make the 15-minute
                // period. That is half of the 1800-second max-age sent in NOTIFYs, so caches are
                // refreshed before entries expire.
                var ticks = 0
                while (Ssdp.running) {
                    Thread.sleep(1000); ticks++
                    if (Upnp.port == 0) continue
                    if (Ssdp.announceNow || ticks >= 900) { // every 15 min, or on demand
                        // Cleared before announcing, so a request raised during the send stays set
                        // and is served at the next tick instead of being lost.
                        Ssdp.announceNow = false
                        ticks = 0
                        // Swallowing a send failure keeps the advertiser loop alive.
                        try { Ssdp.announce("ssdp:alive") } catch (_: Throwable) {}
                    }
                }
            }
            // Runs a single byebye round and does not check Ssdp.running.
            8/* signoff */ -> try { Ssdp.announce("ssdp:byebye") } catch (_: Throwable) {}
            else -> {
                // UPnP HTTP server: accept connections and hand each one to the pool.
                while (Upnp.running) {
                    try {
                        // Each bind publishes the new server socket and its port, which
                        // handleSearch and announce put in LOCATION URLs.
                        val srv = Upnp.bind()
                        Upnp.server = srv
                        Upnp.port = srv.localPort
                        // Each accepted connection goes to Upnp.pool, so this thread only accepts;
                        // an accept failure, for example after the server socket is closed, lands
                        // in the catch.
                        while (Upnp.running) Upnp.pool.execute(UpnpTask(0, srv.accept()))
                    } catch (_: Exception) {
                        // Resetting the port to 0 makes the SSDP code stop answering and
                        // announcing until a rebind succeeds. The 3-second pause keeps failed
                        // binds from retrying in a tight loop.
                        Upnp.port = 0
                        try { Upnp.server?.close() } catch (_: Throwable) {}
                        if (Upnp.running) Thread.sleep(3000)
                    }
                }
            }
        }
    }
}
