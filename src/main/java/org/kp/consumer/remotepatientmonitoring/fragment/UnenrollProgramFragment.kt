/*
 * Lets the user pick a reason and unenroll from one program, identified by the arguments Bundle.
 * onViewCreated attaches UnenrollReasonClickListener to the five reason rows and
 * UnenrollButtonListener to the two buttons. The unenroll button calls loadUnenrollProgram only
 * once isUnenrollReady is true, and cancel pops the back stack. loadUnenrollProgram posts
 * unenrollReason with the user and programID and hands the result to UnenrollObserver. On failure,
 * showFailure offers a retry that repeats the same post.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.HelpActivity
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel
import app.rpm.ui.fragment.observers.CancelButtonListener
import app.rpm.data.UnenrollObserver
import unnamed.UnenrollReasonClickListener

/**
 *  This fragment shows to unenroll from the selected program
 */
class UnenrollProgramFragment : Fragment() {
    /**
     * Stays 0 when the fragment has no arguments or the key is missing.
     */
    internal var programID = 0
    /**
     * Sent as the "reason" property of the request body. It is public so the reason listeners can
     * set it.
     */
    var unenrollReason: String = ""
    /**
     * Checked by UnenrollButtonListener case 0, so the request is never sent while this is false.
     */
    internal var isUnenrollReady: Boolean = false
    private val userViewModelLazy = lazy { Injection.createUserViewModel(this) }
    private var programName: String = ""
    private var measurementTypeName: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_unenroll_program, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            programID = it.getInt("KEY_UNENROLL_PROGRAM", 0)
            // getString with a default returns the empty string instead of null when the key is
            // absent.
            programName = it.getString("CURRENT_PROGRAM", "")
            measurementTypeName = it.getString("KEY_CURRENT_MESAUREMENT_TYPE_NAME", "")
        }
        (activity as? HelpActivity)?.setUpToolbar(programName)
        (activity as? HelpActivity)?.setUpMeasurementType(measurementTypeName)
        // 0- index of Please select, 1- index of completed program and so on...
        requireView().findViewById<TextView>(R.id.please_select_text_view)
            .setOnClickListener(UnenrollReasonClickListener(0, this))
        requireView().findViewById<TextView>(R.id.completed_program)
            .setOnClickListener(UnenrollReasonClickListener(1, this))
        requireView().findViewById<TextView>(R.id.technical_challenges)
            .setOnClickListener(UnenrollReasonClickListener(2, this))
        requireView().findViewById<TextView>(R.id.not_useful)
            .setOnClickListener(UnenrollReasonClickListener(3, this))
        requireView().findViewById<TextView>(R.id.other)
            .setOnClickListener(UnenrollReasonClickListener(4, this))
        // Case 0 triggers unenrollment and case 1 cancels, matching the branches in
        // UnenrollButtonListener.
        requireView().findViewById<Button>(R.id.unenroll_button)
            .setOnClickListener(UnenrollButtonListener(0, this))
        requireView().findViewById<Button>(R.id.cancel_button)
            .setOnClickListener(UnenrollButtonListener(1, this))
        requireView().findViewById<TextView>(R.id.option_text_view).apply {
            // Fills the parentheses format with the optional label.
            text = getString(R.string.parentheses, getString(R.string.optional))
        }
    }

    /**
     * Creates the user view model lazily on first call; later calls return the same instance.
     */
    fun getUserViewModel(): UserViewModel {
        return userViewModelLazy.value
    }

    /** Posts the unenroll request with the selected reason */
    internal fun loadUnenrollProgram() {
        // Builds a one-property body, for example {"reason": "..."}, from whatever reason is
        // stored at call time.
        val unEnrollJson = JsonObject()
        unEnrollJson.addProperty("reason", unenrollReason)
        // The returned LiveData is observed on viewLifecycleOwner, so each call, including every
        // retry, adds a new UnenrollObserver that lasts until the view is destroyed.
        getUserViewModel().postBelnovelStatusUnEnroll(
            getUserViewModel().getUser(),
            unEnrollJson,
            programID
        )
            .observe(
                viewLifecycleOwner,
                UnenrollObserver(this)
            )
    }

    /** Shows a dialog that offers to retry the failed unenroll */
    internal fun showFailure() {
        // No dialog is shown if the fragment is detached. setCancelable(false) makes the user pick
        // Try again or Cancel.
        activity?.let {
            AlertDialog.Builder(it)
                .setMessage(getString(R.string.Unenrollment_unsucessful))
                .setPositiveButton(getString(R.string.try_again), tryAgainListener)
                .setNegativeButton(getString(R.string.cancel), CancelButtonListener.INSTANCE)
                .setCancelable(false).show()
        }
    }

    /** After the try again button of the failure dialog is clicked
     * this listener fires to retry the unenroll
     */
    private val tryAgainListener =
        DialogInterface.OnClickListener { _, _ ->
            loadUnenrollProgram()
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
