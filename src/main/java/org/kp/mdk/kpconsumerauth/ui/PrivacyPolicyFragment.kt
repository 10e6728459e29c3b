/*
 * Shows the bundled privacy statement in a WebView with a dismiss button that closes the host
 * activity. onActivityCreated looks up the views, gets a PrivacyPolicyViewModel and loads the
 * statement as base64 HTML. The statement is loaded twice: once from the view model inside
 * displayPrivacyPolicy, and again straight from the raw resource right after. The WebView
 * therefore gets the directly encoded copy last.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.util.LoadRawHTMLResource

class PrivacyPolicyFragment : Fragment() {

    lateinit var mViewModel: PrivacyPolicyViewModel
    lateinit var mDismissButton: Button
    lateinit var progressBar: ProgressBar
    lateinit var contentView: WebView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        progressBar = requireView().findViewById(R.id.privacy_progress_bar)
        mDismissButton = requireView().findViewById(R.id.privacy_dismiss_button)
        mDismissButton.setOnClickListener{ onDismissButtonClicked() }
        contentView = requireView().findViewById(R.id.privacy_content_web_view)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // is kept across configuration changes.
        mViewModel = ViewModelProviders.of(this).get(PrivacyPolicyViewModel::class.java)
        // The bar is hidden again inside displayPrivacyPolicy as soon as loadData is called, not
        // when the page finishes rendering.
        progressBar.visibility = View.VISIBLE
        displayPrivacyPolicy(mViewModel)
        val applicationContext = requireActivity().applicationContext
        val string = LoadRawHTMLResource.loadStaticContentFromFileID(applicationContext, R.raw.privacy_statement)
        val encodedHtml = Base64.encodeToString(string.toByteArray(), Base64.NO_PADDING)
        contentView.loadData(encodedHtml, "text/html", "base64")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_privacy_policy_webview_standalone,container,false)
    }
    private fun displayPrivacyPolicy (viewModel: PrivacyPolicyViewModel)
    {
        val encodedHtml = viewModel.encodedHtml
        contentView.loadData(encodedHtml, "text/html", "base64")
        progressBar.visibility = View.GONE
    }

    private fun onDismissButtonClicked(){
        // The button is disabled first so that a second tap cannot pop the back stack and finish
        // the activity again.
        mDismissButton.isEnabled = false
       this.getActivity()?.supportFragmentManager?.popBackStackImmediate()
       this.getActivity()?.finish()
    }


    companion object {
        fun newInstance() = PrivacyPolicyFragment()
    }
}
