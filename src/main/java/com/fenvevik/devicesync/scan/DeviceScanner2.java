/*
 * Collects nearby meters from legacy BLE scan callbacks. Each callback is filtered first by
 * address and then by advertised name. The name is split on spaces, and if any word matches a
 * model name from DeviceModelFactory and the context is licensed, the device becomes a
 * DeviceConnection that is stored and handed to the listener. seenAddresses and matchedNames
 * persist across callbacks, so each address and each full name is reported at most once per
 * scanner.
 */
package com.fenvevik.devicesync.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.licensing.LicenseChecker;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.DeviceConnection;
import com.fenvevik.devicesync.factory.DeviceModelFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DeviceScanner2 implements BluetoothAdapter.LeScanCallback
{
    /**
     * An address is recorded before its name is checked, so a device first seen without a name is
     * never reconsidered.
     */
    public final Set<String> seenAddresses = new HashSet<>();
    public final List<DeviceConnection> scanResults = new ArrayList<>();
    public final Context context;
    public final Set<String> knownNames;
    public final Set<String> matchedNames = new HashSet<>();
    public ScanListener listener;

    public DeviceScanner2(Context context)
    {
        this.context = context;
        // Built once from every device type's model names; a device is accepted if any
        // space-separated word of its name equals one of these.
        knownNames = new HashSet<>();
        for (final OneTouchDeviceType deviceType : OneTouchDeviceType.values())
        {
            knownNames.addAll(DeviceModelFactory.createModel(deviceType)
                    .getNames());
        }

        OneTouchLogger.getInstance().logDebug(context, StringKey.SCANNING_FOR_DEVICES.getString());
    }

    /**
     * True if the address already has a result or the full advertised name was matched before, so
     * of two devices sharing a name only the first is reported.
     */
    private boolean isAlreadyFound(@NonNull final String deviceId,
                                   @NonNull final String name)
    {
        for (DeviceConnection scanResult : scanResults)
        {
            if (deviceId.equals(scanResult.getDevice()
                    .getAddress()))
            {
                return true;
            }
        }
        return matchedNames.contains(name);
    }

    public void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onLeScan(BluetoothDevice device,
                         int rssi,
                         byte[] scanRecord)
    {
        final String address = device.getAddress();
        if (seenAddresses.contains(address))
        {
            return;
        }

        seenAddresses.add(address);
        final String advertisedName = device.getName();
        if (TextUtils.isEmpty(advertisedName))
        {
            return;
        }

        for (final String name : advertisedName.split(" "))
        {
            // After the first matching word adds the device, isAlreadyFound returns true for the
            // remaining words, so one callback adds at most one connection.
            if (LicenseChecker.isLicensed(context) &&
                    this.knownNames.contains(name) &&
                    !isAlreadyFound(device.getAddress(),
                            advertisedName))
            {
                this.matchedNames.add(advertisedName);
                DeviceConnection deviceConnection =
                        new DeviceConnection(scanRecord,
                                device);
                this.scanResults.add(deviceConnection);
                // Reading the field once means the null check and the call use the same listener,
                // even if setListener runs in between.
                ScanListener l = this.listener;
                if ( l != null )
                {
                    l.onDeviceFound(deviceConnection);
                }
            }
        }
    }


    public interface ScanListener
    {
        void onDeviceFound(@NonNull DeviceConnection deviceConnection);
    }


}
