package com.talriren.novelkid.novel_kid

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: launches MainActivity under Robolectric, plays the Dart side over the app's
 * channels and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = launchMainActivity().dart
        println("getTimeZone -> " + dart.call("wee_permission", "getTimeZone").value)
        println("getWorkingDir books -> " + dart.call("wee_permission", "getWorkingDir", "books").value)
        println("checkCameraPermission -> " + dart.call("wee_permission", "checkCameraPermission").value)
        dart.listenFromDart("collapsible_event") { println("collapsible_event <- $it") }
        dart.call("collapsible_method", "show", mapOf("bannerId" to "example-banner"))
        idleMain()
        println("collapsible_banner dismiss -> notImplemented " + dart.call("collapsible_banner", "dismiss").notImplemented)
    }
}
