/*
 * Drives the wee_permission channel from the Dart side on a launched MainActivity and checks both
 * the direct replies and the calls the plugin makes back to Dart, which received collects in
 * invoked. Permission requests are played through Robolectric: the test reads the permissions the
 * activity asked for, sets the rationale flag, and feeds a result to the started request activity.
 * The remaining tests cover settings, working directories, EXIF rotation, folder cleanup and
 * screen orientation.
 */
package com.talriren.novelkid.novel_kid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.Settings
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WeePermissionTest {
    private val activity = launchMainActivity()
    private val invoked = activity.dart.received("wee_permission")

    /**
     * Fails with the method name when no answer came back, and otherwise returns the reply's
     * value.
     */
    private fun call(method: String, arguments: Any? = null) =
        activity.dart.call("wee_permission", method, arguments).also { assertTrue(method, it.answered) }.value

    /** Dart asks for a permission, the user answers the system's request, and Dart gets the answer. */
    private fun request(kind: String, granted: Boolean, rationale: Boolean = false): Pair<String, Any?> {
        // The plugin starts the system request as an activity for result, which the receiveResult
        // call below answers.
        call("request${kind}Permission")
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // The status sent for a denial depends on this flag; deniedPermissionStatus shows how.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permissions[0], rationale)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer)))
        // The plugin's answer is the last call it made to Dart: a method name and an int status,
        // which is 1 when granted.
        return invoked.removeLast().let { it.method to it.arguments }
    }

    @Test
    fun permissionsAreRequestedAndChecked() {
        // Each kind maps to the single permission it must ask for and the Dart method its answer
        // comes back on.
        val kinds = listOf(
            Triple("Storage", Manifest.permission.READ_MEDIA_IMAGES, "storagePermission"),
            Triple("Camera", Manifest.permission.CAMERA, "cameraPermission"),
            Triple("Microphone", Manifest.permission.RECORD_AUDIO, "microphonePermission"),
            Triple("Notification", Manifest.permission.POST_NOTIFICATIONS, "notificationPermissionResult"))
        for ((kind, permission, answer) in kinds) {
            assertEquals(answer to 1, request(kind, granted = true))
            assertEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        }
        // Camera is checked by a direct reply; notifications are checked by a call back to
        // notificationPermission with 0 or 1.
        assertEquals(false, call("checkCameraPermission"))
        call("checkNotificationPermission")
        assertEquals("notificationPermission" to 0, invoked.removeLast().let { it.method to it.arguments })
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, call("checkCameraPermission"))
        call("checkNotificationPermission")
        assertEquals(1, invoked.removeLast().arguments)
    }

    /**
     * Each request here is a fresh denial; only the rationale flag and earlier requests for the
     * same permission change whether 0 or 2 comes back.
     */
    @Test
    fun deniedPermissionStatus() {
        assertEquals(2, request("Microphone", granted = false).second) // for good, at the first request
        assertEquals(0, request("Camera", granted = false, rationale = true).second)
        assertEquals(0, request("Camera", granted = false).second) // first denial after an earlier request
        assertEquals(2, request("Camera", granted = false).second) // denied again
    }

    @Test
    fun interruptedRequestIsNotAnswered() {
        call("requestStoragePermission")
        // A cancelled result with no data must not reach Dart at all.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), invoked)
    }

    @Test
    fun openAppSettingStartsTheAppDetails() {
        call("openAppSetting")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:com.weegroup.novelkids", started.dataString)
    }

    @Test
    fun workingDirIsThePrivateDir() {
        // getWorkingDir returns the absolute path from getDir for the given name, with a trailing
        // slash added; mode 0 is MODE_PRIVATE.
        assertEquals(activity.getDir("books", 0).absolutePath + "/", call("getWorkingDir", "books"))
    }

    @Test
    fun exifOrientationGivesTheRotation() {
        val photo = File(activity.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        for ((orientation, degrees) in listOf(ExifInterface.ORIENTATION_ROTATE_90 to 90,
            ExifInterface.ORIENTATION_ROTATE_180 to 180, ExifInterface.ORIENTATION_ROTATE_270 to 270)) {
            // Each pass rewrites the orientation tag in place before asking for the rotation.
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            assertEquals(degrees, call("checkExifImage", mapOf("path" to photo.path)))
        }
        // A missing file gives 0 rather than an error.
        assertEquals(0, call("checkExifImage", mapOf("path" to File(activity.cacheDir, "none.jpg").path)))
    }

    @Test
    fun folderHousekeeping() {
        val folder = File(activity.filesDir, "pages").apply { mkdirs() }
        val names = listOf("a.jpg", "b.png", "c.txt", "d.txt")
        // Modification times rise with the index, so a.jpg is the oldest file and d.txt the
        // newest.
        names.forEachIndexed { i, name -> File(folder, name).apply { writeText(name); setLastModified(1_000_000L * (i + 1)) } }
        // Files come back newest first, and a path to a plain file gives an empty list.
        assertEquals(names.reversed(), call("getFileInFolder", folder.path))
        assertEquals(emptyList<String>(), call("getFileInFolder", File(folder, "a.jpg").path))

        // Extensions are given without the dot, and only the jpg and png files are deleted.
        call("cleanTypeInFolder", mapOf("folder" to folder.path, "ext" to listOf("jpg", "png")))
        assertEquals(setOf("c.txt", "d.txt"), folder.list()!!.toSet())
        // Every file except the names in excepts is removed.
        call("cleanFileInFolder", mapOf("folder" to folder.path, "excepts" to listOf("d.txt")))
        assertEquals(listOf("d.txt"), folder.list()!!.toList())
    }

    @Test
    fun setOrientation() {
        for ((word, orientation) in listOf("portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "both" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)) {
            call("setOrientation", word)
            assertEquals(orientation, activity.requestedOrientation)
        }
        // An unknown word leaves the orientation at FULL_SENSOR, the value that both set just
        // before.
        call("setOrientation", "upside")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
    }
}
