package org.kp.consumer.remotepatientmonitoring.application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class) @org.robolectric.annotation.Config(application = android.app.Application::class)
class ScratchPTest { @Test fun p() { val c = RuntimeEnvironment.getApplication(); println("PROC api28=" + android.app.Application.getProcessName() + " ai=" + c.applicationInfo.processName + " meta=" + c.applicationInfo.metaData) } }
