/*
 * Shows a screen with a sign-out link and a Next button. Sign-out calls SessionController.signOut.
 * When signing out completes, the handler pops the back stack and finishes the host activity. Next
 * opens the URL from the cafh_next_url string resource with an ACTION_VIEW intent. Both listeners
 * are attached in onActivityCreated, once the inflated view exists.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.SignOutHandler

class CAFHFragment : Fragment() {

    companion object {

        /**
         * CAFHFragment factory
         */
        fun newInstance() = CAFHFragment()
    }

    private fun setOnClick() {

        view!!.findViewById<TextView>(R.id.cafh_signout).setOnClickListener {
            SessionController.isInitialized
            // The completion handler logs, pops this fragment and closes the host activity. The
            // safe calls skip each step when the fragment no longer has a manager or activity.
            SessionController.signOut(object:SignOutHandler  {
            override fun onCompletion() {
                Log.d("signedout","CAFH")
                fragmentManager?.popBackStack()
                activity?.finish()
            }

            })
        }
        view!!.findViewById<Button>(R.id.cafh_next).setOnClickListener {
            val navIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.cafh_next_url)))
            // The intent starts only when a package manager exists and some activity resolves it.
            // This avoids an ActivityNotFoundException; otherwise the tap does nothing.
            val packageManager = activity?.packageManager
            if (packageManager != null)
                if (navIntent.resolveActivity(packageManager) != null) {
                    startActivity(navIntent)
                }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setOnClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_fragment_cafh, container, false)
    }
}
