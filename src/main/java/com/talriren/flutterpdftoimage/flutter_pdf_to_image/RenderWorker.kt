/*
 * Renders each page of a PDF into a JPEG in the given folder on WorkManager's background thread
 * and returns the file names under "data". Pages are processed in order, and a stop request ends
 * the loop early.
 */
package com.talriren.flutterpdftoimage.flutter_pdf_to_image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream

class RenderWorker(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // The plugin's render call sets both keys, and a missing key throws here.
        val filePath = inputData.getString("file")!!
        val outFolder = inputData.getString("folder")!!
        val file = File(filePath)
        var pdfRenderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        val pageCount = pdfRenderer.pageCount;
        val outData = mutableListOf<String>();
        for (i in 0 until pageCount) {
          // This is checked before each page, and pages already written stay on disk.
          if(isStopped) {
            break;
          }
          val page = pdfRenderer.openPage(i)
          // For "book.pdf", page 0 becomes "book.pdfimg0.jpg", and an existing file with that name
          // is overwritten.
          val filename = "${file.name}img$i.jpg"
          // The bitmap takes the page size in points, so a 612x792 page gives a 612x792 bitmap.
          var bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          var outputFile = File(outFolder, filename);


          if (!outputFile.exists()) {
            outputFile.createNewFile();
          }
          // Quality 100 is the highest JPEG setting, and use closes the stream even if compress
          // throws.
          FileOutputStream(outputFile).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
          }
          // close the page
          page.close()
          outData.add(filename);
        }
        // close the renderer
        pdfRenderer.close()
        return Result.success(
          Data.Builder().putStringArray("data", outData.toTypedArray()).build()
        )
        
    }
}
