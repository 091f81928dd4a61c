/*
 * Bridges a Flutter app to Android through the "wee_permission" method channel, covering runtime
 * permission prompts and checks, app settings, private folders, file cleanup, EXIF rotation,
 * screen orientation, time zone, and file downloads. Request calls reply null at once, and the
 * real outcome arrives later in onRequestPermissionsResult, which pushes a status code back to
 * Dart through channel.invokeMethod. Most handlers dereference activity with !!, so they throw
 * unless an activity is attached between onAttachedToActivity and a detach. Downloads are launched
 * as coroutines and tracked in downloadPool so removeDownload can cancel them by URL. Their events
 * can reach Dart through the sink captured in onListen.
 */
package com.talriren.flutter.permission.wee_permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File
import java.io.IOException
import java.time.ZoneId
import java.util.TimeZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WeePermissionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener, EventChannel.StreamHandler {


    private lateinit var channel: MethodChannel
    private var activity: FlutterActivity? = null
    private lateinit var appContext : Context

    /**
     * Each code tags one permission prompt so onRequestPermissionsResult can tell which permission
     * an answer belongs to and which Dart method to notify.
     */
    private val STORAGE_REQUEST_CODE = 1996
    private val CAMERA_REQUEST_CODE = 1997
    private val MICROPHONE_REQUEST_CODE = 1998
    private val NOTIFICATION_REQUEST_CODE = 1999

    /**
     * Per-permission flags set after the first answer is handled, so the result logic can tell a
     * first denial from a later one.
     */
    private var storageRequested = false;
    private var cameraRequested = false;
    private var microphoneRequested = false;
    private var notificationRequested = false

    /**
     * Set once a denial arrives with no rationale to show; nothing resets them, even after a later
     * grant.
     */
    private var isDeniedStorage = false
    private var isDeniedCamera = false
    private var isDeniedMicrophone = false
    private var isDeniedNotification = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        val downloadChannel = EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload")
        downloadChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestStoragePermission" -> {
                // From Android 13 (TIRAMISU) storage access means READ_MEDIA_IMAGES, and before
                // that WRITE_EXTERNAL_STORAGE; the check branch makes the same choice so check and
                // request agree.
                val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.WRITE_EXTERNAL_STORAGE else Manifest.permission.READ_MEDIA_IMAGES
                activity!!.requestPermissions(arrayOf(permission), STORAGE_REQUEST_CODE)
                // Replies before the user answers; the decision reaches Dart later as
                // "storagePermission".
                result.success(null)
            }
            "checkStoragePermission" -> {
                val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    Manifest.permission.WRITE_EXTERNAL_STORAGE else Manifest.permission.READ_MEDIA_IMAGES
                val status = when (ContextCompat.checkSelfPermission(this.activity!!, permission)) {
                    PackageManager.PERMISSION_GRANTED -> true
                    else -> false
                }
                result.success(status)
            }
            "requestNotificationPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST_CODE)
                } else channel.invokeMethod("notificationPermissionResult", 1)
                result.success(null)
            }
            "checkNotificationPermission" -> {
                // Starts true so devices below Android 13 report notifications as allowed without
                // a check.
                var isGranted = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    isGranted = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                }
                // Unlike the other check calls, the answer goes out through invokeMethod as 1 or 0
                // while the call itself returns null.
                channel.invokeMethod("notificationPermission", if (isGranted) 1 else 0)
                result.success(null)
            }
            "requestCameraPermission" -> {
                activity!!.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
                result.success(null)
            }
            "checkCameraPermission" -> {
                val status = when (ContextCompat.checkSelfPermission(this.activity!!, Manifest.permission.CAMERA)) {
                    PackageManager.PERMISSION_GRANTED -> true
                    else -> false
                }
                result.success(status)
            }
            "requestMicrophonePermission" -> {
                activity!!.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST_CODE)
                result.success(null)
            }
            "checkMicrophonePermission" -> {
                val status = when (ContextCompat.checkSelfPermission(this.activity!!, Manifest.permission.RECORD_AUDIO)) {
                    PackageManager.PERMISSION_GRANTED -> true
                    else -> false
                }
                result.success(status)
            }
            "openAppSetting" -> {
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // NEW_TASK lets the settings screen start as its own task; the package URI opens
                // this app's details page.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val uri: Uri = Uri.fromParts("package", activity!!.packageName, null)
                i.data = uri
                activity!!.startActivity(i)
                result.success(null)
            }
            "getWorkingDir" -> {
                // The argument is the bare folder name, not a map.
                val folder = call.arguments as String
                result.success(getInternalDir(activity!!, folder))
            }

            "checkExifImage" -> {
                // A missing "path" argument throws here through !!.
                val path = call.argument<String>("path")!!
                result.success(checkImageExif(path))

            }

            "downloadFile" -> {
                val eventName = call.argument<String>("eventName")!!
                val folder = call.argument<String>("folder")!!
                val url = call.argument<String>("url")!!
                val fileName = call.argument<String>("fileName")!!
                // The coroutine runs on GlobalScope, so it is not tied to the activity or engine,
                // and the call returns before the download ends.
                GlobalScope.launch(block = WeePermissionPluginDownloadFileClosure(url, folder, fileName, this))
                result.success(null)
            }

            "getFileInFolder" -> {
                val folder = call.arguments as String
                val dir = File(folder)
                if (dir.isDirectory) {
                    // Newest file first by modification time, names only; a path that is not a
                    // directory yields an empty list.
                    val list = dir.listFiles().sortedByDescending {
                        it.lastModified()
                    }.map {
                        it.name
                    }
                    result.success(list)
                } else result.success(emptyList<String>())
            }

            "cancelDownload" -> {
                val url = call.arguments as String
                // The argument is the URL string that identifies the download to cancel.
                removeDownload(url)
                result.success(null)
            }

            "cleanTypeInFolder" -> {
                // Any failure, such as a missing argument, is only logged; Dart still gets
                // success(null) either way.
                try {
                    val folder = call.argument<String>("folder")!!
                    val types = call.argument<List<String>>("ext")!!
                    val folderObj = File(folder)
                    for (file in folderObj.listFiles()) {
                        // Takes the text after the last dot, so "a.tar.gz" gives "gz" and a name
                        // with no dot gives the whole name; entries in "ext" must therefore omit
                        // the dot.
                        val ext = file.name.substringAfterLast(".")
                        if (types.contains(ext)) file.delete()
                    }
                } catch (e : Exception) {
                    Log.e("Clean Folder", "Error clean folder")
                    e.printStackTrace()
                }
                result.success(null)
            }

            "cleanFileInFolder" -> {
                try {
                    val folder = call.argument<String>("folder")!!
                    val okFiles = call.argument<List<String>>("excepts")!!
                    val folderObj = File(folder)
                    val listFiles = folderObj.listFiles()
                    Log.e("CleanTrash", "Folder has ${listFiles.size} files")
                    for (file in listFiles) {
                        // Every entry whose name is not listed in "excepts" is deleted;
                        // File.delete fails silently on a non-empty directory, so such folders
                        // stay.
                        if (!okFiles.contains(file.name)) file.delete()
                    }
                } catch (e : Exception) {
                    Log.e("Clean Folder", "Error clean folder")
                    e.printStackTrace()
                }
                result.success(null)
            }

            "setOrientation" -> {
                // Success is sent first, so an unknown value still reports success while leaving
                // the orientation unchanged.
                result.success(null)
                when(call.arguments as String) {
                    "portrait" -> {
                        // The safe call makes this a no-op when no activity is attached, unlike
                        // the !! used elsewhere.
                        activity?.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    }
                    "landscape" -> {
                        activity?.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    }
                    "both" -> {
                        activity?.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                    }
                    else -> {
                        // Do nothing
                        return
                    }
                }
            }

            "getTimeZone" -> {
                // ZoneId exists only from API 26 (O); older devices fall back to TimeZone, and
                // both give an ID string such as "Europe/Paris".
                result.success(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ZoneId.systemDefault().id else TimeZone.getDefault().id)
            }



            else -> {
                result.notImplemented()
            }
        }
    }


    companion object {
        /**
         * Context.getDir creates the folder if needed and Android prefixes the name with "app_",
         * so "media" gives a path ending in "app_media/"; the trailing slash lets callers append
         * file names directly.
         */
        fun getInternalDir(context: Context, subFolder : String) : String {
            val path = context.getDir(subFolder, Context.MODE_PRIVATE).absolutePath
            return "$path/"
        }
    }






    /**
     * Maps the EXIF orientation tag to clockwise degrees; normal, mirrored, transverse and missing
     * tags all give 0, as does an unreadable file.
     */
    fun checkImageExif(photoPath: String): Int {
        val rotation: Int
        try {
            val exif = ExifInterface(photoPath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
            rotation = when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> 0
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }
        return rotation
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // An interrupted request delivers empty arrays, which Android means as a cancellation:
        // there is no answer to send.
        if (grantResults.isEmpty()) return false
        // Returning true claims the result; an unknown code returns false so other listeners can
        // handle it.
        when (requestCode) {
            STORAGE_REQUEST_CODE -> {
                // Granted gives 1 and a denial with a rationale to show gives 0. With no
                // rationale, the first answer gives 2; on a later answer the first such denial
                // gives 0 and any after it give 2. For example, if the first answer is a denial
                // with no rationale, isDeniedStorage becomes true and 2 is sent, and every later
                // no-rationale denial also sends 2.
                val status =
                        when (grantResults[0]) {
                            PackageManager.PERMISSION_GRANTED -> 1
                            else -> {
                                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                                    if (!storageRequested) {
                                        isDeniedStorage = true
                                        2
                                    } else {
                                        if (!isDeniedStorage) {
                                            isDeniedStorage = true
                                            0
                                        } else 2
                                    }
                                } else 0
                            }
                        }
                channel.invokeMethod("storagePermission", status)
                // Set only after the status is computed, so the branch above still sees whether
                // this was the first answer.
                storageRequested = true
                return true
            }
            CAMERA_REQUEST_CODE -> {
                // Same status rules as storage, tracked with the camera flags.
                val status =
                        when (grantResults[0]) {
                            PackageManager.PERMISSION_GRANTED -> 1
                            else -> {
                                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                                    if (!cameraRequested) {
                                        isDeniedCamera = true
                                        2
                                    } else {
                                        if (!isDeniedCamera) {
                                            isDeniedCamera = true
                                            0
                                        } else 2
                                    }
                                } else 0
                            }
                        }
                channel.invokeMethod("cameraPermission", status)
                cameraRequested = true
                return true
            }
            MICROPHONE_REQUEST_CODE -> {
                // Same status rules as storage, tracked with the microphone flags.
                val status =
                        when (grantResults[0]) {
                            PackageManager.PERMISSION_GRANTED -> 1
                            else -> {
                                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                                    if (!microphoneRequested) {
                                        isDeniedMicrophone = true
                                        2
                                    } else {
                                        if (!isDeniedMicrophone) {
                                            isDeniedMicrophone = true
                                            0
                                        } else 2
                                    }
                                } else 0
                            }
                        }
                channel.invokeMethod("microphonePermission", status)
                microphoneRequested = true
                return true
            }
            NOTIFICATION_REQUEST_CODE -> {
                // Same status rules as storage; the method name matches the one sent directly on
                // devices below Android 13.
                val status =
                        when (grantResults[0]) {
                            PackageManager.PERMISSION_GRANTED -> 1
                            else -> {
                                if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                                    if (!notificationRequested) {
                                        isDeniedNotification = true
                                        2
                                    } else {
                                        if (!isDeniedNotification) {
                                            isDeniedNotification = true
                                            0
                                        } else 2
                                    }
                                } else 0
                            }
                        }
                channel.invokeMethod("notificationPermissionResult", status)
                notificationRequested = true
                return true
            }
            else -> return false
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is cleared; the download event channel keeps this plugin as its
        // stream handler.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity
        // Without this registration prompt answers never reach onRequestPermissionsResult;
        // reattaching registers again on the new binding.
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * While detached, handlers that use activity!! throw until
     * onReattachedToActivityForConfigChanges restores it.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() { activity = null }

    /**
     * Downloads tracked by URL so cancelDownload can find them; a plain mutable list with no
     * locking.
     */
    val downloadPool = mutableListOf<DownloadTask>()

    fun removeDownload(url : String) {
        // Only the first task with a matching URL is cancelled; the list is then filtered with a
        // predicate built from the same URL.
        val find = downloadPool.firstOrNull { it.url == url }
        find?.cancel()
        downloadPool.retainAll(WeePermissionPluginRemoveDownloadClosure(url))
        println("After remove ${downloadPool.size}")
    }

    /**
     * Holds the sink Dart provides when it listens on "WeePermissionDownload"; it stays null until
     * then.
     */
    var downloadSink : EventChannel.EventSink? = null
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        downloadSink = events
    }

    /**
     * Does nothing, so downloadSink keeps the last sink after Dart stops listening.
     */
    override fun onCancel(arguments: Any?) {

    }
}
