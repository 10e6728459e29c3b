/*
 * Runnable that shows an alert on the pairing screen reporting a Bluetooth communication error.
 * Its try-again button uses the activity's retry-enable-Bluetooth listener, and its cancel button
 * uses the activity's cancel listener.
 */
package app.device.ui;

import android.app.AlertDialog;

import org.kp.consumer.remotepatientmonitoring.R;
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity;

public final class BluetoothErrorDialogRunnable implements Runnable {
    public final PairingInstructionActivity activity;

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // With setCancelable(false), back or an outside tap does not close the alert, so one of
        // the two buttons must be chosen.
        builder.setMessage(this.activity.getString(R.string.bluetooth_communication_error)).setPositiveButton(this.activity.getString(R.string.try_again), this.activity.getRetryEnableBluetoothListener()).setNegativeButton(this.activity.getString(R.string.cancel), this.activity.getDialogCancel()).setCancelable(false).show();
    }

    public BluetoothErrorDialogRunnable(PairingInstructionActivity activity) {
        this.activity = activity;
    }
}
