package com.veltedor.cameraui.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.veltedor.cameraui.R
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.invisible
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.visible
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import listener.SharingProgressFragmentListener

import com.veltedor.cameraui.core.OutputFile

import premium.PremiumManager

/**
 * Sharing screen with a preview, a progress indicator and share/save buttons. Views are looked up
 * on each call, so every method requires an attached view.
 */
class SharingProgressFragment : Fragment() {

    /**
     * Lazy so requireContext runs on first use, which must come after the fragment is attached.
     */
    val analytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }

    fun showPdfReady() {
        analytics.logEvent("show__PDF_is_ready")
        requireView().findViewById<TextView>(R.id.sharing_progress_text).setText(getString(R.string.pdf_ready_share_it))

        requireView().findViewById<ProgressBar>(R.id.progressBar).gone()
        requireView().findViewById<ImageView>(R.id.ivPreview).visible()
        requireView().findViewById<LinearLayout>(R.id.buttonsLayout).visible()
        requireView().findViewById<ImageView>(R.id.closeButton).visible()
        (activity as AppCompatActivity?)?.let { activity ->
            val premiumManager = PremiumManager.getInstance()
            // Runs in the activity's scope, not the fragment's, so the premium helper's happy
            // moment, 800 ms later, ends with the activity rather than with this fragment.
            activity.lifecycleScope.launch {
                premiumManager.onHappyMoment(delay = 800L, activity = activity)
            }
        }
    }

    /**
     * A parent fragment wins over the activity. With neither implementing the listener, share and
     * save taps are ignored.
     */
    fun getListener(): SharingProgressFragmentListener? {
        parentFragment?.let { if (it is SharingProgressFragmentListener) return it }
        activity?.let { if (it is SharingProgressFragmentListener) return it }
        return null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }

    /**
     * Safe to call again: setOnClickListener replaces any earlier listener instead of adding one.
     */
    fun bindClickListeners() {
        // Closes the whole host activity, not just this fragment.
        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener { requireActivity().finish() }
        requireView().findViewById<MaterialButton>(R.id.share).setOnClickListener { getListener()?.onShareClicked(it) }
        requireView().findViewById<MaterialButton>(R.id.save).setOnClickListener { getListener()?.onSaveClicked(it) }
    }

    // Renders the preview in the background, then shows it on the main thread; both end with the
    // view
    fun loadPdf(file: OutputFile) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // A detached fragment has no context, so the coroutine ends without touching the
            // preview.
            val bitmap = context?.let { PdfPreviewRenderer.render(it, file.outUri(it, "${it.packageName}.file.provider"), 0) }
                ?: return@launch
            launch(Dispatchers.Main) {
                requireView().findViewById<ImageView>(R.id.ivPreview).setImageBitmap(bitmap)
            }
        }
    }

    fun showPreviewLoading() {
        bindClickListeners()
        requireView().findViewById<TextView>(R.id.sharing_progress_text).setText(getString(R.string.opening_pdf_preview))
        requireView().findViewById<ImageView>(R.id.ivPreview).gone()
        requireView().findViewById<ProgressBar>(R.id.progressBar).show(true)
        // INVISIBLE keeps the buttons' space, so the layout does not shift when they reappear.
        requireView().findViewById<LinearLayout>(R.id.buttonsLayout).invisible()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sharing_progress, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
