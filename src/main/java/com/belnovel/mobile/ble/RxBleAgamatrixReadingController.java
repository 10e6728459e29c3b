/*
 * Connects to a glucose meter, authorizes it with a license key from the app's assets when the
 * meter asks for one, and sets the meter's clock. It then reads three settings characteristics and
 * fetches the readings after a sequence-number anchor stored per device MAC address. The readings
 * are filtered and emitted as Records. The steps must run in order: authorization, then time, then
 * settings, then readings, all on one GATT connection that is disconnected in doFinally. After a
 * fetch, the anchor is moved forward so the next fetch asks only for newer records; while the
 * stored anchor is negative, no records are requested at all.
 */
package com.belnovel.mobile.ble;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class RxBleAgamatrixReadingController extends RxBleGlucoseReadingController
{
    /**
     * The feature characteristic decides whether authorization is needed, the control
     * characteristic is read and possibly reset, and the data characteristic receives the raw
     * license bytes.
     */
    public static final UUID AUTH_CONTROL_CHAR_UUID = UUID.fromString("5d90e5d2-e240-4503-a824-19b1eeab6b87");
    public static final UUID AUTH_FEATURE_CHAR_UUID = UUID.fromString("ca312059-b749-466d-9fc2-3b23f03bd3c4");
    public static final UUID AUTH_DATA_UUID = UUID.fromString("521cd437-67bb-4acc-9ff8-d2d39c5ca158");
    /**
     * Receives the 9-byte clock payload built in writeCustomTime.
     */
    public static final UUID CUSTOM_TIME_CHAR_UUID = UUID.fromString("5ec7ec13-0479-47fc-9d97-01e17afb4642");

    /**
     * The date, time and unit characteristics are read together in readSettings, and only bit 0 of
     * the first byte of each is used.
     */
    public static final UUID CUSTOM_SETTINGS_DATE_UUID = UUID.fromString("783f700c-8152-4ea2-9a80-3cbd51c50a40");
    public static final UUID CUSTOM_SETTINGS_TIME_UUID = UUID.fromString("c909a031-f513-4e21-8c2d-817c9fc2e46b");
    public static final UUID CUSTOM_SETTINGS_UNIT_UUID = UUID.fromString("9a14aa21-3907-456a-a43d-3387de01a02a");

    public static final class AgamatrixSettings
    {
        public enum TimeFormat
        {
            h24,
            h12
        }

        public enum DateFormat
        {
            DDMM,
            MMDD
        }

        public enum Unit
        {
            MGDL,
            MMOL
        }

        public final Unit glucoseUnit;
        public final DateFormat dateFormat;
        public final TimeFormat timeFormat;

        /**
         * Each array must hold at least one byte, or indexing element 0 throws. Bit 0 set selects
         * MGDL, MMDD and h12; bit 0 clear selects MMOL, DDMM and h24. For example, unitData {0x03}
         * gives MGDL and unitData {0x02} gives MMOL.
         */
        public AgamatrixSettings(final byte[] dateData, final byte[] timeData, final byte[] unitData)
        {
            this.glucoseUnit = ((unitData[0] & 1) != 0) ? Unit.MGDL : Unit.MMOL;
            this.dateFormat = ((dateData[0] & 1) != 0) ? DateFormat.MMDD : DateFormat.DDMM;
            this.timeFormat = ((timeData[0] & 1) != 0) ? TimeFormat.h12 : TimeFormat.h24;
        }

        public DateFormat getDateFormat()
        {
            return dateFormat;
        }

        public Unit getGlucoseUnit()
        {
            return glucoseUnit;
        }

        public TimeFormat getTimeFormat()
        {
            return timeFormat;
        }
    }

    /**
     * Used only to open licenseFilename from the app's assets in readLicense.
     */
    public final Context context;
    public final String licenseFilename;

    /**
     * Delegates with the default asset name, then allows one GATT connect retry; the four-argument
     * constructor leaves the retry count as the superclass sets it.
     */
    public RxBleAgamatrixReadingController(final Context context, final RxBleDevice rxDevice, final BluetoothPeripheral bluetoothPeripheral)
    {
        this(context, rxDevice, bluetoothPeripheral, "agamatrix.license");
        this.numberOfGattConnectRetriesAllowed = 1;
    }

    public RxBleAgamatrixReadingController(final Context context,
                                           final RxBleDevice rxDevice,
                                           final BluetoothPeripheral bluetoothPeripheral,
                                           final String licenseFilename)
    {
        super(rxDevice, bluetoothPeripheral);
        this.context = context;
        this.licenseFilename = licenseFilename;
    }

    /**
     * The anchor is looked up when the Single is subscribed, not when it is built, so each run
     * sees the value saved by the previous run.
     */
    private Single<Integer> getAnchor(final String deviceMacAddress)
    {
        return Single.create(new SingleOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(final SingleEmitter<Integer> emitter) throws Exception
            {
                if (!emitter.isDisposed())
                {
                    emitter.onSuccess(BLESharedPrefsManager.getAnchorForDevice(deviceMacAddress));
                }
            }
        });
    }

    private Single<byte[]> readLicense()
    {
        // The license asset holds a hex string that is decoded to raw bytes.
        return Single.create(new SingleOnSubscribe<String>()
        {
            @Override
            public void subscribe(final SingleEmitter<String> emitter) throws Exception
            {
                try
                {
                    final InputStream inputStream = context.getAssets().open(licenseFilename);

                    final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    final StringBuilder fileContents = new StringBuilder();
                    String line;

                    // Lines are appended without separators, so a hex string split across several
                    // lines is joined into one before decoding.
                    while ((line = reader.readLine()) != null)
                        fileContents.append(line);

                    reader.close();

                    emitter.onSuccess(fileContents.toString());
                }
                catch (final Throwable throwable)
                {
                    // Failures to open or read the asset reach the subscriber as an error, which
                    // fails the whole authorization chain.
                    emitter.onError(throwable);
                }
            }
        }).map(new Function<String, byte[]>()
        {
            @Override
            public byte[] apply(final String hexLicenseKeyString) throws Exception
            {
                return ByteUtil.hexStringToByteArray(hexLicenseKeyString);
            }
        });
    }

    /**
     * If bit 0 of the control byte is already set, nothing is written; otherwise a single zero
     * byte is written before the license goes out. An empty read throws inside the mapper and
     * surfaces as an error.
     */
    private Completable resetAuthorization(final RxBleDevice rxDevice, final RxBleConnection rxGattConnection)
    {
        return readRxCharacteristic(rxDevice, rxGattConnection, AUTH_CONTROL_CHAR_UUID).flatMapCompletable(new Function<byte[], CompletableSource>()
        {
            @Override
            public CompletableSource apply(final byte[] authControlContents) throws Exception
            {
                if ((authControlContents[0] & 1) != 0)
                    return Completable.complete();
                else
                    return writeRxCharacteristic(rxDevice, rxGattConnection, AUTH_CONTROL_CHAR_UUID, new byte[] { 0 }).ignoreElement();
            }
        });
    }

    /**
     * A negative anchor returns an empty list without touching the device; an anchor of zero or
     * more asks recordsGreaterThan for records after that sequence number.
     */
    private Single<List<BLEStandard.Glucose.GlucoseReading>> retrieveReadings(final RxBleDevice rxDevice, final RxBleConnection rxGattConnection)
    {
        return getAnchor(rxDevice.getMacAddress()).flatMap(new Function<Integer, SingleSource<List<BLEStandard.Glucose.GlucoseReading>>>()
        {
            @Override
            public SingleSource<List<BLEStandard.Glucose.GlucoseReading>> apply(final Integer anchorSeqNum) throws Exception
            {
                final boolean anchorValid = anchorSeqNum >= 0;

                if (anchorValid)
                    return recordsGreaterThan(rxDevice, rxGattConnection, anchorSeqNum);
                else
                    return Single.just(Collections.<BLEStandard.Glucose.GlucoseReading>emptyList());
            }
        });
    }

    /**
     * Keeps the larger of the stored and new values, so the anchor never moves backward. For
     * example, with 50 stored and 42 passed, 50 stays.
     */
    private void saveAnchor(final String deviceMacAddress, final int anchorSeqNum)
    {
        final int currentLatest = BLESharedPrefsManager.getAnchorForDevice(deviceMacAddress);

        BLESharedPrefsManager.saveAnchorForDevice(deviceMacAddress, Math.max(currentLatest, anchorSeqNum));
    }

    /**
     * Writes the whole decoded license in one characteristic write; only completion or error is
     * passed on.
     */
    private Completable updateAuthorization(final RxBleDevice rxDevice, final RxBleConnection connection)
    {
        return readLicense().flatMap(new Function<byte[], SingleSource<?>>()
        {
            @Override
            public SingleSource<?> apply(final byte[] licenseData) throws Exception
            {
                return writeRxCharacteristic(rxDevice, connection, AUTH_DATA_UUID, licenseData);
            }
        }).ignoreElement();
    }

    /**
     * Bit 0 of the feature byte clear means no authorization is needed. When it is set, the reset
     * must complete before the license write starts, because andThen subscribes
     * updateAuthorization only after resetAuthorization finishes.
     */
    public Completable handleAuthorization(final RxBleDevice rxDevice, final RxBleConnection rxGattConnection)
    {
        return readRxCharacteristic(rxDevice, rxGattConnection, AUTH_FEATURE_CHAR_UUID).flatMapCompletable(new Function<byte[], CompletableSource>()
        {
            @Override
            public CompletableSource apply(final byte[] featureContents) throws Exception
            {
                if ((featureContents[0] & 1) != 1)
                    return Completable.complete();
                else
                    return resetAuthorization(rxDevice, rxGattConnection).andThen(updateAuthorization(rxDevice, rxGattConnection));
            }
        });
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxDevice)
    {
        // The timeout fails the stream if no Record arrives within the peripheral's interval after
        // subscription or between two Records.
        return connectRxGatt(rxDevice, true).
                flatMapSingle(new Function<RxBleConnection, Single<List<BLEStandard.Glucose.GlucoseReading>>>()
                {
                    @Override
                    public Single<List<BLEStandard.Glucose.GlucoseReading>> apply(final RxBleConnection gattConnection) throws Exception
                    {
                        return
                                handleAuthorization(rxDevice, gattConnection)
                                        .andThen(writeCustomTime(rxDevice, gattConnection))
                                        .andThen(readSettings(rxDevice, gattConnection))
                                        .flatMap(new Function<AgamatrixSettings, SingleSource<List<BLEStandard.Glucose.GlucoseReading>>>()
                                        {
                                            @Override
                                            public SingleSource<List<BLEStandard.Glucose.GlucoseReading>> apply(final AgamatrixSettings agamatrixSettings) throws Exception
                                            {
                                                return retrieveReadings(rxDevice, gattConnection);
                                            }
                                        })
                                        .doFinally(new Action()
                                        {
                                            @Override
                                            public void run() throws Exception
                                            {
                                                triggerDisconnect();
                                            }
                                        });
                    }
                })
                .doOnNext(new Consumer<List<BLEStandard.Glucose.GlucoseReading>>()
                {
                    @Override
                    public void accept(final List<BLEStandard.Glucose.GlucoseReading> latestReadings) throws Exception
                    {
                        if (!latestReadings.isEmpty())
                            saveAnchor(bluetoothDevice.getMacAddress(), latestReadings.get(0).sequenceNumber + 1);
                    }
                })
                .flatMap(new Function<List<BLEStandard.Glucose.GlucoseReading>, ObservableSource<BLEStandard.Glucose.GlucoseReading>>()
                {
                    @Override
                    public ObservableSource<BLEStandard.Glucose.GlucoseReading> apply(final List<BLEStandard.Glucose.GlucoseReading> glucoseRecords) throws Exception
                    {
                        return Observable.fromIterable(glucoseRecords);
                    }
                }).filter(new Predicate<BLEStandard.Glucose.GlucoseReading>()
                {
                    @Override
                    public boolean test(final BLEStandard.Glucose.GlucoseReading bleReading) throws Exception
                    {
                        return bleReading.isValid() && bleReading.measurement.glucose.compareTo(BigDecimal.ZERO) > 0;
                    }
                }).map(new Function<BLEStandard.Glucose.GlucoseReading, Record>()
                {
                    @Override
                    public Record apply(final BLEStandard.Glucose.GlucoseReading validReading) throws Exception
                    {
                        return validReading.toRecord(bluetoothPeripheral);
                    }
                }).timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * zip subscribes to all three reads and builds the settings only when every read succeeds; if
     * any read fails, the Single fails. The argument order date, time, unit matches the
     * AgamatrixSettings constructor.
     */
    public Single<AgamatrixSettings> readSettings(final RxBleDevice rxDevice, final RxBleConnection rxGattConnection)
    {
        return Single.zip(
                readRxCharacteristic(rxDevice, rxGattConnection, CUSTOM_SETTINGS_DATE_UUID),
                readRxCharacteristic(rxDevice, rxGattConnection, CUSTOM_SETTINGS_TIME_UUID),
                readRxCharacteristic(rxDevice, rxGattConnection, CUSTOM_SETTINGS_UNIT_UUID),
                new Function3<byte[], byte[], byte[], AgamatrixSettings>()
                {
                    @Override
                    public AgamatrixSettings apply(final byte[] bytes, final byte[] bytes2, final byte[] bytes3)
                            throws Exception
                    {
                        return new AgamatrixSettings(bytes, bytes2, bytes3);
                    }
                });
    }

    /**
     * The timestamp is captured when this method is called, not when the Completable is
     * subscribed. The 9 little-endian bytes are the UTC year (2), then month, day, hour, minute
     * and second (1 each), then the local UTC offset in minutes (2). For example, an offset of
     * +05:30 is 19800 s / 60 = 330.
     */
    public Completable writeCustomTime(final RxBleDevice rxDevice, final RxBleConnection rxGattConnection)
    {
        final ZonedDateTime now = ZonedDateTime.now(ZoneId.of("GMT"));
        final ZonedDateTime userNow = ZonedDateTime.now();
        final byte[] buff = ByteBuffer.allocate(9).
                order(ByteOrder.LITTLE_ENDIAN).
                putShort((short) now.getYear()).
                put((byte) now.getMonthValue()).
                put((byte) now.getDayOfMonth()).
                put((byte) now.getHour()).
                put((byte) now.getMinute()).
                put((byte) now.getSecond()).
                putShort((short) (userNow.getOffset().getTotalSeconds() / 60)).
                array();

        return writeRxCharacteristic(rxDevice, rxGattConnection, CUSTOM_TIME_CHAR_UUID, buff).ignoreElement();
    }
}
