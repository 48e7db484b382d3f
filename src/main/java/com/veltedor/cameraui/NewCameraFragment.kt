/*
 * Runs a document camera screen: it asks for camera permission, builds a Fotoapparat preview on
 * the layout and sizes the preview and shutter button either from a camera size saved in settings
 * or from a three-quarter estimate of the view. A shutter press turns the photo into JPEG bytes,
 * passes them to DocumentProcessor to write an OutputFile, then hands that file to SharingUtils.
 * The gallery button asks for storage permission, opens ImagePicker and forwards the picked images
 * to SharingActivity. onStart creates and starts the camera and onStop stops and drops it, while
 * the user-chosen document orientation is shared by the orientation button, capture, gallery
 * handoff and saved state.
 */
package com.veltedor.cameraui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.showOrInvisible
import com.veltedor.cameraui.ex.toUri
import com.veltedor.cameraui.ex.visible
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewCameraFragment : Fragment() {

  /**
   * Set by initPhoto and cleared in onStop, so it is non-null only between onStart and onStop;
   * every use goes through a safe call and does nothing while it is null.
   */
  private var fotoapparat: Fotoapparat? = null
  /**
   * Set on the first showDialog call so the rating dialog opens at most once per fragment
   * instance, even though initLayout can run again after initView clears viewLoaded.
   */
  private var lockDialog: Boolean = false
  /**
   * Lets only the first of several initLayout triggers (the posted initView block and the
   * fetchCameraSize callback) build the layout; initView clears it so a later pass can build
   * again.
   */
  private var viewLoaded: Boolean = false

  internal val firebaseAnalytics by lazy {
    FirebaseAnalytics.getInstance(requireContext())
  }
  private val prefs by lazy {
    requireContext().getSharedPreferences(PREFS_RATING, Context.MODE_PRIVATE)
  }

  /**
   * Orientation the user picks for the document, separate from the device orientation; it chooses
   * the button icon and is sent to DocumentProcessor and SharingActivity.
   */
  internal var documentOrientationPortrait: Boolean = true
  private val rateNotificationManager by lazy {
    App.from(requireContext()).rateNotificationManager
  }
  private val cameraActivity: NewCameraActivity by lazy {
    requireActivity() as NewCameraActivity
  }
  /**
   * A dialogMode of -1 means no rating dialog was asked for by the activity.
   */
  private val isNeedToShowDialog by lazy {
    cameraActivity.dialogMode != -1
  }
  private val dialogMode by lazy {
    cameraActivity.dialogMode
  }

  internal val documentProcessor: DocumentProcessor by lazy {
    DocumentProcessor.instance(requireContext())
  }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Restoring before inflation means the saved orientation is already in place when
    // initOrientationButton picks the icon.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState)
    }
    return inflater.inflate(R.layout.fragment_new_camera, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Without permission the view is hidden until Dexter answers; both the grant and the deny
    // callbacks call initView, which makes it visible again.
    if (!granted()) {
      view.gone()
      requestCameraPermission()
    } else {
      initView(view)
    }
  }

  private fun restoreState(state: Bundle) {
    if (state.containsKey(KEY_DOCUMENT_ORIENTATION)) {
      documentOrientationPortrait = state.getBoolean(KEY_DOCUMENT_ORIENTATION)
    }
  }

  /**
   * The layout work is posted so it runs after the view is measured, because initLayout reads the
   * view's height and width.
   */
  private fun initView(view: View) {
    view.visible()
    viewLoaded = false
    view.post {
      if (granted()) {
        val savedCameraSize = SettingsController.with(requireContext()).savedCameraSize()
        // With permission but no saved size (-1), nothing is built here; the layout waits for
        // fetchCameraSize, which initCameraAndStart starts.
        when {
          savedCameraSize != -1 -> initLayout(savedCameraSize)
        }
      } else {
        // Without permission the preview gets three quarters of the long side, e.g. a portrait
        // view 1600 px high gives a 1200 px preview.
        initLayout(if (orientationPortrait()) view.height * 3 / 4 else view.width * 3 / 4)
      }
    }
  }

  private fun initLayout(cameraSize: Int) {
    if (viewLoaded) return
    viewLoaded = true
    initOrientationLayout(cameraSize)
    initOrientationButton()
    initGalleryButton()
    requireView().findViewById<FrameLayout>(R.id.picture).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // The permission is checked again on each press because it can be revoked while the screen
        // is open.
        when {
          granted() -> takePhoto()
          else -> requestCameraPermission()
        }
      }
    })
    requireView().findViewById<View>(R.id.tvSettings).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        settings()
      }
    })
    initFocusView()
    showDialog()
    // Runs after the dialog so the permission placeholder reflects the state at the time the
    // layout is built.
    setupPermissionLayout()
    requireView().requestLayout()
  }

  private fun granted(): Boolean {
    return PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED
  }

  private fun setupPermissionLayout() {
    val layout = requireView().findViewById<ConstraintLayout>(R.id.permission_placeholder)
    // The placeholder is visible only while camera permission is missing.
    layout.showOrInvisible(!granted())
    requireView().findViewById<MaterialButton>(R.id.tvGrantButton).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        requestCameraPermission()
      }
    })
  }

  private fun requestCameraPermission() {
    Dexter.withActivity(requireActivity())
        .withPermission(Manifest.permission.CAMERA)
        .withListener(object : PermissionListener {
          override fun onPermissionGranted(response: PermissionGrantedResponse?) {
            // initView runs first so the layout is rebuilt, then the camera is created and its
            // real preview size fetched.
            initView(requireView())
            initCameraAndStart()
          }

          override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
            token?.continuePermissionRequest()
          }

          override fun onPermissionDenied(response: PermissionDeniedResponse?) {
            // On denial the layout still appears, using the estimated size and showing the
            // permission placeholder.
            initView(requireView())
          }
        }).check()
  }

  /**
   * The order matters: initPhoto needs the inflated view, start opens the camera, and
   * fetchCameraSize only reports once the camera has parameters. The measured size is saved so the
   * next initView can lay out at once.
   */
  private fun initCameraAndStart() {
    if (granted()) {
      initPhoto()
      fotoapparat?.start()
      fetchCameraSize { initLayout(it) }
      rateNotificationManager.cancelAll()
      SettingsController.with(requireContext()).update()
    }
  }

  private fun showDialog() {
    if (isNeedToShowDialog && !lockDialog) {
      lockDialog = true
      rateNotificationManager.cancelNotification()
      // Mode 2001 opens the store prompt directly, 2002 the feedback prompt, 2003 the first
      // question that leads to one of those two; any other value shows nothing.
      when (dialogMode) {
        2001 -> {
          showGooglePlayDialog()
        }
        2002 -> {
          showNegativeDialog()
        }
        2003 -> {
          showCommonDialog()
        }
      }
    }
  }

  private fun showCommonDialog() {
    firebaseAnalytics.logEvent("rate_page1_show")
    MaterialDialog(requireContext()).apply {
      cancelable(false)
      message(R.string.rate_dialog__page_1__question)
      // A happy answer moves to the store prompt and an unhappy one to the feedback prompt, so
      // this dialog is only the first of two pages.
      positiveButton(R.string.rate_dialog__page_1__answer_happy, click = {
        firebaseAnalytics.logEvent("rate_page1_good_click")
        showGooglePlayDialog()
      })
      negativeButton(R.string.rate_dialog__page_1__answer_unhappy, click = {
        firebaseAnalytics.logEvent("rate_page1_bad_click")
        showNegativeDialog()
      })
    }.show()
  }

  private fun showGooglePlayDialog() {
    firebaseAnalytics.logEvent("rate_page2good_show")
    val dialog = MaterialDialog(requireContext()).apply {
      cancelable(false)
      message(R.string.rate_dialog__page_2_happy__question)
      // Both answers write the don't-show flag, so after this prompt the rating notification is no
      // longer offered.
      positiveButton(R.string.rate_dialog__page_2_happy__answer_yes, click = {
        firebaseAnalytics.logEvent("rate_page2good_gplay_click")
        googlePlay()
        toastMakeUsBetter()
        SettingsController.with(requireContext()).writeDontShowNotification()
      })
      negativeButton(R.string.rate_dialog__page_2_happy__answer_no, click = {
        firebaseAnalytics.logEvent("rate_page2good_close_click")
        SettingsController.with(requireContext()).writeDontShowNotification()
      })
    }
    dialog.show()
  }

  private fun showNegativeDialog() {
    firebaseAnalytics.logEvent("rate_page2bad_show")
    MaterialDialog(requireContext()).apply {
      cancelable(false)
      message(R.string.rate_dialog__page_2_unhappy__question)
      // The typed text goes to analytics as the "text" parameter of the send event, followed by
      // the thank-you toast.
      input { _, text: CharSequence ->
        sendFeedBackToAnalytics(text)
        toastMakeUsBetter()
      }
      // Both buttons write the don't-show flag; only the close button logs its own event.
      positiveButton(R.string.rate_dialog__page_2_unhappy__answer_send, click = {
        SettingsController.with(requireContext()).writeDontShowNotification()
      })
      negativeButton(R.string.rate_dialog__page_2_unhappy__answer_close, click = {
        firebaseAnalytics.logEvent("rate_page2bad_close_click")
        SettingsController.with(requireContext()).writeDontShowNotification()
      })
    }.show()
  }

  private fun toastMakeUsBetter() {
    Toast.makeText(requireContext(), R.string.rate_dialog__page_2_unhappy__toast_thankyou, Toast.LENGTH_LONG).show()
  }

  private fun sendFeedBackToAnalytics(text: CharSequence) {
    val bundle = Bundle().apply {
      putString("text", text.toString())
    }
    firebaseAnalytics.logEvent("rate_page2bad_send_click", bundle)
  }

  private fun initPhoto() {
    // A fresh instance is built on each start because onStop drops the previous one; camera errors
    // are only printed, not shown to the user.
    fotoapparat = Fotoapparat(
        context = requireContext(),
        view = requireView().findViewById<CameraView>(R.id.camera_view),
        scaleType = ScaleType.CenterInside,
        lensPosition = back(),
        focusView = requireView().findViewById(R.id.focusView),
        logger = loggers(
            logcat()
        ),
        cameraErrorCallback = {
          it.printStackTrace()
        }
    )
  }

  private fun initFocusView() {
    requireView().findViewById<FocusView>(R.id.focusView).setFocalPointListener {
      firebaseAnalytics.logEvent("click_to_focus")
    }
  }

  private fun initGalleryButton() {
    requireView().findViewById<ImageView>(R.id.ivGallery).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        firebaseAnalytics.logEvent("click__button_gallery")
        // Storage permission is asked on each press; on denial the press does nothing.
        Dexter.withActivity(requireActivity())
            .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
              override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                openGallery()
              }

              override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

              override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                token?.continuePermissionRequest()
              }
            }).check()
      }
    })
  }


  internal fun openGallery() {
    firebaseAnalytics.logEvent("open__gallery")
    // Requests multiple still images; the result comes back through onActivityResult.
    ImagePicker.create(this)
        .folderMode(true)
        .toolbarFolderTitle(getString(R.string.gallery))
        .includeVideo(false)
        .multi()
        .showCamera(false)
        .enableLog(false)
        .start()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
      val images = ImagePicker.getImages(data)
      // An empty pick returns here, before the super call, so nothing is launched.
      if (images.isEmpty()) {
        return
      }
      when {
        // Several images go out as a string array of URIs, while a single image goes out as a Uri
        // in EXTRA_STREAM, so SharingActivity gets two different extra shapes.
        images.size > 1 -> handleImages(images)
        else -> handleImage(images.first())
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun handleImages(images: List<Image>) {
    val intent = Intent(requireContext(), SharingActivity::class.java)
    val uris = images.map {
      it.toUri().toString()
    }
    intent.putExtra("extra_uris", uris.toTypedArray())
    intent.putExtra("extra_document_orientation_portrait", documentOrientationPortrait)
    intent.putExtra("extra_from_app", true)
    startActivity(intent)
  }

  private fun handleImage(image: Image) {
    val intent = Intent(requireContext(), SharingActivity::class.java)
    intent.putExtra(Intent.EXTRA_STREAM, image.toUri())
    intent.putExtra("extra_document_orientation_portrait", documentOrientationPortrait)
    intent.putExtra("extra_from_app", true)
    startActivity(intent)
  }

  private fun initOrientationButton() {
    requireView().findViewById<ImageView>(R.id.ivOrientation).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Only the flag and its icon change here; the new value takes effect on the next capture
        // or gallery pick.
        documentOrientationPortrait = !documentOrientationPortrait
        requireView().findViewById<ImageView>(R.id.ivOrientation).setImageDrawable(orientationIcon(documentOrientationPortrait))
        firebaseAnalytics.logEvent("orientation_button_click")
      }
    })
    requireView().findViewById<ImageView>(R.id.ivOrientation).setImageDrawable(orientationIcon(documentOrientationPortrait))
  }

  private fun takePhoto() {
    firebaseAnalytics.logEvent("take_photo")
    // The counter in the rating preferences is raised before the camera check, so a press with no
    // active camera still counts.
    prefs.edit()
        .putInt(KEY_PHOTO_TAKEN, prefs.getInt(KEY_PHOTO_TAKEN, 0) + 1)
        .apply()

    // With no started camera the press ends here with no progress shown.
    val photoResult = fotoapparat?.takePicture() ?: return
    val folderSettings = SettingsController.with(requireContext()).selectedUriOrNullIfDisabled()
    // The folder setting is read before launching, while the fragment is known to be attached. The
    // coroutine then switches to IO for decoding and writing and returns to Main for view changes.
    // It ends with the view, so a screen left meanwhile is neither touched nor shared from.
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
      requireView().findViewById<ConstraintLayout>(R.id.progressBarPlaceholder).visible()
      val outputFile = OutputFile(folderSettings, documentProcessor.makeFileName(), documentProcessor.mimeType())
      // Set on the IO thread and read after withContext returns, so sharing happens only when
      // create finished without an IOException.
      var shouldExecuteFurther = false
      withContext(Dispatchers.IO) {
        val bitmapPhoto = photoResult.toBitmap().await()
        // The photo is compressed at quality 100 into memory, and its width and height go with the
        // bytes so the processor knows the size of the decoded bitmap.
        ByteArrayOutputStream().use { outputStream ->
          bitmapPhoto.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
          try {
            documentProcessor.create(ImageBytes(outputStream.toByteArray(), bitmapPhoto.bitmap.width, bitmapPhoto.bitmap.height),
                outputFile,
                documentOrientationPortrait,
                bitmapPhoto.rotationDegrees.toFloat())
            shouldExecuteFurther = true
          } catch (e: IOException) {
            val message = e.message
            // Only an IOException carrying this exact message text produces a toast. Any other
            // IOException ends without a message and without sharing.
            // A toast needs the main thread.
            if (message != null && message.contains("is not a recognized imageformat.")) withContext(Dispatchers.Main) {
              Toast.makeText(context,
                  R.string.error_is_not_a_recognized_imageformat, Toast.LENGTH_SHORT)
                  .show()
            }
          }
        }
      }
      if (shouldExecuteFurther) {
        shareFile(outputFile)
      }
      // The progress overlay is hidden on both the success and the failure path.
      requireView().findViewById<ConstraintLayout>(R.id.progressBarPlaceholder).gone()
    }
  }

  private fun settings() {
    firebaseAnalytics.logEvent("open__settings")
    startActivity(Intent(requireContext(), SettingsActivity::class.java))
  }

  private fun googlePlay() {
    try {
      // The market scheme opens the store app; when none can handle it the
      // ActivityNotFoundException branch shows a toast, and the rate_us event is logged only on
      // success.
      val uri = Uri.parse("market://details?id=" + requireContext().packageName)
      val goToMarket = Intent(Intent.ACTION_VIEW, uri)
      startActivity(goToMarket)
      firebaseAnalytics.logEvent("rate_us")
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(context, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT).show()
    }
  }

  private fun initOrientationLayout(cameraSize: Int) {
    // The preview is sized along the long side of the screen: its height in portrait, its width in
    // landscape.
    if (orientationPortrait()) {
      requireView().findViewById<CameraView>(R.id.camera_view).layoutParams.height = cameraSize
    } else {
      requireView().findViewById<CameraView>(R.id.camera_view).layoutParams.width = cameraSize
    }
    // The space left for the shutter is the base layout minus the preview and the panel along that
    // axis.
    val otherSpace = if (orientationPortrait()) {
      requireView().findViewById<ConstraintLayout>(R.id.baseLayout).height - requireView().findViewById<CameraView>(R.id.camera_view).layoutParams.height -
          requireView().findViewById<View>(R.id.verticalPanel).height
    } else {
      requireView().findViewById<ConstraintLayout>(R.id.baseLayout).width - requireView().findViewById<CameraView>(R.id.camera_view).layoutParams.width -
          requireView().findViewById<View>(R.id.verticalPanel).width
    }
    // The button takes 0.7/1.5 of the leftover space, e.g. base 1600, preview 900 and panel 100
    // leave 600, giving a 280 px square button.
    val pictureButtonSize: Int = (0.7 / 1.5 * otherSpace).toInt()
    requireView().findViewById<FrameLayout>(R.id.picture).layoutParams.width = pictureButtonSize
    requireView().findViewById<FrameLayout>(R.id.picture).layoutParams.height = pictureButtonSize
  }

  private fun orientationPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
  }

  /**
   * Picks one of four icons from the device orientation combined with the chosen document
   * orientation.
   */
  private fun orientationIcon(portrait: Boolean): Drawable? =
      when {
        orientationPortrait() && portrait -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_01)
        orientationPortrait() && !portrait -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_04)
        !orientationPortrait() && portrait -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_02)
        !orientationPortrait() && !portrait -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_03)
        else -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_01)
      }

  internal fun shareFile(outputFile: OutputFile) {
    // The capture coroutine can finish after the fragment is detached, and requireActivity would
    // throw then, so sharing is skipped.
    if (isAdded) {
      SharingUtils.shareFile(outputFile, requireActivity())
    }
  }

  private fun fetchCameraSize(callBack: (Int) -> Unit) {
    // whenAvailable calls back once the camera reports its parameters; a null result leaves the
    // layout unchanged.
    fotoapparat?.currentParameters?.whenAvailable {
      if (it != null) {
        // The preview aspect ratio is multiplied by the preview's short side: with an aspect ratio
        // of 1.5 and a portrait view 1000 px wide this gives 1500 px, which is saved and then
        // applied.
        val cameraSize = (it.previewResolution.aspectRatio * when (orientationPortrait()) {
          true -> requireView().findViewById<CameraView>(R.id.camera_view).width
          false -> requireView().findViewById<CameraView>(R.id.camera_view).height
        }).toInt()
        SettingsController.with(requireContext()).saveCameraSize(cameraSize)
        callBack(cameraSize)
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Creates and starts the camera on each start, but only when permission is already held.
    initCameraAndStart()
  }

  override fun onStop() {
    super.onStop()
    // The camera is released and dropped so the next onStart builds a new one; a delayed rating
    // notification is scheduled on leaving.
    fotoapparat?.stop()
    fotoapparat = null
    rateNotificationManager.showNotificationDelayed()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saved here and read back by restoreState in onCreateView.
    outState.putBoolean(KEY_DOCUMENT_ORIENTATION, documentOrientationPortrait)
  }

  companion object {
    private const val KEY_DOCUMENT_ORIENTATION = "state_document_orientation"
    private const val KEY_PHOTO_TAKEN = "pref_photo_taken"
    private const val PREFS_RATING = "prefs_rating"

    fun newInstance(): NewCameraFragment {
      return NewCameraFragment()
    }
  }
}
