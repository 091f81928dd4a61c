/*
 * Shows a bottom-anchored collapsible AdMob banner over the Flutter UI when Dart asks for it, and
 * streams load results back to Dart. Calls on "collapsible_method" drive the AdView: "show" builds
 * the view or makes it visible again, then loads the given ad unit, and "dismiss" removes and
 * destroys it. Dart subscribes on "collapsible_event", and that sink receives a JSON message from
 * sendEvent whenever the banner loads or fails. The adView field is shared by every handler, and
 * loadBanner relies on "show" having created it first.
 */
package com.talriren.flutter.collapsible_banner.collapsible_banner

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.view.ViewGroup
import androidx.core.hardware.display.DisplayManagerCompat
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

open class CollapsibleBannerActivity: FlutterActivity() {
  private lateinit var collapsibleChannel: MethodChannel
  private lateinit var collapsibleEvent: EventChannel

  private var adView: AdView? = null
  private var collapsibleEventSink: EventChannel.EventSink? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    collapsibleChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "collapsible_method")
    collapsibleChannel.setMethodCallHandler { call, result ->
      if (call.method == "show") {
        // The arguments must be a map with a String "bannerId", or the cast throws.
        val data = call.arguments as Map<String, Any>
        // The first "show", the first "show" after a "dismiss", or a "show" of another banner id
        // attaches a new view to the content, as an AdView's ad unit id can be set only once. A
        // repeated "show" only makes the existing view visible again before reloading it.
        if(adView == null || adView?.adUnitId != data["bannerId"]) {
          adView?.let { (it.parent as ViewGroup).removeView(it); it.destroy() }
          adView = AdView(this)
          adView?.setBackgroundColor(Color.WHITE)
          adView?.adSize = getAdSize()

          val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
          )
          // The view is full width and anchored to the bottom of the activity's content.
          params.gravity = Gravity.BOTTOM

          addContentView(adView,params)
        }else {
          adView?.visibility = View.VISIBLE
        }

        loadBanner(data["bannerId"] as String)
        result.success(null)
      }else if(call.method == "dismiss") {
        // A "dismiss" with no banner showing does nothing.
        if(adView != null) {
          adView?.visibility = View.GONE

          (adView?.parent as ViewGroup).removeView(adView)
          adView?.destroy()
          // Clearing the field makes the next "show" build a fresh view.
          adView = null
        }
        result.success(null)
      }else {
        result.notImplemented()
      }
    }

    collapsibleEvent = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "collapsible_event")
    collapsibleEvent.setStreamHandler(object: EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink stays null until Dart listens, and sendEvent drops any event sent before that.
        collapsibleEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        collapsibleEventSink = null
      }
    })
  }

  /**
   * Converts the screen width from pixels to dp for the adaptive banner size. For example, 1080 px
   * at density 2.75 gives 392.7, which truncates to 392 dp.
   */
  private fun getAdSize(): AdSize {
    val displayMetrics = screenValue()
    val density = displayMetrics.density

    var adWidthPixels = displayMetrics.widthPixels
    val adWidth = (adWidthPixels / density).toInt()

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adWidth)

  }

  private fun screenValue(): DisplayMetrics {
    val displayMetrics: DisplayMetrics
    // On API 30 and later the metrics come from a display context. Older versions read the
    // deprecated default display of the window manager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val display = DisplayManagerCompat.getInstance(this).getDisplay(Display.DEFAULT_DISPLAY)
      val context = createDisplayContext(display!!)
      displayMetrics = context.resources.displayMetrics
    } else {
      displayMetrics = DisplayMetrics()
      @Suppress("DEPRECATION")
      windowManager.defaultDisplay.getMetrics(displayMetrics)
    }
    return displayMetrics
  }

  private fun loadBanner(id: String) {
    // The ad unit id is written only when it differs from the one already set on the view.
    if(adView!!.adUnitId != id) {
      adView!!.adUnitId = id
    }
    val extras = Bundle()
    // These extras ask AdMob for a collapsible banner that anchors to the bottom.
    extras.putString("collapsible", "bottom")

    val request = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
    adView!!.loadAd(request)
    adView!!.adListener = object: AdListener() {
      override fun onAdLoaded() {
        // Code to be executed when an ad finishes loading.
        sendEvent(true, getAdSize().height)
      }

      override fun onAdFailedToLoad(adError : LoadAdError) {
        sendEvent(false, 0)
      }
    }


  }

  /**
   * Sends JSON such as {"loaded":true,"heightBanner":60}. A failed load sends loaded false with
   * height 0.
   */
  fun sendEvent(loaded: Boolean, heightBanner: Int) {
    collapsibleEventSink?.success(Gson().toJson(mapOf("loaded" to loaded, "heightBanner" to heightBanner)))
  }
}
