/*
 * Holds the GATT characteristic UUIDs, each parsed once at class load from a string looked up
 * through StringKey; a malformed string makes UUID.fromString throw, so class initialisation
 * fails.
 */
package com.fenvevik.devicesync.scan;

import com.fenvevik.devicesync.lookup.StringKey;

import java.util.UUID;

public class GattUuids {

    /**
     * DeviceScanner queues the manufacturer name, serial number and model number UUIDs for each
     * connection.
     */
    public static final UUID
            glucoseMeasurementUuid = UUID.fromString(StringKey.GLUCOSE_MEASUREMENT.getString()),
            recordAccessControlPointUuid = UUID.fromString(StringKey.RECORD_ACCESS_CONTROL_POINT.getString()),
            clientCharacteristicConfigUuid = UUID.fromString(StringKey.CLIENT_CHARACTERISTIC_CONFIGURATION.getString()),
            manufacturerNameUuid = UUID.fromString(StringKey.MANUFACTURER_NAME.getString()),
            serialNumberUuid = UUID.fromString(StringKey.SERIAL_NUMBER.getString()),
            softwareRevisionUuid = UUID.fromString(StringKey.SOFTWARE_REVISION.getString()),
            modelNumberUuid = UUID.fromString(StringKey.MODEL_NUMBER.getString()),
            bridgeRxUuid = UUID.fromString(StringKey.BRIDGE_RX.getString()),
            bridgeTxUuid = UUID.fromString(StringKey.BRIDGE_TX.getString());
}
