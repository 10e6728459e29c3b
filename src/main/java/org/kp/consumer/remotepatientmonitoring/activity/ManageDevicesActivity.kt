/*
 * Shows the manage-devices screen by placing ProgramWithDevicesFragment in its container under a
 * toolbar with a side menu. The fragment is replaced again on every restart, so returning to the
 * activity rebuilds the device list, and the session listener is registered on every start.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.widget.TextViewCompat
import com.belnovel.mobile.Session
import kotlinx.android.synthetic.main.activity_manage_devices.*
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.ProgramWithDevicesFragment
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import java.util.Locale

class ManageDevicesActivity : BaseActivity() {
    private var TAG = "ManageDevicesActivity"

    /**
     * replace swaps in a new fragment on each call, and commitAllowingStateLoss lets the swap go
     * through even after the activity state has been saved.
     */
    fun showProgramDevicesFragment(){
        supportFragmentManager.beginTransaction().replace(R.id.manage_devices_container, ProgramWithDevicesFragment())
            .commitAllowingStateLoss()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KPLog.d(TAG, "onCreate is called")
        setContentView(R.layout.activity_manage_devices)
        program_toolbar_title.text = getString(R.string.manage_devices)
        // For Spanish the title auto-sizes between 13 and 14 sp in 1 sp steps.
        if(Locale.getDefault().language == "es"){
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(program_toolbar_title, 13, 14, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        // INVISIBLE hides the cancel button but keeps its space in the toolbar layout.
        cancel.visibility = View.INVISIBLE
        activateProgramsToolbarWithDrawableMenuNoButton()
        showProgramDevicesFragment()
        initSlideMenuWithUserAndProgram()
    }

    override fun onRestart() {
        super.onRestart()
        KPLog.d(TAG, "onRestart is called")
        showProgramDevicesFragment()
    }

    override fun onStart() {
        super.onStart()
        KPLog.d(TAG, "onStart is called")
        KPLog.d(TAG, "Starting session...")
        Session.getInstance().setSessionListener(this)
    }
}
