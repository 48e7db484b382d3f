/*
 * Supplies seven string settings, each read from its own key in the premium helper's
 * configuration. The debug flag each reader receives is not consulted. Because every value is cast
 * with `as String`, a null or non-string entry throws instead of falling back.
 */
package app.ads

import admanager.StringSettingsProvider

import com.zipoapps.premiumhelper.PremiumHelper

import config.ConfigKeys

class PremiumStringSettings : StringSettingsProvider() {
    override fun readStringSetting1(isDebugMode: Boolean): String {
        // The cast happens before any emptiness check, so a wrong type fails here.
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_1) as String;
        // The fallback given to ifEmpty is itself empty, so the method returns whatever string was
        // read.
        return string.ifEmpty {
            ""
        }
    }

    override fun readStringSetting2(isDebugMode: Boolean): String {
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_2) as String;
        return string.ifEmpty {
            ""
        }
    }

    override fun readStringSetting3(isDebugMode: Boolean): String {
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_3) as String;
        return string.ifEmpty {
            ""
        }
    }

    override fun readStringSetting4(isDebugMode: Boolean): String {
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_4) as String;
        return string.ifEmpty {
            ""
        }
    }

    override fun readStringSetting5(isDebugMode: Boolean): String {
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_5) as String;
        return string.ifEmpty {
            ""
        }
    }

    override fun readStringSetting6(isDebugMode: Boolean): String {
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_6) as String;
        return string.ifEmpty {
            ""
        }
    }

    override fun readStringSetting7(isDebugMode: Boolean): String {
        val string = PremiumHelper.getInstance().configuration.get(ConfigKeys.STRING_SETTING_7) as String;
        return string.ifEmpty {
            ""
        }
    }
}
