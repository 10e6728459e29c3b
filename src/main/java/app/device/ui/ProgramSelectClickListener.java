/*
 * Handler for choosing a program. It stores the program given at construction as the current
 * program in RPMState before asking the activity to open the program welcome flow, so the new
 * program is already stored when that call runs.
 */
package app.device.ui;

import android.view.View;

import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity;
import org.kp.consumer.remotepatientmonitoring.entity.Program;
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState;

public final class ProgramSelectClickListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final Program program;

    @Override
    public final void onClick(View view) {
        RPMState.INSTANCE.setCurrentProgram(program);
        this.activity.openWelcomeToProgramPriority();
    }

    public ProgramSelectClickListener(BaseActivity activity, Program program) {
        this.activity = activity;
        this.program = program;
    }
}
