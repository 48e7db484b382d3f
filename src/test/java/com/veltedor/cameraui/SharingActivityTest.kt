/*
 * Robolectric tests that start SharingActivity with intents naming pictures and check what comes
 * out of it. Each test goes through share(), which builds the activity, pumps the main looper
 * until the activity finishes or shows a toast, and then unwraps the ACTION_SEND held inside the
 * chooser. sharedPdf() maps that intent's content URI back to a file in the external files
 * directory. FolderProvider plays a document tree the user picked, so the auto-save test can read
 * the PDF written there. setUp has to run before every test, because the analytics event list and
 * the granted permissions would otherwise carry over from earlier tests.
 */
package com.veltedor.cameraui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.*
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.*
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.core.content.FileProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.DexterActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A chosen save folder: a document tree over one directory, as Robolectric's resolver reaches it. */
class FolderProvider : ContentProvider() {
    /**
     * Recomputed and mkdirs()'d on every access, so the "chosen" folder under the cache directory
     * exists before any query, open or create, and the auto-save test reads the written PDF from
     * that same folder.
     */
    private val dir get() = File(context!!.cacheDir, "chosen").apply { mkdirs() }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply {
            // A children listing (a URI whose last segment is "children") yields one row per file
            // in the folder, with the file name serving as document id; any other URI is a single
            // document whose id comes from the URI, e.g. "root" for the tree itself.
            val ids = if (uri.lastPathSegment == "children") dir.list()!!.toList() else listOf(DocumentsContract.getDocumentId(uri))
            ids.forEach { id ->
                addRow(projection!!.map {
                    // Every requested column gets a value; columns other than MIME type and flags,
                    // such as the document id or display name, simply receive the id.
                    when (it) {
                        // Only the id "root" is a directory; every other document is reported as a
                        // PDF whatever its content.
                        Document.COLUMN_MIME_TYPE -> if (id == "root") Document.MIME_TYPE_DIR else "application/pdf"
                        // Every row claims both write support and child creation, so the root
                        // accepts a new document and that document can then be written.
                        Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE
                        else -> id
                    }
                })
            }
        }
    /**
     * The document id is the file name, so the URI's last segment picks the file in the folder;
     * the mode string ("w", "rw" and so on) is turned into open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    /**
     * Answers the provider call made by DocumentsContract.createDocument whatever the method name,
     * returning the new document's URI under the tree passed in the "uri" extra.
     */
    @Suppress("DEPRECATION") // DocumentsContract.createDocument
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        // The requested display name becomes both file name and document id; if that name already
        // exists, createNewFile does nothing and the existing file is reused.
        val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!.also { File(dir, it).createNewFile() }
        putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"), name))
    }
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * NATIVE graphics mode runs Android's real drawing code for bitmaps and canvases rather than
 * placeholder shadows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Suppress("DEPRECATION")
class SharingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The directory where sharedPdf expects the shared PDF; being a getter, it is looked up again
     * on each use.
     */
    private val files get() = app.getExternalFilesDir(null)!!
    /**
     * Recomputed on each use, so it reflects the PDFs on disk at the moment the assertion runs.
     */
    private val pdfs get() = files.listFiles()!!.filter { it.name.endsWith(".pdf") }

    @Before
    fun setUp() {
        // The analytics event list is process-wide, so events from an earlier test would otherwise
        // show up in eventNames().
        FirebaseAnalytics.clearEvents()
        // Reading the pictures needs this grant; the denial test overrides it.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // FileProvider keeps an earlier test's folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * A file: URI, not a content URI, for the named test picture that PdfFiles.pictureFile
     * provides.
     */
    private fun picture(name: String) = Uri.fromFile(PdfFiles.pictureFile(app, name))

    /**
     * Polls done() for up to 20 seconds: each round runs the tasks queued on the main looper, then
     * sleeps 50 ms so work on other threads can go on. On timeout it returns quietly and the
     * caller's assertions report the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Runs SharingActivity until it finishes or toasts; the ACTION_SEND it offered, if any. */
    private fun share(intent: Intent): Intent? {
        // setClass changes the caller's intent in place so it targets SharingActivity; setup()
        // takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(SharingActivity::class.java, intent.setClass(app, SharingActivity::class.java))
            .setup().get()
        // Finishing is the success path and a toast the error path; either one ends the wait.
        waitFor { activity.isFinishing || ShadowToast.getLatestToast() != null }
        // No started activity means the activity stopped on an error, and the caller gets null.
        val started = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        assertTrue(activity.isFinishing)
        // The chooser carries the actual share in EXTRA_INTENT; it must be a PDF ACTION_SEND that
        // grants read access to its stream URI.
        return started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also {
            assertEquals(Intent.ACTION_SEND to "application/pdf", it.action to it.type)
            assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    private fun sharedPdf(send: Intent): File {
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must come from the app's own FileProvider authority; its last path segment is
        // then taken as a file name directly inside the external files directory.
        assertEquals("${app.packageName}.file.provider", uri.authority)
        return File(files, uri.lastPathSegment!!)
    }

    @Test
    fun oneImageFromTheAppBecomesAOnePagePdf() {
        // Marked with EXTRA_FROM_APP, unlike the plain ACTION_SEND in the auto-save test, which
        // logs share_image_gallery instead of share_image.
        val send = share(Intent().putExtra(Intent.EXTRA_STREAM, picture("one")).putExtra(SharingActivity.EXTRA_FROM_APP, true))!!
        assertEquals(app.getString(R.string.sharing_link), send.getStringExtra(Intent.EXTRA_TEXT))
        // pages() gives one entry per page; single() fails unless there is exactly one, and
        // destructuring takes that entry's first component.
        val (page) = PdfFiles.pages(sharedPdf(send)).single()
        // The first size value below the second is the portrait shape; the landscape test checks
        // the reverse.
        assertTrue(page[0] < page[1])
        assertEquals(listOf("share_image", "show__PDF_share_screen"), FirebaseAnalytics.eventNames())
        // Fresh preferences start the counter at 0, so one shared PDF makes it 1.
        assertEquals(1L, PdfFiles.prefs(app).getLong("key_pdf_counter", 0))
        // With one picture the name checked is "img"; with three, the next test checks "img1" to
        // "img3".
        assertFalse(File(files, "img").exists())
    }

    @Test
    fun threeImagesBecomeThreeLandscapePages() {
        // Several pictures go as an array of URI strings in EXTRA_URIS, not as EXTRA_STREAM.
        val uris = arrayOf("a", "b", "c").map { picture(it).toString() }.toTypedArray()
        val send = share(Intent().putExtra(SharingActivity.EXTRA_URIS, uris)
            .putExtra(SharingActivity.EXTRA_DOCUMENT_ORIENTATION_PORTRAIT, false))!!
        val pages = PdfFiles.pages(sharedPdf(send))
        assertEquals(3, pages.size)
        // Landscape shows as the first size value above the second, on every page.
        assertTrue(pages.all { it.first[0] > it.first[1] })
        assertEquals("share_multiple_images", FirebaseAnalytics.events[0].first)
        // The multiple-image event carries the picture count as its "quantity" parameter, here 3.
        assertEquals(3, FirebaseAnalytics.events[0].second!!.getInt("quantity"))
        assertTrue((1..3).none { File(files, "img$it").exists() })
    }

    @Test
    fun aFileThatIsNoImageIsNotShared() {
        // A readable stream that is not an image, so the conversion must end in the format toast.
        val text = File(app.cacheDir, "notes.txt").apply { writeText("no picture") }
        assertNull(share(Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text))))
        assertEquals(app.getString(R.string.error_is_not_a_recognized_imageformat), ShadowToast.getTextOfLatestToast())
        // The "img" cleanup can finish after the toast appears, so the test waits for it before
        // checking that nothing was produced or logged.
        waitFor { !File(files, "img").exists() }
        assertTrue(!File(files, "img").exists() && pdfs.isEmpty() && FirebaseAnalytics.eventNames().isEmpty())
    }

    @Test
    fun anImageSentFromAnotherAppGoesIntoTheChosenFolderWhenAutoSaveIsOn() {
        // Registers FolderProvider with Robolectric's resolver under the authority "test.folder",
        // so the tree URI below reaches it.
        Robolectric.setupContentProvider(FolderProvider::class.java, "test.folder")
        // The tree's root document id is "root", which FolderProvider reports as a directory.
        val tree = DocumentsContract.buildTreeDocumentUri("test.folder", "root")
        // commit() writes synchronously, so both settings are in place before the activity starts.
        PdfFiles.prefs(app).edit().putBoolean("key_auto_save", true).putString("key_save_to_path", tree.toString()).commit()
        val send = share(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture("sent")))!!
        assertEquals(listOf("share_image_gallery", "show__PDF_share_screen"), FirebaseAnalytics.eventNames())
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // With auto-save on, the shared URI points into the chosen tree instead of the
        // FileProvider, and its document id is the file name under cache/chosen.
        assertEquals("test.folder", uri.authority)
        assertEquals(1, PdfFiles.pages(File(app.cacheDir, "chosen/" + DocumentsContract.getDocumentId(uri))).size)
        assertTrue(pdfs.isEmpty())
    }

    @Test
    fun storagePermissionDeniedSharesNothing() {
        // Overrides the grant made in setUp.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE)
        Robolectric.buildActivity(SharingActivity::class.java,
            Intent(app, SharingActivity::class.java).putExtra(Intent.EXTRA_STREAM, picture("one"))).setup()
        // Runs the queued work so that the permission request starts DexterActivity.
        shadowOf(Looper.getMainLooper()).idle()
        // Dexter asks on its own screen; the user says no there
        val ask = shadowOf(app).nextStartedActivity
        // Built from the intent the permission request started, the activity makes its own
        // request, which the shadow records.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, ask).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Gives work set off by the denial on other threads half a second, then runs whatever it
        // posted to the main looper.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every started activity; none of them may be a chooser.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
        assertTrue(pdfs.isEmpty() && FirebaseAnalytics.eventNames().isEmpty())
    }
}
