/*
 * Starts one file download for the plugin. On the IO dispatcher it builds a DownloadTask whose
 * callbacks report to the plugin's downloadSink on the main thread, adds the task to the plugin's
 * downloadPool and starts it, unless the pool already holds it. The result callback sends a final
 * DONE or ERROR message with progress 100.0, then asks the plugin to remove the finished download.
 */
package com.talriren.flutter.permission.wee_permission

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WeePermissionPluginDownloadFileClosure(
    private val url: String,
    private val folderSave: String,
    private val fileName: String,
    private val plugin: WeePermissionPlugin
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            val task = DownloadTask(url, folderSave, fileName, progress = { progress ->
                withContext(Dispatchers.Main) {
                    // With no sink attached, the ?. skips the message and the download goes on
                    // anyway.
                    plugin.downloadSink?.success(
                        DownloadMessage(
                            url,
                            DownloadState.PROGRESS,
                            progress
                        ).toMap()
                    )
                }
            }, result = { success, completedUrl ->
                // The final message reports the requested url; the pool entry is removed by the reported one
                withContext(Dispatchers.Main) {
                    plugin.downloadSink?.success(
                        DownloadMessage(
                            url,
                            if (success) DownloadState.DONE else DownloadState.ERROR,
                            100.0
                        ).toMap()
                    )
                }
                plugin.removeDownload(completedUrl)
            })
            // A duplicate request is only logged under the WeeDownload tag, and the task that is
            // already running keeps going.
            if (plugin.downloadPool.contains(task)) {
                Log.e("WeeDownload", "Has contain download task")
            } else {
                plugin.downloadPool.add(task)
                task.download()
            }

        }
    }

}
