/*
 * Stand-in for a Bluetooth LE peripheral (a blood-pressure cuff, a weight scale, a pulse oximeter):
 * it advertises its name and service to the scans the app starts, accepts bonding and the GATT
 * connection, and sends the measurement frames it is given once the app has enabled their
 * notifications or indications; then it disconnects, as such devices do. All of it goes through
 * Robolectric's Bluetooth shadows; the caller drives it with step() from the main-looper loop.
 */
package bledevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class StandInPeripheral {
    public static final UUID CCC = sigUuid(0x2902);

    public final Context context;
    public final BluetoothDevice device;
    public final ScanRecord advertisement;
    public final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    public final Map<BluetoothGattCharacteristic, List<byte[]>> frames = new LinkedHashMap<>();
    /** The scans started (each start is a new one, the callback or pending intent may be the same) that were answered. */
    public final Set<ShadowBluetoothLeScanner.ScanParams> scansAnswered = Collections.newSetFromMap(new IdentityHashMap<>());
    public BluetoothGatt gatt;
    public boolean connected;
    public boolean bondAnnounced;
    public long allEnabledAt;
    public long sentAt;
    public boolean disconnected;

    public static UUID sigUuid(int code) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", code));
    }

    public StandInPeripheral(Context context, String address, String name, int advertisedService) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            connected = false;
            disconnected = false;
            allEnabledAt = 0;
            sentAt = 0;
            for (BluetoothGattService service : services.values()) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            for (BluetoothGattCharacteristic characteristic : frames.keySet()) {
                // Forgets the client configuration on every connection, so the app must enable
                // notifications again; the Bluetooth Core specification has a bonded peer keep it
                // across connections.
                characteristic.getDescriptor(CCC).setValue(null);
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
        });
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2); ad.write(0x01); ad.write(0x06);
        ad.write(3); ad.write(0x03); ad.write(advertisedService & 0xFF); ad.write(advertisedService >> 8);
        ad.write(nameBytes.length + 1); ad.write(0x09); ad.write(nameBytes, 0, nameBytes.length);
        advertisement = ScanRecord.parseFromBytes(ad.toByteArray());
    }

    /** Adds a characteristic that holds value (readable) or sends the frames (notify or indicate properties). */
    public BluetoothGattCharacteristic characteristic(int service, int code, int properties, byte[] value, byte[]... sends) {
        BluetoothGattService gattService = services.computeIfAbsent(sigUuid(service),
                uuid -> new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(sigUuid(code), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            frames.put(characteristic, Arrays.asList(sends));
        }
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One turn of the device: answer new scans (by callback or by pending intent), finish the connection and bonding, send the frames. */
    public void step() {
        ScanResult result = new ScanResult(device, advertisement, -50, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            // Each scan hears the device once, with RSSI fixed at -50, where a real scan with
            // all-matches callbacks reports every advertisement it receives.
            if (scan.scanCallback() != null && scansAnswered.add(scan)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            } else if (scan.pendingIntent() != null && scansAnswered.add(scan)) {
                try {
                    scan.pendingIntent().send(context, 0, new Intent()
                            .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(result))));
                } catch (PendingIntent.CanceledException e) {
                    scansAnswered.remove(scan);
                }
            }
        }
        if (device.getBondState() == BluetoothDevice.BOND_BONDED && !bondAnnounced) {
            bondAnnounced = true;
            Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.add(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
            // Only the change from bonding to bonded is broadcast; Android also broadcasts the
            // earlier change from none to bonding.
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        } else if (device.getBondState() == BluetoothDevice.BOND_NONE && bondAnnounced) {
            // The app removed the bond: the adapter forgets the device, which accepts bonding again.
            bondAnnounced = false;
            shadowOf(device).setCreatedBond(true);
            Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.remove(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        }
        if (gatt == null) {
            return;
        }
        if (!connected) {
            connected = true;
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            return;
        }
        long now = System.nanoTime() / 1000000;
        if (disconnected || !allEnabled()) {
            return;
        }
        if (allEnabledAt == 0) {
            allEnabledAt = now;
        } else if (sentAt == 0 && now - allEnabledAt > 300) {
            sentAt = now;
            for (Map.Entry<BluetoothGattCharacteristic, List<byte[]>> entry : frames.entrySet()) {
                for (byte[] frame : entry.getValue()) {
                    entry.getKey().setValue(frame);
                    // All frames go out at once with no wait, where a real peripheral sends the
                    // next indication only after the client confirms the last one.
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, entry.getKey(), frame);
                }
            }
        } else if (sentAt != 0 && now - sentAt > 500) {
            disconnected = true;
            // status 19: the remote device ended the connection
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Whether the app has written the client configuration of each characteristic that sends. */
    public boolean allEnabled() {
        for (BluetoothGattCharacteristic characteristic : frames.keySet()) {
            byte[] ccc = characteristic.getDescriptor(CCC).getValue();
            if (ccc == null || ccc[0] == 0) {
                return false;
            }
        }
        return true;
    }
}
