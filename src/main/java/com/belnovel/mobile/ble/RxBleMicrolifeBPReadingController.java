/*
 * Reads blood pressure records from a monitor using a framed command protocol over GATT, then
 * turns the valid ones into Biometrics records. generateCommand builds a command frame carrying
 * the current local time, which is written to the FFF2 characteristic. Meanwhile, notifications on
 * the peripheral's characteristic are collected until two seconds pass without a chunk. The chunks
 * are concatenated and parsed into a header, a data index and 7-byte measurement records. A
 * per-device anchor kept in BLESharedPrefsManager sets how many leading records parsing skips, and
 * after each successful read it is replaced by the count from the data index.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class RxBleMicrolifeBPReadingController extends RxBleReadingController {
    public static final UUID COMMAND_WRITE_UUID = CompatBluetoothUuid.getUUIDfrom16BitCode("FFF2");

    public RxBleMicrolifeBPReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    /**
     * Concatenates chunks in list order: chunks of 20 and 7 bytes give a 27-byte array. A null
     * list returns null, and an empty list gives a zero-length array.
     */
    public static byte[] flatten(List<byte[]> responses) throws IllegalArgumentException{
        if(responses == null) {
            return null;
        }
        int size = 0;
        for(byte[] response : responses) {
            size+=response.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);

        for(byte[] response : responses) {
            buffer.put(response);
        }

        return buffer.array();
    }

    /**
     * The frame is 'M', then 0xFF, then a big-endian two-byte length of 2 plus the payload size,
     * then the command byte, the payload and one checksum byte. The checksum is the byte-wrapped
     * sum of the backing array while its last slot is still zero, so it covers every byte before
     * it. For command 0x04 with no payload the sum is 77 + 255 + 0 + 2 + 4 = 338, which wraps to
     * 82, giving the frame 4D FF 00 02 04 52.
     */
    public static byte[] generateCommand(byte command, byte[] payload) {
        ByteBuffer buffer =  ByteBuffer.allocate(6 + payload.length)
                .put((byte) 'M')
                .put((byte) 0xFF)
                .putShort((short) (2 + payload.length))
                .put(command)
                .put(payload);

        byte[] bufferArray = buffer.array();

        byte sum = 0;
        for(byte c : bufferArray){
            sum+=c;
        }
        buffer.put(sum);
        return buffer.array();
    }

    /**
     * Bytes 0–4 are the header, bytes 5–11 the data index and the last byte the checksum. Records
     * start after a 33-byte prefix plus 7 bytes per skipped record, and the skip count is read as
     * an unsigned byte. A count of 3 gives 33 + 21 = 54, and -56 is read as 200, giving 33 + 1400
     * = 1433. If the start is at or past the last byte, the list is empty.
     */
    public static MicrolifeResponse parseMeasurements(byte[] response, int numNewMeasurements){
        byte[] responseHeader = Arrays.copyOfRange(response, 0, 5);

        DataIndex dataIndex = new DataIndex(Arrays.copyOfRange(response, 5, 12));

        //Start is 33 bytes of header and 7 bytes per measured record / to-skip prior records.
        final int startOfMeasurements = 33 + 7 * (numNewMeasurements & 0xFF);
        int pos = 0;

        List<MeasurementData> measurementDataList = new ArrayList<>();

        // Steps in 7-byte records until the last byte, which is read as the checksum. If the
        // records do not divide evenly, the last copy is zero-padded.
        for(pos = startOfMeasurements; pos < response.length - 1; pos += 7){
            measurementDataList.add(new MeasurementData(Arrays.copyOfRange(response, pos, pos + 7)));
        }

        byte checksum = response[response.length - 1];

        return new MicrolifeResponse(responseHeader, dataIndex, measurementDataList, checksum);
    }

    /**
     * Enables notifications before the command is written. The write is merged in with
     * ignoreElements, so only notified chunks reach toList. toList emits only when both the chunk
     * stream and the write have completed, and the chunk stream ends only through the timeout
     * fallback, after the disconnect command is written.
     */
    private Single<List<byte[]>> sendCommand(final RxBleConnection rxBleConnection, final byte[] command) {
        //Response chunks are collected until none arrives within the timeout.

        return setupRxNotification(bluetoothDevice, rxBleConnection,
                bluetoothPeripheral.getCharacteristic().toString())
                .flatMapSingle(new Function<Observable<byte[]>, Single<List<byte[]>>>() {
                    @Override
                    public Single<List<byte[]>> apply(Observable<byte[]> responses) throws Exception {
                        // If no response is received within 2 seconds, disconnect.
                        return responses.timeout(2, TimeUnit.SECONDS,
                                Observable.<byte[]>empty().mergeWith(sendDisconnect(rxBleConnection)))
                                .mergeWith(
                                        writeRxCharacteristic(bluetoothDevice, rxBleConnection,
                                        COMMAND_WRITE_UUID.toString(), command)
                                                .ignoreElements())
                                .toList();
                    }
                }).firstOrError();
    }

    /**
     * The time payload holds year minus 2000, month, day, hour, minute and second from the phone's
     * local clock, each cast to one byte, and is sent with command 0. The anchor is saved only
     * after a successful parse, so a failed read keeps the previous skip count.
     */
    public Single<MicrolifeResponse> getNewRecordsAndSyncTime(final RxBleConnection rxBleConnection) {
        LocalDateTime now = LocalDateTime.now();
        byte[] command = generateCommand((byte) 0,
                new byte[]{(byte) (now.getYear() - 2000), (byte) now.getMonthValue(),
                        (byte) now.getDayOfMonth(), (byte) now.getHour(), (byte) now.getMinute(),
                        (byte) now.getSecond()});

        return sendCommand(rxBleConnection, command)
                .map(new Function<List<byte[]>, MicrolifeResponse>() {
                    @Override
                    public MicrolifeResponse apply(List<byte[]> responseChunks) throws Exception {
                        return parseMeasurements(flatten(responseChunks),
                                BLESharedPrefsManager.getAnchorForDevice(bluetoothDevice.getMacAddress()));
                    }
                }).doOnSuccess(new Consumer<MicrolifeResponse>() {
                    @Override
                    public void accept(MicrolifeResponse microlifeResponse) throws Exception {
                        // Saves the data index's signed byte; on the next read, parseMeasurements
                        // masks it back into the range 0–255.
                        BLESharedPrefsManager.saveAnchorForDevice(bluetoothDevice.getMacAddress(),
                                microlifeResponse.dataIndex.numHistoryMeasurements);
                    }
                });
    }

    @Override
    public Record parseRecord(byte[] data) {
        //Requires handling of the responses from the command, which can only
        //be triggered as part of the main flow.
        throw new UnsupportedOperationException();
    }

    /**
     * Uses only the first connection's response and sends the disconnect command in doFinally
     * whether the read succeeds or fails. blockingAwait does not throw here because sendDisconnect
     * turns a failed write into a normal completion. Only records whose date decoded are emitted.
     */
    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMapSingle(new Function<RxBleConnection, Single<MicrolifeResponse>>() {
                    @Override
                    public Single<MicrolifeResponse> apply(final RxBleConnection rxBleConnection) throws Exception {
                        return getNewRecordsAndSyncTime(rxBleConnection)
                                .doFinally(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        sendDisconnect(rxBleConnection).blockingAwait();
                                    }
                                });
                    }
                }).take(1)
                .flatMap(new Function<MicrolifeResponse, ObservableSource<MeasurementData>>() {
                    @Override
                    public ObservableSource<MeasurementData> apply(MicrolifeResponse microlifeResponse) throws Exception {
                        return Observable.fromIterable(microlifeResponse.measurementData);
                    }
                }).filter(new Predicate<MeasurementData>() {
                    @Override
                    public boolean test(MeasurementData measurementData) throws Exception {
                        return measurementData.valid;
                    }
                }).map(new Function<MeasurementData, Record>() {
                    @Override
                    public Record apply(MeasurementData measurementData) throws Exception {
                        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
                        // The id concatenates date-time, systolic, diastolic and pulse, so two
                        // records with identical values in the same minute get the same id.
                        biometrics.setHashedActivityId(measurementData.localDateTime.toString()
                                + ":" + measurementData.systolic
                                + ":" + measurementData.diastolic
                                + ":" + measurementData.pulse);
                        biometrics.setSystolic(new BigDecimal(measurementData.systolic));
                        biometrics.setDiastolic(new BigDecimal(measurementData.diastolic));
                        biometrics.setRestingHeartrate(new BigDecimal(measurementData.pulse));
                        // The decoded local date-time is read in the phone's default time zone to
                        // form the timestamp.
                        biometrics.setTimestamp(
                                DateTimeUtils.toDate(measurementData.localDateTime.atZone(
                                        ZoneId.systemDefault()).toInstant()));
                        biometrics.getExtras().put("mam", measurementData.mam);
                        biometrics.getExtras().put("arr", measurementData.arr);
                        return biometrics;
                    }
                });
    }

    /**
     * Writes command 0x04 with an empty payload. onErrorReturnItem turns a failed write into an
     * item, so the Completable completes normally either way.
     */
    public Completable sendDisconnect(RxBleConnection rxBleConnection) {
        return writeRxCharacteristic(bluetoothDevice, rxBleConnection, COMMAND_WRITE_UUID.toString(),
                generateCommand((byte) 0x04, new byte[0]))
                .onErrorReturnItem(new byte[]{0x04})
                //Data returned could be the disconnect command, in which case it wouldn't be
                //valid anyway.
                .ignoreElements();
    }

    /**
     * Holds the result of parseMeasurements: the data index supplies the next anchor and the list
     * supplies the readings.
     */
    public static class MicrolifeResponse {
        public final DataIndex dataIndex;
        public final List<MeasurementData> measurementData;

        public MicrolifeResponse(byte[] header, DataIndex dataIndex,
                                 List<MeasurementData> measurementData, byte checksum) {
            this.dataIndex = dataIndex;
            this.measurementData = measurementData;
        }
    }

    public static class DataIndex {

        public byte numHistoryMeasurements;

        /**
         * Stores the third byte of the index slice, which is response byte 7, as a signed byte in
         * numHistoryMeasurements.
         */
        public DataIndex(byte[] rawIndex){
            byte memLen = rawIndex[1];
            numHistoryMeasurements = rawIndex[2];
            byte firstMeasurementIndex = rawIndex[3];
            byte lastMeasurementIndex = rawIndex[4];
        }
    }

    public static class MeasurementData {
        public boolean valid = true;
        public LocalDateTime localDateTime;
        public final int pulse;
        public final int systolic;
        public final int diastolic;
        public boolean mam;
        public boolean arr;

        /**
         * Bytes 0–2 are systolic, diastolic and pulse as unsigned values. Day is the low five bits
         * of byte 3 and hour the low five bits of byte 4. Month takes its low two bits from bits
         * 6–7 of byte 3 and its high two bits from bits 6–7 of byte 4: byte 3 = 0x45 and byte 4 =
         * 0x8C give day 5, hour 12 and month 1 | (2 << 2) = 9. Minute is all of byte 5, and year
         * is 2000 plus the low five bits of byte 6, whose bits 7 and 6 set mam and arr.
         */
        public MeasurementData(byte[] rawMeasurementData) {
            ByteBuffer buffer = ByteBuffer.wrap(rawMeasurementData);
            systolic = buffer.get() & 0xFF;
            diastolic = buffer.get() & 0xFF;
            pulse = buffer.get() & 0xFF;

            int day = rawMeasurementData[3] & 0x1F;
            int month = (0x3 & rawMeasurementData[3] >> 6) | (0x3 & rawMeasurementData[4] >> 6)<<2;
            int year = 2000 + (rawMeasurementData[6] & 0x1F );
            int hour = rawMeasurementData[4] & 0x1F;
            int minute = rawMeasurementData[5] & 0xFF;

            // Out-of-range fields such as month 0 or 13, or hour 24, make LocalDateTime.of throw.
            // The record is then marked invalid with a null date, and prepareRxDevice filters it
            // out.
            try {
                localDateTime = LocalDateTime.of(year, month, day, hour, minute, 0);
            } catch(DateTimeException e){
                valid = false;
            }

            mam = ((rawMeasurementData[6] >> 7)  & 0x1) != 0;
            arr = ((rawMeasurementData[6] >> 6)  & 0x1) != 0;
        }
    }
}
