/*
 * Drives the snapshot graph screen from a Resource state. Loading shows the fragment's spinner.
 * Success hides the spinner, fills the snapshot RecyclerView with the graph list sorted by
 * WeightPriorityGraphComparator, and then restores the fragment's saved scroll position. Failure
 * hides the spinner and shows an error dialog. Each state touches the fragment's view, so a change
 * must arrive only while that view exists.
 */
package app.rpm.data

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.SnapshotGraphAdapter
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.SnapshotGraphEntity
import org.kp.consumer.remotepatientmonitoring.fragment.SnapshotGraphFragment
import org.kp.consumer.remotepatientmonitoring.util.WeightPriorityGraphComparator

class SnapshotGraphObserver<T>(val fragment: SnapshotGraphFragment):Observer<T> {
        override fun onChanged(resource: T) {
            // The cast assumes every emitted value is a Resource; any other type throws
            // ClassCastException.
            val data = resource as Resource<*>
            when (data) {
                is Resource.Loading -> {
                    fragment.showLoadingSpinner()
                }
                is Resource.Success<*> -> {
                    fragment.dismissLoadingSpinner()
                    // Success data must be a SnapshotGraphEntity, or the cast inside this block
                    // throws.
                    fragment.requireView().findViewById<RecyclerView>(R.id.snapshot_rv).apply {
                        //set layout manager
                        layoutManager = LinearLayoutManager(context)

                        // pass in data for list items
                        adapter = SnapshotGraphAdapter(
                            ((data.data as SnapshotGraphEntity).graph).
                                    sortedWith(WeightPriorityGraphComparator),
                            fragment.activity, context
                        )
                    }

                    // Scrolls back to firstVisiblePosition, with scrollOffset in pixels from the
                    // top of that item, so a reload keeps the user's place.
                    if (fragment.requireView().findViewById<RecyclerView>(R.id.snapshot_rv).layoutManager != null) {
                        (fragment.requireView().findViewById<RecyclerView>(R.id.snapshot_rv).layoutManager as LinearLayoutManager).
                            scrollToPositionWithOffset(fragment.firstVisiblePosition, fragment.scrollOffset)
                    }
                }
                is Resource.Failure -> {
                    fragment.dismissLoadingSpinner()
                    // Falls back to the unknown graph error string when the failure carries no
                    // message.
                    fragment.displayDialog(data.errorMessage?:fragment.getString(R.string.unkonwn_graph_error))
                }
            }
        }
}
