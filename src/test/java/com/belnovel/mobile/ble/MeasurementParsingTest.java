/*
 * Robolectric tests that turn the byte layouts of the Bluetooth blood pressure and weight
 * measurements, and a pulse-oximeter frame, into the SDK's records. They also check unit
 * conversion, JSON round trips that keep the record's subclass, and the licensed peripheral
 * catalogue. Values are compared through compare, which ignores BigDecimal scale.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.SdkTests;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The standard measurement layouts, the records built from them, and the catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementParsingTest {
    /**
     * Uses compareTo rather than equals, so 176 matches 176.0; zero means the values are equal.
     */
    static int compare(String expected, BigDecimal actual) {
        return new BigDecimal(expected).compareTo(actual);
    }

    @Test
    public void bloodPressureInMmHgAndKpa() {
        // flags: time stamp + pulse; 120/80 mmHg, MAP 93, 2024-05-01 10:20:30, pulse 70
        byte[] mmHg = {0x06, 120, 0, 80, 0, 93, 0, (byte) 0xE8, 0x07, 5, 1, 10, 20, 30, 70, 0};
        // Fields are little-endian 16-bit values, so 120,0 is 120 and 0xE8,0x07 is 0x07E8, which
        // is 2024. Flag 0x06 sets the time stamp and pulse bits and leaves bit 0, the kPa bit,
        // clear.
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(mmHg, measurement);
        Biometrics record = measurement.toRecord(null);
        assertEquals(0, compare("120", record.getSystolic()));
        assertEquals(0, compare("80", record.getDiastolic()));
        assertEquals(0, compare("93", record.getMeanArterialPressure()));
        assertEquals(0, compare("70", record.getRestingHeartrate()));
        Calendar time = Calendar.getInstance();
        time.setTime(record.getTimestamp());
        assertEquals(2024, time.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, time.get(Calendar.MONTH));
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertTrue(measurement.isValid());

        // kPa with pulse, no time: 16 kPa systolic; SFLOAT exponent -1: 0xF0A0 = 16.0
        byte[] kPa = {0x05, (byte) 0xA0, (byte) 0xF0, 0x6B, (byte) 0xF0, 0x7C, (byte) 0xF0, 60, 0};
        BLEStandard.BloodPressureService.Measurement kPaMeasurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(kPa, kPaMeasurement);
        // Kept in mmHg: 16 kPa times 7.500617 mmHg per kPa gives 120.0098720.
        assertEquals(0, compare("120.0098720", kPaMeasurement.systolic));

        byte[] noPulse = {0x00, 120, 0, 80, 0, 93, 0};
        BLEStandard.BloodPressureService.Measurement withoutPulse = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(noPulse, withoutPulse);
        // Flags of 0 give mmHg with no time or pulse, and a reading without pulse fails isValid.
        assertFalse(withoutPulse.isValid());
    }

    @Test
    public void weightInKilogramsAndPounds() {
        // 0.005 kg units: 14500 = 72.5 kg; with BMI 23.4 and height 176.0
        Weight kg = BLEStandard.WeightService.Measurement.parse(new byte[]{0x08, (byte) 0xA4, 0x38, (byte) 0xEA, 0x00, (byte) 0xE0, 0x06}).toRecord(null);
        // Flag 0x08 carries BMI and height in SI units: 0x00EA is 234, read as 23.4, and 0x06E0 is
        // 1760, read as 176.0.
        assertEquals(0, compare("72.5", kg.getWeight()));
        assertEquals(0, compare("23.4", kg.getBmi()));
        assertEquals(0, compare("176", kg.getHeight()));
        // 0.01 lb units: 15000 = 150 lb = 68.0388555 kg
        Weight lb = BLEStandard.WeightService.Measurement.parse(new byte[]{0x01, (byte) 0x98, 0x3A}).toRecord(null);
        // Flag 0x01 switches to pounds with no BMI: 0x3A98 is 15000, and 150 lb times 0.45359237
        // kg per lb gives 68.0388555 kg.
        assertEquals(0, compare("68.0388555", lb.getWeight()));
    }

    @Test
    public void pulseOximeterFrames() {
        // RxPulseOxReadingController is built with null arguments; only its frame parsing and
        // checks are used.
        SdkTests.startSdk();
        RxPulseOxReadingController controller = new RxPulseOxReadingController(null, null);
        byte[] frame = {0x0A, 0x14, 0, 0, 0, 0, 0, 98, 0, 61};
        assertTrue(controller.isValidBytes(frame));
        // The assertions place SpO2 98 in the eighth byte and heart rate 61 in the tenth.
        Biometrics record = (Biometrics) controller.parseRecord(frame);
        assertEquals(98, record.getSpo2().intValue());
        assertEquals(61, record.getRestingHeartrate().intValue());
        assertTrue(controller.isValidRecord(record));
        // A changed second byte makes isValidBytes refuse the frame, while an SpO2 of 127 still
        // parses but isValidRecord refuses the record.
        assertFalse(controller.isValidBytes(new byte[]{0x0A, 0x04, 0, 0, 0, 0, 0, 98, 0, 61}));
        assertFalse(controller.isValidRecord(controller.parseRecord(new byte[]{0x0A, 0x14, 0, 0, 0, 0, 0, 127, 0, 61})));
    }

    @Test
    public void recordsKeepTheirKindAndUnitsThroughJson() throws Exception {
        Diabetes glucose = new Diabetes();
        glucose.setBloodGlucoseWithUnit(new BigDecimal("0.00095"), Unit.Glucose.KGL);
        glucose.setMealRelationship(Diabetes.MealRelationship.AFTER);
        glucose.setHashedActivityId("AA:BB-7");
        // 0.00095 kg/L is 0.95 g/L, which reads back as 95, the mg/dL value.
        assertEquals(0, compare("95", glucose.getBloodGlucose()));
        // The activity id is stored hashed, so it equals getHashedString of the raw value rather
        // than the raw value itself.
        assertEquals(Record.getHashedString("AA:BB-7"), glucose.getActivityID());

        // Deserialized as the base Record type, yet it comes back as Diabetes, so the JSON carries
        // the subclass.
        Record parsed = GsonUtil.getInstance().fromJson(GsonUtil.getInstance().toJson(glucose), Record.class);
        assertTrue(parsed instanceof Diabetes);
        assertEquals(Diabetes.MealRelationship.AFTER, ((Diabetes) parsed).getMealRelationship());
        assertEquals(glucose.getIdentifier(), parsed.getIdentifier());
        // Compared in whole seconds, so only second precision needs to survive the JSON form.
        assertEquals(glucose.getTimestamp().getTime() / 1000, parsed.getTimestamp().getTime() / 1000);
        // The receiver is the source unit: one stone converts to 6.35029318 kilograms.
        assertEquals(0, compare("6.35029318", Unit.Weight.Stones.convert(BigDecimal.ONE, Unit.Weight.Kilograms)));
    }

    @Test
    public void catalogueBehindTheLicence() {
        SdkTests.startSdk();
        // The SDK started above grants the BLE feature.
        assertTrue(PackageAccess.hasAccess(PackageAccess.Feature.BLE));
        assertEquals(3, BluetoothPeripheral.getSupportedPeripherals().size());
        BluetoothPeripheral cuff = BluetoothPeripheral.getPeripheralForID(4);
        assertEquals(com.belnovel.mobile.Peripheral.PeripheralType.BloodPressure, cuff.getType());
        assertTrue(cuff.requiresPairing());
        // The cuff reads characteristic 0x2A35, the standard Blood Pressure Measurement
        // characteristic, as a full UUID.
        assertEquals(CompatBluetoothUuid.getUUIDfrom16BitCode("2A35"), cuff.getCharacteristic());
        assertFalse(BluetoothPeripheral.getPeripheralForID(6).requiresPairing());
        assertEquals(5, BluetoothPeripheral.getPeripheralsForType(com.belnovel.mobile.Peripheral.PeripheralType.WeightScale).get(0).getPeripheralID());
    }
}
