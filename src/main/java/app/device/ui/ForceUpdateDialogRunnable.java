/*
 * Runnable that shows the force-update alert on the activity held by the given update-check
 * callback. It has a title and message from resources, plus update and cancel buttons that use
 * that activity's listeners.
 */
package app.device.ui;

import android.app.AlertDialog;

import org.kp.consumer.remotepatientmonitoring.R;

public final class ForceUpdateDialogRunnable implements Runnable {
    public final UpdateCheckCallback host;

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.activity);
        // The alert is not cancelable, so it can only be left through one of its two buttons.
        builder.setTitle(this.host.activity.getString(R.string.force_update)).setMessage(this.host.activity.getString(R.string.update_message)).setPositiveButton(this.host.activity.getString(R.string.update), this.host.activity.updateClickListener).setNegativeButton(this.host.activity.getString(R.string.cancel), this.host.activity.cancelClickListener).setCancelable(false).create().show();
    }

    public ForceUpdateDialogRunnable(UpdateCheckCallback host) {
        this.host = host;
    }
}
