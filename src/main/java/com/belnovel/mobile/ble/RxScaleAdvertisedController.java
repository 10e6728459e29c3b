package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

public class RxScaleAdvertisedController extends RxAdvertisedReadingController {
    public final ScaleConfig config;

    public RxScaleAdvertisedController(RxBleDevice device, BluetoothPeripheral peripheral, ScaleConfig config) {
        super(device, peripheral);
        this.config = config;
    }

    @Override
    public Record parseRecord(byte[] bytes) {

        Weight weight = new Weight(bluetoothPeripheral);
        BigDecimal weightReading = weightKgReadingFromData(bytes);

        // intValue truncates, so any reading below 1 kg, including the 0 returned for an unsettled
        // frame, is rejected by throwing.
        if (weightReading.intValue() != 0) {
            weight.setWeight(weightReading);
        } else {
            throw new RuntimeException("Could not evaluate weight");
        }
        return weight;
    }

    @Override
    public Record parseScan(PeripheralScanResult scanResult) {
        // Returns the manufacturer data keyed by this scale's manufacturer id.
        return parseRecord(scanResult.getScanRecord().getManufacturerSpecificData()
                .get(config.manufacturerId));
    }

    /*
     * Decodes the weight digits from bytes 7 and 8 (XOR-masked, one digit per nibble)
     * and converts the reading to kilograms according to the unit bits in byte 6.
     *
     * TODO: Document weight format in various units.
     */
    public BigDecimal weightKgReadingFromData(byte[] bytes) {
        BigDecimal weightKg = BigDecimal.ZERO;

        // If the settled bit does not match, return 0
        if ((bytes[6] & 0x1) == config.settledBitValue) {
            // This changes the caller's array in place, so decoding the same array twice undoes
            // the XOR.
            bytes[7] = (byte) (bytes[7] ^ config.xorValue);
            bytes[8] = (byte) (bytes[8] ^ config.xorValue);

            // Each nibble is one decimal digit: 0x12, 0x34 after XOR gives 1234.
            double pos1 = (((bytes[7] & 0xf0) >> 4) * 1000);
            double pos2 = ((bytes[7] & 0xf) * 100);
            double pos3 = (((bytes[8] & 0xf0) >> 4) * 10);
            double pos4 = (bytes[8] & 0xf);
            double weight = pos1 + pos2 + pos3 + pos4;

            BigDecimal weightInUnits = null;

            // Bits 1-2 of byte 6 select the unit; if none of the configured cases matches,
            // weightKg stays 0.
            if ((bytes[6] & 0x6) == config.kilogramsCase) {
                //Scale reads kgs.
                weightInUnits = new BigDecimal(weight).movePointLeft(1);
                weightKg = weightInUnits;
            } else if ((bytes[6] & 0x6) == config.poundsCase) {
                //Scale reads lbs. Convert to Kgs
                weightInUnits = new BigDecimal(weight).movePointLeft(1);
                weightKg = Unit.Weight.Pounds.convert(weightInUnits, Unit.Weight.Kilograms);
            } else if ((bytes[6] & 0x6) == config.stonesCase) {
                //Scale reads stones. Convert to Kgs
                weightInUnits = new BigDecimal(((pos1 + pos2) / 100) + (pos3 + pos4) / 14d);
                weightKg = Unit.Weight.Stones.convert(weightInUnits, Unit.Weight.Kilograms);
            }


            // Rounded to one decimal place, half up.
            weightKg = (weightKg != null ? weightKg.setScale(1, BigDecimal.ROUND_HALF_UP) : new BigDecimal(0));
        }
        return weightKg;
    }
}
