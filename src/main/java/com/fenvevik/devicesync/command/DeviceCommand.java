/*
 * Base for meter commands: each subclass supplies its command type and calls setData with its
 * payload. setData stores the bytes as a SendMessage and derives a ResponseMessage frame from that
 * message's data. The service and characteristic UUIDs default to the serial service and the
 * bridge receive characteristic, and can be replaced per command. The secured flag travels with
 * the payload.
 */
package com.fenvevik.devicesync.command;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.response.ResponseMessage;
import com.fenvevik.devicesync.response.SendMessage;
import com.fenvevik.devicesync.scan.GattUuids;
import com.fenvevik.devicesync.scan.ServiceUuids;

import java.util.UUID;

public abstract class DeviceCommand  {

    public SendMessage response;
    public boolean secured;
    public OneTouchDeviceType deviceType;
    public ResponseMessage frame;
    public UUID characteristicUuid;
    public UUID serviceUuid;

    /**
     * These defaults apply to every subclass; a caller that needs another target overrides them
     * through the setters after construction.
     */
    public DeviceCommand() {
        serviceUuid = ServiceUuids.serialServiceUuid;
        characteristicUuid = GattUuids.bridgeRxUuid;
        UUID indicationUuId = GattUuids.bridgeTxUuid;
    }

    public abstract MeterCommand getCommandType();

    public SendMessage getResponse() {
        return response;
    }

    public void setDeviceType(OneTouchDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setUuid(UUID uuid){

    }

    /**
     * Response and frame are replaced together, so both getters describe the same payload; until
     * the first call both are null.
     */
    public void setData(byte[] data, boolean secured) {
        this.secured = secured;

        this.response = new SendMessage(data);
        frame = new ResponseMessage(response.getData());
    }

    public ResponseMessage getFrame() {
        return frame;
    }

    public void setCharacteristicUuid(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Delegates to the subclass, so the string is the command type's name.
     */
    @Override public String toString() {
        return this.getCommandType().toString();
    }
}
