/*
 * Shows a list of individual readings, passed in as JSON through the fragment arguments, in a
 * RecyclerView under a custom toolbar. When attached, it asks the host activity, if it implements
 * FragmentActivityListener, to hide its own switch buttons, toolbar and bottom bar and to lock its
 * drawer menu. onViewCreated then reads the arguments, builds the adapter for the measurement type
 * and decodes the JSON with Gson. It hands the readings to the adapter and titles the toolbar with
 * the week title or the weekday of the first reading.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.ProgramFromGraphsAdapter
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.localDate
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.dayOfWeekName
import app.shared.ui.common.listener.BackButtonClickListener

class GraphReadingFragment: BaseFragment() {
    private var activityListener: FragmentActivityListener? = null
    private lateinit var programAdapter: ProgramFromGraphsAdapter
    override fun onAttach(context: Context) {
        // as? leaves the listener null when the host does not implement FragmentActivityListener,
        // so the calls below do nothing instead of throwing.
        activityListener = context as? FragmentActivityListener
        activityListener?.hideSwitchFragmentButtons()
        activityListener?.hideToolbar()
        activityListener?.hideBottomBar()

        activityListener?.lockDrawbaleMenu()
        super.onAttach(context)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_graph_reading, container, /* attachToRoot= */ false)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bundle = arguments
        val listJson = bundle?.getString("graph_reading_fragment")
        // Both a missing bundle and a missing key give an empty string, and an empty string makes
        // the title fall back to the weekday name.
        val weekTitleText = bundle?.getString("week_title_text","")?:""
        val measurementType = bundle?.getString("KEY_MEASUREMENT_TYPE", "")?:""
        // Passed to the adapter's setList together with the readings.
        val showTimeFlag = bundle?.getBoolean("show_time_first")?:false

        requireView().findViewById<RecyclerView>(R.id.all_readings_rv).run{
            layoutManager = LinearLayoutManager(context)
            // also stores the adapter in the lateinit field, so programAdapter.setList must stay
            // below this block or it throws.
            adapter = ProgramFromGraphsAdapter(
                ProgramMeasurementType.getType(measurementType), context).also { programAdapter = it }
        }
        // TypeToken keeps the generic element type, so Gson builds IndividualReading objects
        // rather than untyped maps.
        val items: List<IndividualReading> = Gson().fromJson<List<IndividualReading>>(listJson,
            object : TypeToken<List<IndividualReading>>() {}.type
        )
        programAdapter.setList(items,showTimeFlag)
        // An empty list gives a null date and therefore an empty day string.
        val localDate = items.firstOrNull()?.let { it.localDate() }
        val day = localDate?.dayOfWeekName() ?: ""

        with(requireView().findViewById<TextView>(R.id.toolbar_title_text)) {
            visibility = View.VISIBLE
        }
        with(requireView().findViewById<ImageView>(R.id.custom_back_button)) {
            visibility = View.VISIBLE
        }
        with(requireView().findViewById<TextView>(R.id.custom_cancel_button)) {
            visibility = View.GONE
        }
        // A non-empty week title takes precedence; otherwise the weekday of the first reading is
        // shown, which is blank when there are no readings.
        if (weekTitleText.isEmpty()) {
            requireView().findViewById<TextView>(R.id.toolbar_title_text).text = day
        } else {
            requireView().findViewById<TextView>(R.id.toolbar_title_text).text = weekTitleText
        }

        requireView().findViewById<Button>(R.id.cancel).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.custom_back_button).setOnClickListener(BackButtonClickListener(this))
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
