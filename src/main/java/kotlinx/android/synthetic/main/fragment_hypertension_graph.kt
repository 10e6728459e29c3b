/*
 * Typed lookups into a fragment's view for the hypertension graph screen: every property read
 * calls requireView().findViewById again and keeps nothing. requireView throws while the fragment
 * has no view, so these may be read only between onCreateView and onDestroyView. A missing id or a
 * view of another class also throws. Here lineChart is a plain LineChart, and the spo2 file
 * declares most of the same names in its own package.
 */
package kotlinx.android.synthetic.main.fragment_hypertension_graph

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.github.mikephil.charting.charts.LineChart
import org.kp.consumer.remotepatientmonitoring.R

val Fragment.tabsLayout: TabLayout get() = requireView().findViewById(R.id.tabsLayout)
val Fragment.hypertension_graph_layout: View get() = requireView().findViewById(R.id.hypertension_graph_layout)
val Fragment.left_icon: AppCompatImageView get() = requireView().findViewById(R.id.left_icon)
val Fragment.selected_date: TextView get() = requireView().findViewById(R.id.selected_date)
val Fragment.right_icon: AppCompatImageView get() = requireView().findViewById(R.id.right_icon)
val Fragment.hypertension_graph: View get() = requireView().findViewById(R.id.hypertension_graph)
val Fragment.lineChart: LineChart get() = requireView().findViewById(R.id.lineChart)
val Fragment.view_all_textview: TextView get() = requireView().findViewById(R.id.view_all_textview)
val Fragment.rv_below_graph: RecyclerView get() = requireView().findViewById(R.id.rv_below_graph)
val Fragment.no_data_hypertension_layout: View get() = requireView().findViewById(R.id.no_data_hypertension_layout)
val Fragment.try_again_text: TextView get() = requireView().findViewById(R.id.try_again_text)
