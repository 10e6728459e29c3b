/*
 * Reads the terms HTML from a raw resource and base64-encodes it for TNCFragment's WebView.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.util.LoadRawHTMLResource

internal class TNCViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Not cached: each read reloads the resource and encodes it again.
     */
    val encodedHtml: String
        get() {
        val html = LoadRawHTMLResource.loadStaticContentFromFileID(
                getApplication(),
                R.raw.terms_and_conditions
        )
        return Base64.encodeToString(html.toByteArray(),
            Base64.NO_PADDING)
    }
}
