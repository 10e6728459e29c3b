/*
 * Reads a blood pressure measurement from the peripheral's own indication characteristic and turns
 * each payload into a Biometrics record. prepareRxDevice connects, discovers services and then
 * passes the connection to the inherited handleConnection. setupIndications and
 * registerForMeasurement supply the indication stream that parseRecord decodes at fixed byte
 * offsets.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class RxBleWelchAllynBPReadingController extends RxBleWelchAllynReadingController {
    public RxBleWelchAllynBPReadingController(RxBleDevice device, BluetoothPeripheral peripheralInformation) {
        super(device, peripheralInformation);
    }

    @Override
    public Record parseRecord(final byte[] data)
    {
        // Fixed offsets: systolic at 1 and diastolic at 3 as 16-bit values, a 32-bit time value at
        // 7 converted by getDateFrom2010Offset, and heart rate at 11, so the payload needs at
        // least 13 bytes.
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);

        biometrics.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1));
        biometrics.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 3));
        biometrics.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 11));
        biometrics.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT32, 7)));

        return biometrics;
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device)
    {
        // The false flag is passed unchanged to connectRxGatt, and service discovery has to finish
        // before handleConnection runs.
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection connection)
                    {
                        return discoverRxServices(device, connection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<Record>>() {
                                    @Override
                                    public Observable<Record> apply(RxBleDeviceServices services) {
                                        return handleConnection(device, connection);
                                    }
                                });
                    }
                });
    }

    @Override
    public Observable<Observable<byte[]>> registerForMeasurement(final RxBleDevice remoteDevice, RxBleConnection connection)
    {
        // Uses the full characteristic UUID from the peripheral description rather than a 16-bit
        // code, the same as the parent's registration.
        String charId = bluetoothPeripheral.getCharacteristic().toString();
        return setupRxIndication(remoteDevice, connection, charId);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndications(final RxBleDevice device, RxBleConnection connection) {
        return registerForMeasurement(device, connection)
                .onErrorResumeNext(new Function<Throwable, Observable<? extends Observable<byte[]>>>() {
                    @Override
                    public Observable<? extends Observable<byte[]>> apply(Throwable throwable) {
                        // A disconnect during indication setup completes the stream quietly
                        // instead of failing it; any other error still propagates.
                        if (throwable instanceof BleDisconnectedException) {
                            return Observable.empty();
                        }
                        return Observable.error(throwable);
                    }
                });
    }
}
