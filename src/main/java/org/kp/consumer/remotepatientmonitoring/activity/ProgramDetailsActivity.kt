/*
 * Shows the consent details for the current program and posts the patient's consent. On create it
 * loads the program's content through UserViewModel and observes the result. Each `<h2>` section
 * of the content becomes a group of an expandable list, shown with the program's goal and
 * notification descriptions. After consent is posted successfully, the program status, the stored
 * devices, a consent timestamp and the reminder alarms are updated, and the flow moves on to
 * EnrollmentCompleteActivity. The content titles and bodies are kept in two collections that
 * populateData fills and the list adapter reads.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import androidx.lifecycle.Observer
import app.device.ui.ShowProgramErrorDialog
import kotlinx.android.synthetic.main.activity_program_details.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.CustomExpandableListAdapter
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.service.PendingNotificationService
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.util.toLocalTimeinMillis
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel
import java.util.Date

class ProgramDetailsActivity : BaseActivity() {

    companion object {
        /**
         * Request code passed to startActivityForResult for EnrollmentCompleteActivity and matched
         * again in onActivityResult.
         */
        private const val REQUEST_PATIENT_AGREEMENT_REGISTRATION_ACTIVITY = 100
    }

    private var TAG = "ProgramDetailsActivity"
    /**
     * Group titles in display order, with the intro title at index 0; each title is also the key
     * of its body in contentBodies.
     */
    val contentTitles = arrayListOf<String>()
    val contentBodies = HashMap<String, String>()
    private val userViewModel: UserViewModel by lazy { Injection.createUserViewModel(this@ProgramDetailsActivity) }
    /**
     * Preference file "RPM_PREF", where the consent timestamp is written after a successful
     * consent post.
     */
    private val sharedPref by lazy { PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF") }

    init {
        ExpandableListView(RPMApplication.appContext)
    }

    /**
     * Hides the loading spinner first, then shows the error dialog from a coroutine on the main
     * dispatcher.
     */
    private fun displayDialog(message: String) {
        dismissLoadingSpinner(TAG)
        GlobalScope.launch(Dispatchers.Main) {
            ShowProgramErrorDialog(
                this@ProgramDetailsActivity,
                message
            ).execute()
        }
    }

    /**
     * Fills contentTitles and contentBodies from the content rows, then binds them with the
     * current program's goals and notifications to the expandable list.
     */
    private fun populateData(contentEntity: ContentEntity) {
        contentEntity.contents.forEach{row ->

            if (row.type == "intro") {

                val res: String = row.content
                // For "<h2>Welcome</h2><p>Hi</p>", parts[0] is "<h2>Welcome", and splitting that
                // on "<h2>" gives ["", "Welcome"]; the title is "Welcome" and the body is
                // "<p>Hi</p>".
                val parts = res.split("</h2>")
                val titleParts = parts.firstOrNull()?.split("<h2>")
                val title = titleParts?.getOrNull(1)

                val body = res.substringAfter("</h2>")

                // An intro row without an `<h2>` heading gives a null title and adds nothing.
                if(title != null) {
                    // Inserting at index 0 puts the intro first even when body rows come before
                    // it, so expandGroup(0) opens it.
                    this.contentTitles.add(0, title)
                    this.contentBodies[title] = body
                }

            }
            if(row.type == "body"){

                // Each <h2> heading becomes a group title; the text up to the next heading is its body
                val res: String = row.content
                // The number of sections is the number of closing tags. For
                // "<h2>A</h2>x<h2>B</h2>y", splitting on "</h2>" gives ["<h2>A", "x<h2>B", "y"],
                // so there are 2 sections.
                val sectionCount = res.split("</h2>").size -1

                for (i in 0 until sectionCount)
                {
                    // Taking the text after `<h2>` in piece i gives "A" and then "B" in the
                    // example.
                    val title = res.split("</h2>")[i].split("<h2>")[1]
                    this.contentTitles.add(title)
                    // The body is the next piece up to its own `<h2>`: "x" for A and "y" for B.
                    // Each "<li>a</li>" becomes " <li>&nbsp;&nbsp;a </li><br>".
                    val body = res.split("</h2>")[i+1].split("<h2>")[0]
                        .replace("</li>", " </li><br>")
                        .replace("<li>", " <li>&nbsp;&nbsp;")

                    // A repeated title replaces the earlier body in the map, but the title is
                    // still added to the list again.
                    this.contentBodies[title] = body
                }
            }

            enrollment_step_two_title_textview.text = getString(R.string.enrollment_two_title, RPMState.currentProgramName)
            enrollment_step_two_title_textview.contentDescription = getString(R.string.enrollment_two_title, RPMState.currentProgramName)
        }

        // Looks up the program whose id matches RPMState.currentProgramID. If the programs, the
        // match, or its goals or notifications are null, empty description arrays are passed to
        // the adapter.
        val programInfo = userViewModel.getPrograms()?.programs?.firstOrNull() { it.id == RPMState.currentProgramID }

        val goals = programInfo?.goals
        val notifications = programInfo?.notifications
        val goalDescrList = goals?.map { it.description }?.toTypedArray() ?: emptyArray()
        val notificationsDescrList = notifications?.map { it.description }?.toTypedArray() ?: emptyArray()

        val customAdapter = CustomExpandableListAdapter(
            this, contentTitles, contentBodies, goalDescrList, notificationsDescrList)
        agreementExpandableList.setAdapter(customAdapter)
        agreementExpandableList.expandGroup(0)
        // When all titles are distinct, contentBodies.size-1 is the index of the last group, so
        // the first and last groups open expanded.
        agreementExpandableList.expandGroup(contentBodies.size-1)
    }

    /**
     * Loads the content only when a user is present; with no user nothing is requested and no
     * spinner is shown.
     */
    fun loadContent(){
        userViewModel.getUser()?.let { user ->
            this.userViewModel.loadContent(user, RPMState.currentProgramID)
                .observe(this@ProgramDetailsActivity, Observer { resource ->

                    no_data.visibility = View.GONE

                    if (resource is Resource.Loading) {
                        showLoadingSpinner(this, TAG)
                    } else if (resource is Resource.Success) {

                        enrollment_step_two_title_textview.visibility = View.VISIBLE
                        agreementExpandableList.visibility = View.VISIBLE
                        agree_and_continue_button.visibility = View.VISIBLE

                        val program = resource.data
                        // Stores the fetched content through the view model before it is parsed
                        // for display.
                        this.userViewModel.insertContent(program)
                        populateData(program)
                        dismissLoadingSpinner(TAG)
                    } else if (resource is Resource.Failure) {

                        no_data.visibility = View.VISIBLE
                        enrollment_step_two_title_textview.visibility = View.GONE
                        agreementExpandableList.visibility = View.GONE
                        agree_and_continue_button.visibility = View.GONE

                        // Uses the connection-error string when the failure carries no message.
                        val error = resource.errorMessage ?: getString(R.string.connection_error)
                        displayDialog(error)
                        dismissLoadingSpinner(TAG)
                    }
                })
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_program_details)
        activateToolbarNoButton()

        val expandableListView: ExpandableListView = findViewById(R.id.agreementExpandableList)

        // The user is read once here and reused by the consent click listener.
        val user = userViewModel.getUser()

        loadContent()

        agree_and_continue_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Patient Consent API call
                userViewModel.postBelnovelStatus(user, RPMState.currentProgramID).observe(
                this@ProgramDetailsActivity, Observer { resources ->
                    if (resources is Resource.Loading) {
                        showLoadingSpinner(this@ProgramDetailsActivity, TAG)
                    }
                    else if (resources is Resource.Success) {
                        dismissLoadingSpinner(TAG)

                        KPAnalytics.recordEvent(
                            getString(
                                R.string.analytics_program_consent,
                                RPMState.currentProgramName
                            )
                        )
                        // The program status is updated only after consent has been posted
                        // successfully; its devices that need no pairing are then stored, as at
                        // sign-in.
                        userViewModel.updateProgramStatus(RPMState.currentProgramID, Constants.PATIENT_CONSENT_STATUSID)
                        // Devices that need no pairing are stored only when the view model returns
                        // programs.
                        userViewModel.getPrograms()?.let { insertDevicesWhichDontRequirePairing(it) }
                        // The key joins the user's guid with the program id, so each user and
                        // program pair has its own timestamp.
                        PreferenceHelper.set(
                            sharedPref,
                            RPMState.currentUser.guid + RPMState.currentProgramID,
                            Date().toLocalTimeinMillis()
                        )

                        //Cancel Pending Reminder Notification
                        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

                        // Each reminder type is first cancelled and then re-armed with the same id
                        // only while work of that type remains.
                        RPMUtilFunctions.cancelNotification(
                            alarmManager,
                            this@ProgramDetailsActivity,
                            3000
                        )

                        val pendingProgramList = userViewModel.getPendingPrograms()
                        // With no pending programs left, the pending-notification service is
                        // stopped instead of the reminder being re-armed.
                        if (pendingProgramList.isNullOrEmpty()) {
                            stopService(
                                Intent(
                                    this@ProgramDetailsActivity,
                                    PendingNotificationService::class.java
                                )
                            )
                        } else {
                            RPMUtilFunctions.initNotification(
                                alarmManager,
                                this@ProgramDetailsActivity,
                                3000
                            )
                        }


                        //Cancel Pending Reminder device sync Notification
                        RPMUtilFunctions.cancelNotification(
                            alarmManager,
                            this@ProgramDetailsActivity,
                            3001
                        )
                        // Re-arms the 3001 reminder only if the view model still returns entries;
                        // with an empty or null list, that alarm stays cancelled.
                        val deviceSyncList = userViewModel.getPatientConsentOrDeviceAccountSync()
                        if (deviceSyncList.isNullOrEmpty()) {

                        }else {
                            RPMUtilFunctions.initNotification(
                                alarmManager,
                                this@ProgramDetailsActivity,
                                3001
                            )
                        }

                        //Cancel Pending Reminder initial data upload Notification
                        RPMUtilFunctions.cancelNotification(
                            alarmManager,
                            this@ProgramDetailsActivity,
                            3002
                        )
                        // The 3002 reminder follows the same rule as 3001, based on whether the
                        // view model still returns initial-data-upload programs.
                        val intialDataUploadProgramExist = userViewModel.getIntialDataUploadProgramExist()
                        if (intialDataUploadProgramExist.isNullOrEmpty()) {

                        } else {
                            RPMUtilFunctions.initNotification(
                                alarmManager,
                                this@ProgramDetailsActivity,
                                3002
                            )
                        }
                        finish()
                        val intent = Intent(
                            this@ProgramDetailsActivity,
                            EnrollmentCompleteActivity::class.java
                        )
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so
                        // EnrollmentCompleteActivity starts as the root of a new task.
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivityForResult(
                            intent,
                            REQUEST_PATIENT_AGREEMENT_REGISTRATION_ACTIVITY
                        )
                    } else if (resources is Resource.Failure) {
                        dismissLoadingSpinner(TAG)
                        // A failed consent post shows its message, or the connection-error string,
                        // in the error dialog.
                        val errorMessage = resources.errorMessage ?: getString(R.string.connection_error)
                        displayDialog(errorMessage)
                    }
                }
            )
                }
        })
        // Retry runs the same load path as onCreate.
        try_again_text.setOnClickListener {
            showLoadingSpinner(this, TAG)
            loadContent()
            dismissLoadingSpinner(TAG)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request code is passed on to this activity's caller,
        // together with the intent that started this activity, before this activity closes.
        if (requestCode == REQUEST_PATIENT_AGREEMENT_REGISTRATION_ACTIVITY && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
