package com.example.beam.receiver

import java.net.Socket

/** Serves one accepted UPnP HTTP connection on [Upnp.pool]: id 0 answers its one request and closes it. */
class UpnpTask(private val id: Int, private val socket: Socket) : Runnable {
    override fun run() {
        if (id != 0) return
        // Errors from handle, including read timeouts, are swallowed so that the socket below is
        // still closed.
        try { Upnp.handle(socket) } catch (_: Throwable) {}
        try { socket.close() } catch (_: Throwable) {}
    }
}
