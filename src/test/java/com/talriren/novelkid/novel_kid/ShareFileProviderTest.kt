/*
 * Checks the app's FileProvider setup. A file under filesDir gets a content URI through the app's
 * authority and reads back the same bytes. A file directly under dataDir lies outside the shared
 * paths, so getUriForFile throws IllegalArgumentException.
 */
package com.talriren.novelkid.novel_kid

import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareFileProviderTest {
    @Test
    fun appFilesAreSharedThroughContentUris() {
        val app = RuntimeEnvironment.getApplication()
        val authority = "com.weegroup.novelkids.fileprovider"
        val file = File(app.filesDir, "story.txt").apply { writeText("Once upon a time") }
        val uri = FileProvider.getUriForFile(app, authority, file)
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        val outside = File(app.dataDir, "secret.txt").apply { writeText("kept") }
        assertThrows(IllegalArgumentException::class.java) { FileProvider.getUriForFile(app, authority, outside) }
    }
}
