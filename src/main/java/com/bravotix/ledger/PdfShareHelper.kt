/*
 * Renders text line by line onto a single PDF page, saves it to the cache directory and sends it
 * with an ACTION_SEND intent through a content URI, trying one app package first and a chooser
 * second.
 */
package com.bravotix.ledger

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File

/** Writes text into a PDF in the cache folder and shares it to Messenger (or any app, if Messenger is missing). */
object PdfShareHelper {
    fun createTextPdfAndShareToMessenger(context: Context, text: String) {
        val lines = text.lines()
        val doc = PdfDocument()
        // Each line takes 20 points, so the page grows past 842 only beyond 39 lines: 50 lines
        // give 60 + 50 × 20 = 1060.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, maxOf(842, 60 + lines.size * 20), 1).create())
        val paint = Paint().apply { textSize = 14f }
        lines.forEachIndexed { i, line -> page.canvas.drawText(line, 40f, 40f + i * 20f, paint) }
        doc.finishPage(page)
        // The name is fixed, so each call overwrites the previous file.
        val file = File(context.cacheDir, "payout.pdf")
        file.outputStream().use { doc.writeTo(it) }
        doc.close()

        val uri = FileProvider.getUriForFile(context, "com.bravotix.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // A copy is pinned to the package, so the chooser below still gets the unpinned
            // intent.
            context.startActivity(Intent(send).setPackage("com.facebook.orca"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent.createChooser(send, "PDF"))
        }
    }
}
