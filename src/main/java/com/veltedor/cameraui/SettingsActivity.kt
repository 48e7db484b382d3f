/*
 * Builds and runs the app's settings screen, which covers premium status, auto-save to a
 * user-picked folder, file-name editing, the PDF footer and image optimisation. onCreate inflates
 * the layout, looks up every required view (throwing if any is missing), groups them into binding
 * objects, registers the folder-picker launcher and attaches the fixed click listeners. onResume
 * and saveFolderUri both call refreshUi, which reads the stored preferences and the purchase
 * state, sets each switch and visibility, and swaps listeners depending on whether the feature
 * pack is bought. findLatestSavedFile searches the current save folder for the last saved
 * document, and refreshUi uses it to enable or disable one row. onCreate must run before
 * refreshUi, because refreshUi reads the lateinit bindings it fills.
 */
package com.veltedor.cameraui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import bindings.SingleViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import com.zipoapps.permissions.PermissionRequester
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.logEvent
import databinding.ContentBinding
import databinding.PremiumBinding
import app.ui.applyTint
import app.ui.setVisibleOrGone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.settings.handlers.EditNamesToggleListener
import app.settings.handlers.FolderAccessHandler
import ui.FrameClickListener
import ui.OptimizeImageToggleListener
import app.settings.handlers.PhotoToPdfFooterListener
import ui.PremiumStatusClickListener
import ui.SavedFileComparator
import ui.SettingsActionListener
import app.settings.handlers.SettingsButtonListener
import app.settings.handlers.SettingsClickListener
import ui.SettingsItemClickListener
import ui.SettingsOptionListener
import app.settings.handlers.SettingsToggleListener
import premium.PremiumManager
import views.findChildView

class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate for WRITE_EXTERNAL_STORAGE; as a lateinit it throws if read before
     * onCreate has run.
     */
    lateinit var permissionRequester: PermissionRequester

    /**
     * Holds the root-level views built in onCreate; its callback is later read as the ScrollView
     * and its source as the clickable FrameLayout.
     */
    lateinit var binding: FolderAccessHandler
    /**
     * Views inside the scroll content, filled in onCreate and read on every refreshUi call.
     */
    lateinit var contentBinding: ContentBinding
    /**
     * Views inside the card's first child, filled in onCreate; refreshUi sets their checked state,
     * visibility and listeners.
     */
    lateinit var premiumBinding: PremiumBinding

    /**
     * Made at construction with this activity; onCreate casts its source back to SettingsActivity
     * to register the folder picker, then stores the launcher in its target, which onDestroy
     * unregisters.
     */
    val folderAccessHandler = FolderAccessHandler(this)

    /**
     * Lazily created on first access, so applicationContext is only read after the activity has
     * been attached.
     */
    val prefs: SettingsController by lazy { SettingsController.with(applicationContext) }
    /**
     * Supplies the MIME type and extension that findLatestSavedFile matches saved files against.
     */
    private val mimeInfo: DocumentProcessor by lazy { DocumentProcessor.instance(applicationContext) }
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(applicationContext) }

    companion object {
        /**
         * The companion can call the private superOnBackPressed, which lets code outside the class
         * trigger the default back handling.
         */
        @JvmStatic
        fun navigateBack(activity: SettingsActivity) {
            activity.superOnBackPressed()
        }

        /**
         * Returns null when no file name was stored, when no folder can be resolved, or when no
         * entry matches. Otherwise it returns the last match in SavedFileComparator order, with
         * the tree URI only when auto-save is on.
         */
        @JvmStatic
        fun findLatestSavedFile(
            activity: SettingsActivity
        ): OutputFile? {
            val mimeInfo = activity.mimeInfo
            // Null when no folder has been picked, or after saveFolderUri was called with null.
            val saveToFolderPath = activity.prefs.getSaveToPath()
            val autoSave = activity.prefs.prefs.getBoolean("key_auto_save", false)
            // The default is an empty string, so !! cannot throw for a missing key; an empty name
            // ends the search at once.
            val latestSavedFileName = activity.prefs.prefs.getString("key_saved_file_name", "")!!
            if(latestSavedFileName.isEmpty()) return null
            // The picked tree is searched only when auto-save is on and a path exists; in every
            // other case the app's external files directory is used.
            val folderInfo = if (autoSave && saveToFolderPath != null) {
                val uri = saveToFolderPath.toUri()
                DocumentFile.fromTreeUri(activity, uri)
            } else {
                // getExternalFilesDir returns null when shared storage is not available, which
                // leads to the null return below.
                val pathDir = activity.getExternalFilesDir(null)
                if (pathDir != null) {
                    DocumentFile.fromFile(pathDir)
                } else {
                    null
                }
            }
            // fromTreeUri may return null, and a URI that no longer points to a directory must not
            // be listed.
            if (folderInfo == null || !folderInfo.isDirectory) {
                return null
            }
            val fileList = folderInfo
                .listFiles()
                .filter {
                    // A null type or name is excluded, because null == true is false.
                    it.type?.contains(mimeInfo.mimeType()) == true
                }
                .filter {
                    // The name must contain the extension somewhere, not only at its end.
                    it.name?.contains(mimeInfo.extension()) == true
                }
                .filter {
                    // This is a substring match, so a stored name of "scan" keeps both "scan.pdf"
                    // and "scan_2.pdf". The comparator then picks between them.
                    it.name?.contains(latestSavedFileName) == true
                }
                .sortedWith(SavedFileComparator())
            if (fileList.isEmpty())
                return null
            // The list is non-empty here, and the filter above kept only entries whose name is
            // non-null, so the !! cannot fail. The last entry in SavedFileComparator order is
            // taken.
            val fileName = fileList.lastOrNull()?.name!!
            // Even when a folder path exists, it is left out of the result unless auto-save is on,
            // so callers then treat the file as stored in the app directory.
            val actualSaveToFolderPath = if (autoSave) saveToFolderPath else null
            // Splits the name at its last dot into root and extension
            val fileNameSubstrings = fileName.split(Regex("\\.(?=[^\\.]+$)"))
            val actualFileName = fileNameSubstrings.joinToString(".")
            return OutputFile(
                uriString = actualSaveToFolderPath,
                fileName = actualFileName,
                mimeType = mimeInfo.mimeType()
            )
        }

    }

    /**
     * Each required view is looked up explicitly. A missing ID throws a NullPointerException that
     * names the resource, so a layout change fails at launch and not later on first use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        permissionRequester = PermissionRequester(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Inflated with no parent; the result becomes the content view once the bindings are
        // built.
        val view = layoutInflater.inflate(R.layout.activity_settings, null, false)
        val frameLayout = findChildView(R.id.settings_back, view) as FrameLayout?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.settings_back))
        val actionFrame = findChildView(R.id.settings_banner, view) as FrameLayout?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.settings_banner))
        val scrollView = findChildView(R.id.settings_scroll, view) as ScrollView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.settings_scroll))
        // Looked up only to confirm it exists; the result is discarded.
        findChildView(R.id.settings_title, view) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.settings_title))
        findChildView(R.id.settings_toolbar, view) as ConstraintLayout?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.settings_toolbar))
        val rootLayout = view as ConstraintLayout
        binding = FolderAccessHandler(rootLayout, frameLayout, actionFrame, scrollView)
        setContentView(rootLayout)

        // The ScrollView's only child holds every content row, so all lookups below search inside
        // it.
        val contentView = (binding.callback as ScrollView).getChildAt(0)
        val headerText = findChildView(R.id.settings_premium_status, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_premium_status))
        val subtitleText = findChildView(R.id.settings_about, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_about))
        val itemButton = findChildView(R.id.settings_app_settings, contentView) as MaterialButton?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_app_settings))
        // This one is looked up untyped, because the cast to CardView happens on the next line.
        val cardView = findChildView(R.id.settings_premium_card, contentView)
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_premium_card))
        val cardGroup = cardView as CardView
        // The card is wrapped together with the integer 3; only the wrapper is passed on to
        // ContentBinding.
        val cardBinding = SingleViewBinding(cardGroup, 3)
        val rowText = findChildView(R.id.settings_open_last_document, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_open_last_document))
        val upgradeText = findChildView(R.id.settings_upgrade, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_upgrade))
        val optionText = findChildView(R.id.settings_helper_option, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_helper_option))
        val optimizeSwitch = findChildView(R.id.settings_switch_optimize_image, contentView) as SwitchMaterial?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_switch_optimize_image))
        val footerLabel = findChildView(R.id.settings_rate, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_rate))
        findChildView(R.id.settings_optimize_image_hint, contentView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(R.id.settings_optimize_image_hint))
        contentBinding = ContentBinding(headerText, subtitleText, itemButton, cardBinding, rowText,
            upgradeText, optionText, optimizeSwitch, footerLabel)

        // The premium controls all sit inside the card's first child, so they are searched from
        // there and not from the whole content.
        val premiumView = cardGroup.getChildAt(0)
        val chooseFolderButton = findChildView(R.id.settings_choose_folder, premiumView) as MaterialButton?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_choose_folder))
        val editFooterText = findChildView(R.id.settings_edit_footer_text, premiumView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_edit_footer_text))
        val premiumIcon = findChildView(R.id.settings_premium_icon, premiumView) as ImageView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_premium_icon))
        val folderLayout = findChildView(R.id.settings_folder_layout, premiumView) as LinearLayout?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_folder_layout))
        val folderIcon = findChildView(R.id.settings_folder_icon, premiumView) as ImageView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_folder_icon))
        findChildView(R.id.settings_premium_title, premiumView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_premium_title))
        val folderLabel = findChildView(R.id.settings_folder_label, premiumView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_folder_label))
        val footerSwitch = findChildView(R.id.settings_switch_footer, premiumView) as SwitchMaterial?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_switch_footer))
        val customFooterSwitch = findChildView(R.id.settings_switch_custom_footer, premiumView) as SwitchMaterial?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_switch_custom_footer))
        val editFileNameSwitch = findChildView(R.id.settings_switch_edit_file_name, premiumView) as SwitchMaterial?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_switch_edit_file_name))
        val autoSaveSwitch = findChildView(R.id.settings_switch_auto_save, premiumView) as SwitchMaterial?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_switch_auto_save))
        val footerText = findChildView(R.id.settings_footer_text, premiumView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_footer_text))
        val folderNameText = findChildView(R.id.settings_folder_name, premiumView) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + premiumView.resources.getResourceName(R.id.settings_folder_name))
        premiumBinding = PremiumBinding(chooseFolderButton, editFooterText, premiumIcon, folderLayout,
            folderIcon, folderLabel, footerSwitch, customFooterSwitch, editFileNameSwitch,
            autoSaveSwitch, footerText, folderNameText)

        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why this happens in onCreate and not in a click handler.
        folderAccessHandler.target = (folderAccessHandler.source as SettingsActivity)
            .registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK && result.data != null) {
                    val uri = result.data?.data
                    // Taking the persistable permission keeps read and write access to the tree
                    // after the app restarts. requireNotNull throws if the result Intent carries
                    // no Uri.
                    contentResolver.takePersistableUriPermission(
                        requireNotNull(uri),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    // Stores the URI, turns auto-save on and refreshes the screen.
                    saveFolderUri(uri)
                }
            }

        // These listeners receive this activity plus an integer. The same class is reused
        // elsewhere with other integers, for example SettingsClickListener with 0 to 3.
        premiumBinding.chooseFolderButton
            .setOnClickListener(
                SettingsClickListener(
                    this,
                    0
                )
            )
        contentBinding.actionButton
            .setOnClickListener(
                SettingsItemClickListener(
                    this,
                    0
                )
            )
        contentBinding.settingsItem
            .setOnClickListener(
                SettingsActionListener(
                    this,
                    1
                )
            )
        contentBinding.secondaryItem
            .setOnClickListener(
                SettingsItemClickListener(
                    this,
                    1
                )
            )
        contentBinding.infoItem
            .setOnClickListener(
                SettingsButtonListener(
                    this,
                    1
                )
            )
        (binding.source as FrameLayout)
            .setOnClickListener(
                FrameClickListener(
                    this,
                    0
                )
            )
    }

    /**
     * The launcher was stored as an untyped target, so it is cast back before unregister. The safe
     * call skips it if it was never set.
     */
    override fun onDestroy() {
        super.onDestroy()
        (folderAccessHandler.target as ActivityResultLauncher<*>?)?.unregister()
    }

    /**
     * Refreshes on every return to the screen, so changes made elsewhere, such as a purchase, show
     * up without recreating the activity.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    /**
     * A null uri clears the stored path and turns auto-save off. A non-null uri stores its string
     * form and turns auto-save on. The refresh at the end shows the new folder at once.
     */
    fun saveFolderUri(uri: Uri?) {
        analytics.logEvent("settings__set_folder")
        prefs.prefs
            .edit()
            .putString("key_save_to_path", uri?.toString())
            .apply()
        prefs.writeAutoSave(uri != null)
        refreshUi()
    }

    /**
     * Can be called many times, so every listener it sets replaces the previous one, and each
     * switch gets exactly one kind of listener.
     */
    fun refreshUi() {
        val isPremium = App.from(this).billingController().featurePack1IsPurchased()
        if (isPremium) {
            premiumBinding.premiumIcon.setColorFilter(ContextCompat.getColor(this, R.color.settings_premium_active))
        } else {
            premiumBinding.premiumIcon.setColorFilter(ContextCompat.getColor(this, R.color.settings_inactive))
        }
        val saveToFolderPath = prefs.getSaveToPath()
        // Auto-save counts as on only when it is stored as on and a folder path also exists. For
        // example, a stored true with no path gives false here.
        val autoSave = prefs.prefs.getBoolean("key_auto_save", false)
                && saveToFolderPath != null
        if (!autoSave) {
            // Writes the effective value back, so a stored true without a folder path is reset to
            // false.
            prefs.writeAutoSave(false)
        }
        if(saveToFolderPath != null) {
            // Shows the display name of the picked tree. If it cannot be resolved, the text is set
            // to null and appears empty.
            val titleText = DocumentFile.fromTreeUri(this, saveToFolderPath.toUri())?.name
            premiumBinding.folderNameText.text = titleText
        } else {
            premiumBinding.folderNameText.text = getString(R.string.app_name)
        }
        if (isPremium) {
            // The upgrade row and status text are swapped according to isPremium.
            contentBinding.upgradeItem.setVisibleOrGone(false)
            contentBinding.premiumStatusText.text = getString(R.string.title_premium_active)
        } else {
            contentBinding.upgradeItem.setVisibleOrGone(true)
            contentBinding.premiumStatusText.text = getString(R.string.title_upgrade_premium)
            // The upgrade listener is only attached while the row is visible; once it is hidden,
            // the old listener stays but cannot be reached.
            contentBinding.upgradeItem.setOnClickListener(
                SettingsClickListener(
                    this,
                    3
                )
            )
        }
        // Shown only when the premium helper offers its option.
        contentBinding.helperOptionItem.visibility =
            if (PremiumManager.getInstance().isHelperOptionAvailable) View.VISIBLE else View.GONE
        contentBinding.helperOptionItem.setOnClickListener(
            SettingsOptionListener(
                this,
                1
            )
        )
        contentBinding.premiumStatusText
            .setOnClickListener(
                PremiumStatusClickListener(
                    this,
                    0
                )
            )

        // Without the feature pack the switch always shows off, whatever the stored value.
        premiumBinding.autoSaveSwitch.isChecked = if (isPremium) autoSave else false
        // Exactly one kind of listener stays attached. The check-change listener is used when
        // isPremium is true, and the click listener otherwise, so the other one is cleared first.
        if (isPremium) {
            premiumBinding.autoSaveSwitch.setOnClickListener(null)
            premiumBinding.autoSaveSwitch.setOnCheckedChangeListener(
                SettingsToggleListener(
                    this,
                    1
                )
            )
        } else {
            premiumBinding.autoSaveSwitch.setOnCheckedChangeListener(null)
            premiumBinding.autoSaveSwitch.setOnClickListener(
                SettingsClickListener(
                    this,
                    2
                )
            )
        }
        val editFileNameBefore = prefs.prefs
            .getBoolean("key_edit_file_name_before", false)
        // Like auto-save, the edit-before-saving switch shows off without the feature pack,
        // whatever is stored.
        premiumBinding.editFileNameSwitch.isChecked = if (!isPremium) false else editFileNameBefore
        if (isPremium) {
            premiumBinding.editFileNameSwitch.setOnClickListener(null)
            premiumBinding.editFileNameSwitch.setOnCheckedChangeListener(
                EditNamesToggleListener(
                    this
                )
            )

        } else {
            premiumBinding.editFileNameSwitch.setOnCheckedChangeListener(null)
            premiumBinding.editFileNameSwitch.setOnClickListener(
                SettingsButtonListener(
                    this,
                    0
                )
            )
        }
        // Unlike the switches above, this one is not gated by the purchase state; it always shows
        // the stored value and always gets the toggle listener.
        val optimizeImageBeforeSaving =  prefs
            .prefs
            .getBoolean("key_optimize_image_before_saving", false)
        contentBinding.optimizeImageSwitch.isChecked = optimizeImageBeforeSaving
        contentBinding.optimizeImageSwitch.setOnCheckedChangeListener(
            OptimizeImageToggleListener(
                this
            )
        )

        // The three folder views follow the effective auto-save value alone, regardless of
        // isPremium.
        premiumBinding.folderLabel.setVisibleOrGone(autoSave)
        premiumBinding.folderLayout.setVisibleOrGone(autoSave)
        premiumBinding.chooseFolderButton.setVisibleOrGone(autoSave)
        // Dispatchers.Main posts the block to run later on the main thread, so the row's enabled
        // state is updated after refreshUi has returned. The row is disabled when no saved file is
        // found.
        GlobalScope.launch(Dispatchers.Main) {
            val latestSavedFile = findLatestSavedFile(this@SettingsActivity)
            contentBinding.secondaryItem.isEnabled = latestSavedFile != null
        }
        // One colour is shared by the folder icon and the folder name, so both show active only
        // while auto-save is on.
        val color = if (autoSave) R.color.settings_folder_active else R.color.settings_inactive
        val folderIcon = premiumBinding.folderIcon
        // A fresh drawable is tinted on each refresh. The !! assumes the resource exists, which
        // holds for a drawable bundled with the app.
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_folder)!!
        applyTint(drawable, ContextCompat.getColor(this, color))
        folderIcon.setImageDrawable(drawable)
        premiumBinding.folderNameText.setTextColor(ContextCompat.getColor(this, color))
        // The footer setting defaults to on. Without the feature pack it always shows on.
        premiumBinding.footerSwitch.isChecked = if (isPremium) prefs
            .prefs
            .getBoolean("key_enable_footer", true) else true
        if (isPremium) {
            premiumBinding.footerSwitch.setOnClickListener(null)
            premiumBinding.footerSwitch.setOnCheckedChangeListener(
                PhotoToPdfFooterListener(
                    this
                )
            )

        } else {
            premiumBinding.footerSwitch.setOnCheckedChangeListener(null)
            premiumBinding.footerSwitch.setOnClickListener(
                SettingsActionListener(
                    this,
                    0
                )
            )
        }
        // Without the feature pack the custom footer switch always shows off, which also hides the
        // edit-footer text below.
        premiumBinding.customFooterSwitch.isChecked = if (isPremium) prefs
            .prefs
            .getBoolean("key_enable_custom_footer", false) else false
        // Reads the checked state just assigned, so the edit-footer row is visible only while the
        // custom footer is enabled.
        premiumBinding.editFooterText.setVisibleOrGone(premiumBinding.customFooterSwitch.isChecked)
        // The footer text is filled in whatever the purchase state, even when the row holding it
        // is hidden.
        premiumBinding.footerText.text = prefs.getCustomFooterText()
        if (isPremium) {
            premiumBinding.customFooterSwitch.setOnClickListener(null)
            premiumBinding.customFooterSwitch.setOnCheckedChangeListener(
                SettingsToggleListener(
                    this,
                    0
                )
            )
            // The edit-footer listener is attached only for premium users; otherwise the row is
            // hidden by the check state above.
            premiumBinding.editFooterText.setOnClickListener(
                SettingsClickListener(
                    this,
                    1
                )
            )
        } else {
            premiumBinding.customFooterSwitch.setOnCheckedChangeListener(null)
            premiumBinding.customFooterSwitch.setOnClickListener(
                SettingsOptionListener(
                    this,
                    0
                )
            )
        }
    }

    // Runs the superclass back handling directly, bypassing any override.
    @Suppress("DEPRECATION")
    private fun superOnBackPressed() {
        // Calls the deprecated framework back handling; the call is kept despite the deprecation
        // warning, which is suppressed above.
        super.onBackPressed()
    }
}
