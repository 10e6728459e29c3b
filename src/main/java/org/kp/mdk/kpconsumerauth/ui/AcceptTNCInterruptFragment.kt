/*
 * Shows the bundled terms and conditions in a web view with an agree button, and reports
 * acceptance through the interrupt callback inherited from InterruptFragment. onCreateView only
 * inflates the layout; the toolbar, button and web view are wired in onActivityCreated, because
 * they are looked up from that inflated view. Tapping agree disables the button and sends
 * processInterrupt, on the main thread, a map naming the terms-and-conditions interrupt plus the
 * accepted version.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptJsonMap
import org.kp.mdk.kpconsumerauth.util.LoadRawHTMLResource

internal class AcceptTNCInterruptFragment : InterruptFragment() {
    lateinit var mAgreeButton: Button
    lateinit var contentView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_fragment_accept_tnc, container, false)
    }

    private fun setupToolbar() {
        // view!! assumes the layout is already inflated, which holds because this runs only from
        // onActivityCreated.
        val toolbar: Toolbar = view!!.findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.conditions_title)
        view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon?.let {
            it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // The back arrow closes the hosting activity instead of popping the fragment, and no
            // interrupt data is sent.
            activity?.finish()
        }
    }

    private fun onAcceptTNCButtonClicked() {
        // Disabled first so repeated taps cannot send the acceptance more than once; nothing here
        // turns it back on.
        mAgreeButton.isEnabled = false
        val interruptData = hashMapOf<String, String>()
        interruptData[InterruptJsonMap.FNAME] = InterruptJsonMap.TERMS_AND_COND
        // The FNAME entry names the interrupt and the TERMS_AND_COND entry carries the accepted
        // version, e.g. 1.75.
        interruptData[InterruptJsonMap.TERMS_AND_COND] = TERMS_AND_CONDITIONS_VERSION
        CoroutineScope(Dispatchers.Main).launch {
            interruptDoneCallback?.processInterrupt(authInterrupt, interruptData)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun loadHtml(): String? {
        val htmlFormattedString: String = LoadRawHTMLResource.loadStaticContentFromFileID(
            activity!!.applicationContext,
            R.raw.terms_and_conditions
        )
        val data: ByteArray = htmlFormattedString.toByteArray()
        // Encoded to match the base64 encoding that onActivityCreated passes to WebView.loadData.
        return Base64.encodeToString(data, Base64.NO_PADDING)
    }

    companion object {
        const val TERMS_AND_CONDITIONS_VERSION = "1.75"
        fun newInstance(authInterrupt: AuthInterrupt): AcceptTNCInterruptFragment {
            val fragment = AcceptTNCInterruptFragment()
            fragment.setAuthInterruptArg(authInterrupt)
            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        mAgreeButton = view!!.findViewById(R.id.accept_tnc_accept_button)
        mAgreeButton.setOnClickListener { onAcceptTNCButtonClicked() }
        contentView = view!!.findViewById<View>(R.id.accept_tnc_content_web_view) as WebView
        contentView.loadData(loadHtml(), "text/html", "base64")
    }
}
