package com.belnovel.mobile.fenvevik

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import com.fenvevik.devicesync.enumeration.OneTouchError
import com.fenvevik.devicesync.model.OneTouchDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Diabetes

/**
 * Service that is used to facilitate background reading for FenveVik devices
 *
 *
 * ## Background reading
 *
 * The [BelnovelFenveVik.startBackgroundRead] method starts this service in the foreground with the given notification.
 * While running, the service reads from every paired device and from devices as they connect or get paired.
 *
 * The background reading service will be shut down after calling [BelnovelFenveVik.stopBackgroundRead]
 */
internal class FenvevikBackgroundReadService : Service {

    companion object {

        const val INTENT_KEY_NOTIFICATION = "intent_key_notification"

        const val INTENT_KEY_NOTIFICATION_ID = "intent_key_notification_id"

        const val INTENT_KEY_STOP = "intent_key_stop"
    }

    private lateinit var belnovelFenvevik: BelnovelFenveVik

    private var handler: Handler? = Handler()

    /**
     * Constructor used by the system to create the service
     */
    internal constructor() : super()

    /**
     * Creates the service with the given [BelnovelFenveVik] instance
     */
    internal constructor(belnovelFenvevik: BelnovelFenveVik) : super() {
        this.belnovelFenvevik = belnovelFenvevik
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // The no-argument constructor leaves the field unset, so the shared instance is fetched
        // here; an instance passed to the other constructor is kept.
        if (!::belnovelFenvevik.isInitialized) {
            belnovelFenvevik = BelnovelFenveVik.getInstance(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        BelnovelLog.d("Stopping fenvevik foreground service.")

        // These listeners are added on every start command and must be removed here, or the
        // long-lived instance keeps calling into a destroyed service.
        belnovelFenvevik.removeDeviceConnectedListener(deviceConnectedListener)
        belnovelFenvevik.removeDevicePairedListener(devicePairedListener)

        // Clearing the handler makes any later readDevice call a no-op instead of posting work for
        // a destroyed service.
        handler = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Stop service early from a different event
        if (intent?.getBooleanExtra(INTENT_KEY_STOP, false) == true) {

            // A stop request is delivered through startService, so it arrives here rather than
            // through stopService; the notification is removed before the service stops itself.
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }

        val notification = intent?.getParcelableExtra(INTENT_KEY_NOTIFICATION) as? Notification
        notification?.also {
            // The id falls back to a fixed default when the extra is missing; startForeground is
            // only called when a notification was supplied.
            startForeground(intent!!.getIntExtra(INTENT_KEY_NOTIFICATION_ID, 728134234), it)
        }

        // This runs on every start command, so repeated starts can register the same listener more
        // than once.
        belnovelFenvevik.addDeviceConnectedListener(deviceConnectedListener)
        belnovelFenvevik.addDevicePairedListener(devicePairedListener)

        initializeAutoConnect()

        // START_STICKY asks the system to restart the service if it is killed; the restart may
        // bring a null intent, in which case no notification is shown but reading resumes.
        return START_STICKY
    }

    /**
     * Attempts to read data from all paired devices without scanning/pairing them again
     */
    private fun initializeAutoConnect() {

        belnovelFenvevik.pairedDevices.forEach {
            readDevice(it)
        }
    }

    /**
     * Performs a read operation on the given device
     *
     * @param device the device to perform the read operation on
     */
    private fun readDevice(device: OneTouchDevice) {

        // Reads are posted to the handler rather than run inline, so a read started from a
        // listener callback runs after that callback returns.
        handler?.post(object : Runnable {
            override fun run() {
                belnovelFenvevik.read(device, readListener)
            }
        })
    }

    private val deviceConnectedListener = object : FenvevikDeviceConnectedListener {

        override fun onDeviceConnected(device: OneTouchDevice?) {
            device?.also {
                BelnovelLog.d("Device Connected, device: $it")
                readDevice(it)
            }
        }
    }

    private val devicePairedListener = object : FenvevikDevicePairedListener {

        override fun onDevicePaired(device: OneTouchDevice?) {
            device?.also {
                BelnovelLog.d("Device Paired, device: $device. Performing read to ensure auto connect.")
                readDevice(it)
            }
        }
    }

    /**
     * Results are ignored here; the read path has already submitted any records and saved the
     * anchor.
     */
    private val readListener = object : FenvevikReadListener {
        override fun onResults(device: OneTouchDevice, records: MutableList<Diabetes>?, error: OneTouchError?) {
            // Belnovel already handles uploading any records fetched if successful,
            // so no more action is required.
        }
    }
}
