/*
 * Drives SettingsActivity under Robolectric and checks what each row shows, stores and starts,
 * with and without the feature pack. Preferences are written and purchases added before open()
 * builds the activity, because the screen reads them during setup; later changes need a pause and
 * resume to show. Views are found by resource name, every click is followed by draining the main
 * looper, and analytics events are read back in order. The auto-save tests walk the storage
 * permission and folder picker flow. Two tests write a real PDF to check the footers and the
 * open-last-document row.
 */
package com.veltedor.cameraui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.android.billingclient.api.BillingClient
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import premium.PremiumManager
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * A getter, so the preferences are fetched again from SettingsController on each use.
     */
    private val prefs get() = SettingsController.with(app).prefs
    /**
     * Set by open(); reading activity before that throws, because the property is lateinit.
     */
    private lateinit var controller: ActivityController<SettingsActivity>
    private val activity get() = controller.get()
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * A document-tree URI used as the chosen save folder.
     */
    private val tree = Uri.parse("content://com.example.docs/tree/primary%3APDFs")

    @Before
    fun setUp() {
        FirebaseAnalytics.clearEvents()
        // Runs whatever the application queued on the main looper at start-up before the test
        // begins.
        idle()
    }

    @After
    fun tearDown() {
        // Removes the test purchases and resets the helper flag on the PremiumManager singleton,
        // so the next test starts without the pack or the helper row.
        BillingClient.clearTestPurchases()
        PremiumManager.getInstance().isHelperOptionAvailable = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun buyPack() {
        BillingClient.addTestPurchase("photo_to_pdf_ext_features_pack_1")
        // update() makes the billing controller read the purchases again; idle() lets its result
        // reach the main thread.
        app.billingController().update()
        idle()
    }

    private fun open(store: Map<String, Any> = emptyMap()) {
        prefs.edit().apply {
            // Booleans are stored as booleans and anything else as its toString(), so a Uri is
            // saved in its string form.
            store.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
        }.apply()
        // setup() takes the activity through create, start and resume before any view is read.
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        idle()
    }

    private fun <T : View> view(name: String): T =
        activity.findViewById(app.resources.getIdentifier(name, "id", app.packageName))

    private fun switch(name: String) = view<SwitchMaterial>("settings_switch_$name")
    private fun click(name: String) { view<View>(name).performClick(); idle() }
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private fun shown(name: String) = view<View>(name).visibility == View.VISIBLE
    /**
     * Builds the filter the icon should carry for a colour resource; assertEquals compares it with
     * the icon's own filter.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_ATOP)
    private fun events() = FirebaseAnalytics.eventNames()

    private fun makePdf(): String {
        val pic = File(app.cacheDir, "pic.png")
        // Draws a 40×30 black PNG with the JVM's ImageIO. The method turns it into a PDF under a
        // fresh dated name in the external files directory and returns the text of page 1, where
        // the footers are printed.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", pic)
        val processor = DocumentProcessor.instance(app)
        val name = processor.makeFileName()
        processor.create(pic, OutputFile(null, name, processor.mimeType()), true)
        return PdfTextExtractor.getTextFromPage(PdfReader(File(app.getExternalFilesDir(null), name).path), 1)
    }

    @Test
    fun withoutPackScreenShowsUpgradeAndFixedSwitches() {
        // Stores values opposite to the fixed state: footer off, custom footer on and name editing
        // on.
        open(mapOf("key_enable_footer" to false, "key_enable_custom_footer" to true, "key_edit_file_name_before" to true))
        assertEquals(app.getString(R.string.title_upgrade_premium), view<TextView>("settings_premium_status").text.toString())
        assertTrue(shown("settings_upgrade"))
        assertEquals(tint(R.color.settings_inactive), view<android.widget.ImageView>("settings_premium_icon").colorFilter)
        assertEquals(app.getString(R.string.app_name), view<TextView>("settings_folder_name").text.toString())
        // Without the pack, the folder row, the folder button and the footer-text row stay hidden,
        // even though the custom footer is stored as on.
        assertFalse(shown("settings_folder_layout") || shown("settings_choose_folder") || shown("settings_edit_footer_text"))
        for (name in listOf("auto_save", "footer", "custom_footer", "edit_file_name")) {
            // A tap starts the purchase, which the stand-in turns down: the fixed state stays.
            click("settings_switch_$name")
            // After each tap only the footer switch is checked; the assertion message names the
            // switch that failed.
            assertEquals(name, name == "footer", switch(name).isChecked)
        }
        // Tapping auto-save without the pack asks for no permission.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(prefs.getBoolean("key_enable_footer", true))
        // The taps changed neither stored value.
        assertFalse(prefs.getBoolean("key_auto_save", false))
        // The optimise switch works for every user.
        click("settings_switch_optimize_image")
        assertTrue(SettingsController.with(app).optimizeImageBeforeSaving())
    }

    @Test
    fun tapOnUpgradeStartsThePurchase() {
        open()
        // The purchase is added before the tap, so the purchase flow the tap starts finds it.
        BillingClient.addTestPurchase("photo_to_pdf_ext_features_pack_1")
        click("settings_upgrade")
        assertTrue(app.billingController().featurePack1IsPurchased())
        // The status row is read again on resume, so the activity is paused and resumed to show
        // the active state.
        controller.pause().resume()
        idle()
        assertEquals(app.getString(R.string.title_premium_active), view<TextView>("settings_premium_status").text.toString())
        assertFalse(shown("settings_upgrade"))
    }

    @Test
    fun withPackSwitchesStoreTheirKeys() {
        buyPack()
        // Auto-save on with a saved folder makes both folder rows visible as soon as the screen
        // opens.
        open(mapOf("key_auto_save" to true, "key_save_to_path" to tree))
        assertEquals(tint(R.color.settings_premium_active), view<android.widget.ImageView>("settings_premium_icon").colorFilter)
        assertTrue(switch("auto_save").isChecked && shown("settings_folder_layout") && shown("settings_choose_folder"))
        // Each tap flips its stored value from the default: the footer goes from on to off, and
        // the custom footer and name editing go from off to on.
        click("settings_switch_footer")
        click("settings_switch_custom_footer")
        click("settings_switch_edit_file_name")
        assertFalse(prefs.getBoolean("key_enable_footer", true))
        assertTrue(prefs.getBoolean("key_enable_custom_footer", false))
        assertTrue(prefs.getBoolean("key_edit_file_name_before", false))
        // The footer-text row appears once the custom footer is on.
        assertTrue(shown("settings_edit_footer_text"))
        // Auto-save off clears it and hides the folder row.
        click("settings_switch_auto_save")
        assertFalse(SettingsController.with(app).autoSave())
        assertFalse(shown("settings_folder_layout") || shown("settings_choose_folder"))
        // Each tap logs a click event followed by the new state, in the order of the taps.
        assertEquals(
            listOf("click__opt__add_photo2pdf_footer", "opt__add_photo2pdf_footer__off", "click__opt__add_custom_header",
                "opt__add_custom_header__on", "click__opt__edit_names", "opt__edit_names__on", "click__opt__save_files",
                "opt__save_files__off"),
            events()
        )
    }

    @Test
    fun autoSaveOnAsksPermissionThenPicksFolder() {
        buyPack()
        open()
        // With the pack, turning auto-save on first asks for write access to storage.
        click("settings_switch_auto_save")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(write), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(write)
        // Granting the permission and then reporting the result moves the flow on to the folder
        // picker.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(write), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // The picker's result carries the tree URI with read and write grants.
        val result = Intent().setData(tree)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result)
        idle()
        assertEquals(tree.toString(), SettingsController.with(app).getSaveToPath())
        assertTrue(SettingsController.with(app).autoSave())
        // Accepting the folder also keeps a persisted permission for it.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree })
        assertTrue(events().contains("settings__set_folder"))
        assertTrue(switch("auto_save").isChecked && shown("settings_folder_label") && shown("settings_folder_layout"))
        // With the permission held, the choose-folder button opens the picker at once.
        click("settings_choose_folder")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertTrue(events().contains("settings__click_set_folder"))
    }

    @Test
    fun refusedPermissionShowsItsDialogsAndLeavesAutoSaveOff() {
        buyPack()
        open()
        // With the rationale flag set, the activity explains itself before asking.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(write, true)
        click("settings_switch_auto_save")
        // The rationale comes first; its button asks the system.
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.settings_permission_rationale), messageOf(rationale))
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        var request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(write), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // A denial leaves both the switch and the setting off.
        assertFalse(switch("auto_save").isChecked)
        assertFalse(SettingsController.with(app).autoSave())
        // Denied for good: the dialog offers the app's settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(write, false)
        click("settings_switch_auto_save")
        request = shadowOf(activity).lastRequestedPermission
        // With the rationale flag cleared, a second denial brings up the dialog that points to the
        // app's settings.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(write), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val denied = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.settings_permission_denied_message), messageOf(denied))
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens for this package, addressed by a package: URI.
        assertEquals("package:${app.packageName}", settings.data.toString())
    }

    private fun messageOf(dialog: AlertDialog) =
        dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun customFooterDialogSavesTextAndPdfShowsFooters() {
        buyPack()
        // The custom footer is on with existing text, so the edit row is shown and the dialog
        // opens already filled.
        open(mapOf("key_enable_custom_footer" to true, "key_custom_footer_text" to "Old text"))
        click("settings_edit_footer_text")
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Old text", dialog.getInputField().text.toString())
        dialog.getInputField().setText("Signed by Ann")
        // The positive button saves the input and updates the label.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals("Signed by Ann", SettingsController.with(app).getCustomFooterText())
        assertEquals("Signed by Ann", view<TextView>("settings_footer_text").text.toString())
        val footer = app.getString(R.string.pdf_footer)
        // The PDF carries both the custom text and the built-in footer, which comes from the
        // pdf_footer string.
        var text = makePdf()
        assertTrue(text, text.contains("Signed by Ann") && text.contains(footer))
        // Turns both footers off: the built-in one from its default on, and the custom one from
        // its stored on.
        click("settings_switch_footer")
        click("settings_switch_custom_footer")
        text = makePdf()
        assertFalse(text, text.contains("Signed by Ann") || text.contains(footer))
    }

    @Test
    fun openLastDocumentOnlyWhenFound() {
        // The stored name points to a file that does not exist, so the row opens disabled.
        open(mapOf("key_saved_file_name" to "PDF_gone.pdf"))
        assertFalse(view<View>("settings_open_last_document").isEnabled)
        // makePdf writes a real file and records its name as the last saved one; the row is
        // checked again on resume.
        makePdf()
        controller.pause().resume()
        idle()
        assertTrue(view<View>("settings_open_last_document").isEnabled)
        click("settings_open_last_document")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The file is offered to viewers as a PDF through the app's file provider rather than as a
        // plain path.
        assertEquals("application/pdf", open.type)
        assertEquals("com.veltedor.cameraui.file.provider", open.data!!.authority)
        assertTrue(events().contains("settings__open_last_document"))
    }

    @Test
    fun remainingRowsDoTheirJobs() {
        // Set before open(), so the helper row is built visible.
        PremiumManager.getInstance().isHelperOptionAvailable = true
        open()
        assertTrue(shown("settings_helper_option"))
        click("settings_rate")
        // The rate row shows a dialog fragment under this tag.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("premium_helper_rate_dialog") != null)
        click("settings_about")
        // The about row logs exactly one event.
        assertEquals(listOf("about"), events())
        click("settings_app_settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        click("settings_back")
        assertTrue(activity.isFinishing)
    }
}
