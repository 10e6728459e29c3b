/*
 * Click listener for one measurement type in a bottom sheet on the welcome screen. If the activity
 * reports that this type is already paired, it opens reading instructions for the type as a
 * result-returning screen and closes the sheet. Otherwise it passes the type's first candidate
 * device to the activity's pairing flow.
 */
package app.device.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.kp.consumer.remotepatientmonitoring.activity.ReadingInstructionActivity;
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity;
import org.kp.consumer.remotepatientmonitoring.entity.AvailableSource;
import org.kp.consumer.remotepatientmonitoring.entity.Device;
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType;

public final class MeasurementTypeClickListener implements View.OnClickListener {
    public final WelcomeToProgramActivity activity;
    public final BottomSheetDialog dialog;
    public final MeasurementType type;

    @Override
    public final void onClick(View it) {
        if (this.activity.isCurrentMeasurementTypePaired(this.type.getName())) {
            Intent intent = new Intent(this.activity.getBaseContext(), ReadingInstructionActivity.class);
            intent.putExtra("KEY_MEASUREMENT_TYPE", this.type.getName());
            // Request code 100 marks this launch when its result is delivered back to the
            // activity.
            this.activity.startActivityForResult(intent, 100);
            this.dialog.dismiss();
            // Returning here skips the pairing path; on that path this listener does not dismiss
            // the sheet.
            return;
        }
        AvailableSource availableSource = CollectionsKt.firstOrNull(this.type.getAvailable_sources());
        List<Device> devices;
        Device device;
        Integer peripheralId;
        // Takes the peripheral ID of the first device in the first available source; if any step
        // is missing, startPairing receives null with the type name.
        if (availableSource != null && (devices = availableSource.getDevices()) != null
                && (device = CollectionsKt.firstOrNull(devices)) != null) {
            peripheralId = device.getPeripheral_id();
        } else {
            peripheralId = null;
        }
        this.activity.startPairing(peripheralId, this.type.getName());
    }

    public MeasurementTypeClickListener(WelcomeToProgramActivity activity, MeasurementType type, BottomSheetDialog dialog) {
        this.activity = activity;
        this.type = type;
        this.dialog = dialog;
    }
}
