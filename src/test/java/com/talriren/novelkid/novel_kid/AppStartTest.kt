/*
 * Launches MainActivity and checks that start-up registers the plugins. Each listed channel must
 * be live, getTimeZone must answer with the JVM's default zone id, and a method the banner plugin
 * lacks must be answered as not implemented.
 */
package com.talriren.novelkid.novel_kid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchRegistersThePluginsAndTheirChannels() {
        val dart = launchMainActivity().dart
        for (channel in listOf("novel_kid_channel", "collapsible_method", "collapsible_event", "collapsible_banner",
            "wee_permission", "WeePermissionDownload", "flutter_pdf_to_image")) {
            assertTrue(channel, dart.isLive(channel))
        }
        assertEquals(TimeZone.getDefault().id, dart.call("wee_permission", "getTimeZone").value)
        assertTrue(dart.call("collapsible_banner", "hide").notImplemented)
    }
}
