/*
 * Builds the scan filter for a meter type. Every filter gets the ONE_TOUCH name string, and the
 * five listed meter models also get the serial and device information service UUIDs.
 */
package com.fenvevik.devicesync.factory;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.ScanFilter;
import com.fenvevik.devicesync.scan.ServiceUuids;

import java.util.ArrayList;
import java.util.UUID;

public class DeviceModelFactory {

    public static ScanFilter createModel(OneTouchDeviceType deviceType) {
        ArrayList<UUID> serviceUuids = new ArrayList<>();
        ArrayList<String> nameFilters = new ArrayList<>();
        nameFilters.add(StringKey.ONE_TOUCH.getString());

        // A null deviceType throws NullPointerException here, as a switch on a null enum does.
        switch(deviceType) {
            case ULTRA_PLUS_FLEX:
            case ULTRA_PLUS_REFLECT:
            case VERIO_FLEX:
            case VERIO_REFLECT:
            case SELECT_PLUS_FLEX:
                serviceUuids.add(ServiceUuids.serialServiceUuid);
                serviceUuids.add(ServiceUuids.deviceInfoServiceUuid);
                break;

            // Any other type gets an empty UUID list, so its filter carries only the name.
            default: break;
        }

        return new ScanFilter.Builder()
                .setDeviceType(deviceType)
                .setUuids(serviceUuids)
                .setNames(nameFilters)
                .build();
    }
}
