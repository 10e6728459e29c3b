/*
 * Hosts a self-registration web page in a WebView and turns view-model state into screen actions.
 * onCreateView reads the environment and client info from the arguments that newInstance wrote.
 * onActivityCreated then binds the views, configures the WebView with the view model's client,
 * starts observing, and finally asks the view model to load. handleState applies each emitted
 * WebViewState: it loads the page, shows or hides the spinner, shows a network error dialog,
 * leaves the screen, or opens the dialer.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.DialogInterface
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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.state.WebViewState

/**
 * SelfRegisterFragment uses a webview for the purpose of self registration
 * of users for kpconsumerauth
 */
class SelfRegisterFragment : Fragment() {

    /**
     * Assigned in onActivityCreated, so every member that uses it must run after that callback.
     */
    private lateinit var mViewModel: SelfRegisterViewModel

    private lateinit var mWebView: WebView
    private lateinit var mProgressBar: ProgressBar

    private lateinit var mEnvironment: EnvironmentConfig
    private lateinit var mClientInfo: ClientInfo

    /**
     * Coordinate a response to a new state.
     */
    private fun handleState(state: WebViewState?) {
        // A null state is ignored; otherwise the flags are checked in a fixed order, and a network
        // error or finish returns before the dial check.
        state?.let {
            if (it.showWebView) {
                // The view model sets showWebView only when the network is up, which is also when
                // it sets the URL this call reads; onPageFinished clears the flag, so later
                // updates do not reload.
                mWebView.loadUrl(mViewModel.getWebViewUrl())
            }

            if (it.showProgressIndicator) {
                mProgressBar.visibility = View.VISIBLE
            } else {
                mProgressBar.visibility = View.GONE
            }

            if (it.showNetworkError) {
                showDialog(R.string.error_no_internet_connection, getString(R.string.error_please_check_network))
                // The dialog's OK button pops the back stack, so for this state the finish and
                // dial handling is skipped.
                return
            }

            // The view model sets finish when a navigated path contains /exittomobilenative.
            if (it.finish) {
                activity?.let {
                    // go back
                    if (it.supportFragmentManager.backStackEntryCount > 0) {
                        it.supportFragmentManager.popBackStackImmediate()
                    } else {
                        // finish activity
                        this.activity?.let { it.finish() }
                    }
                }
                // Returns before the dial check so that a stored dialDestination is not acted on
                // while leaving the screen.
                return
            }

            // Holds a tel: URI caught by the WebView client; ACTION_DIAL opens the dialer with the
            // number filled in, without placing the call.
            if (it.dialDestination != null) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(it.dialDestination)))
            }
        }
    }

    /**
     * Consume state as live data changes.
     */
    private fun observeViewModel() {
        mViewModel.getState().observe(viewLifecycleOwner, Observer { state: WebViewState? ->
            handleState(state)
        })
    }

    /**
     * setUpToolbar sets the toolbar title and its navigation action.
     */
    private fun setUpToolbar() {
        (requireView().findViewById<View>(R.id.webview_toolbar) as Toolbar).title = this.getString(R.string.help_register_button)
        (requireView().findViewById<View>(R.id.webview_toolbar) as Toolbar).setNavigationOnClickListener(object: View.OnClickListener {
            // Pops one back-stack entry and then finishes the activity as well, so whenever the
            // fragment is attached this closes the host activity.
            override fun onClick(v: View) {
                activity?.let {
                    it.supportFragmentManager.popBackStackImmediate()
                    this@SelfRegisterFragment.activity?.let { it.finish() }
                }
            }
        })
    }

    /**
     * setWebViewProperties sets the property of webView.
     */
    private fun setWebViewProperties() {
        mWebView.settings.javaScriptEnabled = true

        // enable CSS & HTML5 local storage
        mWebView.settings.domStorageEnabled = true
        // LOAD_NO_CACHE makes each load come from the network rather than the HTTP cache.
        mWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // set user agent
        val userAgent = mWebView.settings.userAgentString
        // Example: base agent "X" with appName "App" and appVersion "1.2" gives "X App/1.2";
        // mClientInfo is unset if the "clientInfo" argument was missing, and reading it then
        // throws.
        val newAgent = String.format("%s %s/%s", userAgent, mClientInfo.appName, mClientInfo.appVersion)
        mWebView.settings.userAgentString = newAgent

        mWebView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

        // The view model's client intercepts links and page-finish events and updates the same
        // state this fragment observes.
        mWebView.webViewClient = mViewModel.getWebViewClient()
        mWebView.webChromeClient = WebChromeClient()
    }

    /**
     * Display a dialog with information.
     */
    private fun showDialog(title: Int, message: String) {
        // Styled with the ResultDialog theme; OK pops the back stack rather than finishing the
        // activity.
        AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style
                .ResultDialog))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context?.getString(android.R.string.ok), object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        activity?.let {
                            it.supportFragmentManager.popBackStackImmediate()
                        }
                    }
                })
                .show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes.
        mViewModel = ViewModelProviders.of(this).get(SelfRegisterViewModel::class.java)
        mWebView = requireView().findViewById<View>(R.id.self_register_web_view) as WebView
        mProgressBar = requireView().findViewById<View>(R.id.self_register_progress_loading) as ProgressBar
        setUpToolbar()
        setWebViewProperties()
        observeViewModel()
        // Throws UninitializedPropertyAccessException if the "envConfig" argument was absent,
        // since mEnvironment is then never assigned.
        mViewModel.loadWebView(mEnvironment)
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keys must match those written by newInstance; a missing or null value leaves the
        // matching lateinit field unset.
        arguments?.let {
            (it.getSerializable("envConfig") as EnvironmentConfig?)?.let {
                mEnvironment = it
            }

            (it.getSerializable("clientInfo") as ClientInfo?)?.let {
                mClientInfo = it
            }
        }
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.kpca_self_register_fragment, container, false)
    }

    companion object {
        /**
         * newInstance creates an instance of SelfRegisterFragment and returns it.
         */
        internal fun newInstance(environment: EnvironmentConfig, clientInfo: ClientInfo): SelfRegisterFragment {
            // Passing the data as arguments lets the system recreate the fragment with the same
            // values.
            val fragment = SelfRegisterFragment()
            val args = Bundle()
            args.putSerializable("envConfig", environment)
            args.putSerializable("clientInfo", clientInfo)
            fragment.arguments = args
            return fragment
        }
    }
}
