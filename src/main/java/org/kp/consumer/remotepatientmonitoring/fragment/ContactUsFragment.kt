/*
 * Shows the contact-us text for the signed-in user's region. When the view is created, it parses
 * the JSON from JsonUtil.readContactUs into a list of ContactUs entries with Gson and picks the
 * entry for the user's region. It then writes that entry's Spanish or default detail into the
 * contact_us TextView, and a HelpActivity host also gets its toolbar title set.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.HelpActivity
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.ContactUs
import org.kp.consumer.remotepatientmonitoring.util.JsonUtil
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class ContactUsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_contact_us, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? HelpActivity)?.setUpToolbar(getString(R.string.contact_us))
        // The TypeToken keeps the List<ContactUs> element type, which Gson cannot get from a plain
        // class literal because of generic type erasure.
        val contactUsType = object : TypeToken<List<ContactUs>>() {}.type
        val contactsList: List<ContactUs> = Gson().fromJson(JsonUtil.readContactUs(RPMApplication.appContext), contactUsType)
        // Use the contact details of the user's region, falling back to "MAS"
        val contactUs: ContactUs? = contactsList.firstOrNull { it.region == RPMState.currentUser.region.toString() } ?: contactsList.firstOrNull { it.region == "MAS" }
        // The Spanish detail is used only when the device language is "es". If no entry matches
        // either region, contactUs is null and the view is left with empty text.
        view.findViewById<TextView>(R.id.contact_us).text =
                if (Locale.getDefault().language == "es") contactUs?.contactUsDetail_es else contactUs?.contactUsDetail
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
