package databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The views of the settings screen's premium card: save folder, footer and file name options.
 */
class PremiumBinding(
    val chooseFolderButton: MaterialButton,
    val editFooterText: TextView,
    val premiumIcon: ImageView,
    val folderLayout: LinearLayout,
    val folderIcon: ImageView,
    val folderLabel: TextView,
    val footerSwitch: SwitchMaterial,
    val customFooterSwitch: SwitchMaterial,
    val editFileNameSwitch: SwitchMaterial,
    val autoSaveSwitch: SwitchMaterial,
    val footerText: TextView,
    val folderNameText: TextView
)
