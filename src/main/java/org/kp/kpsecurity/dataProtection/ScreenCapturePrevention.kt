package org.kp.kpsecurity.dataProtection

import android.view.Window
import android.view.WindowManager

/**
 * Special method to protect image on screen from OS level screenshots
 * Special images such as payment card etc, which needs to be protected from Screenshot
 * Note : To use this call, user just need to call : ScreenCapturePrevention.preventScreenCapturing(window)
 * and pass the windows object in the method :
 */
class ScreenCapturePrevention {
    companion object {

        @JvmStatic
        fun preventScreenCapturing(window: Window) {
            // Passing FLAG_SECURE as both value and mask sets only that flag and leaves the other
            // window flags as they are.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
