/*
 * Helpers for view visibility, using a view's selected state as a checked toggle, nested scrolling
 * and transition names.
 */
package com.veltedor.cameraui.ex

import android.view.View

import androidx.core.view.ViewCompat

fun View.show(show: Boolean) {
  if (show) visible() else gone()
}
/**
 * Unlike show, hiding keeps the view's layout space.
 */
fun View.showOrInvisible(show: Boolean) {
  if (show) visible() else invisible()
}

fun View.visible() = setVisibilityIfChanged(View.VISIBLE)
fun View.invisible() = setVisibilityIfChanged(View.INVISIBLE)
fun View.gone() = setVisibilityIfChanged(View.GONE)

/**
 * Visibility is written only when it differs from the current value.
 */
private fun View.setVisibilityIfChanged(value: Int) {
  if (visibility != value) {
    visibility = value
  }
}

fun View.setOnCheckedChangeListener(l: (v: View, checked: Boolean) -> Unit) {
  // Replaces any existing click listener; each click flips isSelected and reports the new value,
  // so an unselected view reports true on the first click.
  setOnClickListener { v ->
    v.isSelected = !v.isSelected
    l(v, v.isSelected)
  }
}

fun View.enableNestedScroll(enable: Boolean) {
  if (ViewCompat.isNestedScrollingEnabled(this) != enable) {
    ViewCompat.setNestedScrollingEnabled(this, enable)
  }
}

/**
 * The getter throws when no transition name is set.
 */
var View.transitionNameCompat: String
  get() = ViewCompat.getTransitionName(this)!!
  set(value) { ViewCompat.setTransitionName(this, value) }
