/*
 * Drives ReadyActivity and the boot broadcasts under Robolectric and checks what the user sees and
 * what gets started. Each test builds the activity with setup(), which takes it to the resumed
 * state, then reads its views, clicks its buttons or sends broadcasts, and inspects the shadow
 * application for the services and activities it started. The tests share the "receiver"
 * preferences, whose "boot" flag both the home screen and the boot handling read. They also share
 * the main looper, which they idle so that posted work runs.
 */
package com.example.beam.receiver

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home screen, the licences screen and the start on boot. */
@RunWith(RobolectricTestRunner::class)
class ReadyActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is Context.MODE_PRIVATE. The test reads and writes the same "receiver" file as the
     * app, so the "boot" flag set here is the one the app sees.
     */
    private fun prefs() = app.getSharedPreferences("receiver", 0)

    @Test
    fun showsTheReceiverAndRefreshesWhileShown() {
        // The port is set first so that the address line has a known ending, ":8095".
        Upnp.port = 8095
        val a = Robolectric.buildActivity(ReadyActivity::class.java).setup().get()
        // Opening the home screen is expected to start ReceiverService. nextStartedService takes
        // that intent off the shadow's queue.
        assertEquals(ReceiverService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val name = Prefs.friendlyName(a)
        assertEquals("TV name    $name\nAddress    ${Net.lanAddress()}:8095", a.details.text.toString())
        assertTrue(a.hint.text.contains("“$name”"))
        // Overlays are not yet allowed, so the warning with the adb command is shown and the
        // overlay button takes focus.
        assertEquals(View.VISIBLE, a.warning.visibility)
        assertTrue(a.warningText.text.endsWith("adb shell appops set com.example.beam.receiver SYSTEM_ALERT_WINDOW allow"))
        assertTrue(a.overlayButton.isFocused)
        assertEquals("Start with TV: On", a.bootButton.text.toString())

        ShadowSettings.setCanDrawOverlays(true)
        prefs().edit().putBoolean("boot", false).commit()
        // The test expects the shown activity to refresh within 1.5 s of looper time. That refresh
        // must pick up both the overlay permission and the preference that was changed behind the
        // activity's back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.GONE, a.warning.visibility)
        assertEquals("Start with TV: Off", a.bootButton.text.toString())
        // This restores the refused state so that later tests see overlays refused again.
        ShadowSettings.setCanDrawOverlays(false)
        // Pausing a second instance must clear visible. It is a property of the class, shared by
        // all instances, not one per activity.
        Robolectric.buildActivity(ReadyActivity::class.java).setup().pause()
        assertFalse(ReadyActivity.visible)
    }

    @Test
    fun bootButtonFlipsThePreference() {
        val a = Robolectric.buildActivity(ReadyActivity::class.java).setup().get()
        // Each click flips the stored flag and relabels the button. The default passed to
        // getBoolean is the opposite of the expected value each time, so a write that never
        // happened cannot pass.
        a.bootButton.performClick()
        assertFalse(prefs().getBoolean("boot", true))
        assertEquals("Start with TV: Off", a.bootButton.text.toString())
        a.bootButton.performClick()
        assertTrue(prefs().getBoolean("boot", false))
        assertEquals("Start with TV: On", a.bootButton.text.toString())
    }

    @Test
    fun overlayButtonOpensThePackageScreenElseTheGeneralOneElseToasts() {
        val a = Robolectric.buildActivity(ReadyActivity::class.java).setup().get()
        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // So the first click, with nothing registered, must end in the toast.
        shadowOf(app).checkActivities(true)
        a.overlayButton.performClick()
        assertEquals("This TV has no such setting: use the adb command shown.", ShadowToast.getTextOfLatestToast())
        fun resolve(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } })
        // Only the general overlay settings intent is registered here. The click must start it
        // with no data, because the intent for this package does not resolve.
        resolve(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        a.overlayButton.performClick()
        assertNull(shadowOf(a).nextStartedActivity.data)
        // Once the package intent resolves too, it is preferred, and it carries the package URI as
        // its data.
        resolve(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.example.beam.receiver")))
        a.overlayButton.performClick()
        assertEquals("package:com.example.beam.receiver", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun licencesScreenShowsTheNoticesScrollableByRemote() {
        val a = Robolectric.buildActivity(ReadyActivity::class.java).setup().get()
        a.findViewById<View>(R.id.ready_licences).performClick()
        // The licences button is expected to start an activity. Its intent is handed on to build
        // LicencesActivity as the system would.
        val intent = shadowOf(a).nextStartedActivity
        val l = Robolectric.buildActivity(LicencesActivity::class.java, intent).setup().get()
        assertTrue(l.findViewById<TextView>(R.id.licences_text).text.contains("Apache License, Version 2.0"))
        // Focus on the scroll view is what lets a remote's D-pad scroll the notices.
        assertTrue(l.findViewById<View>(R.id.licences_scroll).isFocused)
    }

    @Test
    fun startsOnBootUnlessTurnedOffAndAlwaysAfterAnUpdate() {
        // Sends the broadcast to this package only, then idles so the receiver runs, then reports
        // whether ReceiverService was started. Taking the intent off the queue also clears it for
        // the next call.
        fun started(action: String): Boolean {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className == ReceiverService::class.java.name
        }
        assertTrue(started(Intent.ACTION_BOOT_COMPLETED))
        // An unrelated broadcast must not start the service.
        assertFalse(started(Intent.ACTION_SCREEN_ON))
        prefs().edit().putBoolean("boot", false).commit()
        assertFalse(started(Intent.ACTION_BOOT_COMPLETED))
        // A package update starts the service even when the boot flag is off.
        assertTrue(started(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
