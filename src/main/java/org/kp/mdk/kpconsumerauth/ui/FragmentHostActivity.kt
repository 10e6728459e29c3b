/*
 * Hosts the library's fragment layout and hands itself to the SessionController once the layout is
 * set, so the controller receives a ready activity.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.di.DaggerWrapper

class FragmentHostActivity : AppCompatActivity() {

  lateinit var sessionController: SessionController

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.kpca_activity_fragment_host)
    // Orientation follows the activity beneath this one in the stack.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND
    sessionController = DaggerWrapper.getComponent(this).sessionController
    sessionController.activityReady(this)
  }

  override fun onPause() {
    super.onPause()
    // remove transition animations
    overridePendingTransition(0, 0)
  }

}
