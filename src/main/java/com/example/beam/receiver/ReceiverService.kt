package com.example.beam.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import kotlin.concurrent.thread

/**
 * Keeps the receiver up as a foreground service: the UPnP HTTP server, the SSDP listener and the
 * SSDP advertiser. A start while a play request waits and no player is on screen opens the player.
 */
class ReceiverService : Service() {

    override fun onCreate() {
        super.onCreate()
        startForeground(1, notification())
        Playback.appContext = applicationContext
        Ssdp.appContext = applicationContext
        Ssdp.multicastLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("beamreceiver").apply { setReferenceCounted(false); acquire() }
        Upnp.start(this)
        Ssdp.running = true
        thread(isDaemon = true, name = "rx-ssdp-listen") { SsdpTask(0).run() }
        thread(isDaemon = true, name = "rx-ssdp-advertise") { SsdpTask(7).run() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Play after Back closed the player: Playback.play starts the service when no player is on screen.
        val waiting = synchronized(Playback.lock) { Playback.item != null && Playback.playRequested }
        if (waiting && Playback.host == null) Handlers.Load.run()
        return START_STICKY
    }

    override fun onDestroy() {
        Ssdp.running = false
        // The byebye goes out on a thread of its own: no network on the main thread.
        thread(isDaemon = true, name = "rx-ssdp-byebye") { SsdpTask(8).run() }
        Upnp.stop()
        Ssdp.multicastLock?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("receiver", "Receiver", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "receiver")
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        return builder.setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle("Beam Receiver is ready").build()
    }

    companion object {
        /** Since Android 8 a start from the background is allowed only as a foreground service. */
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ReceiverService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
