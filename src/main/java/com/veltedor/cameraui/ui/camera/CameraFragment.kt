/*
 * Runs a camera preview through Fotoapparat and serves as the Moxy view that CameraPresenter
 * drives: init is called on the first attach and resume on every attach. init either hides the
 * view while it asks for the camera permission or sets up the layout. resume builds and starts a
 * new controller, which onStop stops and discards. Sharing, saving and progress calls are passed
 * to a SharingProgressFragment in the child host when one is present. Found views are cached until
 * the view is destroyed, and the portrait flag is kept across recreation through the saved state
 * bundle.
 */
package com.veltedor.cameraui.ui.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.camera2.CameraClickListener
import app.camera2.CameraView as CameraMvpView
import app.settings.handlers.FunctionAdapter
import app.settings.handlers.MultiActionHandler
import app.ui.setVisibleOrGone
import callbacks.BackPressHandler
import callbacks.SharingCancelListener
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.SharingProgressFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.zipoapps.permissions.PermissionRequester
import helpers.FileSaver
import helpers.PermissionHelper
import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import moxy.MvpAppCompatFragment
import moxy.presenter.InjectPresenter
import mvp.CameraContextAction
import mvp.CameraErrorHandler

/**
 * The Fotoapparat controller is built only in startCamera, after it checks for the camera
 * permission.
 */
@SuppressLint("MissingPermission")
class CameraFragment : MvpAppCompatFragment(), CameraMvpView, SharingCancelListener, BackPressHandler {

    companion object {
        private const val DEFAULT_SCALE_FACTOR = 2.70
        private const val KEY_DOCUMENT_ORIENTATION = "state_document_orientation"
    }

    /**
     * Resolved on first use through requireContext, so the first access must happen while the
     * fragment is attached.
     */
    internal val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    internal val ratingPrefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences("prefs_rating", Context.MODE_PRIVATE)
    }

    /**
     * Created in onCreateView and null before it; checkPermissionAndStart asks for nothing while
     * it is null.
     */
    private var permissionRequester: PermissionRequester? = null

    @InjectPresenter
    lateinit var presenter: CameraPresenter

    /**
     * Set by startCamera and cleared in onStop, so it is null whenever the fragment is stopped.
     */
    internal var cameraController: Fotoapparat? = null

    /**
     * Defaults to portrait and is restored from the saved bundle in onCreateView.
     */
    internal var isPortrait: Boolean = true

    /**
     * Nothing happens when the host holds no fragment; a fragment of another type there makes the
     * cast throw.
     */
    override fun cancelSharing() {
        childFragmentManager.findFragmentById(R.id.fl_sharing_progress_host)?.let { fragment ->
            (fragment as SharingProgressFragment).showPdfReady()
        }
    }

    /**
     * The file goes to the share sheet first, then the panel loads the same file.
     */
    override fun shareDocument(file: OutputFile) {
        SharingUtils.shareFile(file, requireActivity())

        childFragmentManager.findFragmentById(R.id.fl_sharing_progress_host)?.let { fragment ->
            (fragment as SharingProgressFragment).loadPdf(file)
        }
    }

    /**
     * Only a failed save shows a toast; a successful one is handed on to FileSaver.handleSaved.
     */
    override fun onSaveFinished(file: OutputFile, isSuccess: Boolean) {
        if (isSuccess) {
            FileSaver.handleSaved(file, requireActivity())
        } else {
            Toast.makeText(context, R.string.toast_cannot_save_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The cached lookup returns null without a view and the cast is not nullable, so this must run
     * only while the view exists.
     */
    override fun setProgressVisible(visible: Boolean) {
        (findCachedView(R.id.progressBarPlaceholder) as FrameLayout).setVisibleOrGone(visible)
        childFragmentManager.findFragmentById(R.id.fl_sharing_progress_host)?.let { fragment ->
            (fragment as SharingProgressFragment).showPreviewLoading()
        }
    }

    override fun setLoading(loading: Boolean) {
        setProgressVisible(loading)
    }

    /**
     * The panel's loading ends in its ready state; the overlay stays until back or close.
     */
    override fun hideLoading() {
        cancelSharing()
    }

    /**
     * Offered only when the PDF was made: a failed one leaves the presenter without a file.
     */
    override fun showSavedPhoto(photo: OutputFile) {
        if (presenter.outputFile == photo) {
            shareDocument(photo)
        }
    }

    override fun showPhoto(photo: OutputFile) {
        shareDocument(photo)
    }

    /**
     * Shows the document in the sharing panel without sharing it.
     */
    override fun showPhotoPreview(photo: OutputFile, mirrored: Boolean) {
        childFragmentManager.findFragmentById(R.id.fl_sharing_progress_host)?.let { fragment ->
            (fragment as SharingProgressFragment).loadPdf(photo)
        }
    }

    /**
     * Without the permission the whole view stays invisible while the request runs.
     */
    override fun init() {
        val view = requireView()
        if (!PermissionHelper.hasPermission(view.context, Manifest.permission.CAMERA)) {
            view.visibility = View.INVISIBLE
            checkPermissionAndStart()
        } else {
            initCameraView(view)
        }
    }

    /**
     * Without the permission startCamera returns early, so no controller is built.
     */
    override fun resume() {
        startCamera()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the key is absent the field keeps its current value, which starts as portrait.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DOCUMENT_ORIENTATION)) {
            isPortrait = savedInstanceState.getBoolean(KEY_DOCUMENT_ORIENTATION)
        }
        // A new requester is built on every view creation, and the host activity must be an
        // AppCompatActivity or the cast throws.
        permissionRequester = PermissionRequester(
            requireActivity() as AppCompatActivity,
            Manifest.permission.CAMERA
        )
        return inflater.inflate(
            R.layout.fragment_camera,
            container,
            false
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written into the same bundle that onCreateView reads back.
        outState.putBoolean(KEY_DOCUMENT_ORIENTATION, isPortrait)
    }

    /**
     * The camera is stopped and then dropped, so the next resume builds a new one.
     */
    override fun onStop() {
        super.onStop()
        cameraController?.stop()
        cameraController = null
    }

    /**
     * Does nothing until the presenter has an output file, and sends the command through viewState
     * so Moxy delivers it to the view.
     */
    override fun onShareClicked() {
        presenter.outputFile?.let { file ->
            presenter.viewState.shareDocument(file)
        }
    }

    /**
     * Consumes the press only while the progress placeholder is visible and hides it; returning
     * false leaves the press to the caller.
     */
    override fun onBackPressed(): Boolean {
        if ((findCachedView(R.id.progressBarPlaceholder) as FrameLayout).visibility == View.VISIBLE) {
            presenter.viewState.setProgressVisible(false)
            return true
        }
        return false
    }

    /**
     * Reports the presenter's file as saved, so it goes straight to FileSaver.handleSaved; without
     * a file nothing happens.
     */
    override fun onSaveClicked() {
        presenter.outputFile?.let { file ->
            presenter.viewState.onSaveFinished(file, true)
        }
    }

    override fun saveToGallery(file: OutputFile) {
        FileSaver.save(file, requireActivity())
    }

    /**
     * The block runs with the fragment's context as its receiver and is skipped silently when the
     * fragment is detached.
     */
    fun checkIfFragmentAttached(block: Context.() -> Unit) {
        if (!isAdded || context == null) return
        val context = requireContext()
        block.invoke(context)
    }

    private fun startCamera() {
        if (!PermissionHelper.hasPermission(requireContext(), Manifest.permission.CAMERA)) return
        // CenterInside fits the whole camera frame inside the view, and camera errors go to
        // CameraErrorHandler.
        val controller = Fotoapparat(
            context = requireContext(),
            view = findCachedView(R.id.camera_view) as CameraView,
            focusView = findCachedView(R.id.touch_focus) as FocusView?,
            scaleType = ScaleType.CenterInside,
            logger = loggers(),
            cameraErrorCallback = CameraErrorHandler
        )
        // Stored before start so that onStop can stop and drop this instance.
        cameraController = controller
        // The camera starts before the parameters query below.
        controller.start()

        // The Int argument is ignored; the lambda only sets up the current view again.
        val onCameraReady: (Int) -> Unit = {
            initCameraView(requireView())
        }
        cameraController?.let { current ->
            // Query the camera parameters and react once they are available: the preview
            // resolution gives the camera size, which is saved before onCameraReady runs.
            current.currentParameters.whenAvailable { MultiActionHandler(2, this, onCameraReady)(it) }
        }

        // Settings are refreshed on every start that has the permission.
        SettingsController.with(requireContext()).update()
    }

    /**
     * Inside the block, this is the Context; the fragment is passed explicitly.
     */
    private fun initCameraView(view: View) = checkIfFragmentAttached {
        MultiActionHandler(1, view, this@CameraFragment)(this)
    }

    /**
     * Size sets the preview height in portrait and its width otherwise, and the shutter is a
     * square of size/5.5, so 1080 gives 196 px after truncation.
     */
    internal fun applyCameraSize(size: Int) {
        if (isPortraitOrientation()) {
            (findCachedView(R.id.camera_view) as CameraView).layoutParams.height = size
        } else {
            (findCachedView(R.id.camera_view) as CameraView).layoutParams.width = size
        }
        val buttonSize = (size / 5.5).toInt()
        (findCachedView(R.id.fl_shutter) as FrameLayout).layoutParams.width = buttonSize
        (findCachedView(R.id.fl_shutter) as FrameLayout).layoutParams.height = buttonSize
        (findCachedView(R.id.iv_action) as ImageView).setOnClickListener(CameraClickListener(this, 0))
        // Runs the context action only while the fragment is attached.
        checkIfFragmentAttached(CameraContextAction(this))
        (findCachedView(R.id.fl_shutter) as FrameLayout).setOnClickListener(CameraClickListener(this, 1))
        (findCachedView(R.id.touch_focus) as FocusView).setFocalPointListener(FunctionAdapter(this, 1))
        // The layout params were changed in place, so a redraw and a new layout pass are requested
        // for them to take effect.
        requireView().invalidate()
        requireView().requestLayout()
    }

    /**
     * Chooses by the current configuration, not by the saved isPortrait flag.
     */
    fun getOrientedDrawable(enabled: Boolean): Drawable? = when {
        isPortraitOrientation() && enabled ->
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_button_portrait_on)
        isPortraitOrientation() && !enabled ->
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_button_portrait_off)
        !isPortraitOrientation() && enabled ->
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_button_landscape_on)
        !isPortraitOrientation() && !enabled ->
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_button_landscape_off)
        else ->
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_button_portrait_on)
    }

    /**
     * Sets up and starts at once if the permission is granted; otherwise, a grant does both and a
     * denial only sets up the layout. requireView means the view must exist.
     */
    internal fun checkPermissionAndStart() {
        requireContext().let { context ->
            if (PermissionHelper.hasPermission(context, Manifest.permission.CAMERA)) {
                initCameraView(requireView())
                startCamera()
                return
            }

            permissionRequester?.let { requester ->
                PermissionHelper.requestPermission(
                    requireContext(),
                    requester,
                    {
                        initCameraView(requireView())
                        startCamera()
                    },
                    {
                        initCameraView(requireView())
                    }
                )
            }
        }
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape.
     */
    internal fun isPortraitOrientation(): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private val viewCache = linkedMapOf<Int, View>()
    /**
     * Only hits are cached, so an id looked up before the view exists returns null and is searched
     * again next time.
     */
    private fun findCachedView(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied so that a recreated view never gets views from the destroyed hierarchy.
        viewCache.clear()
    }
}
