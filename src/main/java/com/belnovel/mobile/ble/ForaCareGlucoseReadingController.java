/*
 * Drives a glucose meter through a fixed exchange of requests and replies over one custom GATT
 * characteristic, collecting up to the latest 20 stored readings as Diabetes records and passing
 * them to handleSuccess. After service discovery, runStateMachine schedules stateMachine on
 * mHandler 20 ms later. Each pass acts on machineState, writes at most one request, sets the state
 * it will wait in and returns, so each later pass must be given the reply it waits for or be
 * scheduled by the method itself. The exchange writes the configuration descriptor and a clock
 * request, reads two serial-number halves and the record count, then for each record reads a
 * date-time and a glucose value before sending SHUTOFF_PERIPHERAL. Progress such as the serial
 * string, sequence counter and record list lives in public fields shared across passes.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.DateHelper;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps per-session progress in public fields so every pass of stateMachine sees where the
 * exchange stands; serialNumberString, records and sequenceNumber are only appended to or advanced
 * here, never reset.
 */
public class ForaCareGlucoseReadingController extends BluetoothReadingController {
    /**
     * Starts at SEND_CUSTOM_INDICATION_COMMAND, so the first pass after discovery writes the
     * descriptor without needing a characteristic or descriptor argument.
     */
    public ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState                  = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
    /**
     * Set in onServicesDiscovered and used as the target of every request write, so any writing
     * state needs it to be non-null.
     */
    public BluetoothGattCharacteristic                                            discoveredCustomCharacteristic;
    /**
     * Grows by one Diabetes record per accepted LISTEN_FOR_MEASUREMENT_RESULT reply and is handed
     * to handleSuccess in DONE.
     */
    public ArrayList<Record>                                                      records                        = new ArrayList<>();
    /**
     * Index of the next record to request; sent in bytes 2 and 3 of each per-record request and
     * advanced after each glucose reply.
     */
    public int                                                                    sequenceNumber;
    /**
     * Record count reported by the meter; the per-record loop ends when sequenceNumber reaches it.
     */
    public int                                                                    totalNumberOfRecords;
    /**
     * Holds the most recently scheduled pass so cleanup can remove it from mHandler.
     */
    public Runnable                                                               processStateMachineError;
    /**
     * Zero doubles as "no reading yet" in LISTEN_FOR_READING; each parsed reply overwrites it.
     */
    public BigDecimal bloodGlucose           = new BigDecimal(0);
    /**
     * Built from two replies of eight hex digits each, so it holds 16 characters once both
     * serial-number states have run.
     */
    public String     serialNumberString     = "";
    public String     measurementDateTimeString;
    /**
     * Taken from the last date-time reply; together with its string it feeds the next record's
     * timestamp and activity ID.
     */
    public Date       measurementDateTime;

    public ForaCareGlucoseReadingController(RxBleDevice connectedDevice, BluetoothPeripheral peripheral) {
        super(connectedDevice, peripheral);
    }

    /**
     * Stores the parsed value in bloodGlucose instead of returning it, so callers read the field
     * afterwards.
     */
    public void bloodGlucoseReadingFromData(BluetoothGattCharacteristic characteristic) {
        // Reads an unsigned 16-bit field at byte offset 2 and rounds it to scale 0 with half-up
        // rounding.
        bloodGlucose = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 2).setScale(0, BigDecimal
                .ROUND_HALF_UP);

        // A value of exactly 14 is stored as 999; every other value is kept as read.
        if (bloodGlucose.intValue() == 14) {
            bloodGlucose = new BigDecimal(999);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Removing the pending Runnable stops a scheduled pass from running and writing to the
        // device after cleanup.
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    public void onServicesDiscovered(final RxBleDevice device, final RxBleConnection gatt, int status) {
        // The second UUID is the characteristic that the LISTEN_* states compare replies against.
        discoveredCustomCharacteristic = findCharacteristic(gatt,
                                                            "00001523-1212-EFDE-1523-785FEABCD123",
                                                            "00001524-1212-EFDE-1523-785FEABCD123");
        // Passes null characteristic and descriptor; the starting state uses neither.
        runStateMachine(device, gatt, null, null, status);
    }

    /**
     * Wraps the arguments in a Runnable posted with a 20 ms delay, so stateMachine runs on
     * mHandler's thread rather than inside the caller; a call made from within stateMachine takes
     * effect only after the current pass returns.
     */
    public void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        processStateMachineError = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(processStateMachineError, 20L);
    }

    /**
     * A case either waits, returning or breaking without a write when the reply is missing, short
     * or from another characteristic, which leaves machineState unchanged for the next call, or
     * writes one request and breaks. LISTEN_* cases that end without break fall into the next
     * SEND_* case, so a valid reply and the following request are handled in one pass.
     */
    public void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        BelnovelLog.i(machineState.getText());
        byte[] dateTimeDetails;
        Calendar clockCalendar;
        switch (machineState) {
            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                // 2902 is the Client Characteristic Configuration descriptor, so this waits until
                // that descriptor write is reported before listening for a reading.
                if (descriptor != null && compareUuid(descriptor.getUuid()
                                                           .toString()
                                                           .toUpperCase(), "2902")) {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;
            case LISTEN_FOR_READING:
                if (characteristic != null) {
                    String uuid = characteristic.getUuid()
                                                .toString()
                                                .toUpperCase();
                    if (compareUuid(uuid, getBluetoothPeripheral().getCharacteristicUUID())) {
                        byte[] value = characteristic.getValue();
                        // Replies shorter than 13 bytes are ignored and the state stays
                        // LISTEN_FOR_READING.
                        if (value.length >= 13) {
                            // Only the first non-zero reading is kept; once bloodGlucose is
                            // non-zero, later notifications change nothing.
                            if (bloodGlucose.intValue() == 0) {
                                bloodGlucoseReadingFromData(characteristic);

                                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                                BelnovelLog.i(machineState.getText());
                                // Writes the descriptor in this pass and then skips past
                                // SEND_CUSTOM_INDICATION_COMMAND, so that step is not repeated and
                                // the clock request waits for the next pass.
                                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                            }
                        }
                    }
                }
                break;
            case SEND_CUSTOM_INDICATION_COMMAND:
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                break;

            case SEND_WRITE_CLOCK_TIME_REQUEST: {
                // Copies the WRITE_CLOCK_TIME template into an 8-byte buffer, lets
                // setWriteClockData fill it, and writes the array returned by setCheckSum; the
                // braces keep clockData local to this case.
                byte[] clockData = new byte[8];
                ByteUtil.setByteArray(clockData, ForaCareBaseController.WRITE_CLOCK_TIME);
                ForaCareBaseController.setWriteClockData(clockData);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(clockData));
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, discoveredCustomCharacteristic
                        .getValue());

                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;

                break;
            }
            case LISTEN_FOR_CLOCK_TIME:
                String uuid = characteristic.getUuid()
                                            .toString()
                                            .toUpperCase();
                // Only replies from the custom characteristic with at least 8 bytes advance the
                // state; the clock reply's bytes are not otherwise used.
                if (uuid.equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    dateTimeDetails = characteristic.getValue();
                    if (dateTimeDetails.length < 8) {
                        return;
                    }

                    // No break follows, so control falls into SEND_SERIAL_NUMBER0_REQUEST and the
                    // first serial request goes out in this same pass.
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER0_REQUEST;
                    BelnovelLog.i(machineState.getText());

                } else {
                    return;
                }
            case SEND_SERIAL_NUMBER0_REQUEST:
                // The characteristic value and the explicit write argument carry the same bytes.
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER0);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic,
                                    ForaCareBaseController.READ_SERIAL_NUMBER0);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER0;
                break;
            case LISTEN_FOR_SERIAL_NUMBER0:
                uuid = characteristic.getUuid()
                                     .toString()
                                     .toUpperCase();
                if (uuid.equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    byte[] numberData = characteristic.getValue();
                    if (numberData.length < 8) {
                        return;
                    }

                    // Bytes 5 down to 2 are printed as two uppercase hex digits each in reverse
                    // order; bytes 2 to 5 of 01 02 03 04 give "04030201". Formatter treats a
                    // negative byte as unsigned, so 0xAB prints as AB.
                    serialNumberString += String.format("%02X%02X%02X%02X", numberData[5], numberData[4], numberData[3], numberData[2]);

                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER1_REQUEST;
                    BelnovelLog.i(machineState.getText());

                } else {
                    return;
                }
            case SEND_SERIAL_NUMBER1_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER1);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic,
                                    ForaCareBaseController.READ_SERIAL_NUMBER1);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER1;
                break;
            case LISTEN_FOR_SERIAL_NUMBER1:
                uuid = characteristic.getUuid()
                                     .toString()
                                     .toUpperCase();
                if (uuid.equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    byte[] numberData = characteristic.getValue();
                    if (numberData.length < 8) {
                        return;
                    }

                    // Appended after the first half, completing the 16-digit string.
                    serialNumberString += String.format("%02X%02X%02X%02X", numberData[5], numberData[4], numberData[3], numberData[2]);

                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_NUMBER_OF_MEASUREMENTS_REQUEST;
                    BelnovelLog.i(machineState.getText());

                } else {
                    return;
                }
            case SEND_NUMBER_OF_MEASUREMENTS_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic,
                                    ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_NUMBER_OF_MEASUREMENTS;
                break;
            case LISTEN_FOR_NUMBER_OF_MEASUREMENTS: {
                uuid = characteristic.getUuid()
                                     .toString()
                                     .toUpperCase();
                if (uuid.equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    byte[] numberData = characteristic.getValue();
                    if (numberData.length < 8) {
                        return;
                    }

                    // The count is little-endian in bytes 2 and 3: 0x2C and 0x01 give 44 + 256 =
                    // 300.
                    int numberRead = numberData[2] & 0xFF;
                    totalNumberOfRecords = numberRead + (256 * (numberData[3] & 0xFF));
                    // With no stored records the per-record steps are skipped and the shut-off
                    // pass is scheduled 20 ms later instead of falling through.
                    if (totalNumberOfRecords == 0) {
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                        runStateMachine(device, gatt, characteristic, descriptor, status);
                        break;
                    }
                    // Only the latest 20 records are read
                    sequenceNumber = Math.max(0, totalNumberOfRecords - 20);

                    // With the starting index above, 300 records are read as 280 to 299 and 5
                    // records as 0 to 4; control then falls into the first date-time request.
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                    BelnovelLog.i(machineState.getText());

                } else {
                    return;
                }
            }
            case SEND_READ_MEASUREMENT_DATE_TIME:
                dateTimeDetails = new byte[8];
                ByteUtil.setByteArray(dateTimeDetails, ForaCareBaseController.READ_MEASUREMENT_DATE_TIME);
                // The index is split into low and high bytes, so 300 becomes 0x2C in byte 2 and
                // 0x01 in byte 3; only the low 16 bits are sent.
                dateTimeDetails[2] = (byte) (sequenceNumber & 0xFF);
                dateTimeDetails[3] = (byte) ((sequenceNumber & 0xFF00) >> 8);

                // The array returned by setCheckSum replaces the buffer and is what gets written.
                dateTimeDetails = ForaCareBaseController.setCheckSum(dateTimeDetails);
                discoveredCustomCharacteristic.setValue(dateTimeDetails);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic,
                                    discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_DATE_TIME;
                break;
            case LISTEN_FOR_MEASUREMENT_DATE_TIME: {
                uuid = characteristic.getUuid()
                                     .toString()
                                     .toUpperCase();
                if (uuid.equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    dateTimeDetails = characteristic.getValue();
                    if (dateTimeDetails.length < 8) {
                        return;
                    }

                    clockCalendar = ForaCareBaseController.createClockCalendar(dateTimeDetails);

                    // When createClockCalendar returns null, measurementDateTime and its string
                    // keep their earlier values.
                    if (clockCalendar != null) {
                        measurementDateTime = clockCalendar.getTime();
                        measurementDateTimeString = DateHelper.generateUTCDateFormatter()
                                                              .format(measurementDateTime);
                    }

                    // Falls through so the glucose request for the same sequenceNumber goes out in
                    // this pass.
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_RESULT;
                    BelnovelLog.i(machineState.getText());

                } else {
                    return;
                }
            }
            case SEND_READ_MEASUREMENT_RESULT:
                dateTimeDetails = new byte[8];
                // Same layout as the date-time request but built from READ_MEASUREMENT_GLUCOSE
                // with the same index, so the two replies describe one record.
                ByteUtil.setByteArray(dateTimeDetails, ForaCareBaseController.READ_MEASUREMENT_GLUCOSE);
                dateTimeDetails[2] = (byte) (sequenceNumber & 0xFF);
                dateTimeDetails[3] = (byte) ((sequenceNumber & 0xFF00) >> 8);

                dateTimeDetails = ForaCareBaseController.setCheckSum(dateTimeDetails);
                discoveredCustomCharacteristic.setValue(dateTimeDetails);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic,
                                    discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_RESULT;
                break;
            case LISTEN_FOR_MEASUREMENT_RESULT:
                uuid = characteristic.getUuid()
                                     .toString()
                                     .toUpperCase();
                if (uuid.equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    dateTimeDetails = characteristic.getValue();
                    if (dateTimeDetails.length < 8) {
                        return;
                    }

                    // Uses the same parser as the first reading, so the 14-to-999 substitution
                    // applies here too.
                    bloodGlucoseReadingFromData(characteristic);

                    Diabetes record = new Diabetes(bluetoothPeripheral);
                    record.setBloodGlucose(bloodGlucose);
                    // Joins peripheral name, serial string and UTC date string with underscores,
                    // so records taken at different times get different IDs.
                    record.setActivityID(bluetoothPeripheral.getName() + "_" + serialNumberString + "_" + measurementDateTimeString);
                    record.setTimestamp(measurementDateTime);
                    records.add(record);
                    sequenceNumber++;
                    // With 300 records starting at 280 this runs 20 times; after the reply for 299
                    // the index becomes 300 and the shut-off follows. Rescheduling sends the next
                    // date-time request on a new pass 20 ms later instead of falling through.
                    if (sequenceNumber < totalNumberOfRecords) {
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                        runStateMachine(device, gatt, characteristic, descriptor, status);
                        break;
                    }

                    // Falls through so the shut-off is written in the same pass.
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    BelnovelLog.i(machineState.getText());

                } else {
                    return;
                }


            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                // Nothing reschedules after this, so handleSuccess runs only when stateMachine is
                // next called while in DONE.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;

            case DONE:
                // Passes the whole list collected in this session.
                handleSuccess(getBluetoothPeripheral(), records);
                break;
        }
    }
}
