/*
 * Polls in a loop with 10 ms sleeps. Each pass advances the main looper by the wall time since the
 * last pass, takes at most one started service and one started activity off the shadow
 * application's queues, and tears down finishing activities. It also prints the home screen's
 * details text whenever that text changes. Services are kept one per class name, and activities
 * are matched by class among those still alive.
 */
package com.example.beam.receiver

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Starts the receiver under Robolectric, its host here, and keeps it up until Ctrl-C or
 * -Dreceiver.seconds pass: the README's start, outside the default test run. It launches the
 * launcher activity, runs the main looper, creates the services and launches the activities that
 * the app starts, and destroys the activities that finish.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class ReceiverMain {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A missing or non-numeric property falls back to Long.MAX_VALUE / 1000 seconds.
        val seconds = System.getProperty("receiver.seconds")?.toLongOrNull() ?: Long.MAX_VALUE / 1000
        val end = System.currentTimeMillis() + seconds * 1000
        // There is one controller per service class, so a repeat startService reaches the existing
        // instance through onStartCommand.
        val services = HashMap<String, ServiceController<out Service>>()
        // Activities are kept in launch order. The first entry is the one whose details are
        // printed, if it is a ReadyActivity.
        val activities = ArrayList<ActivityController<out Activity>>()
        var details = ""
        shadowOf(app).nextStartedActivity // nothing yet: the launcher intent comes next
        // getLaunchIntentForPackage resolves the manifest's launcher activity. The !! stops the
        // run at once if there is none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activities += Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup()
        println("launched ${launcher.component!!.shortClassName}")
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            // Advancing by exactly the wall time since the last pass keeps the looper clock level
            // with real time, so periodic refreshes and delayed posts fire at their real
            // intervals.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            shadowOf(app).nextStartedService?.let { intent ->
                val name = intent.component!!.className
                val running = services[name]
                if (running == null) {
                    // The first start uses start id 1. Every repeat start below passes start id 2.
                    services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
                    println("created ${intent.component!!.shortClassName}")
                } else {
                    running.withIntent(intent).startCommand(0, 2)
                    println("started ${intent.component!!.shortClassName} again")
                }
            }
            shadowOf(app).nextStartedActivity?.let { intent ->
                val name = intent.component!!.className
                val onScreen = activities.firstOrNull { it.get().javaClass.name == name }
                if (onScreen != null) {
                    // An activity of that class that is already alive gets onNewIntent instead of
                    // a second instance.
                    onScreen.newIntent(intent)
                    println("new intent to ${intent.component!!.shortClassName}")
                } else {
                    activities += Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
                    println("launched ${intent.component!!.shortClassName}")
                }
            }
            // filter copies the finishing activities into a new list first, so removing them from
            // activities inside forEach is allowed.
            activities.filter { it.get().isFinishing }.forEach {
                // The activity goes through pause, stop and destroy in the framework's order.
                it.pause().stop().destroy()
                activities -= it
                println("destroyed ${it.get().javaClass.simpleName}")
            }
            (activities.firstOrNull()?.get() as? ReadyActivity)?.findViewById<TextView>(R.id.ready_details)?.text?.toString()
                ?.takeIf { it != details }?.let { details = it; println(it) }
            Thread.sleep(10)
        }
        // Activities are torn down before services. Destroying ReceiverService is what the SSDP
        // tests expect to stop the listener and the server.
        activities.forEach { it.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        println("stopped")
    }
}
