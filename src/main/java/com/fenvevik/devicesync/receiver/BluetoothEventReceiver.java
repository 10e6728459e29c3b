/*
 * Translates Bluetooth system broadcasts into calls on one DeviceEventListener. A bond change
 * reports either a bonded device or a stopped scan, a link connect or disconnect reports a
 * connection or a stopped scan, and discovery reports a found device. setCallback has to run
 * before broadcasts arrive, because onReceive calls the listener directly.
 */
package com.fenvevik.devicesync.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvevik.devicesync.listener.DeviceEventListener;

/**
 * Broadcast Receiver that returns changes from Bluetooth device.
 *
 */
public class BluetoothEventReceiver extends BroadcastReceiver {

    public DeviceEventListener callback;

    public void setCallback(DeviceEventListener callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();
        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // Intermediate bond states fall to the default branch and are ignored.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDED:
                    callback.onDeviceBonded(device);
                    break;
                // A bond that ends in BOND_NONE is reported as a stopped scan, not as a separate
                // event.
                case BluetoothDevice.BOND_NONE:
                    callback.onScanStopped();
                    break;
                default:
                    return;
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // A dropped link is reported the same way as an unbonded device.
            callback.onScanStopped();
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            callback.onDeviceConnected(device);
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            callback.onDeviceFound(device);
        }
    }
}
