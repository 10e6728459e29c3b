package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 *  Contains helper methods for scanning of a {@link BluetoothPeripheral}
 */
public class PeripheralScanHelper {
    static {
        // scan settings with a balanced radio scan mode
        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
        // scan settings with a low latency radio scan mode
        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
    }

    /**
     * The filter builder is modified in place. Peripherals other than the two IDs checked are left
     * unchanged.
     */
    public static void addManufacturerDataFilter(BluetoothPeripheral peripheral, ScanFilter.Builder filterBuilder){
        final int peripheralID = peripheral.getPeripheralID();

        //Only these scale peripherals filter on the settled bit of their manufacturer data
        if (peripheralID == 16 || peripheralID == 17) {
            final RxAdvertisedReadingController.ScaleConfig config = RxScaleAdvertisedConfigFactory.getScaleConfig(peripheralID);
            // The mask selects only the low bit of byte 6. For example, with settledBitValue 1,
            // only advertisements whose byte 6 is odd pass the filter.
            byte[] mData = new byte[] {0,0,0,0,0,0,(byte)config.settledBitValue,0,0};
            byte[] mDataMask = new byte[] {0,0,0,0,0,0,1,0,0};

            filterBuilder.setManufacturerData(config.manufacturerId,mData,mDataMask);
        }
    }


    public static Observable<PeripheralScanResult> mapToPeripheralResult(final ScanResult scanResult, final Collection<BluetoothPeripheral> peripheralSet){
        List<BluetoothPeripheral>unsortedList = new ArrayList<BluetoothPeripheral>(peripheralSet);
        // Sorting by ascending ID makes the firstElement choice below deterministic when several
        // peripherals match the same advertisement.
        Collections.sort(unsortedList, new Comparator<BluetoothPeripheral>() {
            @Override
            public int compare(BluetoothPeripheral o1, BluetoothPeripheral o2) {
                // Puts 1001 ahead of 1000 when both match, so the more specific entry wins. The
                // reverse pair gives a positive result, keeping the
                // order consistent.
                if(o1.getPeripheralID() == 1001 && o2.getPeripheralID() == 1000){
                    return -1;
                }
                if(o1.getPeripheralID() == 1000 && o2.getPeripheralID() == 1001){
                    return 1;
                }
                // Subtracting IDs is fine for small non-negative values, but it could overflow if
                // IDs were near the int limits.
                return o1.getPeripheralID() - o2.getPeripheralID();
            }
        });
        return Observable.fromIterable(unsortedList)
                //First we check if the name matches, then if a broadcast service UUID matches. Otherwise the result is filtered out.
                .filter(new Predicate<BluetoothPeripheral>() {
                    @Override
                    public boolean test(BluetoothPeripheral peripheral) throws Exception {
                       boolean matchedPeripheral = peripheral.matchesRegexPattern(scanResult.getScanRecord().getDeviceName());

                        // The scan record name is tried first. The device's cached name is a
                        // fallback, since either can be missing.
                        matchedPeripheral = matchedPeripheral || peripheral.matchesRegexPattern(scanResult.getBleDevice().getName());

                        boolean hasMatchingService = false;

                        if (matchedPeripheral) {
                            List<ParcelUuid> serviceUuids;
                            // A missing UUID list is treated as empty, so such advertisements
                            // never match.
                            if (scanResult.getScanRecord().getServiceUuids() != null) {
                                serviceUuids = scanResult.getScanRecord().getServiceUuids();
                            } else {
                                serviceUuids = new ArrayList<>();
                            }

                            for (ParcelUuid uuid : serviceUuids) {
                                // A substring match on lowercase strings lets a short UUID
                                // fragment match the full 128-bit form.
                                if (uuid.toString().toLowerCase().contains(peripheral.getBroadcastingServiceUUID().toLowerCase())) {
                                    hasMatchingService = true;
                                    break;
                                }
                            }
                        }

                        return matchedPeripheral && hasMatchingService;
                    }
                })
                //Map to a PeripheralScanResult holding the BluetoothPeripheral as well as the information gathered from the Scan
                .map(new Function<BluetoothPeripheral, PeripheralScanResult>() {
                    @Override
                    public PeripheralScanResult apply(BluetoothPeripheral supportedPeripheral) throws Exception {
                        // The nanosecond timestamp is truncated to milliseconds. For example,
                        // 1,500,999,999 ns becomes 1500 ms.
                        return new PeripheralScanResult(supportedPeripheral, scanResult.getBleDevice(), scanResult.getScanRecord(), scanResult.getCallbackType(), TimeUnit.MILLISECONDS.convert(scanResult.getTimestampNanos(), TimeUnit.NANOSECONDS));
                    }
                }).firstElement().toObservable();
    }
}
