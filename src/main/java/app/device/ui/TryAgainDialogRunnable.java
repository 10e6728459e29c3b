/*
 * Runnable that shows an alert on the pairing screen with a message supplied by the caller. Its
 * try-again button uses the activity's retry-enable-Bluetooth listener, and its cancel button uses
 * the activity's cancel listener.
 */
package app.device.ui;

import android.app.AlertDialog;

import org.kp.consumer.remotepatientmonitoring.R;
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity;

public final class TryAgainDialogRunnable implements Runnable {
    public final PairingInstructionActivity activity;
    public final String message;

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Unlike the Bluetooth error alert, the text comes from the constructor; being
        // non-cancelable, the alert closes only through its buttons.
        builder.setMessage(this.message).setPositiveButton(this.activity.getString(R.string.try_again), this.activity.getRetryEnableBluetoothListener()).setNegativeButton(this.activity.getString(R.string.cancel), this.activity.getDialogCancel()).setCancelable(false).show();
    }

    public TryAgainDialogRunnable(PairingInstructionActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }
}
