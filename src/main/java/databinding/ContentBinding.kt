package databinding

import android.widget.TextView
import bindings.SingleViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The views of the settings screen's scrolling content, outside the premium card's own views.
 */
class ContentBinding(
    val premiumStatusText: TextView,
    val settingsItem: TextView,
    val actionButton: MaterialButton,
    val premiumCard: SingleViewBinding,
    val secondaryItem: TextView,
    val upgradeItem: TextView,
    val helperOptionItem: TextView,
    val optimizeImageSwitch: SwitchMaterial,
    val infoItem: TextView
)
