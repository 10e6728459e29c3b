/*
 * Shows one linked app as a card with its name, description, round icon and an action button, and
 * sends the user either into the installed app or to its store page. make() stores the AppLink on
 * the instance, and onCreateView inflates the card layout. onResume fills the card from that
 * AppLink and attaches AppLinkCardClickListener instances, built with 0 for the button and 1 for
 * the icon and given this fragment. appLinkOnClickListener holds the click action and picks the
 * launch or store route from appStatus. Unlike the button variant, listeners are always attached,
 * and it is the views' enabled state that depends on whether an AppLink is present.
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
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.model.AppLink
import org.kp.mdk.kpapplinks.model.AppStatus
import org.kp.mdk.kpapplinks.repository.AvailableApps
import org.kp.mdk.kpapplinks.utilities.IconImageFormatter
import org.kp.mdk.kpapplinks.utilities.InstallationStatusChecker
import unnamed.AppLinkCardClickListener

class KPAppLinksCard : Fragment() {
    companion object {
        /**
         * The AppLink is set on the instance rather than in fragment arguments, so a card
         * recreated by the system has none.
         */
        fun make(app : AvailableApps): KPAppLinksCard {
            val dialog = KPAppLinksCard()
            dialog.application = app.value
            return dialog;
        }
    }
    /**
     * onResume reads this only after an isInitialized check, but appLinkOnClickListener reads it
     * without one.
     */
    lateinit var application: AppLink

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
                R.layout.app_link_card, container, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Skipped when make() was not used; the button and icon are then left disabled.
        if (this::application.isInitialized) {
            val cardView = requireView().findViewById<CardView>(R.id.appLinkCardView)
            val res = resources
            val image = IconImageFormatter()
            // Throws if the icon resource is not a BitmapDrawable. The bitmap is passed with 70f
            // to roundCornerImage and rewrapped with this fragment's resources.
            val circularImageBitMap = image.roundCornerImage((ContextCompat.getDrawable(cardView.context, application.appIcon) as BitmapDrawable).bitmap, 70f)
            val circularIcon = BitmapDrawable(res, circularImageBitMap)
            val appTitle = requireView().findViewById<TextView>(R.id.cardTitle)
            // Title and description are copied from the AppLink on every resume, so changes to it
            // appear the next time the card resumes.
            appTitle.text = application.appName
            val appDescription = requireView().findViewById<TextView>(R.id.cardDescription)
            appDescription.text = application.appDescription
            requireView().findViewById<ImageButton>(R.id.applicationCardIcon).setImageDrawable(circularIcon)
            val statusChecker = InstallationStatusChecker()
            val installStatus = statusChecker.checkAppInstalled(application, context)
            // Only an exact false or true result relabels the button; any other result leaves the
            // layout's text.
            if (installStatus == false) {
                val text = requireView().findViewById<Button>(R.id.cardButton)
                text.text = getString(R.string.download)
            } else if (installStatus == true) {
                val text = requireView().findViewById<Button>(R.id.cardButton)
                text.text = getString(R.string.open)
            }
        }
        val cardButton = requireView().findViewById<Button>(R.id.cardButton)
        // Enabled state follows whether application is set. A disabled view does not deliver
        // clicks, which keeps the unchecked read in appLinkOnClickListener from running without an
        // AppLink.
        cardButton.isEnabled = this::application.isInitialized
        val cardIcon = requireView().findViewById<ImageButton>(R.id.applicationCardIcon)
        cardIcon.isEnabled = this::application.isInitialized
        // Listeners are attached even when there is no AppLink, and they are replaced by new
        // instances on each resume.
        requireView().findViewById<Button>(R.id.cardButton).setOnClickListener(AppLinkCardClickListener(0, this))
        requireView().findViewById<ImageButton>(R.id.applicationCardIcon).setOnClickListener(AppLinkCardClickListener(1, this))
    }

    internal fun appLinkOnClickListener() {
        // An unset or unknown status is treated as not installed and is stored as NOTINSTALLED
        // before the store is opened.
        if (application.appStatus == AppStatus.INSTALLED) {
            application.appStatus = AppStatus.INSTALLED
            // A null launch intent, as for a package with no launcher entry, or a null context
            // ends the click silently.
            val launchIntent = context?.packageManager?.getLaunchIntentForPackage(application.id.toString())
            val ctx = context
            if (ctx != null && launchIntent != null) {
                ContextCompat.startActivity(ctx, launchIntent, null)
            }
        } else {
            application.appStatus = AppStatus.NOTINSTALLED
            // The market scheme is tried first. The catch relies on startActivity throwing
            // ActivityNotFoundException when no app can handle the intent.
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
     * Only the base teardown runs. Views are looked up again on every resume rather than held in
     * fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
