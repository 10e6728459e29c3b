/*
 * Exposes the raw privacy statement resource as base64 text for a WebView. The getter reads and
 * encodes the resource again on every access and keeps no cached copy.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Application
import android.util.Base64

import androidx.lifecycle.AndroidViewModel

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.util.LoadRawHTMLResource

class PrivacyPolicyViewModel(application: Application) : AndroidViewModel(application) {
    val encodedHtml: String get() {
    var contentHtml: String =
        LoadRawHTMLResource.loadStaticContentFromFileID(
            getApplication<Application>(), R.raw.privacy_statement)
    return Base64.encodeToString(contentHtml.toByteArray(), Base64.NO_PADDING)

}
}
