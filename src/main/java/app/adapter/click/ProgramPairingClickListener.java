/*
 * Starts device pairing from one program row. A tap first records the adapter's listed program at
 * this position as the current program. It then picks a screen from the program's measurement
 * types and from the map of measurement type to device ID sets passed in. With more than one type,
 * pairing instructions open only when the map has exactly one entry, and device selection opens
 * otherwise. With one type or none, pairing instructions open for the first device of the first
 * type's first source.
 */
package app.adapter.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity;
import org.kp.consumer.remotepatientmonitoring.activity.SelectDeviceActivity;
import org.kp.consumer.remotepatientmonitoring.adapter.ManageDevicesAdapter;
import org.kp.consumer.remotepatientmonitoring.entity.AvailableSource;
import org.kp.consumer.remotepatientmonitoring.entity.Device;
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType;
import org.kp.consumer.remotepatientmonitoring.entity.Program;
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState;

public final class ProgramPairingClickListener implements View.OnClickListener {
    public final ManageDevicesAdapter adapter;
    public final Map measurementDevices;
    public final int position;
    public final Program program;

    @Override
    public final void onClick(View it) {
        Intent intent;
        // The current program comes from the adapter's list at this position, not from the program
        // field; a null list or null entry leaves the stored program unchanged.
        List list = this.adapter.getProgramList();
        if (list != null) {
            Program listedProgram = (Program) list.get(this.position);
            if (listedProgram != null) {
                RPMState.INSTANCE.setCurrentProgram(listedProgram);
            }
        }
        int measurementTypeCount = this.program.getMeasurement_types().size();
        // Stays 0 unless a device ID is found in the map below; the single-type branch also falls
        // back to it when no device is found.
        int deviceId = 0;
        if (measurementTypeCount > 1) {
            // One map entry means the device is already known, so pairing instructions open
            // directly; for example, a map of one key to a set holding 7 sends peripheral ID 7
            // with that key as the measurement type.
            if (this.measurementDevices.size() == 1) {
                Set set = (Set) CollectionsKt.firstOrNull(this.measurementDevices.values());
                if (set != null) {
                    Integer num = (Integer) CollectionsKt.firstOrNull(set);
                    if (num != null) {
                        deviceId = num;
                    }
                }
                // A missing key is sent as an empty string rather than null.
                String measurementType = (String) CollectionsKt.firstOrNull(this.measurementDevices.keySet());
                if (measurementType == null) {
                    measurementType = "";
                }
                intent = new Intent(this.adapter.getContext(), PairingInstructionActivity.class);
                intent.putExtra("program_id", this.program.getId());
                intent.putExtra("isFromSingleProgram", true);
                intent.putExtra("device_peripheral_id", deviceId);
                intent.putExtra("KEY_MEASUREMENT_TYPE", measurementType);
            } else {
                // Zero or several map entries leave the choice to the user on the device selection
                // screen, which receives only the program ID.
                intent = new Intent(this.adapter.getContext(), SelectDeviceActivity.class);
                intent.putExtra("program_id", this.program.getId());
            }
        } else {
            // Zero or one measurement type: take the first type, its first available source and
            // that source's first device; any missing link in this chain leaves the device null.
            MeasurementType measurementType = CollectionsKt.firstOrNull(this.program.getMeasurement_types());
            List<AvailableSource> availableSources;
            AvailableSource availableSource;
            List<Device> devices;
            Device device;
            if (measurementType != null && (availableSources = measurementType.getAvailable_sources()) != null
                    && (availableSource = CollectionsKt.firstOrNull(availableSources)) != null
                    && (devices = availableSource.getDevices()) != null) {
                device = CollectionsKt.firstOrNull(devices);
            } else {
                device = null;
            }
            // Without a device the peripheral ID falls back to 0, and the type name is null when
            // the program has no measurement types.
            int peripheralId = device != null ? device.getPeripheral_id() : deviceId;
            String measurementTypeName = measurementType != null ? measurementType.getName() : null;
            intent = new Intent(this.adapter.getContext(), PairingInstructionActivity.class);
            intent.putExtra("program_id", this.program.getId());
            intent.putExtra("isFromSingleProgram", true);
            intent.putExtra("device_peripheral_id", peripheralId);
            intent.putExtra("KEY_MEASUREMENT_TYPE", measurementTypeName);
        }
        // Every branch builds an intent, but it is started only when the adapter has a context.
        Context context = this.adapter.getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    public ProgramPairingClickListener(ManageDevicesAdapter adapter, int position, Program program, Map measurementDevices) {
        this.adapter = adapter;
        this.position = position;
        this.program = program;
        this.measurementDevices = measurementDevices;
    }
}
