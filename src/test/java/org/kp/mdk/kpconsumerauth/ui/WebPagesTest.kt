/*
 * Robolectric tests of the web pages the controller opens, each checked through the shadow of the
 * fragment's WebView. A test initializes SignInTestSupport, calls a show method, awaits the
 * fragment and finds its WebView. URL pages are read from lastLoadedUrl and compared against the
 * local base in web, and inline pages are read from lastLoadData. The forgot-password page is
 * reached by clicking the help screen's forgot-password text. Its WebViewClient is then called
 * directly, to check that a later page stays and that a tel: link starts the dialer.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.awaitFragment
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebPagesTest {
    private val web = "https://127.0.0.1:18081"

    private fun loadedUrl(view: WebView): String {
        // lastLoadedUrl is null until loadUrl is called, so it is read only after drive sees it
        // set.
        drive { shadowOf(view).lastLoadedUrl != null }
        return shadowOf(view).lastLoadedUrl
    }

    @Test
    fun registrationOpensTheSelfRegistrationPage() {
        SignInTestSupport.initialize().showRegistrationWebView()
        val page = awaitFragment(SelfRegisterFragment::class.java)
        assertEquals("$web/register.mobile.html", loadedUrl(page.requireView().findViewById(R.id.self_register_web_view)))
    }

    private fun forgotPasswordPage(): WebView {
        SignInTestSupport.initialize().showSignInHelpView(object : OnUserIDFoundListener {
            // An empty listener, because no test here reaches a found user id.
            override fun onUserFound(userID: String) {}
        })
        awaitFragment(SignInHelpFragment::class.java).requireView()
            .findViewById<TextView>(R.id.faq_forgot_password_textview).performClick()
        return awaitFragment(ForgotPasswordFragment::class.java).requireView().findViewById(R.id.kp_web_view)
    }

    @Test
    fun signInHelpOpensTheForgotPasswordPage() {
        assertEquals("$web/forgot-password.mobile.html", loadedUrl(forgotPasswordPage()))
    }

    @Test
    fun aPageReachedInsideForgotPasswordStaysOnceLoaded() {
        val view = forgotPasswordPage()
        loadedUrl(view)
        view.loadUrl("$web/forgot-password-step2.html")
        // Robolectric's WebView shadow does not call the client by itself. So onPageFinished is
        // called by hand, and the main looper is idled so anything it posted runs before the URL
        // is checked.
        shadowOf(view).webViewClient.onPageFinished(view, "$web/forgot-password-step2.html")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$web/forgot-password-step2.html", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun aPhoneLinkOnTheForgotPasswordPageOpensTheDialer() {
        val view = forgotPasswordPage()
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "tel:18004644000")
        assertEquals(Intent.ACTION_DIAL, shadowOf(SignInTestSupport.app).nextStartedActivity.action)
    }

    private fun shownHtml(view: WebView): String {
        drive { shadowOf(view).lastLoadData != null }
        // loadData must have been given base64 text: HTML passed as it is makes Base64.decode
        // throw IllegalArgumentException.
        return String(Base64.decode(shadowOf(view).lastLoadData.data, Base64.DEFAULT))
    }

    @Test
    fun termsViewerShowsTheTermsHtml() {
        SignInTestSupport.initialize().showTermsAndConditionsWebView(SignInTestSupport.app)
        val view = awaitFragment(TNCFragment::class.java).requireView().findViewById<WebView>(R.id.tnc_content_web_view)
        assertTrue(shownHtml(view).contains("Terms and conditions"))
    }

    @Test
    fun privacyViewerShowsThePrivacyStatement() {
        SignInTestSupport.initialize().showPrivacyPolicyWebView(SignInTestSupport.app)
        val view = awaitFragment(PrivacyPolicyFragment::class.java).requireView().findViewById<WebView>(R.id.privacy_content_web_view)
        assertTrue(shownHtml(view).contains("Privacy statement"))
    }
}
