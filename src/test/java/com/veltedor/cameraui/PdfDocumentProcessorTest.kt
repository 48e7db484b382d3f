/*
 * Checks the PDFs that DocumentProcessor writes under Robolectric with native graphics: the footer
 * each settings combination yields, page orientation, how the picture is rotated, fitted and
 * centred, JPEG coding when optimisation is on, failure on non-image input, and dated file names.
 * PdfFiles makes blue test pictures and reads the written PDFs back with iText. The tests steer
 * the processor only through the preferences file that PdfFiles.prefs opens. Each preference write
 * must therefore come before the create call it is meant to affect.
 */
package com.veltedor.cameraui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.*
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.*
import java.util.Date

/** Pictures and PDFs that the tests make and read. */
object PdfFiles {
    /**
     * Encodes a w×h bitmap filled with blue at quality 90. PNG ignores the quality, so the same
     * call serves both formats.
     */
    fun picture(w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        return ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()
    }

    /**
     * Writes a 400×300 JPEG into the cache directory, the 4:3 picture that the orientation test
     * measures.
     */
    fun pictureFile(ctx: Context, name: String) = File(ctx.cacheDir, name).apply { writeBytes(picture(400, 300)) }

    /** Per page: page width and height, the picture's drawn width, height, x, y; and the page's text. */
    fun pages(pdf: File): List<Pair<FloatArray, String>> {
        val reader = PdfReader(pdf.readBytes())
        return (1..reader.numberOfPages).map { n ->
            val size = reader.getPageSizeWithRotation(n)
            // Starts as the identity, so a page with no image yields sides of 1 and a position of
            // 0,0. renderImage overwrites it on every image, so only the last image drawn on the
            // page is measured.
            var ctm = Matrix()
            val text = PdfReaderContentParser(reader).processContent(n, object : SimpleTextExtractionStrategy() {
                override fun renderImage(info: ImageRenderInfo) { ctm = info.imageCTM }
            }).resultantText
            // a landscape page turns its content: the lengths of the turned sides
            fun side(a: Int, b: Int) = Math.hypot(ctm[a].toDouble(), ctm[b].toDouble()).toFloat()
            // The hypot of a matrix row is the scaled length whatever the turn: a quarter turn of
            // a w-wide picture gives the row (0, w), and hypot(0, w) = w. Indices 6 and 7 are the
            // translation, the drawn x and y.
            floatArrayOf(size.width, size.height, side(0, 1), side(3, 4), ctm[6], ctm[7]) to text
        }
    }

    fun imageFilter(pdf: File): PdfName? {
        val reader = PdfReader(pdf.readBytes())
        // Reads the /Filter entry of the first image XObject on page 1. DCTDecode there means the
        // image is stored as JPEG, and null means the stream has no filter entry.
        val images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT)
        return images.getAsStream(images.keys.first()).getAsName(PdfName.FILTER)
    }

    /**
     * The same preferences file the processor reads its footer and optimisation settings from, and
     * where it records the last file name.
     */
    fun prefs(ctx: Context) = ctx.getSharedPreferences("photo2pdf_prefs", Context.MODE_PRIVATE)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfDocumentProcessorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val processor = DocumentProcessor.instance(ctx)

    /**
     * Builds the File handle first, then runs create with an OutputFile whose first argument is
     * null. The assertions read the returned path, so they depend on the processor writing to the
     * external files directory under the same name. The default create renders the 400×300 picture
     * in the chosen orientation.
     */
    private fun make(name: String, portrait: Boolean = true, create: (OutputFile) -> Unit = {
        processor.create(PdfFiles.pictureFile(ctx, "pic"), it, portrait)
    }) = File(ctx.getExternalFilesDir(null), name).also { create(OutputFile(null, name, processor.mimeType())) }
    /**
     * Reads a PDF made with the defaults; single() fails the test if more than one page was
     * written.
     */
    private fun text(name: String) = PdfFiles.pages(make(name)).single().second

    @Test
    fun footerFollowsTheSettings() {
        // No footer preferences are set yet, so the built-in footer text appears.
        assertTrue(text("default.pdf").contains("Created with Photo to PDF"))

        PdfFiles.prefs(ctx).edit().putBoolean("key_enable_footer", false).putBoolean("key_enable_custom_footer", true)
            .putString("key_custom_footer_text", "ACME Scans").commit()
        // With the built-in footer off and the custom one on, only the custom text is left on the
        // page.
        assertEquals("ACME Scans", text("custom.pdf").trim())

        PdfFiles.prefs(ctx).edit().putBoolean("key_enable_custom_footer", false).commit()
        // Preferences written earlier in this test persist, so the built-in footer is still off
        // here. With both footers off, the page carries no text.
        assertEquals("", text("none.pdf").trim())
        // Each create records the name of the file it wrote; the last one here is none.pdf.
        assertEquals("none.pdf", PdfFiles.prefs(ctx).getString("key_saved_file_name", null))
    }

    @Test
    fun pageOrientationRotationAndFit() {
        // Destructuring takes only the Pair's first component, the FloatArray of sizes.
        val (landscape) = PdfFiles.pages(make("land.pdf", portrait = false)).single()
        assertTrue(landscape[0] > landscape[1])
        // a 400x300 picture keeps its proportions and fills the page's height above the footer
        assertEquals(4f / 3, landscape[2] / landscape[3], 0.01f)
        // For a page H points high, the picture is H − 54 high, and at 4:3 it is (H − 54)·4/3
        // wide.
        assertEquals(landscape[1] - 54, landscape[3], 1f)

        val bytes = PdfFiles.picture(400, 200)
        // The ImageBytes path takes raw bytes with their width and height, the orientation and a
        // rotation of 90 degrees.
        val (portrait) = PdfFiles.pages(make("turned.pdf") { processor.create(ImageBytes(bytes, 400, 200), it, true, 90f) }).single()
        assertTrue(portrait[0] < portrait[1])
        // turned a quarter: twice as high as wide, fitted and centred across the page
        assertEquals(0.5f, portrait[2] / portrait[3], 0.01f)
        assertEquals(portrait[1] - 54, portrait[3], 1f)
        // For a page W wide and a picture w wide, W − w must equal twice x, so the gaps left and
        // right of the picture are equal.
        assertEquals(portrait[0] - portrait[2], 2 * portrait[4], 0.5f)
    }

    @Test
    fun optimizeCompressesPicturesToJpeg() {
        val png = File(ctx.cacheDir, "pic.png").apply { writeBytes(PdfFiles.picture(300, 300, Bitmap.CompressFormat.PNG)) }
        // Without optimisation, a PNG is not stored as JPEG.
        assertNotEquals(PdfName.DCTDECODE, PdfFiles.imageFilter(make("plain.pdf") { processor.create(png, it, true) }))
        // commit() writes synchronously, so the next create sees the setting.
        PdfFiles.prefs(ctx).edit().putBoolean("key_optimize_image_before_saving", true).commit()
        assertEquals(PdfName.DCTDECODE, PdfFiles.imageFilter(make("small.pdf") { processor.create(png, it, true) }))
    }

    @Test
    fun aFileThatIsNoImageFailsWithTheKnownMessage() {
        // A plain text file stands for input that no image decoder accepts.
        val text = File(ctx.cacheDir, "notes.txt").apply { writeText("text") }
        // The first attempt mixes a valid picture with the text file in one list. The second
        // passes the text bytes as raw image bytes with a claimed size of 40×30.
        listOf<(OutputFile) -> Unit>(
            { processor.create(listOf(PdfFiles.pictureFile(ctx, "ok"), text), it, true) },
            { processor.create(ImageBytes(text.readBytes(), 40, 30), it, true, 90f) },
        ).forEachIndexed { i, attempt ->
            val e = assertThrows(IOException::class.java) { make("bad$i.pdf", create = attempt) }
            // Both paths must end in an IOException whose message contains the same phrase.
            assertTrue(e.message, e.message!!.contains("is not a recognized imageformat."))
            // A failed create leaves no PDF behind, even when a valid page came before the bad
            // one.
            assertFalse(File(ctx.getExternalFilesDir(null), "bad$i.pdf").exists())
        }
    }

    @Test
    fun fileNamesAreDated() {
        val name = processor.makeFileName()
        // %tF formats today's date as year-month-day, which the name must contain along with the
        // .pdf ending.
        assertTrue(name, name.contains("%tF".format(Date())) && name.endsWith(".pdf"))
    }
}
