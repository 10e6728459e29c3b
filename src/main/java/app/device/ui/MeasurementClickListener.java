/*
 * Click listener for a program measurement row on the welcome screen. It opens the program's
 * measurements only when the stored status ID is at least 5 and the activity reports measurement
 * data. Otherwise it swaps in the no-measurements fragment.
 */
package app.device.ui;

import android.view.View;

import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity;
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram;
import org.kp.consumer.remotepatientmonitoring.fragment.NoMeasurementsFragment;
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState;

public final class MeasurementClickListener implements View.OnClickListener {
    public final WelcomeToProgramActivity.ProgramMeasurementHolder holder;
    public final UserEnrollmentProgram program;

    @Override
    public final void onClick(View it) {
        // Any status ID below 5, for example 4, skips the data check and goes straight to the
        // empty-state fragment, the same one shown when no data is available.
        if (RPMState.INSTANCE.getCurrentStatusID() >= 5) {
            if (this.holder.activity.isMeasurementDataAvailable()) {
                this.holder.activity.openProgramMeasurements(this.holder.activity.programMeasurements, this.program);
            } else {
                this.holder.activity.replaceFragment(new NoMeasurementsFragment(), "No Measurement", 2389);
            }
        } else {
            this.holder.activity.replaceFragment(new NoMeasurementsFragment(), "No Measurement", 2389);
        }
    }

    public MeasurementClickListener(WelcomeToProgramActivity.ProgramMeasurementHolder holder, UserEnrollmentProgram program) {
        this.holder = holder;
        this.program = program;
    }
}
