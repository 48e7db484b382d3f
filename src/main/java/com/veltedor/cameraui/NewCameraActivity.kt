/*
 * Activity that hosts NewCameraFragment. newIntent builds the start intent with the dialog mode as
 * an extra, and dialogMode reads it back.
 */
package com.veltedor.cameraui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts NewCameraFragment. The rating notification and the home screen's medal start it with a
 * dialog mode (2001, 2002 or 2003) that picks the rating dialog the fragment shows; -1 shows none.
 */
class NewCameraActivity : AppCompatActivity() {

  /**
   * Read from the intent on first access and cached after that, so a later setIntent does not
   * change it. A missing extra gives -1.
   */
  val dialogMode: Int by lazy {
    intent.getIntExtra(EXTRA_DIALOG_MODE, -1)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_new_camera)
    // After recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
          .replace(R.id.container, NewCameraFragment.newInstance())
          .commit()
    }
  }

  companion object {
    private const val EXTRA_DIALOG_MODE = "extra_dialog_mode"

    fun newIntent(context: Context, mode: Int): Intent {
      return Intent(context, NewCameraActivity::class.java).putExtra(EXTRA_DIALOG_MODE, mode)
    }
  }
}
