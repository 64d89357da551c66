/*
 * Checks ReceiverService's SSDP side over real sockets: answers to M-SEARCH requests sent by
 * unicast, alive and byebye NOTIFY messages on the multicast group, the server's choice of port,
 * and a start command opening the player. The server, Upnp.port and Ssdp state are static and
 * outlive a test. For that reason, each test first clears Playback and Ssdp.socket, and down
 * destroys whatever service is still set. receiveAll gathers UDP packets until the sender goes
 * quiet, and header pulls one field out of a message.
 */
package com.example.beam.receiver

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/** Runs inside the network namespace of ./netns: SSDP on its veth pair. */
@RunWith(RobolectricTestRunner::class)
class SsdpTest {
    /**
     * This is nullable so that a test that destroys the service itself can set it to null, which
     * keeps down from destroying it a second time.
     */
    private var service: ServiceController<ReceiverService>? = null
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Receiver.reset clears Playback, so no item left by another test reaches the start-command
     * test.
     */
    @Before fun up() { Receiver.reset(); Ssdp.socket = null } // a stopped listener leaves its closed socket there
    @After fun down() { service?.destroy() }

    /** What arrives within [firstMs], then until a second passes quietly. */
    private fun receiveAll(sock: DatagramSocket, firstMs: Int = 5000): List<String> {
        // The first packet gets the long timeout. After any packet the timeout drops to one
        // second, so collection ends a second after the last one. For example, six replies spread
        // over 300 ms finish about 1.3 s after the first.
        sock.soTimeout = firstMs
        val got = ArrayList<String>()
        try {
            while (true) {
                val p = DatagramPacket(ByteArray(2048), 2048)
                sock.receive(p)
                // ISO-8859-1 maps each byte to one char, so any header bytes decode without error.
                got += String(p.data, 0, p.length, Charsets.ISO_8859_1)
                sock.soTimeout = 1000
            }
        } catch (_: SocketTimeoutException) {}
        return got
    }

    /**
     * The name is matched ignoring case; the search below itself sends a lowercase "st". A missing
     * header throws NoSuchElementException and fails the test.
     */
    private fun header(msg: String, name: String) =
        msg.lineSequence().first { it.startsWith("$name:", true) }.substringAfter(':').trim()

    private fun search(st: String, firstMs: Int = 5000): List<String> {
        // Waits until the listener has its socket, so the search is not sent before anything can
        // receive it.
        assertTrue(Receiver.until { Ssdp.socket != null })
        DatagramSocket().use { s ->
            val m = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nst: $st\r\n\r\n".toByteArray()
            // The search is sent by unicast to the receiver's LAN address on the SSDP port, not to
            // the group. Replies come back to this socket's own port.
            s.send(DatagramPacket(m, m.size, InetAddress.getByName(Net.lanAddress()), Ssdp.PORT))
            return receiveAll(s, firstMs)
        }
    }

    @Test
    fun answersSearchesByUnicast() {
        service = Receiver.start()
        val all = search("ssdp:all")
        // ssdp:all draws one reply for each target in Ssdp.targets, and the test expects six of
        // them.
        assertEquals(6, all.size)
        assertEquals(Ssdp.targets(Prefs.uuid(app)).map { it.first }.toSet(), all.map { header(it, "ST") }.toSet())
        assertTrue(all.all { it.startsWith("HTTP/1.1 200 OK\r\n") && header(it, "LOCATION").matches(Regex("http://10\\.77\\.0\\.[12]:${Upnp.port}/desc.xml")) })
        val root = search("upnp:rootdevice")
        assertEquals(listOf("uuid:${Prefs.uuid(app)}::upnp:rootdevice"), root.map { header(it, "USN") })
        // An unknown device type must get no answer. The shorter 1.5 s first timeout keeps this
        // case quick.
        assertEquals(emptyList<String>(), search("urn:schemas-upnp-org:device:Printer:1", 1500))
    }

    @Test
    fun announcesAliveOnStartAndByebyeOnStop() {
        // Created unbound so that reuseAddress can be set before bind. This lets the socket share
        // port 1900 with the receiver's own listener.
        MulticastSocket(null).use { sock ->
            sock.reuseAddress = true
            sock.bind(InetSocketAddress(Ssdp.PORT))
            // Joins the group on the va interface, where the namespace's announcements travel.
            sock.joinGroup(InetSocketAddress(Ssdp.GROUP, Ssdp.PORT), NetworkInterface.getByName("va"))
            service = Receiver.start()
            // Keeps only NOTIFY messages, dropping M-SEARCH or any other traffic seen on the
            // group.
            val alive = receiveAll(sock).filter { it.startsWith("NOTIFY") }
            assertTrue(alive.all { header(it, "NTS") == "ssdp:alive" && header(it, "LOCATION").endsWith(":${Upnp.port}/desc.xml") })
            assertEquals(6, alive.map { header(it, "NT") }.toSet().size)
            // Set to null so that down does not destroy the service again.
            service!!.destroy(); service = null
            val bye = receiveAll(sock).filter { it.startsWith("NOTIFY") }
            assertEquals(setOf("ssdp:byebye"), bye.map { header(it, "NTS") }.toSet())
            assertEquals(6, bye.map { header(it, "NT") }.toSet().size)
        }
    }

    @Test
    fun serviceStartsTheServerOn8095ElseAnyPortAndStopsIt() {
        service = Receiver.start()
        assertEquals(8095, Upnp.port)
        assertTrue(Ssdp.running)
        service!!.destroy(); service = null
        assertFalse(Ssdp.running)
        // The port may not close at once, so the test polls for up to 2 s until a connect is
        // refused.
        assertTrue(Receiver.until(2000) { runCatching { Socket("127.0.0.1", 8095).close() }.exceptionOrNull() is ConnectException })
        // Holding port 8095 forces the service onto another port. The description must still be
        // served from that port.
        ServerSocket(8095).use {
            service = Receiver.start()
            assertTrue(Upnp.port > 0 && Upnp.port != 8095)
            assertTrue(Receiver.http("GET /desc.xml HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200"))
        }
    }

    @Test
    fun aStartWithAWaitingPlayRequestOpensThePlayer() {
        service = Receiver.start()
        Playback.item = Playback.Item(1, "http://10.77.0.2/v.mp4", "", "v", null)
        // With an item but no play request, a start command opens nothing.
        service!!.startCommand(0, 2)
        assertNull(shadowOf(app).nextStartedActivity)
        Playback.playRequested = true
        // Once play is requested, the next start command is expected to launch PlayerActivity.
        service!!.startCommand(0, 3)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
