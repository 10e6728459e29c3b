/*
 * Shows a welcome screen built from a User passed in the fragment arguments. newInstance stores
 * the User under "user", and onCreateView reads it into mUser and inflates the layout.
 * onActivityCreated then fills the toolbar, greeting and coverage date, and it needs the view that
 * onCreateView has already created. If the "user" argument is missing, mUser stays uninitialized
 * and reading it in onActivityCreated throws.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.User

class PreEffectiveMemberFragment : Fragment() {
    lateinit var mUser: User
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        setPreferredName(mUser)
        setCoverageContent(mUser)
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.pem_welcome_title)
        // The navigation icon is tinted white, and tapping it pops the back stack and then
        // finishes the host activity, which closes the whole screen.
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                fragmentManager?.popBackStack()
                activity?.finish()
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            it.getSerializable("user")?.let { serializable ->
                mUser = serializable as User
            }
        }
        return inflater.inflate(R.layout.kpca_fragment_pem, container, false)
    }

    private fun setPreferredName(user: User) {
        val userName = getUserName(user) ?: resources.getString (R.string.user_string)

        requireView().findViewById<TextView>(R.id.preferred_name)
                .text = resources.getString(R.string.pem_salute, userName)
    }

    @VisibleForTesting
    internal fun getUserName(user: User): String? = when {
        user.preferredFirstName.isNullOrBlank() -> user.firstName
        else -> user.preferredFirstName
    }

    private fun setCoverageContent(user: User) {
        val effectiveDate = user.newMemberEffectiveDate
        // When there is no effective date, the whole coverage group is hidden rather than left
        // showing an empty field.
        if (!effectiveDate.isNullOrBlank())
            requireView().findViewById<TextView>(R.id.coverage_content).text = effectiveDate
        else
            requireView().findViewById<Group>(R.id.pem_content_coverage_group).visibility = View.GONE

    }

    companion object {
        fun newInstance(user: User) = PreEffectiveMemberFragment().apply {
            arguments = Bundle().apply {
                putSerializable("user", user)
            }
        }
    }
}
