/*
 * Shows one linked app as a compact button: an icon and a text label that together either launch
 * the app or open its store page. make() puts the AppLink on the instance, and onCreateView only
 * inflates the layout. onResume runs on every resume: it fills in the round icon and the Open or
 * Download label, then attaches AppLinksClickListener instances, built with 0 for the icon and 1
 * for the text and given this fragment. appLinkClickListener holds the click action and uses the
 * AppLink's appStatus to choose between the launch route and the store route.
 */
package org.kp.mdk.kpapplinks.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.model.AppLink
import org.kp.mdk.kpapplinks.model.AppStatus
import org.kp.mdk.kpapplinks.repository.AvailableApps
import org.kp.mdk.kpapplinks.utilities.IconImageFormatter
import org.kp.mdk.kpapplinks.utilities.InstallationStatusChecker
import unnamed.AppLinksClickListener

class KPAppLinksButton : Fragment() {

    companion object {
        /**
         * Sets application directly on the new instance rather than through fragment arguments, so
         * the value lives only as long as this object.
         */
        fun make(app : AvailableApps): KPAppLinksButton {
            val dialog = KPAppLinksButton()
            dialog.application = app.value
            return dialog
        }
    }

    /**
     * Left uninitialized when the fragment is created any way other than make().
     * appLinkClickListener reads it without checking, unlike onResume.
     */
    lateinit var application: AppLink

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(
                R.layout.app_link_button, container, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Guards against a recreated fragment where make() was never called; the listeners below
        // are only attached when the app is set.
        if (this::application.isInitialized) {
            val buttonView = requireView().findViewById<LinearLayout>(R.id.appLinkButtonView)
            val res = resources
            val image = IconImageFormatter()
            // The icon resource must resolve to a BitmapDrawable or this cast throws. Its bitmap
            // goes with 70f to roundCornerImage, and the result is rewrapped with this fragment's
            // resources.
            val circularImageBitMap = image.roundCornerImage((ContextCompat.getDrawable(buttonView.context, application.appIcon) as BitmapDrawable).bitmap, 70f)
            val circularIcon = BitmapDrawable(res, circularImageBitMap)
            requireView().findViewById<ImageButton>(R.id.applicationButtonIcon).setImageDrawable(circularIcon)

            val statusChecker = InstallationStatusChecker()
            val installStatus = statusChecker.checkAppInstalled(application, context)
            // The label is changed only when the check returns exactly false or true; otherwise
            // the layout's own text stays.
            if (installStatus == false) {
                val text = requireView().findViewById<TextView>(R.id.applicationButtonTextView)
                text.text = getString(R.string.download)
            } else if (installStatus == true) {
                val text = requireView().findViewById<TextView>(R.id.applicationButtonTextView)
                text.text = getString(R.string.open)
            }
        }
        // Both views are re-enabled on every resume, whether or not application is set.
        val iconButton = requireView().findViewById<ImageButton>(R.id.applicationButtonIcon)
        iconButton.isEnabled = true
        val buttonText = requireView().findViewById<TextView>(R.id.applicationButtonTextView)
        buttonText.isEnabled = true
        if (this::application.isInitialized) {
            // New listener objects replace the previous ones on each resume. None are attached
            // when application is missing.
            requireView().findViewById<ImageButton>(R.id.applicationButtonIcon).setOnClickListener(AppLinksClickListener(0, this))
            requireView().findViewById<TextView>(R.id.applicationButtonTextView).setOnClickListener(AppLinksClickListener(1, this))
        }
    }

    internal fun appLinkClickListener() {
        // Any status other than INSTALLED, including an unset one, takes the store route and is
        // rewritten to NOTINSTALLED.
        if (application.appStatus == AppStatus.INSTALLED) {
            application.appStatus = AppStatus.INSTALLED
            // A null launch intent, as for a package with no launch entry, or a null context from
            // a detached fragment makes the click do nothing.
            val launchIntent = context?.packageManager?.getLaunchIntentForPackage(application.id.toString())
            val ctx = context
            if (ctx != null && launchIntent != null) {
                ContextCompat.startActivity(ctx, launchIntent, null)
            }
        } else {
            application.appStatus = AppStatus.NOTINSTALLED
            // The market scheme is tried first, keyed by the app's id. The catch below depends on
            // startActivity throwing ActivityNotFoundException when nothing handles the intent.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${application.id}"))
            try {
                context?.let { ContextCompat.startActivity(it, intent, null) }
            } catch (e: ActivityNotFoundException) {
                // No store app can handle the market link, open the web store instead
                context?.let {
                    ContextCompat.startActivity(it, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${application.id}")), null)
                }
            }
        }
    }

    /**
     * Adds nothing to the base teardown. Views are looked up fresh in each onResume, so there are
     * no references to clear here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
