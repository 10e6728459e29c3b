/*
 * Shows a forgot-password web page in a WebView and turns the page's navigation into flags on one
 * shared WebViewState, which observers read through state. loadWebView must run first: it checks
 * connectivity, sets the loading flags and stores the base URL that webViewUrl builds on. The
 * nested client then catches each URL load, records tel: links as a dial destination and sends any
 * path containing /exittomobilenative to backToNative, which picks the forgot-user-ID, success or
 * finish flag. Every change mutates the same object and republishes it through update().
 */
package org.kp.mdk.kpconsumerauth.ui

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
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

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {

  private val mutableState = MutableLiveData<WebViewState>()
  private var webViewState = WebViewState()
  val state: LiveData<WebViewState>
    get() = mutableState

  private lateinit var environmentURL: String

  /**
   * Each read builds a new client instance.
   */
  val webViewClient: ConsumerAuthWebViewClient
    get() = ConsumerAuthWebViewClient()

  /**
   * environmentURL is lateinit, so reading this before loadWebView has stored a non-empty webURL
   * throws UninitializedPropertyAccessException.
   */
  val webViewUrl: String
    get() = "$environmentURL/forgot-password.mobile.html"

  inner class ConsumerAuthWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String) {
      super.onPageFinished(view, url)

      // Clears both the progress and web view flags whenever any page finishes loading.
      webViewState.showProgressIndicator = false
      webViewState.showWebView = false
      update()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      if (StringUtils.isKpBlank(url)) {
        return false
      }
      // A tel: link is recorded for the observer but still passes through overrideUrl, whose
      // result is always false.
      if (url.startsWith("tel:")) {
        webViewState.dialDestination = url
        update()
      }
      return overrideUrl(url)
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(
      view: WebView,
      request: WebResourceRequest?
    ): Boolean {
      var url = ""
      // With no request or URL there is nothing to inspect, and the WebView keeps the load.
      if (request != null &&
        request.url != null) {
        url = request.url.toString()
        if (url.startsWith("tel:")) {
          webViewState.dialDestination = url
          update()
        }
        return overrideUrl(url)
      }
      return false
    }
  }

  /**
   * Returns false on every path, so the WebView always loads the URL itself; routing is only a
   * side effect on the state.
   */
  private fun overrideUrl(urlString: String): Boolean {
    val paramsUrl = StringUtils.processUrlParameters(urlString)
    val url = try {
      // An unparseable string, such as a tel: link with no handler, is left to the WebView.
      URL(urlString)
    } catch (e: MalformedURLException) {
      return false
    }
    // The path is lowercased for this check, while backToNative matches the raw string ignoring case.
    val path: String = url.path.toLowerCase()
    if (path.contains("/exittomobilenative")) {
      backToNative(urlString, paramsUrl)
    }
    return false
  }

  private fun backToNative(url: String, params: HashMap<String, String>?) {
    when {
      url.contains("/exittomobilenative/forgotuserid", true) -> {
        webViewState.showForgotUserID = true
        update()
      }

      // A signon exit changes state only when fpsuccess equals true ignoring case; a missing or
      // other value leaves the state untouched and publishes nothing.
      url.contains("/exittomobilenative/signon", true) -> {
        if (params != null && params.containsKey("fpsuccess")) {
          val fpSuccess = params.get("fpsuccess")
          if (fpSuccess!!.equals("true", true)) {
            webViewState.showSuccess = true
            update()
          }
        }
      }

      else -> {
        webViewState.finish = true
        update()
      }
    }
  }

  fun loadWebView(env: EnvironmentConfig) {
    // Without an active connected network the page is not shown and environmentURL is left as it
    // was.
    if (!(isNetworkAvailable())) {
      webViewState.showNetworkError = true
      webViewState.showProgressIndicator = false
      webViewState.showWebView = false
    } else {
      webViewState.showNetworkError = false
      webViewState.showProgressIndicator = true
      webViewState.showWebView = true
      // An empty webURL keeps any earlier base URL.
      if (env.webURL != "") {
        environmentURL = env.webURL
      }
    }
    mutableState.value = webViewState
  }

  private fun isNetworkAvailable(): Boolean {
    val kpCM = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val kpActiveNetwork = kpCM.activeNetworkInfo
    return kpActiveNetwork != null && kpActiveNetwork.isConnected
  }

  fun update() {
    mutableState.value = webViewState
  }
}
