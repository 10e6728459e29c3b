/*
 * Reads stored glucose readings from a meter over a GATT connection by writing a command to the
 * RACP characteristic. It collects notified measurements and optional measurement contexts until
 * the first accepted RACP indication arrives. Measurements and contexts are joined by sequence
 * number into readings, which are then sorted. A first command fetches the latest reading, and its
 * sequence number sets the start of a second command that fetches the readings from nineteen below
 * it onward. Each reading becomes a Record whose activity id is built from the device MAC address
 * and the sequence number, and the connection is closed when the record stream completes.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.subjects.PublishSubject;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RxBleGlucoseReadingController extends RxBleReadingController {

    /**
     * RACP commands are written to this characteristic, and RACP indications are read from it.
     */
    public static final String RACP_UUID = CompatBluetoothUuid.getUUIDfrom16BitCode("2A52").toString();
    /**
     * Receives every RACP indication that passes the status check in setupRacpIndication; an
     * indication that throws RACPException never reaches it.
     */
    public final PublishSubject<byte[]> racpSubject = PublishSubject.create();

    /**
     * Sets the inherited service-discovery delay, GATT-connect delay and connect-retry fields for
     * this controller.
     */
    public RxBleGlucoseReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
        delayBeforeCallingDiscoverSevicesInMs = 300;
        delayBeforeCallingConnectGatt = 200;
        numberOfGattConnectRetriesAllowed = 2;
    }

    /**
     * Builds one reading per measurement, paired with the context stored under the same sequence
     * number, or with null when none was notified, as happens when the context characteristic is
     * unavailable. The list follows the map's iteration order, so sendCommand sorts it afterwards.
     */
    @NonNull
    private List<BLEStandard.Glucose.GlucoseReading> generateGlucoseReadings(
            Map<Integer, BLEStandard.Glucose.Measurement> measurements,
            Map<Integer, BLEStandard.Glucose.MeasurementContext> measurementContexts) {
        ArrayList<BLEStandard.Glucose.GlucoseReading> glucoseReadings = new ArrayList<>();

        for (BLEStandard.Glucose.Measurement measurement : measurements.values()) {
            glucoseReadings.add(new BLEStandard.Glucose.GlucoseReading(measurement,
                    measurementContexts.get(measurement.sequenceNumber)));
        }

        return glucoseReadings;
    }

    /**
     * Each raw packet gets a new Measurement because parse fills the object it is given; a shared
     * instance would make every emitted item the same object.
     */
    private Observable<BLEStandard.Glucose.Measurement> getMeasurement(Observable<byte[]> data) {
        return data.map(new Function<byte[], BLEStandard.Glucose.Measurement>() {
            @Override
            public BLEStandard.Glucose.Measurement apply(byte[] bytes) {
                BLEStandard.Glucose.Measurement measurement = new BLEStandard.Glucose.Measurement();
                BLEStandard.Glucose.Measurement.parse(bytes, measurement);
                return measurement;
            }
        });
    }

    /**
     * Uses the same per-packet allocation as getMeasurement, applied to context packets.
     */
    private Observable<BLEStandard.Glucose.MeasurementContext> getMeasurementContext(Observable<byte[]> data) {
        return data.map(new Function<byte[], BLEStandard.Glucose.MeasurementContext>() {
            @Override
            public BLEStandard.Glucose.MeasurementContext apply(byte[] bytes) {
                BLEStandard.Glucose.MeasurementContext measurementContext = new BLEStandard.Glucose.MeasurementContext();
                BLEStandard.Glucose.MeasurementContext.parse(bytes, measurementContext);
                return measurementContext;
            }
        });
    }

    /**
     * Writes one RACP command and resolves to the sorted readings notified in response. Only the
     * first emission of setupReadings is used; if it completes without emitting, firstOrError
     * fails with NoSuchElementException.
     */
    private Single<List<BLEStandard.Glucose.GlucoseReading>> sendCommand(final RxBleDevice device, final RxBleConnection rxBleConnection, final byte[] command) {

        final Observable<Single<List<BLEStandard.Glucose.GlucoseReading>>> readings = setupReadings(device, rxBleConnection);

        return readings.flatMapSingle(new Function<Single<List<BLEStandard.Glucose.GlucoseReading>>, SingleSource<List<BLEStandard.Glucose.GlucoseReading>>>() {
            @Override
            public SingleSource<List<BLEStandard.Glucose.GlucoseReading>> apply(final Single<List<BLEStandard.Glucose.GlucoseReading>> readings) throws Exception {
                // Single.zip subscribes to the readings Single before the write, so the
                // measurement and context streams are already being collected when the meter
                // starts answering. The bytes returned by the write are discarded.
                return Single.zip(readings, writeCommand(device, rxBleConnection, command), new BiFunction<List<BLEStandard.Glucose.GlucoseReading>, byte[], List<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public List<BLEStandard.Glucose.GlucoseReading> apply(List<BLEStandard.Glucose.GlucoseReading> glucoseReadings, final byte[] bytes) throws Exception {
                        Collections.sort(glucoseReadings, new BLEStandard.Glucose.GlucoseReadingComparator());
                        return glucoseReadings;
                    }
                });
            }
        }).firstOrError();
    }

    /**
     * When context notifications cannot be set up, an empty stream takes their place, so the
     * context map comes out empty and every reading gets a null context.
     */
    private Observable<Observable<BLEStandard.Glucose.MeasurementContext>> setupContext(final RxBleDevice device, final RxBleConnection rxBleConnection) {
        return setupRxNotification(device, rxBleConnection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A34").toString())
                //If the notification is not supported (device does not have a measurement context),
                //it is still possible to receive data, so the error is not propagated.
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Observable<byte[]>>>() {
                    @Override
                    public ObservableSource<? extends Observable<byte[]>> apply(Throwable throwable) throws Exception {
                        // The empty inner stream completes at once, so its toMap yields an empty
                        // map without waiting for the RACP indication.
                        return Observable.just(Observable.<byte[]>empty());
                    }
                })
                .map(new Function<Observable<byte[]>, Observable<BLEStandard.Glucose.MeasurementContext>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.MeasurementContext> apply(Observable<byte[]> measurementContext) throws Exception {
                        return getMeasurementContext(measurementContext);
                    }
                });
    }

    /**
     * Unlike setupContext, a failure to enable measurement notifications is not caught, and it
     * errors the whole read.
     */
    private Observable<Observable<BLEStandard.Glucose.Measurement>> setupMeasurement(RxBleDevice device, RxBleConnection rxBleConnection) {
        return setupRxNotification(device, rxBleConnection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A18").toString())
                .map(new Function<Observable<byte[]>, Observable<BLEStandard.Glucose.Measurement>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.Measurement> apply(Observable<byte[]> measurement) throws Exception {
                        return getMeasurement(measurement);
                    }
                });
    }

    /**
     * Enables RACP indications and checks the status byte at index 3 of each one before passing it
     * on.
     */
    private Observable<Observable<byte[]>> setupRacpIndication(final RxBleDevice device, final RxBleConnection rxBleConnection) {
        return setupRxIndication(device, rxBleConnection, RACP_UUID).map(new Function<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(Observable<byte[]> bytes) {
                return bytes.map(new Function<byte[], byte[]>() {
                    @Override
                    public byte[] apply(byte[] bytes) {
                        // Values 0x1 and 0x6 pass through unchanged. Every other value, including
                        // any value not listed, throws RACPException carrying the raw packet, and
                        // through takeUntil this errors the reading collection in setupReadings.
                        switch (bytes[3]) {
                            case 0x6:
                            case 0x1: //success
                                return bytes;
                            case 0x4:
                                throw new RACPException("Operator not supported", bytes);
                            case 0x5:
                                throw new RACPException("Invalid Operand", bytes);
                            case 0x7:
                                throw new RACPException("Abort unsuccessful", bytes);
                            case 0x8:
                                throw new RACPException("Procedure not completed", bytes);
                            case 0x9:
                                throw new RACPException("Operand not supported", bytes);
                            case 0x2:
                                throw new RACPException("Op Code not supported", bytes);
                            case 0x3:
                                throw new RACPException("Invalid operator", bytes);
                            default:
                                throw new RACPException("Unknown Exception", bytes);
                        }
                    }
                })
                        .doOnNext(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                racpSubject.onNext(bytes);
                            }
                        });
            }
        });
    }

    /**
     * Emits once all three setups have emitted, giving a Single that, when subscribed, collects
     * measurements and contexts until the RACP indication and joins them into readings.
     */
    private Observable<Single<List<BLEStandard.Glucose.GlucoseReading>>> setupReadings(final RxBleDevice device, final RxBleConnection rxBleConnection) {
        return Observable.combineLatest(setupMeasurement(device, rxBleConnection),
                setupContext(device, rxBleConnection),
                setupRacpIndication(device, rxBleConnection), new Function3<Observable<BLEStandard.Glucose.Measurement>, Observable<BLEStandard.Glucose.MeasurementContext>, Observable<byte[]>, Single<List<BLEStandard.Glucose.GlucoseReading>>>() {
            // takeUntil ends each collection at the first accepted RACP indication, which is how
            // the end of the transfer is detected; packets notified after it are not read. Keying
            // by sequence number means that when a number repeats, only the later packet is kept.
            @Override
            public Single<List<BLEStandard.Glucose.GlucoseReading>> apply(final Observable<BLEStandard.Glucose.Measurement> measurements, final Observable<BLEStandard.Glucose.MeasurementContext> measurementContexts, final Observable<byte[]> racpIndication) {

                // Note, only call toMap once per Observable. Otherwise it runs through again and double
                // records.

                Single<Map<Integer, BLEStandard.Glucose.Measurement>> measurementMap = measurements.takeUntil(racpIndication).toMap(new Function<BLEStandard.Glucose.Measurement, Integer>() {
                    @Override
                    public Integer apply(BLEStandard.Glucose.Measurement measurement) {
                        return measurement.sequenceNumber;
                    }
                });

                Single<Map<Integer, BLEStandard.Glucose.MeasurementContext>> measurementContextMap = measurementContexts.takeUntil(racpIndication).toMap(new Function<BLEStandard.Glucose.MeasurementContext, Integer>() {
                    @Override
                    public Integer apply(BLEStandard.Glucose.MeasurementContext measurementContext) {
                        return measurementContext.sequenceNumber;
                    }
                });

                // Resolves only after both maps are complete, which is after the RACP indication,
                // or at once for an empty context stream.
                return Single.zip(measurementMap, measurementContextMap, new BiFunction<Map<Integer, BLEStandard.Glucose.Measurement>, Map<Integer, BLEStandard.Glucose.MeasurementContext>, List<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public List<BLEStandard.Glucose.GlucoseReading> apply(Map<Integer, BLEStandard.Glucose.Measurement> measurementMap, Map<Integer, BLEStandard.Glucose.MeasurementContext> measurementContextMap) {
                        return generateGlucoseReadings(measurementMap, measurementContextMap);
                    }
                });
            }
        });
    }

    /**
     * Keeps only the first value from the characteristic write; an empty write stream fails with
     * NoSuchElementException.
     */
    private Single<byte[]> writeCommand(RxBleDevice device, RxBleConnection rxBleConnection, byte[] command) {
        return writeRxCharacteristic(device, rxBleConnection, RACP_UUID, command)
                .firstOrError();
    }

    /**
     * Runs two RACP exchanges in sequence on one connection: the latest-record request, then a
     * range request derived from its sequence number. If the meter returns no latest reading, the
     * Maybe is empty and the stream completes with no records.
     */
    public Observable<Record> getGlucoseRecords(final RxBleDevice device, final RxBleConnection rxBleConnection) {
        return latestRecord(device, rxBleConnection)
                .flatMapObservable(new Function<BLEStandard.Glucose.GlucoseReading, Observable<List<BLEStandard.Glucose.GlucoseReading>>>() {
                    @Override
                    public Observable<List<BLEStandard.Glucose.GlucoseReading>> apply(BLEStandard.Glucose.GlucoseReading glucoseReading) {
                        // Starts nineteen below the latest sequence number, clamped at zero. A
                        // latest of 50 requests numbers 31 and up, which is at most twenty
                        // readings; a latest of 5 gives max(-14, 0) = 0, which requests
                        // everything.
                        return recordsGreaterThan(device, rxBleConnection, Math.max(glucoseReading.sequenceNumber - 19, 0))
                                .toObservable();
                    }
                })
                .flatMap(new Function<List<BLEStandard.Glucose.GlucoseReading>, Observable<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public Observable<BLEStandard.Glucose.GlucoseReading> apply(List<BLEStandard.Glucose.GlucoseReading> glucoseReadings) throws Exception {
                        return Observable.fromIterable(glucoseReadings);
                    }
                })
                .map(new Function<BLEStandard.Glucose.GlucoseReading, Record>() {
                    @Override
                    public Record apply(BLEStandard.Glucose.GlucoseReading glucoseReading) {
                        Record record = glucoseReading.toRecord(bluetoothPeripheral);
                        try {
                            // The id joins the MAC address and the sequence number with a hyphen,
                            // so the same stored reading gets the same id on every sync. If
                            // setHashedActivityId throws NoSuchAlgorithmException, the record is
                            // still emitted.
                            record.setHashedActivityId(device.getMacAddress() + "-" + glucoseReading.sequenceNumber);
                        } catch (NoSuchAlgorithmException ignored) {
                        }
                        return record;
                    }
                });
    }

    /**
     * Connects, reads all records and calls triggerDisconnect once the record stream completes.
     * This timeout errors the stream if the interval passes before the first record or between two
     * records.
     */
    public Observable<Record> handleConnection(final RxBleDevice device) {

        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection rxBleConnection) {
                        return getGlucoseRecords(device, rxBleConnection)
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() {
                                        triggerDisconnect();
                                    }
                                });
                    }
                })
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * Sends the latest-record command and keeps the first reading of the sorted list; an empty
     * list yields an empty Maybe.
     */
    public Maybe<BLEStandard.Glucose.GlucoseReading> latestRecord(RxBleDevice device, RxBleConnection rxBleConnection) {
        return sendCommand(device, rxBleConnection, BLEStandard.Glucose.RecordAccessControlPoint.getLatestRecordCommand()).flatMapMaybe(new Function<List<BLEStandard.Glucose.GlucoseReading>, MaybeSource<? extends BLEStandard.Glucose.GlucoseReading>>() {
            @Override
            public MaybeSource<? extends BLEStandard.Glucose.GlucoseReading> apply(List<BLEStandard.Glucose.GlucoseReading> glucoseReadings) throws Exception {
                return Observable.fromIterable(glucoseReadings).firstElement();
            }
        });
    }

    /**
     * sorted holds back every record until handleConnection completes. This outer timeout
     * therefore fires unless the whole connect-and-read finishes within one reading timeout
     * interval.
     */
    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return handleConnection(device)
                .sorted(new Record.TimestampComparator())
                //If nothing is received within the reading timeout interval, time out
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * Despite the method name, the command built here asks for sequence numbers greater than or
     * equal to seqno.
     */
    public Single<List<BLEStandard.Glucose.GlucoseReading>> recordsGreaterThan(RxBleDevice device, RxBleConnection rxBleConnection, int seqno) {
        return sendCommand(device, rxBleConnection, BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(seqno));
    }

    /**
     * Always returns null; readings become Records in getGlucoseRecords instead.
     */
    @Override
    public Record parseRecord(byte[] data) {
        //Records are parsed inside the subscription.
        return null;
    }
}
