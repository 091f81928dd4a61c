/*
 * Downloads a URL into folderSave/fileName over HttpURLConnection and reports percent progress and
 * a final success flag through suspend callbacks. cancel() sets the flag that the read loop checks
 * and disconnects the stored connection. Equality and hashing use only url, so two tasks for the
 * same URL count as the same entry in a set or map.
 */
package com.talriren.flutter.permission.wee_permission

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(val url: String, val folderSave: String, val fileName: String, val progress: suspend (Double) -> Unit, val result: suspend (Boolean, String) -> Unit) {

    var connection: HttpURLConnection? = null
    @Volatile var cancel = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadTask

        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }

    fun cancel() {
        cancel = true
        connection?.disconnect()
    }

    suspend fun download() {
        val file = File(folderSave, fileName)

        // An existing file is deleted here. FileOutputStream below creates the file again once the
        // response is accepted.
        if(!file.exists()) file.createNewFile()
        else file.delete()

        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            val url = URL(url)
            connection = url.openConnection() as HttpURLConnection
            connection!!.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 reports failure with the task's url.
                connection!!.disconnect()
                file.delete()
                result(false, this.url)
                return
            }

            // contentLength is -1 when the size is unknown, and the total > 0 check then turns
            // progress reporting off.
            var total: Double = connection!!.contentLength.toDouble()
            var downloaded: Long = 0

            // download the file
            input = connection!!.inputStream
            output = FileOutputStream(file)

            var data = ByteArray(4096)
            var count: Long = 0
            var last = System.currentTimeMillis()
            while (input.read(data).also { count = it.toLong() } != -1) {
                // The flag is checked after a read, so the chunk just read is not written.
                if(cancel) break

                downloaded += count

                // Progress is sent at most once every 200 ms. For example, 512000 bytes of 2048000
                // gives 25.0.
                if (total > 0 && System.currentTimeMillis() - last >= 200) {
                    last = System.currentTimeMillis()
                    progress((100 * downloaded.toDouble()) / total)
                }

                output.write(data, 0, count.toInt())
            }
            output.close()
            input.close()
            connection!!.disconnect()

            // A cancelled download ends without calling result.
            if (cancel) return

            result(true, this.url)
        } catch (e: Exception) {
            try {
                output?.close()
                input?.close()
                file.delete()
            } catch (ignored: IOException) {
            }
            connection?.disconnect()
            // cancel() disconnecting a blocked read lands here too; a cancelled download ends
            // without calling result.
            if (cancel) return
            result(false, this.url)

        }

    }

}
