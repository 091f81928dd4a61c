/*
 * Renders PDFs to JPEG pages through the flutter_pdf_to_image channel and reads the answers that
 * the plugin sends back to Dart on the same channel, as JSON objects holding success and result.
 * One test covers a good two-page PDF, a render cancelled while it waits on input, and a file that
 * is not a PDF. It expects one answer for each, in that order.
 */
package com.talriren.novelkid.novel_kid

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class PdfToImageTest {
    @Test
    fun renderWritesOneJpegAPageAndCancelStopsARender() {
        val activity = launchMainActivity()
        val results = activity.dart.received("flutter_pdf_to_image")
        fun render(vararg arguments: String) =
            assertTrue(activity.dart.call("flutter_pdf_to_image", "render", listOf(*arguments)).answered)
        assertTrue(activity.dart.call("flutter_pdf_to_image", "cancelRender").answered) // no render yet: nothing happens

        val pdf = File(activity.filesDir, "story.pdf")
        PDDocument().use { document ->
            repeat(2) {
                val page = PDPage(PDRectangle(200f, 100f)).also(document::addPage)
                PDPageContentStream(document, page).use { it.addRect(20f, 20f, 60f, 40f); it.fill() }
            }
            document.save(pdf)
        }
        val out = File(activity.filesDir, "pages").apply { mkdirs() }
        render(pdf.path, out.path)
        idleUntil { results.isNotEmpty() }
        val rendered = results.single().arguments as JSONObject
        assertEquals(true, rendered.get("success"))
        val names = rendered.getJSONArray("result").let { array -> List(array.length()) { array.getString(it) } }
        // Each page is named after the source file name plus img and the page index, counting from
        // 0.
        assertEquals(listOf("story.pdfimg0.jpg", "story.pdfimg1.jpg"), names)
        // FF D8 is the JPEG start-of-image marker.
        for (name in names) assertTrue(File(out, name).readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))

        // A pipe that nothing writes to holds the render back until it is cancelled.
        val pipe = File(activity.filesDir, "pipe.pdf").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        render(pipe.path, out.path)
        activity.dart.call("flutter_pdf_to_image", "cancelRender")
        idleUntil { results.size == 2 }
        // Opening the FIFO for writing releases the reader left blocked on it, so no thread stays
        // stuck after the test.
        RandomAccessFile(pipe, "rw").close()
        // A cancelled render and an unreadable file both give the same failure answer, with an
        // empty result list.
        assertEquals("""{"success":false,"result":[]}""", results.last().arguments.toString())

        render(File(activity.filesDir, "notes.pdf").apply { writeText("not a PDF") }.path, out.path)
        idleUntil { results.size == 3 }
        assertEquals("""{"success":false,"result":[]}""", results.last().arguments.toString())
    }
}
