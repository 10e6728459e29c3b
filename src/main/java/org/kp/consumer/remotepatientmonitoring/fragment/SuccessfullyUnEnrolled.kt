/*
 * Shows the confirmation screen after unenrollment, hosted in HelpActivity. Both the okay button
 * and the close icon hand control to the activity's back handling, which leaves the screen.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.HelpActivity

class SuccessfullyUnEnrolled : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_unenrolled_success, container, false)
    }

    /**
     * The toolbar is set up only when the host is a HelpActivity; for any other host the safe cast
     * skips the step.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? HelpActivity)?.setUpToolbar("",false)

        view.findViewById<Button>(R.id.unenroll_okay_button).setOnClickListener(View.OnClickListener {
            (activity as HelpActivity?)?.onBackPressed()
        } )
        view.findViewById<ImageView>(R.id.close).setOnClickListener(View.OnClickListener {
            (activity as HelpActivity?)?.onBackPressed()
        })
    }
}
