/*
 * Renders a single page with the platform's PdfRenderer, opening the document read-only through
 * the content resolver. Page, renderer and descriptor are closed in that order by the nested use
 * blocks.
 */
package com.veltedor.cameraui.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log

/**
 * Draws one page of a PDF into a bitmap for a preview, at the page's own size in points on white.
 */
object PdfPreviewRenderer {

    /**
     * Returns null when the document can't be opened or rendered, or has no such page.
     */
    fun render(context: Context, uri: Uri, page: Int): Bitmap? = try {
        // If the provider returns no descriptor, the whole expression is null and the renderer
        // never starts.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (page !in 0 until renderer.pageCount) return null
                renderer.openPage(page).use { pdfPage ->
                    val bitmap = Bitmap.createBitmap(pdfPage.width, pdfPage.height, Bitmap.Config.ARGB_8888)
                    // A new bitmap is transparent, so this gives the page a white background
                    // wherever the renderer draws nothing.
                    bitmap.eraseColor(Color.WHITE)
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    } catch (e: Throwable) {
        // A preview is optional: whatever fails (an unreadable file, a platform without a PDF
        // renderer), there is none.
        Log.w("PdfPreviewRenderer", "Cannot render page $page of $uri", e)
        null
    }
}
