package org.kp.consumer.remotepatientmonitoring.util

import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication

object GlideUtil {
    /**
     * this is the placeholder image of the image vector shown when loading the image from Glide
     */
    fun getProgressPlaceholder(): CircularProgressDrawable {
        // Built from the application context, so it holds no activity reference.
        return CircularProgressDrawable(RPMApplication.appContext).apply {
            strokeWidth = 5f
            centerRadius = 30f
            // Started immediately so the spinner animates as soon as it is shown as a placeholder.
            start()
        }
    }
}
