/*
 * Provides shared state and helpers for the app's fragments, which extend this class. Subclasses
 * write scroll and graph-tab positions into a Bundle with the setSavedState methods, then read
 * them back into the public fields with the matching getSavedState methods; both sides use the
 * companion's keys. The hosting context is cast to IAlertListener on attach and again on resume,
 * and it drives the loading spinner. Bluetooth calls go through the device's default adapter.
 * isDataRefreshed is raised by checkPrevFragment and lowered whenever recycler or graph state is
 * restored.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.IAlertListener
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity

/**
 * Base Fragment Class.
 * Used to assign a set of common attributes & actions to be used on all fragments
 * Includes methods to check previous fragment, manage bluetooth status, manage load spinner, save
 * and restore fragment state, and manage confirmation dialogs
 */
open class BaseFragment : Fragment() {

    /**
     * Only getSavedStateRecyclerView fills firstVisiblePosition and scrollOffset; applying them to
     * the list is left to the subclass.
     */
    var firstVisiblePosition = 0
    var scrollOffset = 0
    var offset = 0
    var scrollXPos = 0
    var scrollYPos = 0
    open var tabPos = 0
    var currentTabPos = 0
    var currentMonth = 0
    var currentWeek = 0
    var currentDay = 0
    /**
     * Each graph tab from 0 to 2 has one [scrollX, scrollY] pair, written by
     * saveTabScrollInstances or getSavedStateGraph and read by restoreTabScrollInstance.
     */
    var tab0Scroll: IntArray = IntArray(2)
    var tab1Scroll: IntArray = IntArray(2)
    var tab2Scroll: IntArray = IntArray(2)
    var offsetMonth = 0
    var offsetDay = 0
    var offsetWeek = 0
    var isDataRefreshed = false

    private var alertListener: IAlertListener? = null

    companion object {
        const val SCROLL_OFFSET = "Scroll_Offset_RecyclerView"
        /**
         * This key holds an int array in the scroll-view save/restore pair and a single int in the
         * recycler-view pair.
         */
        const val ARTICLE_SCROLL_POSITION = "Fragment_Scroll_Position"
        const val TAB_SELECTED = "Tab_Selected"
        const val MONTH_SELECTED = "Month_Selected"
        const val WEEK_SELECTED = "Week_Selected"
        const val DAY_SELECTED = "Day_Selected"
        const val TAB_0_SCROLL = "Tab_0_Scroll"
        const val TAB_1_SCROLL = "Tab_1_Scroll"
        const val TAB_2_SCROLL = "Tab_2_Scroll"
    }

    // Get the default bluetooth adapter & check bluetooth status to determine if it is enabled
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Returns false when the device has no Bluetooth adapter, because the adapter is then null.
     */
    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled ?: false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This is null when the host does not implement IAlertListener, and the spinner calls then
        // do nothing.
        alertListener = context as? IAlertListener
    }

    override fun onResume() {
        super.onResume()
        // Read again on resume so the listener follows the context the fragment is attached to at
        // that point.
        alertListener = context as? IAlertListener
    }

    fun checkPrevFragment(context: Context) {
        // Looks at the first fragment held by the host's fragment manager. Only a
        // WelcomeToProgramActivity host is checked; any other context leaves isDataRefreshed
        // unchanged.
        val previousFragment = (context as? WelcomeToProgramActivity)?.supportFragmentManager?.fragments?.get(0)
        val previousFragmentTag = previousFragment?.tag
        if (previousFragmentTag == "Data") {
            isDataRefreshed = true
        }
    }
    fun enableBluetooth() {
        bluetoothAdapter?.enable()
    }

    fun disableBluetooth() {
        bluetoothAdapter?.disable()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Show the loading spinner
    fun showLoadingSpinner() {
        alertListener?.showLoadingSpinner()

    }

    // Dismiss the loading spinner
    fun dismissLoadingSpinner() {
        alertListener?.dismissLoadSpinner()
    }

    // Show a confirmation dialog with a given message
    fun showConfirmationDialog(message: String): Job {
        // The dialog is built on the main thread, and cancelling the returned Job dismisses it
        // through invokeOnCancellation.
        return GlobalScope.launch(Dispatchers.Main) {
            // Pressing OK resumes with false. Cancelling by back press or a touch outside cancels
            // the continuation, which also dismisses the dialog. requireContext throws if the
            // fragment is not attached.
            suspendCancellableCoroutine<Boolean> { continuation ->
                val dialog = AlertDialog.Builder(requireContext())
                        .setMessage(message)
                        .setNeutralButton(getString(R.string.okay)) { _, _ ->
                            continuation.resume(false)
                        }
                        .setCancelable(true)
                        .setOnCancelListener {
                            continuation.cancel()
                        }
                        .create()
                dialog.show()
                continuation.invokeOnCancellation {
                    dialog.dismiss()
                }
            }
        }


    }

    /**
    * Saving and restoring instances of the dashboard, graph, and edit device view
    **/
    fun setSavedStateScrollView(outState: Bundle, sv: ScrollView) {
        outState.putIntArray(ARTICLE_SCROLL_POSITION, intArrayOf(sv.scrollX, sv.scrollY))
    }

    fun getSavedStateScrollView(savedInstanceState: Bundle?) {
        // A null Bundle leaves both fields unchanged, and a Bundle without the array gives 0 for
        // both axes.
        if (savedInstanceState != null) scrollXPos = savedInstanceState.getIntArray(ARTICLE_SCROLL_POSITION)?.get(0) ?: 0
        if (savedInstanceState != null) scrollYPos = savedInstanceState.getIntArray(ARTICLE_SCROLL_POSITION)?.get(1) ?: 0
    }

    fun setSavedStateRecyclerView(outState: Bundle, rv: RecyclerView?) {
        // Save the RecyclerView scroll position & state in Bundle
        val c = rv?.layoutManager?.getChildAt(0)
        if (c != null) {
            // This is the pixel distance of the first attached child below the list's top padding.
            // For example, top 40 with padding 16 gives 24, and a child scrolled 30 past a zero
            // padding gives -30. With no child, the previous offset is kept.
            offset = c.top - (rv?.paddingTop ?: 0)
        }
        // A non-linear layout manager or a null list saves position 0.
        outState.putInt(ARTICLE_SCROLL_POSITION,
                (rv?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0)
        outState.putInt(SCROLL_OFFSET, offset)
    }

    fun getSavedStateRecyclerView(savedInstanceState: Bundle) {
        // Missing keys read back as 0.
        firstVisiblePosition = savedInstanceState.getInt(ARTICLE_SCROLL_POSITION)
        scrollOffset = savedInstanceState.getInt(SCROLL_OFFSET)
        isDataRefreshed = false
    }

    fun setSavedStateGraph(
            outState: Bundle,
            tabPos: Int,
            offsetMonth: Int,
            offsetDay: Int,
            offsetWeek: Int,
            tab0Scroll: IntArray,
            tab1Scroll: IntArray,
            tab2Scroll: IntArray
    ) {
        outState.putInt(TAB_SELECTED, tabPos)
        outState.putInt(MONTH_SELECTED, offsetMonth)
        outState.putInt(DAY_SELECTED, offsetDay)
        outState.putInt(WEEK_SELECTED, offsetWeek)
        outState.putIntArray(TAB_0_SCROLL, tab0Scroll)
        outState.putIntArray(TAB_1_SCROLL, tab1Scroll)
        outState.putIntArray(TAB_2_SCROLL, tab2Scroll)
    }

    fun getSavedStateGraph(savedInstanceState: Bundle) {
        // Missing ints read back as 0 and missing arrays become [0, 0], so a Bundle without these
        // keys restores tabPos 0 with zero offsets and scrolls.
        tabPos = savedInstanceState.getInt(TAB_SELECTED)
        offsetMonth = savedInstanceState.getInt(MONTH_SELECTED)
        offsetDay = savedInstanceState.getInt(DAY_SELECTED)
        offsetWeek = savedInstanceState.getInt(WEEK_SELECTED)
        isDataRefreshed = false
        tab0Scroll = savedInstanceState.getIntArray(TAB_0_SCROLL) ?: IntArray(2)
        tab1Scroll = savedInstanceState.getIntArray(TAB_1_SCROLL) ?: IntArray(2)
        tab2Scroll = savedInstanceState.getIntArray(TAB_2_SCROLL) ?: IntArray(2)
    }

    // Saves the current scroll position of the graph view for the given tab
    fun saveTabScrollInstances(tabPos: Int? , graphView: View) {
        // A null or out-of-range tab index only logs and keeps every saved pair as it is.
        when (tabPos) {
            0 -> {
                tab0Scroll = intArrayOf(graphView.scrollX, graphView.scrollY)
            }
            1 -> {
                tab1Scroll = intArrayOf(graphView.scrollX, graphView.scrollY)
            }
            2 -> {
                tab2Scroll = intArrayOf(graphView.scrollX, graphView.scrollY)
            }
            else -> {
                println("ERR")
            }
        }
    }

    // Restores the saved scroll position of the graph view for the given tab
    fun restoreTabScrollInstance(tabPos: Int? , graphView: View) {
        when (tabPos) {
            0 -> {
                // Scrolls to the pair last stored for this tab; a tab that was never stored goes
                // to (0, 0).
                graphView.scrollTo(tab0Scroll?.get(0)!!, tab0Scroll?.get(1)!!)
            }
            1 -> {
                graphView.scrollTo(tab1Scroll?.get(0)!!, tab1Scroll?.get(1)!!)
            }
            2 -> {
                graphView.scrollTo(tab2Scroll?.get(0)!!, tab2Scroll?.get(1)!!)
            }
            else -> {
                println("ERR")
            }
        }
    }

}
