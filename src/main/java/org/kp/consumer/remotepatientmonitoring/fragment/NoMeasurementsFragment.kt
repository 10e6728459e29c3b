/*
 * Shows the empty state for a user whose current program has no measurements yet, and routes the
 * Get Started button to the next setup screen. onAttach hides the host's fragment-switch buttons
 * and bottom bar, and onResume brings back the toolbar, drawer menu and action bar. onCreateView
 * fills the program name, detail text, a per-program-type image and a welcome line, all from
 * RPMState and the lazily created UserViewModel. The button's click handler reads the same
 * RPMState values at click time, so it follows whatever program is current when tapped.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity
import org.kp.consumer.remotepatientmonitoring.activity.ReadingInstructionActivity
import org.kp.consumer.remotepatientmonitoring.activity.SelectDeviceActivity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class NoMeasurementsFragment : Fragment() {

    /**
     * Stays null if the host does not implement FragmentActivityListener, and every call through
     * it is then skipped by the safe calls.
     */
    private var activityListener: FragmentActivityListener?= null

    /**
     * The view model is created on first use, which here is the getUser call in onCreateView, so
     * nothing is built before the fragment has a view.
     */
    private val userViewModelLazy = lazy { Injection.createUserViewModel(this) }

    override fun onAttach(context: Context) {
        activityListener = context as? FragmentActivityListener
        activityListener?.hideSwitchFragmentButtons()
        activityListener?.hideBottomBar()
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_no_measurements, container, false)
        val getStartedButton = rootView.findViewById<Button>(R.id.no_measurement_get_started_button)
        getStartedButton.setOnClickListener {
            // Finds the current program among the patient's consented programs; if the consent
            // list is null or has no matching id, the click does nothing.
            val programId = RPMState.currentProgramID
            val program: Program? =
                userViewModel.getPatientConsent()?.find { it.id == programId }
            program?.run {
                // Lists this program's devices not yet paired; it decides between reading
                // instructions and pairing for single-device programs.
                val deviceList = userViewModel.getUnpairedDevicesByProgramID(
                    measurement_types,
                    id
                )
                val nextIntent: Intent
                val programType = RPMState.programType
                // MULTI programs always go to device selection, whether or not devices are
                // unpaired; other types pick a screen below.
                when (programType) {
                    ProgramType.MULTI -> {
                        val intent = Intent(context, SelectDeviceActivity::class.java)
                        intent.putExtra("program_id", id)
                        nextIntent = intent
                    }

                    else -> if (deviceList.isEmpty()) {
                        nextIntent = Intent(context, ReadingInstructionActivity::class.java)
                        nextIntent.putExtra(
                            "KEY_MEASUREMENT_TYPE",
                            ProgramMeasurementType.getTypeByProgramType(programType).typeName
                        )
                    } else if (ProgramMeasurementType.getTypeByProgramType(programType) == ProgramMeasurementType.SP02) {
                        nextIntent = Intent(context, ReadingInstructionActivity::class.java)
                        nextIntent.putExtra(
                            "KEY_MEASUREMENT_TYPE",
                            ProgramMeasurementType.getTypeByProgramType(programType).typeName
                        )
                    } else {
                        // Only the first unpaired device is offered for pairing; for example, with
                        // two unpaired devices, the second is not passed on from here.
                        val nextDevice = deviceList.first()
                        nextIntent = Intent(context, PairingInstructionActivity::class.java)
                        nextIntent.putExtra("program_id", id)
                        nextIntent.putExtra("isFromSingleProgram", true)
                        nextIntent.putExtra("device_peripheral_id", nextDevice.peripheralID)
                        nextIntent.putExtra("KEY_MEASUREMENT_TYPE", nextDevice.measurementName )
                    }
                }
                startActivity(nextIntent)
            }
        }
        val programNameTV = rootView.findViewById<TextView>(R.id.program_name_textview)
        programNameTV.text = RPMState.currentProgramName
        val noMeasurementDetail = rootView.findViewById<TextView>(R.id.no_measurement_detail)
        noMeasurementDetail.text = this.getString(R.string.no_measurement)

        // Program types without a case here keep whatever image the layout defines.
        when (RPMState.programType) {
            ProgramType.HYPERTENSION -> {
                val imageView = rootView.findViewById<ImageView>(R.id.no_measurement_image)
                imageView.setImageResource(R.drawable.hypertension_no_measurement)
            }
            ProgramType.WEIGHT -> {
                val imageView = rootView.findViewById<ImageView>(R.id.no_measurement_image)
                imageView.setImageResource(R.drawable.weight_no_measurement)
            }
            ProgramType.DIABETES -> {
                val imageView = rootView.findViewById<ImageView>(R.id.no_measurement_image)
                imageView.setImageResource(R.drawable.diabetes_no_measurement)
            }
            ProgramType.MULTI -> {
                val imageView = rootView.findViewById<ImageView>(R.id.no_measurement_image)
                imageView.setImageResource(R.drawable.multi_no_measurement)
            }
            ProgramType.SPO2 -> {
                val imageView = rootView.findViewById<ImageView>(R.id.no_measurement_image)
                imageView.setImageResource(R.drawable.spo2_no_measurement)
            }
            else -> {}
        }
        val user = userViewModel.getUser()
        // A non-null user fills the welcome string's first-name argument; a null user falls back
        // to the string with no arguments.
        user?.let {
            val welcomeTV = rootView.findViewById<TextView>(R.id.welcome_user_no_measurement_textview)
            welcomeTV.text = this.getString(R.string.welcome, it.firstName)
        } ?: run {
            val welcomeTV = rootView.findViewById<TextView>(R.id.welcome_user_no_measurement_textview)
            welcomeTV.text = this.getString(R.string.welcome)
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The listener is looked up again from the current context on every resume rather than
        // relying on the one stored in onAttach.
        activityListener = context as? FragmentActivityListener
        activityListener?.showToolbar()
        activityListener?.unlockDrawbaleMenu()
        (activity as BaseActivity).setActionBarWithHBMenuWithNoSubNav()
    }

    private val userViewModel: UserViewModel
        get() = userViewModelLazy.value

    /**
     * Only delegates to the superclass; no views are kept in fields, so there is nothing to clear.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
