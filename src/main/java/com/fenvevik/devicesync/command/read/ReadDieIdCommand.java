/*
 * Turns the die ID payload into a string: parseDieId packs each pair of bytes with
 * BleUtil.packBytes into one character and trims whitespace from both ends.
 */
package com.fenvevik.devicesync.command.read;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.util.BleUtil;

import java.util.Arrays;

/**
 * Reads the die ID string from the blood glucose meter.
 */
public class ReadDieIdCommand extends DeviceCommand {

    public ReadDieIdCommand() {
        setData(new byte[] {}, false);
    }

    public String parseDieId(byte[] data) {

        final StringBuilder sb = new StringBuilder();
        int offset = 0;

        while (offset < data.length) {
            // The range end also advances offset by two. On an odd length, copyOfRange pads the
            // last pair with a zero byte; data must not be null.
            byte[] bytesToPack = Arrays.copyOfRange(data, offset, offset += 2);
            long value = BleUtil.packBytes(bytesToPack, true);
            sb.append((char) value);
        }

        return sb.toString().trim();
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_DIE_ID;
    }

}
