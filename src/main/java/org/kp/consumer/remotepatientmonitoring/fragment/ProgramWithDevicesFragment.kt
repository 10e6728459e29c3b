/*
 * Lists the patient's programs and devices and keeps that list in step with the phone's Bluetooth
 * state. onViewCreated builds a ManageDevicesAdapter from the view model's consent and device
 * lists. Between onStart and onStop a broadcast receiver rebuilds that adapter whenever Bluetooth
 * turns on or off, and shows the Bluetooth-off dialog again when it turns off. The dialog's only
 * button goes through EnableBluetoothClickListener, which asks the fragment to enable Bluetooth on
 * the main dispatcher.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.ManageDevicesAdapter
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class ProgramWithDevicesFragment : BaseFragment() {
    private val userViewModelLazy =
        lazy {
            Injection.createUserViewModel(
                this,
            )
        }
    /**
     * Assigned in onStart and used in onStop, so it depends on onStart having run first, as the
     * fragment lifecycle orders them.
     */
    private lateinit var bluetoothStateReceiver: BroadcastReceiver
    /**
     * One listener instance serves every Bluetooth-off dialog this fragment shows.
     */
    private val enableBluetoothListener = EnableBluetoothClickListener(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The dialog is shown before the view is inflated, using the activity as its context.
        if (!isBluetoothEnabled()) {
            displayNoBluetoothDialog()
        }
        val rootView = inflater.inflate(R.layout.fragment_program_with_devices, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        bluetoothStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or action becomes an empty string, so such broadcasts match
                // nothing and are ignored.
                val action = intent?.action ?: ""
                if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val state = intent?.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR,
                    ) ?: ""

                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            refreshAdapter()
                        }

                        BluetoothAdapter.STATE_OFF -> {
                            refreshAdapter()
                            displayNoBluetoothDialog()
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // A new receiver object is registered on every start, and it must be unregistered in
        // onStop to keep registrations paired.
        activity?.registerReceiver(bluetoothStateReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(bluetoothStateReceiver)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // requireView is valid here because the view returned from onCreateView already exists.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.program_with_devices_rv)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = ManageDevicesAdapter(
            userViewModel.getPatientConsent(),
            userViewModel.getDevices(),
            recyclerView.context,
        )
    }

    /**
     * Rebuilds both the layout manager and adapter with fresh lists from the view model instead of
     * updating the existing adapter.
     */
    fun refreshAdapter() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.program_with_devices_rv)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = ManageDevicesAdapter(
            userViewModel.getPatientConsent(),
            userViewModel.getDevices(),
            recyclerView.context,
        )
    }

    private val userViewModel: UserViewModel
        get() = userViewModelLazy.value

    fun displayNoBluetoothDialog() {
        // Not cancelable, so the turn-on button is the only way to close it.
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.bluetooth_is_off))
            .setPositiveButton(getString(R.string.turn_on), enableBluetoothListener)
            .setCancelable(false)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class EnableBluetoothClickListener(
        private val activity: ProgramWithDevicesFragment,
    ) : DialogInterface.OnClickListener {
        override fun onClick(
            di: DialogInterface,
            which: Int,
        ) {
            // Bluetooth is enabled before the dialog is dismissed, both on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                activity.enableBluetooth()
                di.dismiss()
            }
        }
    }
}
