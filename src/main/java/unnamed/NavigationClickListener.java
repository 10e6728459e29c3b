/*
 * Handles two navigation buttons on a BaseActivity, chosen by kind. Kind 0 starts
 * EnrollmentWelcomeActivity for a result, with a fixed set of intent flags. Kind 1 closes the
 * navigation drawer, logs the click and starts ManageDevicesActivity. Any other kind throws a
 * NullPointerException.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.kp.consumer.remotepatientmonitoring.R;
import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity;
import org.kp.consumer.remotepatientmonitoring.activity.EnrollmentWelcomeActivity;
import org.kp.consumer.remotepatientmonitoring.activity.ManageDevicesActivity;
import org.kp.consumer.remotepatientmonitoring.util.KPLog;

// One listener class shared by several navigation buttons; kind selects the action.
public final class NavigationClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            DrawerLayout layout = ((BaseActivity) target).findViewById(R.id.drawer_layout);
            // The drawer is closed only when the current layout contains drawer_layout, so screens
            // without it still navigate.
            if (layout != null) {
                layout.closeDrawer(8388611);
            }
            KPLog.INSTANCE.d(((BaseActivity) target).getLocalClassName(), "Click MangeDevice Button from Navigation");
            Intent intent = new Intent((BaseActivity) target, ManageDevicesActivity.class);
            ((BaseActivity) target).startActivity(intent);
            return;
        }
        Intent intent = new Intent((BaseActivity) target, EnrollmentWelcomeActivity.class);
        // setFlags replaces any flags already on the Intent instead of adding to them.
        intent.setFlags(268468224);
        ((BaseActivity) target).startActivityForResult(intent, 100);
    }

    public NavigationClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
