/*
 * Handler for the settings entry in the navigation drawer. It closes the drawer when the activity
 * has one, then starts the settings screen from that activity.
 */
package app.device.ui;

import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.kp.consumer.remotepatientmonitoring.R;
import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity;
import org.kp.consumer.remotepatientmonitoring.activity.SettingsActivity;

public final class NavigationSettingsClickListener implements View.OnClickListener {
    public final BaseActivity activity;

    @Override
    public final void onClick(View view) {
        DrawerLayout drawerLayout = this.activity.findViewById(R.id.drawer_layout);
        // An activity without a drawer_layout view skips the close but still opens settings.
        if (drawerLayout != null) {
            // 8388611 is Gravity.START, so the drawer on the start edge is closed.
            drawerLayout.closeDrawer(8388611);
        }
        Intent intent = new Intent(this.activity, SettingsActivity.class);
        this.activity.startActivity(intent);
    }

    public NavigationSettingsClickListener(BaseActivity activity) {
        this.activity = activity;
    }
}
