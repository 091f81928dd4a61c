/*
 * Runs real downloads against a local HTTP server and checks the messages sent on
 * WeePermissionDownload, where state 1 is progress, 2 is done and 3 is error. /book streams a 64
 * KiB file in pieces so that progress events appear, /missing answers 404, and /slow trickles data
 * until its client goes away, which releases slowClosed.
 */
package com.talriren.novelkid.novel_kid

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val book = ByteArray(64 * 1024) { it.toByte() }
    private val slowClosed = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/book") { exchange ->
            exchange.sendResponseHeaders(200, book.size.toLong())
            // 64 * 1024 bytes in 8192-byte chunks gives eight writes with a 60 ms pause after
            // each, so the client sees several partial progress values before done.
            exchange.responseBody.use { body -> book.asList().chunked(8192).forEach { body.write(it.toByteArray()); body.flush(); Thread.sleep(60) } }
        }
        createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 1 shl 20)
            try {
                repeat(50) { exchange.responseBody.write(ByteArray(4096)); exchange.responseBody.flush(); Thread.sleep(100) }
            } catch (e: IOException) {
                slowClosed.countDown()
            }
        }
        start()
    }
    private val activity = launchMainActivity()
    private val folder = activity.filesDir.path
    private val events = mutableListOf<Map<*, *>>()

    init {
        activity.dart.listenFromDart("WeePermissionDownload") { events.add(it as Map<*, *>) }
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun download(path: String) = activity.dart.call("wee_permission", "downloadFile",
        mapOf("eventName" to "download", "folder" to folder, "url" to url(path), "fileName" to path.drop(1)))

    private fun statesOf(path: String) = events.filter { it["url"] == url(path) }.map { it["state"] }

    @Test
    fun downloadSavesTheFileWithProgressThenDone() {
        download("/book")
        idleUntil { 2 in statesOf("/book") }
        // Every event except the last must be a progress event with a value strictly between 0 and
        // 100.
        val progress = events.dropLast(1).map { it["progress"] as Double }
        assertTrue(progress.isNotEmpty() && progress.all { it > 0 && it < 100 } && statesOf("/book").dropLast(1).all { it == 1 })
        assertEquals(mapOf("url" to url("/book"), "state" to 2, "progress" to 100.0), events.last())
        assertArrayEquals(book, File(folder, "book").readBytes())
    }

    @Test
    fun errorAndCancel() {
        download("/missing")
        idleUntil { 3 in statesOf("/missing") }

        download("/slow")
        idleUntil { 1 in statesOf("/slow") }
        download("/slow")
        idleUntil { ShadowLog.getLogsForTag("WeeDownload").isNotEmpty() } // refused: it is still downloading
        // cancelDownload takes the url itself as its argument, not a map.
        activity.dart.call("wee_permission", "cancelDownload", url("/slow"))
        assertTrue(slowClosed.await(5, TimeUnit.SECONDS))
        // Gives the cancelled task time to post any late message before the main thread is
        // drained.
        Thread.sleep(300)
        idleMain()
        assertTrue("$events", statesOf("/slow").all { it == 1 }) // neither done nor an error
    }
}
