package com.talriren.novelkid.novel_kid

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity through its whole start-up (create, start, resume), as Android does. */
fun launchMainActivity(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleMain() }

/** Runs what is due on the main thread. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread until done() holds, for at most ten seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idleMain()
    }
}

/** The Dart side of the app's channels. */
val MainActivity.dart: BinaryMessenger get() = flutterEngine.dartExecutor.binaryMessenger

/** A reply from the platform side, as Dart would receive it. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}

/** Dart calls a method on a channel; the reply comes back. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null) =
    Reply().also { invokeFromDart(channel, method, arguments, it) }

/** What the platform invokes on a channel, in order. */
fun BinaryMessenger.received(channel: String) =
    mutableListOf<MethodCall>().also { calls -> setDartHandler(channel) { call, _ -> calls.add(call) } }
