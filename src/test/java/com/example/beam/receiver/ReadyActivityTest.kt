package com.example.beam.receiver

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadyActivityTest {
    @Test
    fun showsNameAndBootLabel() {
        val a = Robolectric.buildActivity(ReadyActivity::class.java).setup().get()
        val details = a.findViewById<TextView>(R.id.ready_details).text.toString()
        assertTrue(details, details.contains("TV name    " + Prefs.friendlyName(a)))
        assertEquals("Start with TV: On", a.bootButton.text.toString())
    }
}
