/*
 * Holds mutable display flags for a web view screen, all false by default, plus an optional dial
 * destination.
 */
package org.kp.mdk.kpconsumerauth.model.state

data class WebViewState(
    var showWebView: Boolean = false,
    var showProgressIndicator: Boolean = false,
    var showNetworkError: Boolean = false,
    var showSuccess: Boolean = false,
    var showForgotUserID: Boolean = false,
    var finish: Boolean = false,
    var dialDestination: String? = null
)
