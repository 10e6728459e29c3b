/*
 * Full-screen fragment that shows an app-link card for AvailableApps.KPWA under a toolbar titled
 * with error_invalid_region_title. onCreateView inflates the layout, and onViewCreated places the
 * card into the applink container through the child fragment manager. onActivityCreated runs after
 * the view exists and configures the toolbar, whose navigation button pops the back stack and
 * finishes the host activity. newInstance returns a new instance without arguments.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.kp.mdk.kpapplinks.repository.AvailableApps
import org.kp.mdk.kpapplinks.ui.fragment.KPAppLinksCard
import org.kp.mdk.kpconsumerauth.R

class KPWaFragment : Fragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs here because requireView throws until onCreateView has returned a view.
        setupToolbar()
    }

    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.error_invalid_region_title)
        // SRC_IN keeps the icon's shape and replaces its colour with white; the ?. skips toolbars
        // that have no navigation icon.
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Finishing the activity after the pop closes the whole screen, even when the back
                // stack had no entry to pop.
                fragmentManager?.popBackStack()
                activity?.finish()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.kpca_fragment_kpwa, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val applink = KPAppLinksCard.make(AvailableApps.KPWA)
        // childFragmentManager ties the card's lifecycle to this fragment, and replace removes any
        // fragment already in the container.
        childFragmentManager.beginTransaction().replace(R.id.applink_container, applink).commit()

    }
    companion object {
        fun newInstance(): KPWaFragment {
            return KPWaFragment()
        }
    }
}
