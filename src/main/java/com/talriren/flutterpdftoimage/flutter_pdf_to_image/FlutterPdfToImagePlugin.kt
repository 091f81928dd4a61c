/*
 * Bridges Flutter to background PDF rendering. A "render" call takes a two-item JSON array (the
 * PDF path and the output folder), queues a RenderWorker with WorkManager and replies null at
 * once. The job's outcome is sent back later as a "renderResult" call on the same channel, watched
 * through the attached activity's lifecycle. The id of the last queued request is kept so
 * "cancelRender" can stop it. The context is set in onAttachedToEngine and the activity in
 * onAttachedToActivity, and a render call relies on both.
 */
package com.talriren.flutterpdftoimage.flutter_pdf_to_image

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONArray
import java.util.UUID

class FlutterPdfToImagePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Holds the id of the latest render request only, since each "render" overwrites it. It is null
   * until the first render.
   */
  var taskId: UUID? = null
  /**
   * Serves as the LifecycleOwner that watches job state, and is set again on attach and on
   * reattach.
   */
  var activity: Activity? = null
  lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    // JSONMethodCodec delivers arguments as org.json types, which is why "render" casts them to
    // JSONArray.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_pdf_to_image", JSONMethodCodec.INSTANCE)
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when {
      call.method.equals("render")-> {
        //file path
        //out path
        val arguments : JSONArray  =call.arguments as JSONArray
        // Item 0 is the PDF path and item 1 is the output folder. A non-string item throws
        // ClassCastException.
        var filePath = arguments.get(0) as String
        var outPath = arguments.get(1) as String
        // The keys "file" and "folder" must match the ones RenderWorker reads.
        val data = Data.Builder().also {
          it.putString("file", filePath)
          it.putString("folder", outPath)
        }
        val request = OneTimeWorkRequest.Builder(RenderWorker::class.java)
          .setInputData(data.build())
          .build()

        taskId = request.id
        WorkManager.getInstance(context)
          .enqueue(request)

        // LiveData calls this observer only while the activity is at least started, and removes it
        // when the activity is destroyed.
        WorkManager.getInstance(context)
          .getWorkInfoByIdLiveData(request.id)
          .observe(activity as LifecycleOwner){
            // Only SUCCEEDED, CANCELLED and FAILED send "renderResult". Other states send nothing
            // back.
            if(it.state == WorkInfo.State.SUCCEEDED) {
              // Holds the bare file names RenderWorker wrote, in page order, not full paths.
              val result = it.outputData.getStringArray("data");
              channel.invokeMethod("renderResult", mapOf(
                "success" to true,
                "result" to result,
              ))
            }
            if (it.state == WorkInfo.State.CANCELLED || it.state == WorkInfo.State.FAILED) {
              channel.invokeMethod("renderResult", mapOf(
                "success" to false,
                "result" to listOf<String>(),
              ))
            }
          }
        // Replies straight away, and the render outcome arrives later through "renderResult".
        result.success(null)
      }

      call.method.equals("cancelRender")-> {
        taskId?.let {
          // Nothing happens if no render has been started yet.
          WorkManager.getInstance(context).cancelWorkById(it)
        }
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
      activity = binding.activity;
  }

  override fun onDetachedFromActivityForConfigChanges() {
      TODO("Not yet implemented")
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity;
  }

  override fun onDetachedFromActivity() {

  }
}
