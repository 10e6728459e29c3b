package com.belnovel.mobile.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.belnovel.common.BelnovelLog;

/**
 * A {@link BroadcastReceiver} that handles Bluetooth passive scan results delivered through the
 * PendingIntent of a background scan and passes them to the background peripheral scanner.
 */
public class BackgroundBluetoothScanReceiver extends BroadcastReceiver {

    public IBelnovelBluetoothManager bluetoothManager;
    public static final String ACTION_READ = "read_from_peripheral";

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void handleOreoPeripheralIntent(Intent intent) throws BleScanException {
        bluetoothManager.getBackgroundPeripheralScanner().onBackgroundScanResult(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The instance is looked up on every broadcast, since the receiver may run in a process
        // where no field was set before.
        bluetoothManager = BelnovelBluetoothManager.getInstance();

        // Scan results are only routed through the PendingIntent on Android O and newer; other
        // actions are ignored.
        if (ACTION_READ.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                handleOreoPeripheralIntent(intent);
            } catch (BleScanException e) {
                BelnovelLog.e(e);
            }
        }
    }
}
