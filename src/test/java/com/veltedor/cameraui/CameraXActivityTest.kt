package com.veltedor.cameraui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfReader
import com.google.firebase.analytics.FirebaseAnalytics
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.camera.CameraFragment
import io.fotoapparat.Fotoapparat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream

/** Robolectric has no PDF renderer: pages of the size the PDF gives them, drawn grey. */
@Implements(PdfRenderer::class)
class PdfRendererShadow {
    @RealObject lateinit var real: PdfRenderer
    lateinit var pages: List<Rectangle>

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val reader = PdfReader(FileInputStream(input.fileDescriptor).readBytes())
        pages = (1..reader.numberOfPages).map { reader.getPageSizeWithRotation(it) }
    }

    @Implementation
    fun getPageCount() = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        lateinit var size: Rectangle

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<PdfRendererShadow>(renderer).pages[index]
        }

        @Implementation
        fun getWidth() = size.width.toInt()

        @Implementation
        fun getHeight() = size.height.toInt()

        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = bitmap.eraseColor(Color.GRAY)

        @Implementation
        fun close() {}
    }
}

/** The camera screen (CameraXActivity), from the shutter to the PDF, the sharing panel and back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfRendererShadow::class, PdfRendererShadow.Page::class])
class CameraXActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CameraXActivity>
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.camera_fragment_container) as CameraFragment

    @Before
    fun setUp() {
        // FileProvider keeps its roots across tests; each test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FirebaseAnalytics.clearEvents()
        Fotoapparat.lastCreated = null
        // A tall red picture, upright: the test's own photo.
        Fotoapparat.testPicture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        Fotoapparat.testRotationDegrees = 0
    }

    @After
    fun tearDown() {
        Fotoapparat.testPicture = null
        Fotoapparat.testRotationDegrees = null
    }

    private fun start(granted: Boolean = true): CameraXActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        controller = Robolectric.buildActivity(CameraXActivity::class.java).setup()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(done: () -> Boolean) {
        repeat(1500) { idle(); if (done()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun events() = FirebaseAnalytics.eventNames()
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun iconId() = shadowOf(view<ImageView>(R.id.iv_action).drawable).createdFromResId

    /** Takes a photo and waits for the ready panel; returns the PDF. */
    private fun shoot(): File {
        view<View>(R.id.fl_shutter).performClick()
        await { events().contains("show__PDF_is_ready") }
        return File(app.getExternalFilesDir(null), fragment.presenter.outputFile!!.fileName)
    }

    private fun pageIsPortrait(pdf: File) = PdfReader(pdf.readBytes()).run {
        assertEquals(1, numberOfPages)
        getPageSizeWithRotation(1).run { height > width }
    }

    @Test
    fun grantedStartsCameraAndSizesPreviewFromSavedThenCameraSize() {
        SettingsController.with(app).saveCameraSize(250)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller = Robolectric.buildActivity(CameraXActivity::class.java).create().start()
        // The saved size comes first; the camera's own waits for the preview's layout.
        assertEquals(250, view<View>(R.id.camera_view).layoutParams.height)
        assertTrue(Fotoapparat.lastCreated!!.isStarted)
        controller.resume().visible()
        idle()
        val saved = SettingsController.with(app).savedCameraSize()
        // The stand-in reports the preview's own size (width x 250) as its resolution.
        val width = view<View>(R.id.camera_view).width
        assertEquals((width.toFloat() / 250 * width).toInt(), saved)
        assertEquals(saved, view<View>(R.id.camera_view).layoutParams.height)
    }

    @Test
    fun deniedSizesPreviewFromScreenAndStartsNoCamera() {
        start(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertNull(Fotoapparat.lastCreated)
        val longSide = app.resources.displayMetrics.heightPixels
        assertEquals((longSide * 2.7 / 4).toInt(), view<View>(R.id.camera_view).layoutParams.height)
        assertEquals(View.VISIBLE, fragment.requireView().visibility)
        // The shutter asks again and takes nothing.
        view<View>(R.id.fl_shutter).performClick()
        assertFalse(events().contains("take_photo"))
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun shutterMakesPdfAndOffersIt() {
        start()
        view<View>(R.id.fl_shutter).performClick()
        // Until the PDF is made, the panel loads: spinner, text, no buttons or preview.
        while (view<View>(R.id.progressBarPlaceholder).visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(app.getString(R.string.opening_pdf_preview), text(R.id.sharing_progress_text))
        assertEquals(View.VISIBLE, view<View>(R.id.progressBar).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.buttonsLayout).visibility)
        assertEquals(View.GONE, view<View>(R.id.ivPreview).visibility)
        await { events().contains("show__PDF_is_ready") }
        val pdf = File(app.getExternalFilesDir(null), fragment.presenter.outputFile!!.fileName)
        assertTrue(pageIsPortrait(pdf))
        assertEquals(listOf("take_photo"), events().filter { it == "take_photo" })
        assertEquals(1, app.getSharedPreferences("prefs_rating", 0).getInt("pref_photo_taken", 0))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        // Ready: the text, the buttons and close; the preview is the PDF's first page.
        assertEquals(app.getString(R.string.pdf_ready_share_it), text(R.id.sharing_progress_text))
        assertEquals(View.GONE, view<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.buttonsLayout).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.closeButton).visibility)
        await { view<ImageView>(R.id.ivPreview).drawable != null }
        val preview = (view<ImageView>(R.id.ivPreview).drawable as BitmapDrawable).bitmap
        val page = PdfReader(pdf.readBytes()).getPageSizeWithRotation(1)
        assertEquals(page.width.toInt() to page.height.toInt(), preview.width to preview.height)
    }

    @Test
    fun failedPdfIsNotShared() {
        start()
        Fotoapparat.testPicture!!.recycle()
        view<View>(R.id.fl_shutter).performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.toast_cannot_save_file), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view<View>(R.id.progressBarPlaceholder).visibility)
        assertFalse(events().contains("show__PDF_is_ready"))
        assertNull(fragment.presenter.outputFile)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun orientationTogglesIconSurvivesRecreationAndReachesPdf() {
        start()
        assertEquals(R.drawable.ic_button_portrait_on, iconId())
        view<View>(R.id.iv_action).performClick()
        assertEquals(R.drawable.ic_button_portrait_off, iconId())
        assertTrue(events().contains("orientation_button_click"))
        controller.recreate()
        idle()
        assertEquals(R.drawable.ic_button_portrait_off, iconId())
        assertFalse(pageIsPortrait(shoot()))
        view<View>(R.id.iv_action).performClick()
        assertEquals(R.drawable.ic_button_portrait_on, iconId())
    }

    @Test
    fun focusTapIsLogged() {
        start()
        val focus = view<View>(R.id.touch_focus)
        focus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        focus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(events().contains("click_to_focus"))
    }

    @Test
    fun panelShareSaveAndClose() {
        start()
        val pdf = shoot()
        shadowOf(app).clearNextStartedActivities()
        view<View>(R.id.share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // Save: a copy in the public Download folder, and the user is told.
        view<View>(R.id.save).performClick()
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(pdf.name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(app.getString(R.string.toast_pdf_saved_to, "Download/" + pdf.name), ShadowToast.getTextOfLatestToast())
        // A PDF that is gone can't be saved.
        pdf.delete()
        view<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.toast_cannot_save_file), ShadowToast.getTextOfLatestToast())
        view<View>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backHidesOverlayThenLeaves_stopDropsCamera() {
        start()
        shoot()
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(View.GONE, view<View>(R.id.progressBarPlaceholder).visibility)
        assertFalse(activity.isFinishing)
        val first = Fotoapparat.lastCreated!!
        controller.pause().stop()
        assertFalse(first.isStarted)
        controller.restart().resume()
        idle()
        assertNotSame(first, Fotoapparat.lastCreated)
        assertTrue(Fotoapparat.lastCreated!!.isStarted)
        assertNotNull(activity)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
