/*
 * Turns Android bond-state broadcasts into a reactive stream for an RxBle device. asObservable
 * returns the device at once when the system already reports it bonded. Otherwise
 * ObservableReceiverSubscribe registers an ObservableReceiver on the application context and then
 * asks the system to bond, and the receiver ends the stream with the device or with a
 * PairingFailure error. The registration is removed through the emitter's cancellable, which
 * RxJava runs on dispose and after the stream terminates. The outer RxBondReceiver class is a
 * plain receiver that passes each broadcast it gets to the controller, together with the device
 * and connection it was built with.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.BelnovelMobile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class RxBondReceiver extends BroadcastReceiver {

    public BluetoothController controller;
    public RxBleDevice device;
    public RxBleConnection gatt;

    public RxBondReceiver(BluetoothController controller, RxBleDevice device, RxBleConnection gatt) {

        this.controller = controller;
        this.device = device;
        this.gatt = gatt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // No filtering happens here; the action, the whole intent and the stored device and
        // connection all go to the controller.
        controller.handlePairReceiver(device, gatt, intent.getAction(), intent);
    }

    /**
     * Returns early on BOND_BONDED, so no receiver is registered and createBond is not called. Any
     * other state, including BOND_BONDING, starts a new bonding flow on each subscription.
     */
    public static Observable<RxBleDevice> asObservable(RxBleDevice device) {
        if (device.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            return Observable.just(device);
        } else {
            return Observable.create(new ObservableReceiverSubscribe(device));
        }
    }

    /**
     * Drives one subscriber's emitter from bond and ACL broadcasts. Broadcasts for other addresses
     * or other actions are ignored.
     */
    public static class ObservableReceiver extends BroadcastReceiver {
        public final RxBleDevice device;
        public final ObservableEmitter<RxBleDevice> emitter;

        public ObservableReceiver(RxBleDevice device, ObservableEmitter<RxBleDevice> emitter) {
            this.device = device;
            this.emitter = emitter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // The filter receives these broadcasts for every device, so the address must match
            // this device's MAC. The action check also keeps a null action away from the string
            // switch below.
            if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(device.getMacAddress()) && (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))) {
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        // ERROR is the fallback when an extra is missing, so a broadcast without a
                        // bond state falls to the default branch and fails pairing.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                        switch (bondState) {
                            case BluetoothDevice.BOND_BONDING:
                                BelnovelLog.d(bluetoothDevice.getName() + " is bonding.");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                BelnovelLog.d(bluetoothDevice.getName() + " is bonded.");
                                // onComplete ends the stream, and RxJava then runs the
                                // cancellable, which unregisters this receiver.
                                emitter.onNext(device);
                                emitter.onComplete();
                                break;
                            case BluetoothDevice.BOND_NONE:
                                BelnovelLog.d(bluetoothDevice.getName() + " is not bonded.");
                                // BOND_NONE counts as a failure only when it comes straight from
                                // BOND_BONDING. BOND_NONE after any other previous state is
                                // logged, and the stream keeps waiting.
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    emitter.onError(new RxBleException(BluetoothError.PairingFailure));
                                }
                                break;
                            default:
                                BelnovelLog.d(bluetoothDevice.getName() + " bonding error.");
                                emitter.onError(new RxBleException(BluetoothError.PairingFailure));
                                break;
                        }
                        break;
                    // The check above lets only ACTION_ACL_DISCONNECTED reach here, so losing the
                    // link while waiting for a bond ends the stream with PairingFailure.
                    default:
                        BelnovelLog.d(bluetoothDevice.getName() + " bonding error. Invalid action " + action);
                        emitter.onError(new RxBleException(BluetoothError.PairingFailure));
                        break;
                }
            }
        }
    }

    /**
     * Runs once per subscriber, so each subscription gets its own receiver and its own createBond
     * request.
     */
    public static class ObservableReceiverSubscribe implements ObservableOnSubscribe<RxBleDevice> {
        public final RxBleDevice device;

        public ObservableReceiverSubscribe(RxBleDevice device) {
            this.device = device;
        }

        @Override
        public void subscribe(final ObservableEmitter<RxBleDevice> emitter) {
            // Skips registration when the subscriber was already disposed, so no receiver is
            // registered without a cancellable to remove it.
            if (emitter.isDisposed()) {
                return;
            }

            final BroadcastReceiver receiver = new ObservableReceiver(device, emitter);

            // The cancellable is installed before registration so that disposal or termination
            // unregisters the receiver. It uses the same application context as the register call.
            emitter.setCancellable(new Cancellable() {
                @Override
                public void cancel() throws Exception {
                    BelnovelMobile.getApplicationContext().unregisterReceiver(receiver);
                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // Registration comes before createBond so the first bond-state broadcast that the
            // request triggers is not missed.
            BelnovelMobile.getApplicationContext().registerReceiver(receiver, filter);

            device.getBluetoothDevice().createBond();
        }
    }
}
