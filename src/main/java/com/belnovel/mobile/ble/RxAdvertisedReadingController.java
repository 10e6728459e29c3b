/*
 * Gets a reading from a device's advertisement instead of from a connection. prepareRxDevice
 * returns the peripheral scanner's results for this device, takes the first one and hands it to
 * the subclass's parseScan.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public abstract class RxAdvertisedReadingController extends RxBleReadingController {

    /**
     * Taken from the manager singleton when the controller is built, so each instance uses
     * whichever scanner the manager holds at that time.
     */
    public final RxBlePeripheralScanner peripheralScanner = BelnovelBluetoothManager.getInstance().getPeripheralScanner();

    public RxAdvertisedReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @NonNull
    public Observable<Record> getScanObservable() {
        return peripheralScanner.scanForDevice(bluetoothDevice, bluetoothPeripheral)
                .take(1)
                .map(new Function<PeripheralScanResult, Record>() {
            @Override
            public Record apply(PeripheralScanResult scanResult) {
                return parseScan(scanResult);
            }
        });
    }

    @Override
    public Observable<Record> prepareRxDevice(RxBleDevice bleDevice) {
        return getScanObservable();
    }

    public abstract Record parseScan(PeripheralScanResult scanResult);

    /**
     * Bundles six integer settings for subclasses to read; each field starts at zero, but the
     * constructor sets every one.
     */
    public static class ScaleConfig {

        public int manufacturerId = 0;
        public int xorValue = 0;
        public int kilogramsCase = 0;
        public int poundsCase = 0;
        public int stonesCase = 0;
        public int settledBitValue = 0;

        public ScaleConfig(int manufacturerId, int xorValue, int kilogramsCase, int poundsCase, int stonesCase, int settledBitValue) {
            this.manufacturerId = manufacturerId;
            this.xorValue = xorValue;
            this.kilogramsCase = kilogramsCase;
            this.poundsCase = poundsCase;
            this.stonesCase = stonesCase;
            this.settledBitValue = settledBitValue;
        }

    }

}
