/*
 * Drives Android's PendingIntent-based BLE scan, so results arrive as broadcasts to
 * BackgroundBluetoothScanReceiver instead of through a callback. One filter is built per
 * peripheral that has a broadcasting service UUID, and one peripheral id also gets a
 * manufacturer-data filter. startScan and stopScan build the PendingIntent the same way, so the
 * stop call matches the scan that was started.
 */
package com.belnovel.mobile.ble;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.BelnovelMobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * startScan and stopScan with a PendingIntent exist only from API 26, hence the class-wide
 * requirement.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class BackgroundPeripheralScanner {

    public final BluetoothAdapter bluetoothAdapter;
    public final ScanSettings scanSettings;

    public Context context;

    public BackgroundPeripheralScanner(Context context) {
        this.context = context;
        // Uses the application context, so the Bluetooth service lookup is not tied to the
        // lifetime of the given context.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // The settings report every matching advertisement in balanced power mode, with sticky
        // matching and one advertisement enough to count as a match.
        scanSettings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .build();
    }

    /**
     * Creates the PendingIntent that delivers background scan results to {@link BackgroundBluetoothScanReceiver}
     */
    public static PendingIntent createPendingIntent(Context context){
        Intent intent = new Intent(context, BackgroundBluetoothScanReceiver.class);
        intent.setAction(BackgroundBluetoothScanReceiver.ACTION_READ);

        // The broadcast is keyed on request code 999 plus the intent's component and action. Equal
        // keys give Android an equal PendingIntent, which lets stopScan find the one passed to
        // startScan. FLAG_UPDATE_CURRENT reuses an existing one and replaces its extras.
        return PendingIntent.getBroadcast(BelnovelMobile.getApplicationContext(), 999, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void addManufacturerDataFilter(int peripheralId, ScanFilter.Builder filter) {
        // Only peripheral id 17 gets a manufacturer-data filter; any other id leaves the builder
        // unchanged because there is no default branch.
        switch (peripheralId) {
            case 17:
                RxAdvertisedReadingController.ScaleConfig config = RxScaleAdvertisedConfigFactory.getScaleConfig(peripheralId);
                // The data and mask arrays must be the same length, here 9 bytes. The mask checks
                // only the lowest bit of byte index 6 against settledBitValue and ignores every
                // other byte. requireNonNull throws if the factory has no config for this id.
                byte[] dataCareAbout = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, (byte) Objects.requireNonNull(config).settledBitValue, 0x0, 0x0 };
                byte[] mask = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0 };
                filter.setManufacturerData(config.manufacturerId, dataCareAbout, mask);
                break;
        }
    }

    /**
     * Creates scan filters for the passive BLE peripherals that we're going to scan for, based on their broadcasting service
     */
    public List<ScanFilter> getScanFilters(Set<BluetoothPeripheral> activePeripherals) {
        List<ScanFilter> filters = new ArrayList<>();
        // An empty peripheral set yields an empty filter list.
        for (BluetoothPeripheral bluetoothPeripheral : activePeripherals) {
            BelnovelLog.d("Adding peripheral to background scan: " + bluetoothPeripheral.getPeripheralID());
            // Peripherals without a broadcasting service get no filter.
            if (bluetoothPeripheral.getBroadcastingService() != null) {
                UUID uuid = bluetoothPeripheral.getBroadcastingService();
                BelnovelLog.d("With broadcasting uuid: : " + uuid.toString());
                ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                filterBuilder.setServiceUuid(new ParcelUuid(uuid));
                // if we care about any manufacturer data bytes, add it here
                addManufacturerDataFilter(bluetoothPeripheral.getPeripheralID(), filterBuilder);
                filters.add(filterBuilder.build());
            }
        }
        return filters;
    }

    /**
     * Starts scanning in the Android framework
     */
    public void startScan(Set<BluetoothPeripheral> activePeripherals) {
        BelnovelLog.d("Starting Android passive background scanning.");
        // If there is no adapter, or getBluetoothLeScanner returns null because Bluetooth is off,
        // no scan is started and no error is raised.
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            List<ScanFilter> filters = getScanFilters(activePeripherals);
            scanner.startScan(filters, scanSettings, createPendingIntent(context));
        }
    }

    /**
     * Stopping scan in the Android framework
     */
    public void stopScan() {
        BelnovelLog.d("Stopping Android passive background scanning.");
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(createPendingIntent(context));
        }
        // Cancelled even when no scanner was available, so the PendingIntent can no longer be used
        // to deliver results.
        createPendingIntent(context).cancel();
    }
}
