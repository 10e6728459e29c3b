/*
 * Reads standard glucose records from a meter and tags each one with device information. It
 * connects, discovers services, then pairs each reading from the window ending at the latest
 * record with the device information map. Each pair becomes a Record with a hashed activity id and
 * extras. The connection is disconnected when the stream completes, and a timeout bounds the gaps
 * between Records.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class RxBleGenericGlucoseReadingController extends RxBleGlucoseReadingController
{
    public RxBleGenericGlucoseReadingController(final RxBleDevice rxDevice, final BluetoothPeripheral bluetoothPeripheral)
    {
        super(rxDevice, bluetoothPeripheral);
    }

    /**
     * First fetches the latest record, then asks for records greater than a start point 19 below
     * its sequence number, clamped at zero. For example, latest 100 starts at 81, and latest 5
     * starts at 0. The list is flattened into single readings.
     */
    private Observable<BLEStandard.Glucose.GlucoseReading> getGlucoseReadings(final RxBleDevice rxDevice,
                                                                              final RxBleConnection gattConnection)
    {

        return latestRecord(rxDevice, gattConnection).
                flatMapObservable(new Function<BLEStandard.Glucose.GlucoseReading, Observable<List<BLEStandard.Glucose.GlucoseReading>>>()
                {
                    @Override
                    public Observable<List<BLEStandard.Glucose.GlucoseReading>> apply(final BLEStandard.Glucose.GlucoseReading latestRecord) throws Exception
                    {
                        // Request the latest record together with up to 19 records before it.
                        return recordsGreaterThan(rxDevice, gattConnection, Math.max(latestRecord.sequenceNumber - 19, 0)).toObservable();
                    }
                }).flatMap(new Function<List<BLEStandard.Glucose.GlucoseReading>, Observable<BLEStandard.Glucose.GlucoseReading>>()
                {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> apply(final List<BLEStandard.Glucose.GlucoseReading> glucoseRecords) throws Exception
                    {
                        return Observable.fromIterable(glucoseRecords);
                    }
                });
    }

    /**
     * Unlike the Agamatrix controllers, this pipeline does not save an anchor, so every run
     * fetches the same window relative to the latest record.
     */
    @Override
    public Observable<Record> handleConnection(final RxBleDevice rxDevice)
    {
        return connectRxGatt(rxDevice, false).flatMap(new Function<RxBleConnection, Observable<Record>>()
        {
            @Override
            public Observable<Record> apply(final RxBleConnection gattConnection)
            {
                return discoverRxServices(rxDevice, gattConnection).
                        flatMap(new Function<RxBleDeviceServices, ObservableSource<byte[]>>()
                        {
                            @Override
                            public ObservableSource<byte[]> apply(final RxBleDeviceServices services)
                            {
                                // Emits a single placeholder so the next stage runs once after
                                // discovery completes; the bytes themselves are ignored.
                                return Observable.just(new byte[0]);
                            }
                        }).
                        flatMap(new Function<byte[], ObservableSource<Record>>()
                        {
                            @Override
                            public ObservableSource<Record> apply(final byte[] bytes) throws Exception
                            {
                                // combineLatest pairs each reading with the most recent device
                                // information map, which is read once, so a Record is produced
                                // only after that map has arrived.
                                return Observable.combineLatest(readDeviceInfo(rxDevice, gattConnection).toObservable(),
                                        getGlucoseReadings(rxDevice, gattConnection),
                                        new BiFunction<Map<String, String>, BLEStandard.Glucose.GlucoseReading, Record>()
                                        {
                                            @Override
                                            public Record apply(final Map<String, String> deviceInformation,
                                                                final BLEStandard.Glucose.GlucoseReading bleReading)
                                            {
                                                final Record validReading = bleReading.toRecord(bluetoothPeripheral);
                                                // The code stores the value under key "2A25" as the
                                                // serial number and the value under "2A26" as the
                                                // firmware version; "2A24" and "2A29" fill the
                                                // source fields.
                                                final String serialNumber = deviceInformation.get("2A25");

                                                try
                                                {
                                                    // The id is formatted as serial-sequence, for
                                                    // example "ABC123-42", before hashing. A missing
                                                    // serial is formatted as "null".
                                                    validReading.setHashedActivityId(String.format("%s-%s", serialNumber,
                                                            bleReading.sequenceNumber));
                                                }
                                                catch (final NoSuchAlgorithmException nsae)
                                                {
                                                    BelnovelLog.w(nsae.getMessage());
                                                }

                                                validReading.setSourcePeripheral(deviceInformation.get("2A24"));
                                                validReading.setOriginalSource(deviceInformation.get("2A29"));
                                                // Objects.toString turns missing values into empty
                                                // strings, so the extras never hold null for these
                                                // keys.
                                                validReading.getExtras().put("advertised_name", Objects.toString(rxDevice.getName(), ""));
                                                validReading.getExtras().put("serial_number", Objects.toString(serialNumber, ""));
                                                validReading.getExtras().put("firmware_version", Objects.toString(deviceInformation.get("2A26"), ""));

                                                try
                                                {
                                                    // The older MAC-based identifier is hashed and
                                                    // stored as a one-element array under
                                                    // deprecated_activity_ids.
                                                    final String alternativeIdentifier = String.format("%s-%s",
                                                            rxDevice.getMacAddress(),
                                                            bleReading.sequenceNumber);

                                                    validReading.getExtras().put("deprecated_activity_ids",
                                                            new String[]{Record.getHashedString(alternativeIdentifier)});
                                                }
                                                catch (final NoSuchAlgorithmException nsae)
                                                {
                                                    BelnovelLog.w(nsae.getMessage());
                                                }

                                                return validReading;
                                            }
                                        });
                            }
                        }).
                        doOnComplete(new Action()
                        {
                            @Override
                            public void run() 
                            {
                                triggerDisconnect();
                            }
                        }).
                        timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
            }
        });
    }
}
