/*
 * Runs the puts on one editor, then saves them all with apply.
 */
package com.veltedor.cameraui.core

import android.content.SharedPreferences

inline fun SharedPreferences.edit(changes: SharedPreferences.Editor.() -> SharedPreferences.Editor) =
        edit().changes().apply()
