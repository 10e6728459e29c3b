/*
 * Handler for the navigation home entry. It logs the click under the activity's class name, clears
 * the stored filter states, then opens the active program's welcome screen.
 */
package app.device.ui;

import android.view.View;

import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity;
import org.kp.consumer.remotepatientmonitoring.util.KPLog;
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState;

public final class NavigationHomeClickListener implements View.OnClickListener {
    public final BaseActivity activity;

    @Override
    public final void onClick(View view) {
        KPLog.INSTANCE.d(this.activity.getLocalClassName(), "Click Home Button from Navigation");
        RPMState.INSTANCE.clearFilterStates();
        this.activity.openActiveProgramWelcome();
    }

    public NavigationHomeClickListener(BaseActivity activity) {
        this.activity = activity;
    }
}
