/*
 * Shows a list of AppLink rows, filters them by name, and makes each row's status button either
 * launch the app or open its store listing. The adapter keeps the full appList and a filteredList;
 * item count and binding read only filteredList. The Filter builds a new list from appList on each
 * query, and publishResults swaps it in and redraws every row. The view holder's bind writes
 * appStatus, and the click handler later reads it to pick between launching the app and opening
 * its store page.
 */
package org.kp.mdk.kpapplinks.utilities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import androidx.core.content.ContextCompat.startActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.model.AppLink
import org.kp.mdk.kpapplinks.model.AppStatus

class KPApplicationAdapter(private val appList: List<AppLink>) :
    RecyclerView.Adapter<KPApplicationViewHolder>(),
    Filterable {

    /**
     * Starts as the full list, so every app shows before any filter runs.
     */
    private var filteredList: List<AppLink> = appList
    /**
     * Shared by all rows and overwritten on every bind; a click can only come after the bind that
     * set it.
     */
    private lateinit var packageManager: PackageManager


    override fun getItemCount(): Int {
        return filteredList.size
    }

    /**
     * position indexes filteredList, so it changes meaning after each filter.
     */
    override fun onBindViewHolder(holder: KPApplicationViewHolder, position: Int) {

        val b: AppLink = filteredList[position]
        // bind runs the installation check, which sets b.appStatus for the click handler below.
        holder.bind(b)

        val context = holder.kpApplicationLayout.context
        packageManager = context.packageManager


        (holder.kpApplicationLayout.findViewById(R.id.applicationItemStatus) as ImageButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {

                // The status comes from this row's last bind, not from a fresh check at click
                // time.
                if (b.appStatus == AppStatus.INSTALLED) {
                    b.appStatus = AppStatus.INSTALLED
                    // Null when the package has no launchable activity, and then the click does
                    // nothing.
                    val launch = packageManager.getLaunchIntentForPackage(b.id.toString())

                    if (launch != null) {
                        startActivity(context, launch, null)
                    }
                } else {

                    b.appStatus = AppStatus.NOTINSTALLED
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "${URISTRING}${b.id}"
                        )
                    )
                    try {
                        startActivity(
                            context,
                            intent,
                            null
                        )
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(
                            context,
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "${URISTRINGPLAYSTORE}${b.id}"
                                )
                            ), null
                        )
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KPApplicationViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return KPApplicationViewHolder(inflater, parent)
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * One Filter per adapter; getFilter always returns this same object.
     */
    private val filter: Filter = object : Filter() {
        // Reads only appList, so each query searches all apps rather than narrowing the last
        // result.
        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val filteredKPApps: MutableList<AppLink> = mutableListOf()

            // A null or empty query restores the whole list.
            if (constraint == null || constraint.isEmpty()) {

                filteredKPApps.addAll(appList)

            } else {

                // Both sides are lowercased with the default locale, and only the query is
                // trimmed, so " Pharm " becomes "pharm" and matches "My Pharmacy".
                val searchText = constraint.toString().lowercase(Locale.getDefault()).trim()

                for (app in appList) {

                    val appName = app.appName.lowercase(Locale.getDefault())

                    // This is a substring match, and results keep appList's order.
                    if (appName.contains(searchText)) filteredKPApps.add(app)
                }
            }

            val filterResults = FilterResults()
            filterResults.values = filteredKPApps

            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            val values = results.values
            // A non-list result keeps the old filteredList, but the rows are still redrawn.
            if (values is List<*>) {
                filteredList = values.filterIsInstance<AppLink>()
            }
            // A full redraw rebinds every visible row, which repeats the installation check and
            // icon rendering.
            notifyDataSetChanged()
        }
    }
}
