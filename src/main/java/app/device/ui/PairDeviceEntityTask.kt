/*
 * Builds a DeviceEntity for a OneTouch device and passes it to the pairing activity to load the
 * pairing status.
 */
package app.device.ui

import com.fenvevik.devicesync.model.OneTouchDevice
import com.belnovel.mobile.Peripheral
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType

class PairDeviceEntityTask(private val activity: PairingInstructionActivity,
                           private val device: OneTouchDevice) {

    fun execute() {
        val peripheralIdentifier = device.identifier
        val peripheralName = device.name
        // The type is always the glucose meter name, so the measurement type never depends on the
        // given device.
        val type = Peripheral.PeripheralType.GlucoseMeter.getName()
        val programMeasurementType = ProgramMeasurementType.getTypeFromPeripheralType(type)
        val entityType = programMeasurementType.typeName

        // When currentProgram is null, the null-checked call yields null and toString() turns it
        // into the text "null".
        val entity = DeviceEntity(
                0,
                peripheralIdentifier,
                true,
                peripheralName,
                9999,
                entityType,
                activity.currentProgram?.id.toString()
        )
        //Pair
        activity.loadPairingStatus(entity)
    }
}
