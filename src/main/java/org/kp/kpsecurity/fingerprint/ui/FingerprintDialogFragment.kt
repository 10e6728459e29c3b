/*
 * Shows a non-cancelable fingerprint dialog for sign-in or enrollment and forwards its results to
 * KPSecurity.fingerPrintCallBack. onCreate reads the starting stage and mode from the arguments,
 * and onCreateView binds the views and builds a FingerprintUIHandler that reports back through the
 * InternalCallback methods. onStart picks the stage again from the saved credentials, the
 * fingerprint enrollment, the attempt count and the countdown state, then sets which containers
 * are shown. onResume starts listening, but only in the FINGERPRINT stage, and registers the
 * countdown receiver; onPause undoes both. A lockout starts CountDownTimerService, and when its
 * broadcast reaches zero, resetAfterTimeout clears the lockout.
 */
package org.kp.kpsecurity.fingerprint.ui

import android.annotation.TargetApi
import android.app.DialogFragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.security.fingerprint.FingerprintCancelListener
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.KPSecurityLog
import org.kp.kpsecurity.fingerprint.FingerPrintWrapper
import org.kp.kpsecurity.fingerprint.FingerprintUIHandler
import org.kp.kpsecurity.fingerprint.FingerprintUtility
import org.kp.kpsecurity.fingerprint.InternalCallback
import org.kp.kpsecurity.fingerprint.R
import org.kp.kpsecurity.fingerprint.service.CountDownTimerService
import org.kp.kpsecurity.security.KeyStoreManager

class FingerprintDialogFragment : DialogFragment(), InternalCallback {
    /**
     * Set through setCryptoObject and passed to startListening in onResume and resetAfterTimeout;
     * it stays null if setCryptoObject is never called.
     */
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var fingerprintUIHandler: FingerprintUIHandler? = null
    private var cancelButton: Button? = null
    private var fingerprintContainer: View? = null
    private var backupContainer: View? = null
    private var newFingerprintEnrolledDescription: TextView? = null
    private var errorText: TextView? = null
    private var descriptionText: TextView? = null
    private var fingerprintIcon: ImageView? = null
    /**
     * Read from the arguments in onCreate; it chooses the title and description, and whether
     * countdown ticks are shown and the UI is restored after a timeout.
     */
    private var isEnrollingToFingerprint: Boolean = false
    /**
     * True from onStop until the next onStart; handler callbacks that arrive in that window are
     * dropped.
     */
    private var isStopped: Boolean = false
    internal var countDown: Int = 0
    /**
     * Starts from the arguments, but onStart overwrites it on every path except the lockout path,
     * where resetAfterTimeout changes it only in enrolling mode.
     */
    private var stage = Stage.FINGERPRINT

    /**
     * Gets ticks only while the fragment is resumed, because it is registered in onResume and
     * unregistered in onPause.
     */
    private val countDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which is handled the same as a finished timer.
            countDown = intent.getIntExtra("org.kp.kpsecurity.fingerprint.service.CountDownTimerService.COUNT_DOWN_TIMER", 0)
            // Resources and views need an attached fragment, so ticks that arrive after it is
            // detached are ignored.
            if (isAdded) {
                // Only enrolling mode shows the remaining time; for example, a tick of 30 formats
                // 30 into the too-many-attempts text. In sign-in mode, positive ticks change
                // nothing.
                if (isEnrollingToFingerprint && countDown > 0) {
                    val formatString = resources.getString(R.string.too_many_attempts_on_enrolling)
                    val message = String.format(formatString, countDown)
                    errorText!!.text = message
                } else if (countDown == 0) {
                    resetAfterTimeout()
                }
            }
        }
    }

    enum class Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        NO_USER_NAME_PWD,
        USER_NAME_PWD_CHANGED,
        ATTEMPTS_FINISHED
    }

    /**
     * Runs when the timer tick reaches zero, and from onStart when the lockout has expired or has
     * no saved counter. It stops the service, resets the attempt count and stores zeros for the
     * countdown info. In enrolling mode it also restores the fingerprint UI and listens again; in
     * sign-in mode it leaves the stage and the listener unchanged.
     */
    fun resetAfterTimeout() {
        val counterServiceIntent = Intent(activity, CountDownTimerService::class.java)
        activity!!.application.stopService(counterServiceIntent)

        KPSecurity.resetFingerPrintAttempts(activity)
        KPSecurity.saveCountDownServiceInfo(0, 0, activity)

        if (isEnrollingToFingerprint) {
            stage = Stage.FINGERPRINT
            errorText!!.setTextColor(resources.getColor(R.color.hint_color))
            errorText!!.text = resources.getString(R.string.fingerprint_hint)
            fingerprintIcon!!.setImageResource(R.drawable.ic_fp_40px)
            cancelButton!!.text = resources.getString(R.string.fingerprint_cancel)
            if (isEnrollingToFingerprint) {
                descriptionText!!.text = resources.getText(R.string.fingerprint_enroll_description)
            } else {
                descriptionText!!.text = resources.getText(R.string.fingerprint_sign_in_description)
            }
            fingerprintUIHandler!!.startListening(cryptoObject)
        }
        // The external callback is told about the reset in both modes.
        if (KPSecurity.fingerPrintCallBack != null) {
            KPSecurity.fingerPrintCallBack!!.onResetTimerCompleted()
        }
    }

    //region InternalCallback implementation

    override fun onAuthenticated() {
        // After a success outside the stopped window, the dialog closes itself once the callback
        // has been notified.
        if (!isStopped) {
            if (KPSecurity.fingerPrintCallBack != null) {
                KPSecurity.fingerPrintCallBack!!.onAuthenticated()
            }
            dismiss()
        }
    }

    override fun onAuthenticationFailed() {
        if (!isStopped) {
            if (KPSecurity.fingerPrintCallBack != null) {
                KPSecurity.fingerPrintCallBack!!.onAuthenticationFailed()
            }
        }
    }

    /**
     * The arguments must hold FINGERPRINT_STAGE and FINGERPRINT_INIT_MODE. If the stage is
     * missing, the cast to Stage fails.
     */
    @TargetApi(21)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog)
        // Back presses and taps outside the dialog do not close it.
        isCancelable = false
        stage = arguments!!.getSerializable(FINGERPRINT_STAGE) as Stage
        isEnrollingToFingerprint = arguments!!.getBoolean(FINGERPRINT_INIT_MODE)
    }

    @TargetApi(23)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val myViewFragment = inflater.inflate(R.layout.fingerprint_dialog_container, container, false)
        cancelButton = myViewFragment.findViewById(R.id.cancel_button)
        errorText = myViewFragment.findViewById(R.id.fingerprint_status)
        fingerprintIcon = myViewFragment.findViewById(R.id.fingerprint_icon)
        descriptionText = myViewFragment.findViewById(R.id.fingerprint_description)

        val alertTitle = dialog.findViewById<TextView>(android.R.id.title)
        // Lets a long title wrap instead of being cut to one line.
        alertTitle.setSingleLine(false)

        if (isEnrollingToFingerprint) {
            dialog.setTitle(getString(R.string.heading_enroll))
            descriptionText!!.text = resources.getText(R.string.fingerprint_enroll_description)
        } else {
            dialog.setTitle(getString(R.string.heading_sign_in))
            descriptionText!!.text = resources.getText(R.string.fingerprint_sign_in_description)
        }
        cancelButton!!.setOnClickListener(FingerprintCancelListener(this))
        fingerprintContainer = myViewFragment.findViewById(R.id.fingerprint_container)
        backupContainer = myViewFragment.findViewById(R.id.backup_container)
        newFingerprintEnrolledDescription = myViewFragment.findViewById(R.id.new_fingerprint_enrolled_description)
        val appContext = activity!!.applicationContext
        // The handler gets the application context and this fragment as its InternalCallback, so
        // its events arrive in onAuthenticated, onAuthenticationFailed, onError and onHelp.
        fingerprintUIHandler = FingerprintUIHandler(appContext)
        fingerprintUIHandler!!.build(fingerprintIcon, errorText, descriptionText, cancelButton, isEnrollingToFingerprint, this)
        return myViewFragment
    }

    override fun onError(fingerPrintFailure: FingerprintUIHandler.FingerPrintFailure?) {
        if (!isStopped) {
            // A lockout moves the dialog to ATTEMPTS_FINISHED. The countdown service is started
            // with KPSecurity.counterTimer if a saved counter is positive or the service is not
            // running yet. Every failure type is still forwarded below.
            if (fingerPrintFailure == FingerprintUIHandler.FingerPrintFailure.FINGERPRINT_ERROR_LOCKOUT) {
                stage = Stage.ATTEMPTS_FINISHED
                if (KPSecurity.getCounterForCountDownService(activity) > 0 || !FingerprintUtility.checkIfServiceRunning(activity)) {
                    FingerprintUtility.startIntentService(activity, KPSecurity.counterTimer)
                }
            }
            if (KPSecurity.fingerPrintCallBack != null) {
                KPSecurity.fingerPrintCallBack!!.onError(fingerPrintFailure)
            }
        }
    }

    override fun onHelp(helpMsgId: Int, helpString: CharSequence?) {
        if (!isStopped) {
            if (KPSecurity.fingerPrintCallBack != null) {
                KPSecurity.fingerPrintCallBack!!.onHelp(helpMsgId, helpString)
            }
        }
    }
    //endregion

    //region Fragment lifecycle methods
    @TargetApi(23)
    override fun onPause() {
        super.onPause()
        // Pairs with onResume: the sensor stops and the receiver is removed each time the fragment
        // pauses.
        fingerprintUIHandler!!.stopListening()
        activity!!.applicationContext.unregisterReceiver(countDownReceiver)
    }

    @TargetApi(23)
    override fun onResume() {
        super.onResume()
        // Other stages show a message instead of the sensor prompt, so nothing listens for a
        // fingerprint there.
        if (stage == Stage.FINGERPRINT) {
            fingerprintUIHandler!!.startListening(cryptoObject)
        }
        val intentFilterPoll = IntentFilter("org.kp.kpsecurity.fingerprint.service.receiver")
        // From API 33 the receiver is registered as not exported, so it only gets broadcasts from
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity!!.applicationContext.registerReceiver(countDownReceiver, intentFilterPoll, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity!!.applicationContext.registerReceiver(countDownReceiver, intentFilterPoll)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        isStopped = false

        // The checks run in priority order: missing credentials, then a missing fingerprint
        // enrollment, then normal listening, then lockout handling.
        if (!KeyStoreManager.isCredentialSaved()) {
            stage = Stage.NO_USER_NAME_PWD
        } else if (!KPSecurity.isFingerprintEnrolled(activity)) {
            stage = Stage.NEW_FINGERPRINT_ENROLLED
        } else if (!(isEnrollingToFingerprint && KPSecurity.isDisabledInvalidAttempts(activity)) && KPSecurity.retrieveCount(activity) != KPSecurity.fingerPrintAttempts) {
            stage = Stage.FINGERPRINT
        } else {
            if (KPSecurity.getCounterForCountDownService(activity) > 0) {
                // A positive result means the lockout still has time left. The service is
                // restarted with that time if it is not running; otherwise the lockout is cleared.
                val isRunning = FingerprintUtility.calculatePassedTime(activity)
                if (isRunning > 0) {
                    stage = Stage.ATTEMPTS_FINISHED
                    if (!FingerprintUtility.checkIfServiceRunning(activity)) {
                        FingerprintUtility.startIntentService(activity, isRunning)
                    }
                } else {
                    resetAfterTimeout()
                }
            }
            else
            {
                resetAfterTimeout()
            }

        }
        // Key setup runs only for the listening stage. A false result purges the key store and
        // asks for credentials, while an exception is only logged and leaves the stage as
        // FINGERPRINT.
        if (stage == Stage.FINGERPRINT) {
            try {
                val isKeyGenerationSucceeded = FingerPrintWrapper.initFingerPrint()
                if (!isKeyGenerationSucceeded) {
                    KPSecurity.purgeKeyStore()
                    stage = Stage.NO_USER_NAME_PWD
                }
            } catch (e: Exception) {
            KPSecurityLog.i(TAG, StringBuilder("Failed to initialize Fingerprint")
                    .append(KPSecurityLog.getStackTraceString(e))
                    .toString()
            )
            }

        }
        val v: View = view
        // Update the dialog for the current stage
        when (stage) {

            // Each stage sets the button text and switches between the fingerprint container and
            // the backup container.
            FingerprintDialogFragment.Stage.FINGERPRINT -> {
                cancelButton!!.setText(R.string.fingerprint_cancel)
                fingerprintContainer!!.visibility = View.VISIBLE
                backupContainer!!.visibility = View.GONE
                errorText!!.setText(R.string.fingerprint_hint)
            }

            FingerprintDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED -> {
                dialog.setTitle(getString(R.string.heading_fingerprint))
                cancelButton!!.setText(R.string.fingerprint_ok)
                fingerprintContainer!!.visibility = View.GONE
                backupContainer!!.visibility = View.VISIBLE
                if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
                    newFingerprintEnrolledDescription!!.visibility = View.VISIBLE
                }
            }
            FingerprintDialogFragment.Stage.NO_USER_NAME_PWD -> {
                dialog.setTitle(getString(R.string.heading_fingerprint))
                cancelButton!!.setText(R.string.fingerprint_ok)
                fingerprintContainer!!.visibility = View.GONE
                backupContainer!!.visibility = View.VISIBLE
                // The same description view shows a different message for each stage.
                newFingerprintEnrolledDescription!!.visibility = View.VISIBLE
                newFingerprintEnrolledDescription!!.setText(R.string.no_user_name_pwd_enrolled)
            }
            FingerprintDialogFragment.Stage.USER_NAME_PWD_CHANGED -> {
                dialog.setTitle(getString(R.string.heading_fingerprint_sign_failed))
                cancelButton!!.setText(R.string.fingerprint_ok)
                fingerprintContainer!!.visibility = View.GONE
                backupContainer!!.visibility = View.VISIBLE
                newFingerprintEnrolledDescription!!.visibility = View.VISIBLE
                newFingerprintEnrolledDescription!!.setText(R.string.fingerprint_sign_in_failed_description)
            }
            FingerprintDialogFragment.Stage.ATTEMPTS_FINISHED -> {
                cancelButton!!.setText(R.string.fingerprint_ok)
                // The handler is built again before showing the lockout error, so the error goes
                // to the current views.
                fingerprintUIHandler!!.build(fingerprintIcon, errorText, descriptionText, cancelButton, isEnrollingToFingerprint, this)
                fingerprintUIHandler!!.showError(v.resources.getString(R.string.too_many_attempts_on_enrolling), v.resources.getString(R.string.heading_fingerprint_failure))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // This flag blocks the callbacks until onStart clears it.
        isStopped = true
    }
    //endregion


    fun setCryptoObject(cryptoObject: FingerprintManager.CryptoObject?) {
        this.cryptoObject = cryptoObject
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Argument keys read in onCreate, and the log tag used when key setup fails in onStart.
     */
    companion object {
        const val TAG = "FingerprintFragment"
        const val FINGERPRINT_STAGE = "FingerprintDialogFragment.FINGERPRINT_STAGE"
        const val FINGERPRINT_INIT_MODE = "FingerprintDialogFragment.FINGERPRINT_INIT_MODE"
    }
}
