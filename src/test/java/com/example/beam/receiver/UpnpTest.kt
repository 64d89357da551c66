/*
 * Exercises the UPnP renderer over HTTP on the loopback address. The tests cover the device and
 * service descriptions, the eventing paths, SOAP control of AVTransport, RenderingControl and
 * ConnectionManager, and the shared Playback state those actions write. Each test clears Playback
 * and starts a fresh ReceiverService, then talks to it through the Receiver helpers. Assertions
 * read either the SOAP response or Playback directly. A refused call is recognised by the
 * errorCode element in the response.
 */
package com.example.beam.receiver

import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import javax.xml.parsers.DocumentBuilderFactory
import com.example.beam.receiver.Receiver.avt
import com.example.beam.receiver.Receiver.errorCode
import com.example.beam.receiver.Receiver.http
import com.example.beam.receiver.Receiver.soap

@RunWith(RobolectricTestRunner::class)
class UpnpTest {
    private lateinit var service: ServiceController<ReceiverService>
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Playback is reset before the service starts, so the new service begins with an empty
     * Playback.
     */
    @Before fun up() { Receiver.reset(); service = Receiver.start() }
    @After fun down() { service.destroy() }

    /**
     * The HTTP head is cut off at the first blank line, and only the body is parsed as XML.
     */
    private fun xml(response: String) = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(response.substringAfter("\r\n\r\n").byteInputStream())

    /**
     * Only the metadata is XML-escaped. The URI goes in as given, so callers escape it themselves,
     * for example &amp; in a query.
     */
    private fun setUri(uri: String, meta: String = "") =
        avt("SetAVTransportURI", "<CurrentURI>$uri</CurrentURI><CurrentURIMetaData>${Net.esc(meta)}</CurrentURIMetaData>")

    @Test
    fun servesDescriptions() {
        val desc = xml(http("GET /desc.xml HTTP/1.1\r\n\r\n"))
        assertEquals(Prefs.friendlyName(ctx), desc.getElementsByTagName("friendlyName").item(0).textContent)
        assertEquals("uuid:" + Prefs.uuid(ctx), desc.getElementsByTagName("UDN").item(0).textContent)
        for (path in listOf("/avt.xml", "/rc.xml", "/cm.xml")) {
            assertTrue(path, xml(http("GET $path HTTP/1.1\r\n\r\n")).getElementsByTagName("action").length > 0)
        }
        assertTrue(Descriptions.CM.contains("<name>RcsID</name>"))
        val head = http("HEAD /avt.xml HTTP/1.1\r\n\r\n")
        // HEAD must report the body's byte length but send no body, so the response ends at the
        // blank line.
        assertTrue(head.contains("Content-Length: ${Descriptions.AVT.toByteArray().size}"))
        assertTrue(head.endsWith("\r\n\r\n"))
        val sub = http("SUBSCRIBE /avt/event HTTP/1.1\r\nSID: uuid:abc\r\n\r\n")
        // A renewal echoes the caller's SID, with a timeout of 1800 seconds.
        assertTrue(sub.startsWith("HTTP/1.1 200") && sub.contains("SID: uuid:abc\r\nTIMEOUT: Second-1800"))
        // An empty SID gets a fresh uuid: value.
        assertTrue(http("SUBSCRIBE /avt/event HTTP/1.1\r\nSID: \r\n\r\n").contains("SID: uuid:"))
        assertTrue(http("UNSUBSCRIBE /avt/event HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200"))
        assertTrue(http("GET /nothing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"))
        // A GET on a control path is answered with 404, the same as an unknown path.
        assertTrue(http("GET /avt/control HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"))
    }

    @Test
    fun readsChunkedBodiesAndTheActionFromTheBody() {
        val body = "<s:Envelope><s:Body><u:GetTransportInfo xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
            "<InstanceID>0</InstanceID></u:GetTransportInfo></s:Body></s:Envelope>"
        // The body is split into a 10-byte chunk and the rest, each preceded by its hex length (10
        // is sent as "a"). The first chunk line carries an extension the server must skip, and a
        // zero-length chunk ends the body. There is no SOAPACTION header, so the action comes from
        // the body.
        val chunked = "POST /avt/control HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n" +
            "${Integer.toHexString(10)};ext=1\r\n${body.take(10)}\r\n${Integer.toHexString(body.length - 10)}\r\n${body.drop(10)}\r\n0\r\n\r\n"
        assertTrue(http(chunked).contains("<CurrentTransportState>NO_MEDIA_PRESENT</CurrentTransportState>"))
        assertTrue(soap("AVTransport", "GetTransportInfo", header = false).contains("GetTransportInfoResponse"))
        // An unknown action gets the same error code on each of the three services.
        assertEquals(401, errorCode(soap("AVTransport", "Dance")))
        assertEquals(401, errorCode(soap("RenderingControl", "Dance")))
        assertEquals(401, errorCode(soap("ConnectionManager", "Dance")))
    }

    @Test
    fun setAVTransportUriStoresTheItemFromItsMetadataAndOpensThePlayer() {
        val didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item><dc:title>Tom &amp; Jerry</dc:title><upnp:albumArtURI>http://10.0.0.5/a.jpg</upnp:albumArtURI>" +
            "<res duration=\"0:01:05.500\">http://10.0.0.5/v.mkv</res></item></DIDL-Lite>"
        // The query's &amp; is unescaped by the XML parse, so the stored URI holds a plain &.
        val r = setUri("http://10.0.0.5/v.mkv?x=1&amp;y=2", didl)
        assertTrue(r, r.contains("SetAVTransportURIResponse"))
        val item = Playback.item
        assertEquals("http://10.0.0.5/v.mkv?x=1&y=2", item.uri)
        assertEquals("Tom & Jerry", item.title)
        assertEquals("http://10.0.0.5/a.jpg", item.artUrl)
        val info = avt("GetMediaInfo")
        // The DIDL duration 0:01:05.500 is reported back as 0:01:05, with the fraction dropped.
        assertTrue(info, info.contains("<MediaDuration>0:01:05</MediaDuration>") && info.contains("<NrTracks>1</NrTracks>"))
        // In the response, the URI is escaped again.
        assertTrue(info.contains("<CurrentURI>http://10.0.0.5/v.mkv?x=1&amp;y=2</CurrentURI>"))
        // Setting a URI leaves the state STOPPED, yet the player is still expected to open.
        assertTrue(avt("GetTransportInfo").contains("<CurrentTransportState>STOPPED</CurrentTransportState>"))
        assertTrue(Receiver.until { shadowOf(ctx).nextStartedActivity?.component?.className == PlayerActivity::class.java.name })

        // CDATA is taken as it is, CurrentURI is not CurrentURIMetaData; without a title the file name
        // names the item; no duration stores 0.
        avt("SetAVTransportURI", "<CurrentURIMetaData>${Net.esc("<DIDL-Lite><item><dc:title> </dc:title></item></DIDL-Lite>")}" +
            "</CurrentURIMetaData><CurrentURI><![CDATA[https://10.0.0.5/My%20Film.mp4?t=1]]></CurrentURI>")
        // When the title is blank, the file name stands in for it: %20 is decoded and the query is
        // dropped.
        assertEquals("My Film.mp4", Playback.item.title)
        assertNull(Playback.item.artUrl)
        assertEquals(0L, Playback.durationMs)
        // Metadata that is not XML is kept as given. Because the path has no file name, the title
        // falls back to Video.
        setUri("http://10.0.0.5/", "plain words")
        assertEquals("Video", Playback.item.title)
        assertEquals("plain words", Playback.item.metadata)
    }

    @Test
    fun refusesLoopbackAndNonHttpUrls() {
        // Refused here: loopback names and addresses in both IPv4 and IPv6, the unspecified
        // address, other schemes and the empty URI.
        for (uri in listOf("http://127.0.0.1/v.mp4", "http://localhost:80/v.mp4", "http://[::1]/v.mp4",
                "http://0.0.0.0/v.mp4", "ftp://10.0.0.5/v.mp4", "file:///sdcard/v.mp4", "")) {
            assertEquals(uri, 716, errorCode(setUri(uri)))
        }
        // None of the refused URIs leaves an item behind.
        assertNull(Playback.item)
    }

    @Test
    fun transportActionsFollowTheItem() {
        // Without an item, Play, Pause and Seek fail, but Stop succeeds and keeps
        // NO_MEDIA_PRESENT.
        assertEquals(701, errorCode(avt("Play")))
        assertEquals(701, errorCode(avt("Pause")))
        assertEquals(701, errorCode(avt("Seek", "<Unit>REL_TIME</Unit><Target>0:00:10</Target>")))
        assertTrue(avt("Stop").contains("StopResponse"))
        assertEquals("NO_MEDIA_PRESENT", Playback.state)

        setUri("http://10.0.0.5/v.mp4")
        assertTrue(avt("Play").contains("PlayResponse"))
        // Play answers at once with TRANSITIONING and records the request in playRequested.
        assertEquals("TRANSITIONING", Playback.state)
        assertTrue(Playback.playRequested)
        // No player on screen: play starts the receiver service, which opens the player.
        assertTrue(Receiver.until { shadowOf(ctx).nextStartedService?.component?.className == ReceiverService::class.java.name })

        // A seek by track number is refused, and a time that cannot be parsed gets a different
        // error code.
        assertEquals(710, errorCode(avt("Seek", "<Unit>TRACK_NR</Unit><Target>1</Target>")))
        assertEquals(711, errorCode(avt("Seek", "<Unit>REL_TIME</Unit><Target>soon</Target>")))
        assertTrue(avt("Seek", "<Unit>ABS_TIME</Unit><Target>1:02:03.25</Target>").contains("SeekResponse"))
        // 1:02:03.25 is 3,600,000 + 120,000 + 3,000 + 250 = 3,723,250 ms. It is held as
        // pendingSeekMs.
        assertEquals(3_723_250L, Playback.pendingSeekMs)
        val pos = avt("GetPositionInfo")
        // The pending seek is reported as both relative and absolute position, with the fraction
        // dropped.
        assertTrue(pos, pos.contains("<RelTime>1:02:03</RelTime><AbsTime>1:02:03</AbsTime>") && pos.contains("<Track>1</Track>"))

        assertEquals(701, errorCode(avt("Pause"))) // no player on screen
        assertTrue(avt("Stop").contains("StopResponse"))
        assertTrue(avt("GetTransportInfo").contains("<CurrentTransportState>STOPPED</CurrentTransportState>"))
        // Stop clears the pending seek back to -1.
        assertEquals(-1L, Playback.pendingSeekMs)

        assertTrue(avt("GetTransportSettings").contains("<PlayMode>NORMAL</PlayMode>"))
        assertTrue(avt("GetCurrentTransportActions").contains("<Actions>Play,Pause,Stop,Seek</Actions>"))
        assertTrue(avt("GetDeviceCapabilities").contains("<PlayMedia>NETWORK</PlayMedia>"))
    }

    @Test
    fun renderingControlMapsVolumeOntoTheMusicStream() {
        val am = ctx.getSystemService(AudioManager::class.java)
        // The expected values are derived from the stream's own maximum, so they hold for any
        // volume range.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        fun rc(action: String, args: String = "") = soap("RenderingControl", action, "<Channel>Master</Channel>$args")
        assertTrue(rc("SetVolume", "<DesiredVolume>46</DesiredVolume>").contains("SetVolumeResponse"))
        // A UPnP volume of 0 to 100 is scaled to 0 to max, rounding to nearest. For example, with
        // a max of 15: (46 * 15 + 50) / 100 = 740 / 100 = 7.
        assertEquals((46 * max + 50) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Reading back divides without rounding. With a max of 15, a stream volume of 7 reports 7
        // * 100 / 15 = 46.
        assertTrue(rc("GetVolume").contains("<CurrentVolume>${(46 * max + 50) / 100 * 100 / max}</CurrentVolume>"))
        rc("SetVolume", "<DesiredVolume>250</DesiredVolume>")
        // A volume above 100 ends at the stream maximum.
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A non-numeric volume is refused with an error code.
        assertEquals(402, errorCode(rc("SetVolume", "<DesiredVolume>loud</DesiredVolume>")))
        // Mute is set here with "true" and cleared with "0", and it is reported back as 1 or 0.
        rc("SetMute", "<DesiredMute>true</DesiredMute>")
        assertTrue(rc("GetMute").contains("<CurrentMute>1</CurrentMute>"))
        rc("SetMute", "<DesiredMute>0</DesiredMute>")
        assertTrue(rc("GetMute").contains("<CurrentMute>0</CurrentMute>"))
        assertTrue(rc("ListPresets").contains("<CurrentPresetNameList>FactoryDefaults</CurrentPresetNameList>"))
        assertTrue(rc("SelectPreset", "<PresetName>FactoryDefaults</PresetName>").contains("SelectPresetResponse"))
    }

    @Test
    fun connectionManagerListsTheSinks() {
        // The sink is one comma-separated list. Each entry must be an http-get video or audio MIME
        // type with wildcards in the other two fields.
        val sink = Regex("<Sink>(.*)</Sink>").find(soap("ConnectionManager", "GetProtocolInfo"))!!.groupValues[1]
        assertTrue(sink.split(",").all { Regex("http-get:\\*:(video|audio)/[a-z0-9.-]+:\\*").matches(it) })
        assertTrue(sink.contains("http-get:*:video/mp4:*"))
        // The test expects a single connection with ID 0, the same as the InstanceID the SOAP
        // helper sends.
        assertTrue(soap("ConnectionManager", "GetCurrentConnectionIDs").contains("<ConnectionIDs>0</ConnectionIDs>"))
        assertTrue(soap("ConnectionManager", "GetCurrentConnectionInfo").contains("<RcsID>0</RcsID><AVTransportID>0</AVTransportID>"))
    }
}
