/*
 * Shows the terms and conditions in a WebView, with a button that closes the screen. onCreateView
 * inflates the layout. onActivityCreated then shows the progress bar, wires the dismiss button,
 * gets TNCViewModel, loads its base64 HTML and hides the bar again.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import org.kp.mdk.kpconsumerauth.R

/**
 * TNCFragment is a fragment that presents the Terms and Conditions in a WebView, loaded from a
 * base64 encoded HTML resource.
 */
class TNCFragment : Fragment() {
    private lateinit var mViewModel: TNCViewModel
    private lateinit var progressBar: ProgressBar
    private lateinit var mDismissButton: Button
    private lateinit var contentView: WebView

    private fun onDismissButtonClicked() {
        // Disabled first so repeated taps do nothing; the fragment is then popped and the hosting
        // activity finished, leaving the terms screen entirely.
        mDismissButton.isEnabled = false
        activity?.supportFragmentManager?.popBackStackImmediate()
        activity?.finish()
    }

    @VisibleForTesting
    internal fun loadHtml(): String? {
        return mViewModel.encodedHtml
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        progressBar = requireView().findViewById(R.id.tnc_progress_bar)
        // Shown and hidden within this same call, around a load request that returns before the
        // page finishes rendering.
        progressBar.visibility = View.VISIBLE

        mDismissButton = requireView().findViewById(R.id.tnc_dismiss_button)
        mDismissButton.setOnClickListener {
            onDismissButtonClicked()
        }

        contentView = requireView().findViewById(R.id.tnc_content_web_view)

        // Scoped to this fragment, so it outlives configuration changes; it must exist before
        // loadHtml reads from it.
        mViewModel = ViewModelProviders.of(this).get(TNCViewModel::class.java)

        // The data is base64 text, so the encoding argument must say base64 for the WebView to
        // decode it.
        contentView.loadData(loadHtml(), "text/html", "base64")
        progressBar.visibility = View.INVISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_terms_and_conditions_webview_standalone, container, false)
    }

    companion object {
        const val TERMS_AND_CONDITIONS_VERSION = "1.75"
        fun newInstance(): TNCFragment {
            return TNCFragment()
        }
    }
}
