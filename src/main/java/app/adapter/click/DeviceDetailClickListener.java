/*
 * Handles a tap on a device row. It logs the row's peripheral ID, then opens the device detail
 * screen with the adapter's program ID and that peripheral ID as extras.
 */
package app.adapter.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.kp.consumer.remotepatientmonitoring.activity.ManageDevicesDetailActivity;
import org.kp.consumer.remotepatientmonitoring.adapter.ManageDevicesChildAdapter;
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication;
import org.kp.consumer.remotepatientmonitoring.entity.Device;
import org.kp.consumer.remotepatientmonitoring.util.KPLog;

public final class DeviceDetailClickListener implements View.OnClickListener {
    public final ManageDevicesChildAdapter adapter;
    public final int position;

    @Override
    public final void onClick(View it) {
        KPLog.INSTANCE.d(this.adapter.getTAG(), "Device click -> Peripheral ID : " + this.adapter.getDeviceList().get(this.position).getPeripheral_id());
        Intent intent = new Intent(RPMApplication.Companion.getAppContext(), ManageDevicesDetailActivity.class);
        intent.putExtra("program_id", this.adapter.getProgramID());
        // The peripheral ID is read from the adapter's list again at click time, so the stored
        // position must still be inside the current list or get throws.
        intent.putExtra("PERIHERAL_ID", this.adapter.getDeviceList().get(this.position).getPeripheral_id());
        // The intent is built on the application context but started through the adapter's
        // context; if that context is null, nothing opens.
        Context context = this.adapter.getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    public DeviceDetailClickListener(ManageDevicesChildAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}
