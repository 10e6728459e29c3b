package org.kp.consumer.remotepatientmonitoring.util.preference

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.CurrentStatus
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RPMStateTest {
    @Test
    fun keepsTheSessionProgramAndDeviceState() {
        RPMApplication.appContext = ApplicationProvider.getApplicationContext()
        assertTrue(RPMState.isFirstTimeInit())
        assertEquals("", SessionUtility.getGUID())
        SessionUtility.storeGUID("guid-1")
        assertEquals("guid-1", SessionUtility.getGUID())

        RPMState.setCurrentProgram(Program(id = 101, program_name = "BP", current_status = CurrentStatus(status_id = 6),
            measurement_types = listOf(MeasurementType(name = "blood_pressure"))))
        assertEquals(101, RPMState.currentProgramID)
        assertEquals(6, RPMState.currentStatusID)
        assertEquals(ProgramType.HYPERTENSION, RPMState.programType)

        RPMState.clearLastProgram()
        assertEquals(0, RPMState.currentProgramID)
        assertEquals(0, RPMState.currentStatusID)

        RPMState.setWeightPaired(true)
        assertTrue(RPMState.isWeightPaired())
        assertFalse(RPMState.isWeightBackground())
    }
}
