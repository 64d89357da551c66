/*
 * Implements the SSDP side of a UPnP MediaRenderer. It answers M-SEARCH requests by unicast and
 * multicasts NOTIFY alive or byebye messages for six target types. Both paths build the same
 * LOCATION URL from a LAN address and the port in Upnp.port, and both return quietly while that
 * port is 0 or appContext is unset. The shared volatile flags and socket are read and written by
 * the SsdpTask jobs, which call handleSearch for each received search and call announce on a timer
 * or on demand.
 */
package com.example.beam.receiver

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface

/** SSDP discovery: multicast listener + advertiser so phones find us like any DLNA MediaRenderer. */
object Ssdp {

    /** SSDP multicast group and port. */
    const val GROUP = "239.255.255.250"
    const val PORT = 1900
    /**
     * Sent as the SERVER header in both search responses and NOTIFY messages.
     */
    val SERVER = "Android/${Build.VERSION.RELEASE} UPnP/1.0 BeamReceiver/1.0"

    @Volatile var appContext: Context? = null
    @Volatile var running = false
    @Volatile var socket: MulticastSocket? = null
    /**
     * Set by the listener after it binds a fresh socket and cleared by the advertiser job, which
     * then sends ssdp:alive at its next one-second tick.
     */
    @Volatile var announceNow = false
    var multicastLock: WifiManager.MulticastLock? = null

    /** (NT, USN) pairs we answer/announce for. */
    fun targets(uuid: String): List<Pair<String, String>> = listOf(
        "upnp:rootdevice" to "uuid:$uuid::upnp:rootdevice",
        "uuid:$uuid" to "uuid:$uuid",
        "urn:schemas-upnp-org:device:MediaRenderer:1" to "uuid:$uuid::urn:schemas-upnp-org:device:MediaRenderer:1",
        "urn:schemas-upnp-org:service:AVTransport:1" to "uuid:$uuid::urn:schemas-upnp-org:service:AVTransport:1",
        "urn:schemas-upnp-org:service:RenderingControl:1" to "uuid:$uuid::urn:schemas-upnp-org:service:RenderingControl:1",
        "urn:schemas-upnp-org:service:ConnectionManager:1" to "uuid:$uuid::urn:schemas-upnp-org:service:ConnectionManager:1",
    )

    // -- M-SEARCH answering --------------------------------------------------------------------

    fun handleSearch(req: String, from: InetAddress, fromPort: Int) {
        val ctx = appContext ?: return
        val http = Upnp.port
        // A zero port means the HTTP server is not bound, since the server job resets it to 0 on
        // failure, so there is no LOCATION to hand out yet.
        if (http == 0) return
        // Takes the value after the first colon of the first ST header line, matched
        // case-insensitively; a request without ST gets no reply.
        val st = req.lineSequence()
            .firstOrNull { it.startsWith("ST:", true) }
            ?.substringAfter(':')?.trim() ?: return

        // Answer with our address on the searcher's subnet, else with the general LAN address.
        val host = subnetAddress(from) ?: Net.lanAddress() ?: return
        val location = "http://$host:$http/desc.xml"
        val uuid = Prefs.uuid(ctx)
        // ssdp:all matches all six pairs, so one search yields six datagrams; an exact ST such as
        // upnp:rootdevice yields one, and an unknown ST yields none.
        val hits = targets(uuid).filter { st == "ssdp:all" || st == it.first }
        if (hits.isEmpty()) return

        try {
            // A throwaway unbound socket sends the replies by unicast straight to the searcher's
            // address and source port, and use closes it after the loop.
            DatagramSocket().use { out ->
                for ((nt, usn) in hits) {
                    val resp = "HTTP/1.1 200 OK\r\n" +
                        "CACHE-CONTROL: max-age=1800\r\n" +
                        "EXT:\r\n" +
                        "LOCATION: $location\r\n" +
                        "SERVER: $SERVER\r\n" +
                        "ST: $nt\r\n" +
                        "USN: $usn\r\n\r\n"
                    // ISO-8859-1 maps each char to one byte, matching how the listener decodes
                    // incoming datagrams.
                    val bytes = resp.toByteArray(Charsets.ISO_8859_1)
                    out.send(DatagramPacket(bytes, bytes.size, from, fromPort))
                }
            }
        } catch (_: Throwable) { /* best effort */ }
    }

    /** Our IPv4 address whose subnet contains [from], or null when there is none. */
    private fun subnetAddress(from: InetAddress): String? {
        // Only IPv4 searchers are matched; an IPv6 source returns null and handleSearch falls back
        // to the general LAN address.
        val remote = from.address
        if (remote == null || remote.size != 4) return null
        try {
            for (iface in NetworkInterface.getNetworkInterfaces()) {
                if (!iface.isUp || iface.isLoopback) continue
                candidate@ for (ia in iface.interfaceAddresses) {
                    val local = ia.address
                    if (local == null || local.address.size != 4) continue
                    val bytes = local.address
                    var prefix = ia.networkPrefixLength.toInt()
                    if (prefix < 1 || prefix > 32) continue
                    for (i in 0 until 4) {
                        val mask = when {
                            prefix >= 8 -> 0xff
                            prefix <= 0 -> 0
                            else -> 0xff and (0xff shl (8 - prefix))
                        }
                        // Any masked byte mismatch abandons this address and moves on to the
                        // interface's next one.
                        if ((bytes[i].toInt() and mask) != (remote[i].toInt() and mask)) continue@candidate
                        prefix -= 8
                    }
                    return local.hostAddress
                }
            }
        } catch (_: Throwable) {}
        // Also reached when interface enumeration throws.
        return null
    }

    // -- NOTIFY (ssdp:alive / ssdp:byebye) -----------------------------------------------------

    fun announce(nts: String) {
        val ctx = appContext ?: return
        val http = Upnp.port
        if (http == 0) return
        val src = Net.lanAddress() ?: return
        val group = InetAddress.getByName(GROUP)

        // A fresh multicast socket is used per call, and TTL 4 limits how many hops the NOTIFY
        // travels. Exceptions are not caught here, so callers wrap announce in try.
        MulticastSocket().use { sock ->
            sock.timeToLive = 4
            // One NOTIFY goes out per target pair, all carrying the same nts, which the SsdpTask
            // jobs pass as ssdp:alive or ssdp:byebye.
            for ((nt, usn) in targets(Prefs.uuid(ctx))) {
                val msg = "NOTIFY * HTTP/1.1\r\n" +
                    "HOST: $GROUP:$PORT\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    "LOCATION: http://$src:$http/desc.xml\r\n" +
                    "NT: $nt\r\n" +
                    "NTS: $nts\r\n" +
                    "SERVER: $SERVER\r\n" +
                    "USN: $usn\r\n\r\n"
                val bytes = msg.toByteArray(Charsets.ISO_8859_1)
                sock.send(DatagramPacket(bytes, bytes.size, group, PORT))
            }
        }
    }
}
