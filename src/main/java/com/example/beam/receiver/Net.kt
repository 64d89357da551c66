/*
 * Network and text helpers shared by the home screen, SSDP and the UPnP server: this device's LAN
 * address, a signature of the multicast-capable interfaces, XML escaping and its reverse, UPnP
 * H:MM:SS times and the text of one element in a DIDL-Lite document.
 */
package com.example.beam.receiver

import java.net.Inet4Address
import java.net.NetworkInterface

object Net {

    /** This device's IPv4 address on an up, non-loopback interface; null when there is none. */
    @JvmStatic
    fun lanAddress(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull()

    /** Changes whenever the set of up, non-loopback, multicast-capable interfaces or their addresses does. */
    fun interfaceSignature(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
            .map { i -> i.name + "=" + i.inetAddresses.asSequence().map { it.hostAddress }.sorted().joinToString(",") }
            .sorted().joinToString(";")
    }.getOrDefault("")

    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /** Reverses [esc], numeric character references included; an unknown entity stays as it is. */
    fun unesc(s: String): String = Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);").replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e == "amp" -> "&"
            e == "lt" -> "<"
            e == "gt" -> ">"
            e == "quot" -> "\""
            e == "apos" -> "'"
            else -> (if (e[1] == 'x' || e[1] == 'X') e.substring(2).toIntOrNull(16) else e.substring(1).toIntOrNull())
                ?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: m.value
        }
    }

    /** UPnP time H:MM:SS, e.g. 65 000 ms gives 0:01:05. */
    fun hms(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    /** H+:MM:SS with an optional fraction, to milliseconds; negative when unparsable. */
    fun parseHms(s: String): Long {
        val m = Regex("""(\d+):(\d{1,2}):(\d{1,2})(?:\.(\d+))?""").matchEntire(s.trim()) ?: return -1
        val (h, min, sec, frac) = m.destructured
        val ms = if (frac.isEmpty()) 0L else (frac + "00").substring(0, 3).toLong()
        return ((h.toLong() * 60 + min.toLong()) * 60 + sec.toLong()) * 1000 + ms
    }

    /** Unescaped, trimmed text of the first element named [name] under any namespace prefix; null when there is none. */
    fun tag(xml: String, name: String): String? =
        Regex("""<(?:[A-Za-z0-9_]+:)?$name(?:\s[^>]*)?>([^<]*)</(?:[A-Za-z0-9_]+:)?$name>""").find(xml)
            ?.let { unesc(it.groupValues[1]).trim() }
}
