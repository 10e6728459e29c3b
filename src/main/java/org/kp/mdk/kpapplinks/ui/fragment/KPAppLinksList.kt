/*
 * Shows the directory of linked apps in a scrolling list, with a search box that filters the list
 * as the user types. make() builds an AppLinksDirectory from a given context, and onResume falls
 * back to building one from the fragment's own context. onResume then wires a fresh
 * KPApplicationAdapter over the directory into the RecyclerView and connects the SearchView to
 * that adapter's filter.
 */
package org.kp.mdk.kpapplinks.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.repository.AppLinksDirectory
import org.kp.mdk.kpapplinks.utilities.KPApplicationAdapter

class KPAppLinksList: Fragment() {

    companion object {
        /**
         * The directory is built from the caller's context and is not saved; a recreated
         * fragment builds it again in onResume.
         */
        fun make(parentContext: Context): KPAppLinksList {
            val frag = KPAppLinksList()
            frag.list = AppLinksDirectory(parentContext)
            return frag
        }
    }
    /**
     * Set by make() or, failing that, on the first resume; it is passed to each new adapter.
     */
    lateinit var list: AppLinksDirectory
    private lateinit var adapter : KPApplicationAdapter
    private lateinit var searchViewField: SearchView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.main_recycler_fragment, container, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        if (!::list.isInitialized) {
            list = AppLinksDirectory(requireContext())
        }
        // The layout manager, adapter and divider are set again on every resume. The adapter is a
        // new instance each time, and the field always points at the one the RecyclerView shows.
        requireView().findViewById<RecyclerView>(R.id.kpAppsRecycler).layoutManager = LinearLayoutManager(activity)
        adapter = KPApplicationAdapter(list)
        requireView().findViewById<RecyclerView>(R.id.kpAppsRecycler).adapter = adapter
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.kpAppsRecycler).addItemDecoration(divider)

        searchViewField = requireView().findViewById<SearchView>(R.id.searchView)
        // The listener reads the adapter field at call time rather than capturing a local, so it
        // always filters through the most recently created adapter.
        searchViewField.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Each change passes the whole current query to the filter, including an empty one
                // after clearing. Returning false leaves the SearchView's default handling in
                // place.
                adapter.filter.filter(newText)
                return false
            }

            // Submitting adds no action of its own, because the list already reflects the text
            // sent by onQueryTextChange.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

        })

    }

    /**
     * Nothing extra is released here; the adapter and search field are reassigned on the next
     * resume.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
