/*
 * Describes a read of the software revision characteristic in the device information service,
 * reported as READ_SOFTWARE_REVISION.
 */
package com.fenvevik.devicesync.command.info;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.scan.GattUuids;
import com.fenvevik.devicesync.scan.ServiceUuids;
import com.fenvevik.devicesync.command.DeviceCommand;

public final class ReadSoftwareRevisionCommand extends DeviceCommand {

    public ReadSoftwareRevisionCommand() {
        setServiceUuid(ServiceUuids.deviceInfoServiceUuid);
        setCharacteristicUuid(GattUuids.softwareRevisionUuid);
        // The characteristic UUID is also set as the command's own UUID.
        setUuid(GattUuids.softwareRevisionUuid);
    }

    @Override
    public MeterCommand getCommandType() { return MeterCommand.READ_SOFTWARE_REVISION; }
}
