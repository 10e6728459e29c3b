/*
 * Hosts the forgot-password web page in a WebView and reacts to WebViewState updates from
 * ForgotPasswordViewModel. newInstance puts the environment and client info into the arguments,
 * and onCreateView reads them back. onActivityCreated then gets the view model, sets up the
 * WebView, observes its state and calls loadWebView. Each state can load the URL, toggle the
 * spinner, show a dialog, hand off to the forgot-user-ID flow, leave the screen or open the
 * dialer. setShowForgotUserID must be called before any state with showForgotUserID arrives.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.state.WebViewState

class ForgotPasswordFragment : Fragment() {
    private lateinit var mEnvironment: EnvironmentConfig
    private lateinit var mClientInfo: ClientInfo
    private lateinit var mViewModel: ForgotPasswordViewModel
    private lateinit var mWebView: WebView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var forgotIDCallback: ShowForgotUserIDListener

    /**
     * A null state is ignored. Otherwise every flag is checked on its own, in this order, so one
     * state can trigger several actions.
     */
    private fun handleState(state: WebViewState?) {
        state?.let {
            if (it.showWebView) {
                mWebView.loadUrl(mViewModel.webViewUrl)
            }
            if (it.showProgressIndicator) {
                mProgressBar.visibility = View.VISIBLE
            } else {
                mProgressBar.visibility = View.GONE
            }
            showNetworkErrorIfApplicable(it)
            showSuccessDialogIfApplicable(it)
            showForgotUserIDIfApplicable(it)
            popBackStackImmediateIfApplicable(it)

            //Open the dialer if required
            if (it.dialDestination != null) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call. dialDestination is parsed as given, so it must already be a URI the dialer
                // accepts.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(it.dialDestination))
                startActivity(intent)
            }
        }
    }

    private fun popBackStackImmediateIfApplicable(it: WebViewState) {
        // popBackStackImmediate removes this fragment synchronously, before handleState continues.
        if (it.finish) {
            activity?.supportFragmentManager?.let {
                it.popBackStackImmediate()
            }
        }
    }

    private fun setUpToolbar() {
        requireView().findViewById<Toolbar>(R.id.webview_toolbar).title =
            getString(R.string.forgot_password_label)
        requireView().findViewById<Toolbar>(R.id.webview_toolbar)
            .setNavigationOnClickListener {
                if (activity != null) {
                    // Unlike the toolbar in the email screen, back here pops only this fragment
                    // from the parent manager.
                    parentFragmentManager.popBackStack()
                }
            }
    }

    private fun setWebViewProperties() {
        val webViewSettings: WebSettings = mWebView.settings
        webViewSettings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes every page load come from the network.
        webViewSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webViewSettings.userAgentString =
            String.format("%s %s/%s", webViewSettings.userAgentString, mClientInfo.appName, mClientInfo.appVersion)
        mWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // The client comes from the view model, so it is the view model's client that sees this
        // WebView's page loads.
        mWebView.webViewClient = mViewModel.webViewClient
        mWebView.webChromeClient = WebChromeClient()
    }

    private fun showDialog(@StringRes title: Int, message: String) {
        // Both the network-error and success dialogs leave the screen when OK is tapped, because
        // the button pops the back stack immediately.
        AlertDialog.Builder(ContextThemeWrapper(context, R.style.ResultDialog))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(context?.getString(android.R.string.ok)) { di, i ->
                activity?.supportFragmentManager?.let {
                    it.popBackStackImmediate()
                }
            }.show()
    }

    // Leaves this screen and asks the listener to show the forgot user ID flow
    private fun showForgotUserIDIfApplicable(it: WebViewState) {
        if (it.showForgotUserID) {
            activity?.supportFragmentManager?.let {
                // popBackStack is asynchronous, so the listener is called before this fragment is
                // actually removed. If setShowForgotUserID was never called, the next line throws
                // UninitializedPropertyAccessException.
                it.popBackStack()
            }
            forgotIDCallback.requestShowForgotUserID()
        }
    }

    private fun showNetworkErrorIfApplicable(it: WebViewState) {
        if (it.showNetworkError) {
            showDialog(
                R.string.error_no_internet_connection,
                getString(R.string.error_please_check_network)
            )
        }
    }

    private fun showSuccessDialogIfApplicable(it: WebViewState) {
        if (it.showSuccess) {
            showDialog(
                R.string.forgot_password_recovered_title,
                this.resources.getString(R.string.forgot_password_recovered_message)
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so the same instance and its state survive a
        // configuration change.
        mViewModel = ViewModelProviders.of(this).get(ForgotPasswordViewModel::class.java)
        mWebView = requireView().findViewById<View>(R.id.kp_web_view) as WebView
        mProgressBar = requireView().findViewById<View>(R.id.kp_progress_loading) as ProgressBar

        setUpToolbar()
        setWebViewProperties()
        mViewModel.state.observe(
            viewLifecycleOwner,
            androidx.lifecycle.Observer<WebViewState> { state ->
                handleState(state)
            })
        // Loading starts only after the observer is attached, so state changes caused by
        // loadWebView reach handleState.
        mViewModel.loadWebView(mEnvironment)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Arguments are read here, before onActivityCreated uses them. A missing key leaves the
        // matching lateinit field unset, so its first use throws. A value of the wrong type throws
        // ClassCastException.
        arguments?.let {
            it.getSerializable("envConfig")?.let {
                mEnvironment = it as EnvironmentConfig
            }
            it.getSerializable("clientInfo")?.let {
                mClientInfo = it as ClientInfo
            }
        }
        return inflater.inflate(R.layout.kpca_forgot_password_fragment, container, false)
    }

    /**
     * The host calls this to set the listener for the forgot-user-ID hand-off. It is a plain
     * field, not an argument, so it is not restored when the fragment is recreated.
     */
    fun setShowForgotUserID(showForgotUserIDListener: ShowForgotUserIDListener) {
        this.forgotIDCallback = showForgotUserIDListener
    }

    interface ShowForgotUserIDListener {
        fun requestShowForgotUserID()
    }

    companion object {
        fun newInstance(
            environment: EnvironmentConfig,
            clientInfo: ClientInfo
        ): ForgotPasswordFragment {
            val fragment = ForgotPasswordFragment()
            val b = Bundle()

            // These keys must match the ones onCreateView reads.
            b.putSerializable("envConfig", environment)
            b.putSerializable("clientInfo", clientInfo)

            fragment.arguments = b
            return fragment
        }
    }
}
