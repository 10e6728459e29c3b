/*
 * Owns the registration page's state and the WebViewClient that intercepts its navigation. One
 * WebViewState object is changed in place and republished through mutableState by loadWebView, by
 * the tel: and exit-path checks, and by onPageFinished. The fragment reads it back as LiveData.
 * loadWebView must run before getWebViewUrl, because it is what sets environmentURL.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.net.MalformedURLException
import java.net.URL
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.state.WebViewState
import org.kp.mdk.kpconsumerauth.util.StringUtils

/**
 * SelfRegisterViewModel handles webViewUrl and webViewClient.
 */
internal class SelfRegisterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned only on the network-available branch of loadWebView.
     */
    private lateinit var environmentURL: String
    /**
     * The same instance is reused for every emission, so flags set earlier, such as
     * dialDestination, carry over into later updates.
     */
    private var webViewState = WebViewState()
    private val mutableState = MutableLiveData<WebViewState>()

    fun getState(): LiveData<WebViewState>
    {
        return mutableState
    }

    fun getWebViewClient(): ConsumerAuthWebViewClient
    {
        // A new client on each call, but as an inner class it changes this view model's shared
        // state.
        return ConsumerAuthWebViewClient()

    }

    /**
     * getWebViewUrl returns the url for the webview.
     */
    fun getWebViewUrl(): String? {
        val url = StringBuilder()

        return url.append(environmentURL)
                .append("/register.mobile.html").toString()
    }

    private fun backToNative() {
        webViewState.finish = true
        update()
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivity = getApplication<Application>().getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, and that counts as
        // unavailable.
        val info = connectivity.activeNetworkInfo
        return info != null && info.isConnected
    }

    fun loadWebView(env: EnvironmentConfig)
    {
        if ( !isNetworkAvailable())
        {
            webViewState.showNetworkError = true
            webViewState.showProgressIndicator = false
            webViewState.showWebView = false
            // environmentURL stays unset on this branch; the fragment does not call getWebViewUrl
            // because showWebView is false.
            mutableState.value = webViewState
        }
        else {
            webViewState.showNetworkError = false
            webViewState.showProgressIndicator = true
            webViewState.showWebView = true
            environmentURL = env.webURL
            mutableState.value = webViewState
        }
    }

    fun update()
    {
        // Setting value must happen on the main thread; the WebViewClient callbacks that call this
        // run there.
        mutableState.value = webViewState
    }

    private fun overrideUrl(urlString: String): Boolean {
        // Schemes that URL does not recognise (tel: is handled before this call) are not
        // overridden.
        val url = try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            return false
        }
        val path = url.path.toLowerCase()

        if (path.contains("/exittomobilenative")) {
            backToNative()
            return true
        }
        return false
    }

    internal inner class ConsumerAuthWebViewClient : WebViewClient() {
        /**
         * Override to support skipping to new URLs.
         * @param view WebView
         * @param url String
         * @return Boolean
         * @throws MalformedURLException
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if ( !StringUtils.isKpBlank(url))
            {
                if (url.startsWith("tel:"))
                {
                    webViewState.dialDestination = url
                    update()
                    // Returning true stops the WebView from trying to load the tel: URI itself.
                    return true
                }
                return overrideUrl(url)
            }
            // Blank URLs are not intercepted and load normally.
            return false
        }

        /**
         * Override to support skipping to new URLs.
         * @param view WebView
         * @param request WebResourceRequest
         * @return Boolean
         * @throws MalformedURLException
         */
        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            // Unlike the String overload, this has no blank check; the Uri is turned into text and
            // then handled the same way.
            if (request != null && request.url != null) {
                val urlString = request.url.toString()
                if (urlString.startsWith("tel:"))
                {
                    webViewState.dialDestination = urlString
                    update()
                    return true
                }
                return overrideUrl(urlString)
            }
            return false
        }

        override fun onPageFinished(view: WebView?, url: String) {
            super.onPageFinished(view, url)
            webViewState.showProgressIndicator = false
            // Clearing showWebView stops later state updates from reloading the page in the
            // fragment.
            webViewState.showWebView = false
            update()
        }
    }

}
