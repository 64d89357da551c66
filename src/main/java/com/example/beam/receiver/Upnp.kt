/*
 * Runs a small HTTP server that acts as a UPnP/DLNA media renderer. It serves a device description
 * and three service descriptions, and answers SOAP control calls for AVTransport, RenderingControl
 * and ConnectionManager. start binds a listening socket and runs an accept loop on a shared daemon
 * thread pool, and each accepted connection is handled on another pool thread. handle parses the
 * request line, headers and body, then routes by path and method. AVTransport actions change
 * Playback fields under Playback.lock and then post a handler to Playback.main, while
 * RenderingControl maps 0–100 volumes onto the music stream. Every reply is written through send
 * with Connection: close, and the socket is closed after that one request.
 */
package com.example.beam.receiver

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.URLDecoder
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.text.Charsets

object Upnp {
    /**
     * Non-null while a listening socket is open. start uses it as its guard and stop clears it.
     */
    @Volatile var server: java.net.ServerSocket? = null
    @Volatile private var appContext: Context? = null

    fun start(ctx: Context) {
        // A second start returns early while a socket is bound; after stop clears server, start
        // binds again.
        if (server != null) return
        appContext = ctx.applicationContext
        server = bind()
        val s = server!!
        // Records the port actually bound, which differs from 8095 when bind had to fall back to
        // an ephemeral port.
        port = s.localPort
        running = true
        // The accept loop holds one of the pool's eight threads for as long as it runs, so at most
        // seven connections are handled at the same time.
        pool.execute {
            // stop clears running and closes the socket. The blocked accept then throws, the error
            // is swallowed, and this check ends the loop.
            while (running && !s.isClosed) {
                try {
                    pool.execute(UpnpTask(0, s.accept()))
                } catch (_: Throwable) {}
            }
        }
    }

    fun stop() {
        running = false
        // Closing the server socket is what wakes the accept call blocked in the loop.
        runCatching {
            server?.close()
        }
        server = null
    }

    fun bind(): java.net.ServerSocket {
        // Tries the fixed port 8095 first. The return inside the inline runCatching leaves bind
        // directly, so the fallback runs only if this binding throws.
        runCatching {
            return java.net.ServerSocket().apply {
                reuseAddress = true
                try { bind(java.net.InetSocketAddress(8095)) } catch (e: Exception) { close(); throw e }
            }
        }
        // Port 0 lets the system choose any free port.
        return java.net.ServerSocket(0)
    }

    @JvmField @Volatile var port: Int = 0
    @Volatile var running: Boolean = false
    /**
     * Daemon threads do not keep the process alive on their own.
     */
    val pool = Executors.newFixedThreadPool(8) { Thread(it, "rx-http").apply { isDaemon = true } }

    fun handle(sock: Socket) {
        // Any read that stalls for 10 seconds throws out of handle, which ends the request without
        // a reply.
        sock.soTimeout = 10_000
        val inp = sock.getInputStream().buffered()
        // A null here, from EOF or from a line longer than 8192 characters, drops the connection
        // without a reply.
        val line = inp.readLine() ?: return
        // A request line such as "POST /avt/control HTTP/1.1" gives the method in parts[0] and the
        // target in parts[1].
        val parts = line.split(" ")
        if (parts.size < 2) return
        val headers = HashMap<String, String>()
        while (true) {
            val h = inp.readLine() ?: break
            if (h.isEmpty()) break
            val idx = h.indexOf(':')
            if (idx <= 0) continue
            // Header names are lowercased so that later lookups ignore case. When a header
            // repeats, the last value wins.
            headers[h.substring(0, idx).trim().lowercase(Locale.ROOT)] = h.substring(idx + 1).trim()
        }
        val bodyBytes = ByteArrayOutputStream()
        if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
            // The size check runs before each chunk, so the chunk that crosses 1 MiB is still read
            // in full. A chunk-size line like "1a;ext" is cut at ';' and read as hex 26. A zero
            // size ends the body, and any trailers are not read.
            while (bodyBytes.size() <= 1024 * 1024) {
                val chunk = inp.readLine()?.substringBefore(';')?.trim() ?: break
                val n = chunk.toIntOrNull(16) ?: break
                if (n <= 0) break
                val buf = ByteArray(8192)
                var left = n
                while (left > 0) {
                    val r = inp.read(buf, 0, minOf(buf.size, left))
                    if (r < 0) break
                    bodyBytes.write(buf, 0, r)
                    left -= r
                }
                // Consumes the CRLF that follows each chunk's data.
                inp.readLine()
            }
        } else {
            val len = headers["content-length"]?.toIntOrNull() ?: 0
            // A missing, unparsable or zero length, or one over 1 MiB, leaves the body empty. An
            // early EOF stops the read with whatever bytes arrived.
            if (len in 1..1_048_576) {
                val buf = ByteArray(8192)
                var left = len
                while (left > 0) {
                    val r = inp.read(buf, 0, minOf(buf.size, left))
                    if (r < 0) break
                    bodyBytes.write(buf, 0, r)
                    left -= r
                }
            }
        }
        val body = bodyBytes.toString("UTF-8")
        val method = parts[0].uppercase(Locale.ROOT)
        // Drops any query string so that routing compares only the path.
        val path = parts[1].substringBefore('?')
        val req = Request(method, path, headers, body)
        val out = sock.getOutputStream().let { if (it is BufferedOutputStream) it else BufferedOutputStream(it, 8192) }

        // Without a context from start, the connection closes with no reply.
        val ctx = appContext ?: return
        // Description paths answer any method, and sendXml drops the body for HEAD. Control paths
        // require POST. Anything else falls through to the SUBSCRIBE and UNSUBSCRIBE checks, and
        // then to 404.
        when {
            path == "/desc.xml" -> sendXml(
                out,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">\n" +
                    "<specVersion><major>1</major><minor>0</minor></specVersion>\n" +
                    "<device>\n" +
                    "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n" +
                    "<friendlyName>${Net.esc(Prefs.friendlyName(ctx))}</friendlyName>\n" +
                    "<manufacturer>Beam</manufacturer>\n" +
                    "<modelName>Receiver</modelName>\n" +
                    "<modelDescription>Beam Receiver</modelDescription>\n" +
                    "<modelNumber>1.0</modelNumber>\n" +
                    "<UDN>uuid:${Prefs.uuid(ctx)}</UDN>\n" +
                    "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>\n" +
                    "<serviceList>\n" +
                    "<service>\n" +
                    "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>\n" +
                    "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>\n" +
                    "<SCPDURL>/avt.xml</SCPDURL>\n" +
                    "<controlURL>/avt/control</controlURL>\n" +
                    "<eventSubURL>/avt/event</eventSubURL>\n" +
                    "</service>\n" +
                    "<service>\n" +
                    "<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>\n" +
                    "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>\n" +
                    "<SCPDURL>/rc.xml</SCPDURL>\n" +
                    "<controlURL>/rc/control</controlURL>\n" +
                    "<eventSubURL>/rc/event</eventSubURL>\n" +
                    "</service>\n" +
                    "<service>\n" +
                    "<serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType>\n" +
                    "<serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>\n" +
                    "<SCPDURL>/cm.xml</SCPDURL>\n" +
                    "<controlURL>/cm/control</controlURL>\n" +
                    "<eventSubURL>/cm/event</eventSubURL>\n" +
                    "</service>\n" +
                    "</serviceList>\n" +
                    "</device>\n" +
                    "</root>",
                method,
            )
            path == "/avt.xml" -> sendXml(out, Descriptions.AVT, method)
            path == "/rc.xml" -> sendXml(out, Descriptions.RC, method)
            path == "/cm.xml" -> sendXml(out, Descriptions.CM, method)
            method == "POST" && path == "/avt/control" -> avt(out, req)
            method == "POST" && path == "/rc/control" -> rc(out, req)
            method == "POST" && path == "/cm/control" -> cm(out, req)
            method == "SUBSCRIBE" -> {
                // Echoes the client's SID when one is present. A blank value, or one containing
                // control characters such as CR or LF, is replaced, because the value is written
                // straight into the reply's header block.
                val sid = headers["sid"]?.takeIf { v -> v.isNotBlank() && v.none { it.isISOControl() } }
                    ?: "uuid:${UUID.randomUUID()}"
                // Grants a 1800-second subscription. No event messages are sent on it.
                send(out, 200, "OK", null, ByteArray(0), extra = "SID: $sid\r\nTIMEOUT: Second-1800\r\n")
            }
            method == "UNSUBSCRIBE" -> send(out, 200, "OK", null, ByteArray(0), extra = "")
            else -> send(out, 404, "Not Found", null, ByteArray(0), extra = "")
        }
        out.flush()
    }

    /**
     * Takes the action name from the SOAPACTION header, so a header like
     * "urn:schemas-upnp-org:service:AVTransport:1#Play" (quotes trimmed) gives Play. Without a
     * '#', it falls back to the body. If neither source yields a name, the result is empty and
     * every service answers with fault 401.
     */
    private fun actionOf(req: Request): String {
        val header = req.headers["soapaction"].orEmpty().trim().trim('"')
        if ('#' in header) return header.substringAfterLast('#').trim()
        // Matches the first element that has whitespace after its name and an xmlns attribute
        // pointing at a UPnP service URN. For example, <u:Play
        // xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> gives Play.
        val bodyName = Regex("""<(?:[A-Za-z0-9_]+:)?([A-Za-z]+)\s[^>]*xmlns(?::[A-Za-z0-9_]+)?="urn:schemas-upnp-org:service:""")
            .find(req.body)?.groupValues?.get(1)
        return bodyName.orEmpty()
    }

    /**
     * Returns the text of the first element called name, with any namespace prefix. Because the
     * name must be followed by whitespace or '>', asking for CurrentURI never matches
     * CurrentURIMetaData. Text inside CDATA is returned as is. Plain text goes through Net.unesc
     * and is trimmed. An absent element, or one holding child elements, gives an empty string.
     * name is inserted into the pattern unescaped, so callers pass plain element names.
     */
    private fun arg(body: String, name: String): String {
        val m = Regex(
            """<(?:[A-Za-z0-9_]+:)?$name(?:\s[^>]*)?>(?:<!\[CDATA\[(.*?)\]\]>|([^<]*))</(?:[A-Za-z0-9_]+:)?$name>""",
            RegexOption.DOT_MATCHES_ALL,
        ).find(body) ?: return ""
        return m.groups[1]?.value ?: Net.unesc(m.groupValues[2]).trim()
    }

    private fun avt(out: BufferedOutputStream, req: Request) {
        val action = actionOf(req)
        val body = req.body
        val s = "urn:schemas-upnp-org:service:AVTransport:1"
        when (action) {
            "Play" -> if (Playback.play()) ok(out, s, action, "") else fault(out, 701, "Transition not available")
            "Pause" -> {
                // Pausing needs both an item and a host. The state is changed under the lock
                // before the handler is posted, so GetTransportInfo reports PAUSED_PLAYBACK at
                // once.
                val canPause = synchronized(Playback.lock) {
                    if (Playback.item == null || Playback.host == null) false else {
                        Playback.playRequested = false
                        Playback.state = "PAUSED_PLAYBACK"
                        true
                    }
                }
                if (canPause) { Playback.main.post(Handlers.Pause); ok(out, s, action, "") }
                else fault(out, 701, "Transition not available")
            }
            "Stop" -> {
                // Stop always succeeds. The state becomes STOPPED only when an item is loaded;
                // otherwise the current state is kept.
                synchronized(Playback.lock) {
                    Playback.playRequested = false
                    Playback.pendingSeekMs = -1L
                    Playback.positionMs = 0L
                    if (Playback.item != null) Playback.state = "STOPPED"
                }
                Playback.main.post(Handlers.Stop)
                ok(out, s, action, "")
            }
            "Seek" -> {
                val unit = arg(body, "Unit")
                // REL_TIME and ABS_TIME are treated the same way: the target is taken as a
                // position from the start.
                if (unit != "REL_TIME" && unit != "ABS_TIME") {
                    fault(out, 710, "Seek mode not supported")
                    return
                }
                val target = Net.parseHms(arg(body, "Target"))
                // A negative result from Net.parseHms is treated as an unparsable target.
                if (target < 0) {
                    fault(out, 711, "Illegal seek target")
                    return
                }
                val seeked = synchronized(Playback.lock) {
                    if (Playback.item == null) false else {
                        // positionMs is set along with the pending seek, so GetPositionInfo shows
                        // the target before the Seek handler runs.
                        Playback.pendingSeekMs = target
                        Playback.positionMs = target
                        true
                    }
                }
                if (seeked) { Playback.main.post(Handlers.Seek); ok(out, s, action, "") }
                else fault(out, 701, "Transition not available")
            }
            "SetAVTransportURI" -> {
                val uri = arg(body, "CurrentURI")
                // Only remote http(s) sources are accepted; loopback hosts are refused.
                val parsed = runCatching { Uri.parse(uri) }.getOrNull()
                val scheme = parsed?.scheme?.lowercase(Locale.ROOT)
                // Square brackets are stripped so that an IPv6 literal like "[::1]" compares equal
                // to "::1".
                val host = parsed?.host?.lowercase(Locale.ROOT)?.trim('[', ']')
                val allowed = (scheme == "http" || scheme == "https") &&
                    !host.isNullOrEmpty() &&
                    host != "localhost" &&
                    !host.startsWith("127.") &&
                    host != "::1" &&
                    host != "0.0.0.0"
                if (!allowed) {
                    fault(out, 716, "Resource not found")
                    return
                }
                val rawMeta = arg(body, "CurrentURIMetaData")
                // Tags are read from the metadata only when it contains markup. The raw value is
                // still stored in the item.
                val meta = if ('<' in rawMeta) rawMeta else ""
                val extTitle = Net.tag(meta, "title")?.ifBlank { null }
                    ?: Regex("[^/?#]+(?=[?#]|$)").find(uri.substringBefore('?'))?.value?.let { name ->
                        runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
                    }
                    ?: "Video"
                // A thumbnail is kept only when it is an absolute http or https URL.
                val thumb = Net.tag(meta, "albumArtURI")?.takeIf {
                    it.startsWith("http://") || it.startsWith("https://")
                }
                // Reads the duration attribute of the first res element. When the attribute is
                // missing or unparsable, dur is -1 and durationMs is stored as 0.
                val dur = Regex("""<(?:[A-Za-z0-9_]+:)?res\b[^>]*\bduration="([^"]+)"""").find(meta)
                    ?.let { Net.parseHms(it.groupValues[1]) } ?: -1L
                synchronized(Playback.lock) {
                    // Each load takes a new id from nextId and resets all playback state before
                    // the Load handler is posted.
                    Playback.item = Playback.Item(Playback.nextId++, uri, rawMeta, extTitle, thumb)
                    Playback.playRequested = false
                    Playback.pendingSeekMs = -1L
                    Playback.state = "STOPPED"
                    Playback.status = "OK"
                    Playback.positionMs = 0L
                    Playback.durationMs = if (dur >= 0) dur else 0L
                }
                // The handler is posted only after the new item and state are committed under the
                // lock.
                Playback.main.post(Handlers.Load)
                ok(out, s, action, "")
            }
            "GetTransportInfo" -> {
                val st = Playback.snapshot()
                ok(out, s, action, "<CurrentTransportState>${st.state}</CurrentTransportState><CurrentTransportStatus>${st.status}</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>")
            }
            "GetMediaInfo" -> {
                val st = Playback.snapshot()
                val item = st.item
                // At most one item is held, so the track count is 0 or 1.
                val n = if (item == null) 0 else 1
                ok(out, s, action, "<NrTracks>$n</NrTracks><MediaDuration>${Net.hms(st.durationMs)}</MediaDuration><CurrentURI>${Net.esc(item?.uri.orEmpty())}</CurrentURI><CurrentURIMetaData>${Net.esc(item?.metadata.orEmpty())}</CurrentURIMetaData><NextURI></NextURI><NextURIMetaData></NextURIMetaData><PlayMedium>${if (item == null) "NONE" else "NETWORK"}</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>")
            }
            "GetPositionInfo" -> {
                val st = Playback.snapshot()
                val item = st.item
                // Both RelTime and AbsTime are taken from the same positionMs.
                ok(out, s, action, "<Track>${if (item == null) 0 else 1}</Track><TrackDuration>${Net.hms(st.durationMs)}</TrackDuration><TrackMetaData>${Net.esc(item?.metadata.orEmpty())}</TrackMetaData><TrackURI>${Net.esc(item?.uri.orEmpty())}</TrackURI><RelTime>${Net.hms(st.positionMs)}</RelTime><AbsTime>${Net.hms(st.positionMs)}</AbsTime><RelCount>${Int.MAX_VALUE}</RelCount><AbsCount>${Int.MAX_VALUE}</AbsCount>")
            }
            "GetTransportSettings" -> ok(out, s, action, "<PlayMode>NORMAL</PlayMode><RecQualityMode>NOT_IMPLEMENTED</RecQualityMode>")
            "GetCurrentTransportActions" -> ok(out, s, action, "<Actions>Play,Pause,Stop,Seek</Actions>")
            "GetDeviceCapabilities" -> ok(out, s, action, "<PlayMedia>NETWORK</PlayMedia><RecMedia>NOT_IMPLEMENTED</RecMedia><RecQualityModes>NOT_IMPLEMENTED</RecQualityModes>")
            else -> fault(out, 401, "Invalid Action")
        }
    }

    private fun rc(out: BufferedOutputStream, req: Request) {
        val action = actionOf(req)
        // Without a context, the connection closes with no reply.
        val ctx = appContext ?: return
        val s = "urn:schemas-upnp-org:service:RenderingControl:1"
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The maximum is forced to at least 1, so neither the percentage below nor the scaling in
        // SetVolume can divide by zero.
        val max = (am?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0).coerceAtLeast(1)
        // Converts the stream volume to a percentage with integer division. For example, 7 out of
        // a maximum of 15 gives 700 / 15 = 46.
        fun current(): Int = (((am?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0) * 100) / max)
        when (action) {
            "GetVolume" -> ok(out, s, action, "<CurrentVolume>${current()}</CurrentVolume>")
            "SetVolume" -> {
                val v = arg(req.body, "DesiredVolume").toIntOrNull()
                if (v == null) { fault(out, 402, "Invalid Args"); return }
                // Clamps the request to 0–100 and scales it with rounding. With a maximum of 15,
                // 46 gives (690 + 50) / 100 = 7, and 100 gives 15.
                val raw = (v.coerceIn(0, 100) * max + 50) / 100
                // Failures from AudioManager are ignored, and the action still reports success.
                runCatching { am?.setStreamVolume(AudioManager.STREAM_MUSIC, raw, 0) }
                ok(out, s, action, "")
            }
            "GetMute" -> ok(out, s, action, "<CurrentMute>${if (runCatching { am?.isStreamMute(AudioManager.STREAM_MUSIC) == true }.getOrDefault(false)) 1 else 0}</CurrentMute>")
            "SetMute" -> {
                // Only "1", "true" or "yes", in any case, turn mute on. Any other value, including
                // an empty one, unmutes.
                val on = arg(req.body, "DesiredMute").lowercase(Locale.ROOT).let { it == "1" || it == "true" || it == "yes" }
                runCatching { am?.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (on) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0) }
                ok(out, s, action, "")
            }
            "ListPresets" -> ok(out, s, action, "<CurrentPresetNameList>FactoryDefaults</CurrentPresetNameList>")
            "SelectPreset" -> ok(out, s, action, "")
            else -> fault(out, 401, "Invalid Action")
        }
    }

    private fun cm(out: BufferedOutputStream, req: Request) {
        val action = actionOf(req)
        val s = "urn:schemas-upnp-org:service:ConnectionManager:1"
        when (action) {
            "GetProtocolInfo" -> ok(out, s, action, "<Source></Source><Sink>${Descriptions.SINK}</Sink>")
            "GetCurrentConnectionIDs" -> ok(out, s, action, "<ConnectionIDs>0</ConnectionIDs>")
            "GetCurrentConnectionInfo" -> ok(out, s, action, "<RcsID>0</RcsID><AVTransportID>0</AVTransportID><ProtocolInfo></ProtocolInfo><PeerConnectionManager></PeerConnectionManager><PeerConnectionID>-1</PeerConnectionID><Direction>Input</Direction><Status>OK</Status>")
            else -> fault(out, 401, "Invalid Action")
        }
    }

    /**
     * Reads one byte at a time and maps each byte to a char directly, which is Latin-1, and strips
     * a trailing CR. At EOF it returns the partial line, or null if no bytes were read. A line
     * over 8192 characters returns null and leaves the stream in the middle of that line.
     */
    private fun BufferedInputStream.readLine(): String? {
        val sb = StringBuilder()
        while (true) {
            val b = read()
            if (b < 0) return sb.toString().takeIf { sb.isNotEmpty() }
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            if (sb.length > 8192) return null
            sb.append(b.toChar())
        }
    }

    /**
     * Every item in extra must end with CRLF. The final CRLF added after extra closes the header
     * block. Content-Length is always the size of data, even when headOnly leaves the body out.
     */
    private fun send(out: BufferedOutputStream, code: Int, text: String, type: String?, data: ByteArray, headOnly: Boolean = false, extra: String = "") {
        val head = buildString {
            append("HTTP/1.1 ").append(code).append(' ').append(text).append("\r\n")
            append("SERVER: ").append(Ssdp.SERVER).append("\r\n")
            append("Connection: close\r\n")
            if (type != null) append("Content-Type: ").append(type).append("\r\n")
            append("Content-Length: ").append(data.size).append("\r\n")
            append(extra).append("\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
        out.write(head)
        if (!headOnly) out.write(data)
    }

    /**
     * For HEAD, the headers carry the real length but no body is written.
     */
    private fun sendXml(out: BufferedOutputStream, xml: String, method: String) = send(out, 200, "OK", "text/xml; charset=\"utf-8\"", xml.toByteArray(Charsets.UTF_8), headOnly = method == "HEAD")

    private fun ok(out: BufferedOutputStream, service: String, action: String, body: String) {
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:${action}Response xmlns:u=\"$service\">$body</u:${action}Response></s:Body></s:Envelope>"
        // SOAP replies include an empty EXT header.
        send(out, 200, "OK", "text/xml; charset=\"utf-8\"", xml.toByteArray(Charsets.UTF_8), extra = "EXT:\r\n")
    }

    private fun fault(out: BufferedOutputStream, code: Int, text: String) {
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode><errorDescription>$text</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"
        // Faults are sent as HTTP 500, with the UPnP error code and description inside the SOAP
        // detail.
        send(out, 500, "Internal Server Error", "text/xml; charset=\"utf-8\"", xml.toByteArray(Charsets.UTF_8))
    }

    private class Request(val method: String, val path: String, val headers: HashMap<String, String>, val body: String)
}
