package app.device.ui

import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen

/**
 * The host whose activity owns the force-update dialog (ForceUpdateDialogRunnable).
 */
abstract class UpdateCheckCallback(@JvmField val activity: LoginScreen)
