/*
 * Implements DocumentProcessor for PDF output. Every create overload turns its input into iText
 * Image objects and hands them to write. write lays out one page per image and then records the
 * file's name in the settings. With the optimize setting on, pictures are decoded by BitmapFactory
 * and re-encoded through compressToJpeg before iText sees them. Footer lines are read once per
 * document and drawn on every page, and the bottom margin grows by one line height for each line.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.graphics.BitmapFactory
import app.ui.compressToJpeg
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.ColumnText
import com.itextpdf.text.pdf.PdfWriter
import com.veltedor.cameraui.R
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a PDF with iText: one A4 page a picture, portrait or landscape, the picture fitted to the
 * page and centred, above the footer lines that the settings ask for.
 */
class PdfDocumentProcessor(private val context: Context) : DocumentProcessor {

    /**
     * Handles a single picture held in memory, rotated by rotation before use. An unreadable
     * picture throws IOException with the message "The picture is not a recognized imageformat."
     */
    override fun create(pic: ImageBytes, outFile: OutputFile, portrait: Boolean, rotation: Float) {
        // rotate() decodes the picture and cannot fail softly: check it can be read first.
        if (rotation != 0f) checkImage(pic.byteArray, "The picture")
        val rotated = pic.rotate(rotation)
        // With optimize on, the rotated bytes must also decode fully, so a failure here also
        // surfaces as IOException.
        val bytes = if (settings().optimizeImageBeforeSaving()) {
            compressToJpeg(decode(rotated.byteArray, "The picture"), true)
        } else {
            rotated.byteArray
        }
        write(listOf(Image.getInstance(bytes)), outFile, portrait)
    }

    /**
     * Delegates to the list overload with one file, so single and multi-page output share one
     * path.
     */
    override fun create(picFile: File, outFile: OutputFile, portrait: Boolean) {
        create(listOf(picFile), outFile, portrait)
    }

    override fun create(picFiles: List<File>, outFile: OutputFile, portrait: Boolean) {
        // Read once, so every page in the document follows the same choice.
        val optimize = settings().optimizeImageBeforeSaving()
        // All pictures are read before the output is opened, so a bad one leaves no file behind.
        write(picFiles.map { image(it, optimize) }, outFile, portrait)
    }

    override fun mimeType(): String = "application/pdf"

    override fun makeFileName(): String {
        // Millisecond precision keeps apart files made within the same second. Locale.US keeps the
        // digits ASCII whatever the device's locale is.
        return "PDF_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(Date()) +
                "." + extension()
    }

    private fun settings() = SettingsController.with(context)

    /**
     * With optimize on, the file is always decoded and re-encoded. Without it, iText reads the
     * file itself and decoding is only a fallback.
     */
    private fun image(file: File, optimize: Boolean): Image {
        if (optimize) {
            return Image.getInstance(compressToJpeg(decode(file.readBytes(), file.name), true))
        }
        return try {
            Image.getInstance(file.absolutePath)
        } catch (e: IOException) {
            // A picture iText cannot read (WebP, HEIF) is converted, when Android can decode it.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: throw e
            Image.getInstance(compressToJpeg(bitmap, false))
        }
    }

    /**
     * Reads only the header (inJustDecodeBounds), so no pixels are allocated. outWidth stays at or
     * below zero when the format is not recognised.
     */
    private fun checkImage(bytes: ByteArray, name: String) {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0) throw IOException("$name is not a recognized imageformat.")
    }

    /**
     * A full decode. decodeByteArray returns null for data it cannot read, and that becomes an
     * IOException naming the source.
     */
    private fun decode(bytes: ByteArray, name: String) =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("$name is not a recognized imageformat.")

    /**
     * The custom text comes first and the standard footer second. Either, both or neither may
     * appear, and blank custom text is skipped even with its switch on.
     */
    private fun footerLines(): List<String> {
        val settings = settings()
        val lines = mutableListOf<String>()
        val customText = settings.getCustomFooterText()
        if (settings.enableCustomFooter() && customText.isNotBlank()) lines.add(customText)
        if (settings.enableFooter()) lines.add(context.getString(R.string.pdf_footer))
        return lines
    }

    private fun write(images: List<Image>, outFile: OutputFile, portrait: Boolean) {
        val pageSize = if (portrait) PageSize.A4 else PageSize.A4.rotate()
        val footers = footerLines()
        // Bottom margin example: two footer lines give 20 + 2 x 14 = 48 points, which leaves the
        // text room below the picture.
        val document = Document(pageSize, MARGIN, MARGIN, MARGIN, MARGIN + footers.size * LINE_HEIGHT)
        // The writer is attached before open, and its directContent is where the footer text is
        // drawn.
        val writer = PdfWriter.getInstance(document, outFile.outStream(context))
        document.open()
        for (image in images) {
            document.newPage()
            val width = document.right() - document.left()
            val height = document.top() - document.bottom()
            // scaleToFit keeps the aspect ratio. On portrait A4 (595 x 842 points) the box is 555
            // wide and 802 - 14n tall, where n is the number of footer lines.
            image.scaleToFit(width, height)
            // Centres the scaled picture in the margin box by offsetting it half the leftover
            // space on each axis.
            image.setAbsolutePosition(
                document.left() + (width - image.scaledWidth) / 2,
                document.bottom() + (height - image.scaledHeight) / 2
            )
            document.add(image)
            // Index 0 sits highest. With two lines, the first is drawn at y = 34 and the second at
            // y = 20, both centred on the page width.
            footers.forEachIndexed { index, text ->
                ColumnText.showTextAligned(
                    writer.directContent, Element.ALIGN_CENTER, Phrase(text, FOOTER_FONT),
                    pageSize.width / 2, MARGIN + (footers.size - 1 - index) * LINE_HEIGHT, 0f
                )
            }
        }
        // Closing the document closes the output stream too.
        document.close()
        // Recorded only after close returns, so an exception anywhere above leaves the stored name
        // unchanged.
        settings().writeSavedFileName(outFile.fileName)
    }

    companion object {
        /**
         * Margin in points on every side. The bottom margin also gets the footer block added.
         */
        private const val MARGIN = 20f
        /**
         * Vertical step between footer lines in points, and also the margin added per line.
         */
        private const val LINE_HEIGHT = 14f
        /**
         * One font shared by every footer line on every page.
         */
        private val FOOTER_FONT = Font(Font.FontFamily.HELVETICA, 10f, Font.NORMAL, BaseColor.GRAY)
    }
}
