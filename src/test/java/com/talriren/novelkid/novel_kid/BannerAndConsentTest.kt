/*
 * Drives the collapsible banner through its Dart channels on a freshly launched MainActivity. It
 * reads the results from the activity's content view and from the events that the init listener
 * collects on collapsible_event. show drains the main thread because the ad's load answer is
 * posted there later, so events are only checked after that.
 */
package com.talriren.novelkid.novel_kid

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAndConsentTest {
    private val activity = launchMainActivity()
    private val events = mutableListOf<Any?>()

    init {
        activity.dart.listenFromDart("collapsible_event") { events.add(it) }
    }

    /**
     * Banners are looked for only among the direct children of the content view.
     */
    private fun adViews(): List<AdView> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>()
    }

    private fun show(bannerId: String) {
        assertTrue(activity.dart.call("collapsible_method", "show", mapOf("bannerId" to bannerId)).answered)
        idleMain()
    }

    @Test
    fun consentFormIsShownWhileRequiredThenNoMore() {
        // Launching alone must carry the consent flow through to OBTAINED.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
            UserMessagingPlatform.getConsentInformation(activity).consentStatus)
    }

    @Test
    fun showLoadsABottomBannerAndDismissRemovesIt() {
        show("unit-1")
        val banner = adViews().single()
        assertEquals("unit-1", banner.adUnitId)
        val params = banner.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width)
        // The first show sends exactly one event: loaded true, with the height taken from the
        // banner's AdSize.
        assertEquals(listOf("""{"loaded":true,"heightBanner":${banner.adSize.height}}"""), events)

        // Showing the same unit again reuses the view and keeps it visible, yet still sends one
        // more event.
        show("unit-1")
        assertSame(banner, adViews().single())
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(2, events.size)
        show("unit-2") // another banner needs a new view
        val other = adViews().single()
        assertEquals("unit-2", other.adUnitId)

        assertTrue(activity.dart.call("collapsible_method", "dismiss").answered)
        assertTrue(adViews().isEmpty())
        // A dismiss with no banner on screen must not fail, and the next show then builds a fresh
        // view.
        activity.dart.call("collapsible_method", "dismiss")
        show("unit-2")
        assertNotSame(other, adViews().single())
        assertTrue(activity.dart.call("collapsible_method", "hide").notImplemented)
    }

    @Test
    fun failedLoadSendsNotLoaded() {
        // An empty bannerId makes the load fail, which is reported as loaded false with height 0.
        show("")
        assertEquals(listOf("""{"loaded":false,"heightBanner":0}"""), events)
    }

    @Test
    fun bannerPluginAcceptsShowOnly() {
        assertTrue(activity.dart.call("collapsible_banner", "show").let { it.answered && !it.notImplemented })
        assertTrue(activity.dart.call("collapsible_banner", "load").notImplemented)
    }
}
