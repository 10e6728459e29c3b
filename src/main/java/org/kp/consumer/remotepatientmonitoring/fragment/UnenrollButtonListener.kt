package org.kp.consumer.remotepatientmonitoring.fragment

import android.view.View

/**
 * The fragment is typed as Any and cast on click; it must be an UnenrollProgramFragment or the
 * cast throws.
 */
class UnenrollButtonListener(private val callBackId: Int, private val fragment: Any) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (callBackId) {
            0 -> {
                with(fragment as UnenrollProgramFragment) {
                    //  If the unenroll reason is selected then only call un enroll API
                    if (isUnenrollReady) {
                        //  Call the un enroll API
                        loadUnenrollProgram()
                    }
                }
            }
            1 -> {
                with(fragment as UnenrollProgramFragment) {
                    // Cancel pops the back stack and returns to the previous screen.
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }
    }
}
