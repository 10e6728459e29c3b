/*
 * Collects a member's last name, date of birth, region and medical record number, then asks
 * ForgotUserIDViewModel to look up the matching user ID. The environment and client info arrive as
 * fragment arguments in onCreateView and are handed to the view model in onActivityCreated, which
 * then wires up the toolbar, fields, button, text watcher and dialogs in a fixed order. The date
 * picker and the region list dialog are the only writers of birthDate, regions and userRegions,
 * and tryGetForgottenUserId reads that shared state when it submits. The observed result comes
 * back through updateViews. A success dialog passes the user ID to the listener and pops the back
 * stack; a failure shows an error dialog.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.ForgotUserIdResponse
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.UserRegions
import org.kp.mdk.kpconsumerauth.model.error.Error
import org.kp.mdk.kpconsumerauth.ui.widget.IKPEditTextActionHandler
import org.kp.mdk.kpconsumerauth.ui.widget.KPEditText
import org.kp.mdk.kpconsumerauth.ui.widget.KpCustomDialogFactory
import org.kp.mdk.kpconsumerauth.ui.widget.KpCustomDialogFactoryConfiguration
import org.kp.mdk.kpconsumerauth.util.AccessibilityUtil

class ForgotUserIDFragment : Fragment() {
    private lateinit var clientInfo: ClientInfo
    private lateinit var environment: EnvironmentConfig
    /**
     * These three fields are seeded with today's date by setupDialogs and are used only to open
     * the date picker on that day.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    /**
     * Overwritten by dateSetListener. Until a date is picked, it holds the time the fragment was
     * created. Both the dismiss listener and tryGetForgottenUserId format this value rather than
     * the field's text.
     */
    private var birthDate = Date()
    /**
     * Notified with the user ID when the success dialog is confirmed. While null, the lookup still
     * runs but no one is told the result.
     */
    var callback: OnUserIDFoundListener? = null
    lateinit var dateOfBirthEditText: KPEditText
    lateinit var doBDialog: Dialog
    lateinit var regionDialog: AlertDialog
    private var isRegionDialogShown = false
    private lateinit var contextThemeWrapper: ContextThemeWrapper
    /**
     * The picker reports a zero-based month, which Calendar also expects, so 15 March 1980 arrives
     * as year 1980, month 2, day 15.
     */
    private val dateSetListener =
        DatePickerDialog.OnDateSetListener { _, year: Int, month: Int, dayOfMonth: Int ->
        val calendar: Calendar = GregorianCalendar.getInstance()
        // The indexed assignment calls Calendar.set(year, month, date). The hours and minutes keep
        // the current time, which the date-only formats ignore.
        calendar[year, month] = dayOfMonth
        birthDate = calendar.time
    }
    lateinit var lastNameEditText: KPEditText
    lateinit var medicalRecordNumberEditText: KPEditText
    /**
     * Loaded from resources each time the region dialog is built, so it stays null until that
     * dialog has opened once.
     */
    private var regions: Array<String>? = null
    lateinit var regionEditText: KPEditText
    lateinit var retrieveUserIDButton: Button
    private lateinit var textWatcher: TextWatcher
    /**
     * Created by createRegionDialog. While it is null, tryGetForgottenUserId sends nothing.
     */
    private var userRegions: UserRegions? = null
    private lateinit var viewModel: ForgotUserIDViewModel

    fun setOnUserIDFoundListener(callback: OnUserIDFoundListener) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Casting a missing argument with as to a non-null type throws, so the fragment must be
        // built through newInstance or given both keys.
        environment =
            arguments?.getSerializable(environmentKey) as EnvironmentConfig
        clientInfo = arguments?.getSerializable(clientInfoKey) as ClientInfo
        return inflater.inflate(R.layout.kpca_forgot_username_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        contextThemeWrapper =
            ContextThemeWrapper(activity, R.style.KPConsumerAuthTheme)
        // The view model is scoped to this fragment, so it can outlive a configuration change; the
        // config and client info are reassigned every time the activity is created.
        viewModel = ViewModelProviders.of(this).get(ForgotUserIDViewModel::class.java)
        viewModel.environmentConfig = environment
        viewModel.clientInfo = clientInfo
        // Tied to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // never touches the views after they are gone.
        viewModel
            .forgotUserIdResult
            .observe(
                viewLifecycleOwner,
                Observer { result: Result<ForgotUserIdResponse, Error>? ->
                    updateViews(
                        result
                    )
                })
        // Order matters: setupTextWatcher uses the button from setupButtons and the fields from
        // setupTextFields. The focus listeners that open the date picker rely on doBDialog, which
        // setupDialogs creates last.
        setupToolbar()
        setupTextFields()
        setupButtons()
        setupTextWatcher()
        setupDialogs()
    }

    /**
     * A null result is ignored. Otherwise the button disabled by tryGetForgottenUserId is
     * re-enabled before either dialog appears. A success whose userid is null shows nothing.
     */
    private fun updateViews(result: Result<ForgotUserIdResponse, Error>?) {
         result?.let {
             retrieveUserIDButton.isEnabled = true
             closeKeyboard()
             result.map {
                 it.userid
                     ?.let { userId ->
                     AlertDialog.Builder(
                         contextThemeWrapper
                     )
                         .setTitle(R.string.dialog_user_id_retrieved_title)
                         .setMessage(R.string.dialog_user_id_retrieved_body)
                         .setPositiveButton(
                             android.R.string.ok
                         ) { di: DialogInterface?, which: Int ->
                             run {
                                 // Dismisses first, then hands the ID to the listener, then leaves
                                 // this screen by popping the back stack.
                                 di?.dismiss()
                                 callback?.onUserFound(userId)
                                 fragmentManager?.popBackStack()
                             }
                         }
                         .show()
                     }
             }.mapFailure {
                 // The error dialog uses the ResultDialog style and shows the error's title and
                 // description. It has no buttons, so it is closed by cancelling.
                 val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.ResultDialog))

                 builder
                     .setTitle(context?.getString(R.string.sign_in_error))
                     .setTitle(it.title)
                     .setMessage(it.errorDescription)
                     .show()
             }
        }
    }

    /**
     * Sets the title, tints the navigation icon white with SRC_IN so only its shape keeps alpha,
     * and makes the navigation icon pop this fragment.
     */
    private fun setupToolbar() {
        (requireView().findViewById(R.id.toolbar) as Toolbar).setTitle(
            getString(R.string.help_forgot_user_id)
        )
        requireView()
            .findViewById<Toolbar>(R.id.toolbar)
            .navigationIcon
            ?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        (requireView().findViewById(R.id.toolbar)
                as Toolbar).setNavigationOnClickListener { parentFragmentManager.popBackStack() }
    }

    private fun setupButtons() {
        retrieveUserIDButton = requireView().findViewById(R.id.retrieve_user_id_button)
        retrieveUserIDButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tryGetForgottenUserId()
            }

        })
    }

    /**
     * Each field's right button clears its text unless the field reports isFlipped. The date of
     * birth and region fields replace normal touches with their pickers.
     */
    private fun setupTextFields() {
        lastNameEditText = requireView().findViewById(R.id.forgot_user_id_text_edit_last_name)
        lastNameEditText.setActionHandler(object :
            IKPEditTextActionHandler {
            override fun performRightButtonAction() {
                setLastNameEditTextToNullIfItIsNotFlipped()
            }

            override fun performLeftButtonAction() {}

            override fun performNormalAction(event: MotionEvent) {}

        })
        dateOfBirthEditText = requireView().findViewById(R.id.forgot_user_id_text_edit_date_of_birth)
        // Focus alone opens the date picker, so keyboard and accessibility navigation reach it
        // without a touch. The isShowing check prevents a second show.
        dateOfBirthEditText.setOnFocusChangeListener(object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                callDisplayDialogIfHaveFocusAndBDDialogIsNotShowing(hasFocus)
            }
        })
        dateOfBirthEditText.setActionHandler(object :
            IKPEditTextActionHandler {
            override fun performNormalAction(event: MotionEvent) {
                // The touch is rewritten to ACTION_CANCEL before the picker opens, and the cursor
                // is parked at the start.
                event.action = MotionEvent.ACTION_CANCEL
                dateOfBirthEditText.setSelection(0)
                if (!doBDialog.isShowing)
                    displayDoBPickerDialog()
            }

            override fun performRightButtonAction() {
                setDateOfBirthEditTextToNullIfItIsNotFlipped()
            }

            override fun performLeftButtonAction() {}
        })
        regionEditText = requireView().findViewById(R.id.forgot_user_id_text_edit_select_a_region)
        regionEditText.setOnFocusChangeListener(object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Only the accessibility path opens the region list on focus, and it does not set
                // isRegionDialogShown. Touch users go through performNormalAction instead.
                if (hasFocus && AccessibilityUtil.isAccessibilityEnabled(context))
                    createRegionDialog()
            }
        })
        regionEditText.setActionHandler(object :
            IKPEditTextActionHandler {
            // The touch event is marked cancelled here, and the picker opens instead. The flag
            // stops repeated touches from stacking several region dialogs. It is cleared by the
            // positive, negative, key and cancel listeners.
            override fun performNormalAction(event: MotionEvent) {
                event.action = MotionEvent.ACTION_CANCEL
                if (!isRegionDialogShown) {
                    isRegionDialogShown = true
                    createRegionDialog()
                }
            }

            override fun performRightButtonAction() {
                setRegionEditTextToNullIfItIsNotFlipped()
            }

            override fun performLeftButtonAction() {}

        })
        // Must run after both the date of birth and region fields are assigned. With accessibility
        // on, those fields get no key listener, so their text only comes from the dialogs.
        setKeyListenersToNullIfAccessibilityEnabled()

        medicalRecordNumberEditText =
            requireView().findViewById(R.id.forgot_user_id_text_edit_medical_record_number)
        medicalRecordNumberEditText.setActionHandler(object :
            IKPEditTextActionHandler {
            override fun performRightButtonAction() {
                setMedicalRecordNumberEditTextToNullIfItIsNotFlipped()
            }

            override fun performLeftButtonAction() {}

            override fun performNormalAction(event: MotionEvent) {}

        })
        medicalRecordNumberEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
                v: TextView,
                keyCode: Int,
                event: KeyEvent?
            ): Boolean {
                // A non-null event is always consumed. Only a key-down without Shift submits, so
                // the matching key-up cannot send a second request. A null event returns false and
                // falls back to default handling.
                event?.let {
                    if (!it.isShiftPressed && it.action == KeyEvent.ACTION_DOWN)
                        tryGetForgottenUserId()
                    return true
                }
                return false
            }

        })
    }

    private fun callDisplayDialogIfHaveFocusAndBDDialogIsNotShowing(hasFocus: Boolean) {
        if (hasFocus) {
            if (!doBDialog.isShowing)
                displayDoBPickerDialog()
        }
    }

    /**
     * The four clear helpers share one rule: clearing a field fires the text watcher, which
     * disables the button again.
     */
    private fun setLastNameEditTextToNullIfItIsNotFlipped() {
        if (!lastNameEditText.isFlipped)
            lastNameEditText.setText(null)
    }

    private fun setDateOfBirthEditTextToNullIfItIsNotFlipped() {
        if (!dateOfBirthEditText.isFlipped) dateOfBirthEditText.setText(null)
    }

    private fun setRegionEditTextToNullIfItIsNotFlipped() {
        if (!regionEditText.isFlipped) regionEditText.setText(null)
    }

    private fun setMedicalRecordNumberEditTextToNullIfItIsNotFlipped() {
        if (!medicalRecordNumberEditText.isFlipped) medicalRecordNumberEditText.setText(null)
    }

    /**
     * One watcher is shared by all four fields, and it starts with the button off. For example,
     * with the name, birth date and record number filled but the region blank, the button stays
     * disabled.
     */
    private fun setupTextWatcher() {
        retrieveUserIDButton.isEnabled = false
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                retrieveUserIDButton.isEnabled =
                    !(dateOfBirthEditText.text.isNullOrBlank()
                            || lastNameEditText.text.isNullOrBlank()
                            || medicalRecordNumberEditText.text.isNullOrBlank()
                            || regionEditText.text.isNullOrBlank())
            }
        }
        dateOfBirthEditText.addTextChangedListener(textWatcher)
        lastNameEditText.addTextChangedListener(textWatcher)
        medicalRecordNumberEditText.addTextChangedListener(textWatcher)
        regionEditText.addTextChangedListener(textWatcher)
    }

    /**
     * Picker starts on today's date.
     */
    private fun setupDialogs() {
        val cal = Calendar.getInstance()
        year = cal[Calendar.YEAR]
        month = cal[Calendar.MONTH]
        day = cal[Calendar.DAY_OF_MONTH]
        doBDialog = getDatePickerDialog(year, month, day)
    }

    /**
     * The button is disabled at once so repeated taps cannot send duplicate requests; updateViews
     * turns it back on when a result arrives.
     */
    private fun tryGetForgottenUserId() {
        retrieveUserIDButton.isEnabled = false
        // The date is taken from birthDate, not from the field. 15 March 1980 becomes "03/15/1980"
        // even when the field shows the accessibility form.
        val selectedBirthDate =
            SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(birthDate)
        val selectedMrn = medicalRecordNumberEditText.text.toString()
        // With no UserRegions yet, nothing is requested and the button stays off until a field's
        // text changes.
        userRegions?.let {
            // The region code is found by matching the field's text against the loaded region
            // array; an empty array yields an empty code.
            val regionCode: String = if (regions != null && regions?.isNotEmpty()!!) {
                it.getSelectedRegionCode(regions!!, regionEditText.text.toString())
            } else {
                ""
            }
            val lastName = lastNameEditText.text.toString()
            viewModel.getForgottenUserId(selectedBirthDate, selectedMrn, regionCode, lastName)
        }
    }

    /**
     * Builds a fresh UserRegions and region list on every call. The dialog has no buttons and
     * closes as soon as an entry is picked.
     */
    private fun createRegionDialog() {
        closeKeyboard()
        val config = KpCustomDialogFactoryConfiguration()
        config.context = context
        userRegions = UserRegions()
        regions = resources.getStringArray(R.array.regions)
        config.content = userRegions?.getRegionNames(regions)
        config.title = resources.getString(R.string.forgot_user_id_select_a_region)
        config.numberOfButtons = 0
        config.finishWhenSelectionMade = true
        // A pick writes the chosen name into the field, which triggers the text watcher. Focus
        // then moves to the record number field unless accessibility is on, where focus is left to
        // the user.
        config.positiveListener = object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, which: Int) {
                isRegionDialogShown = false
                regionEditText.setText(config.selectedItem as String)
                closeKeyboard()
                regionEditText.clearFocus()

                if(!AccessibilityUtil.isAccessibilityEnabled(context))
                    medicalRecordNumberEditText.requestFocus()
            }

        }
        // The negative path empties the field, so cancelling a change also drops any earlier
        // region.
        config.negativeListener = object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, which: Int) {
                isRegionDialogShown = false
                regionEditText.setText(null)
                regionEditText.clearFocus()
            }
        }
        config.dialogType = KpCustomDialogFactoryConfiguration.DialogType.List
        // The current region, if any, is passed as loadedValue so the list can open on it.
        if (regionEditText.text?.isNotBlank() == true)
            config.loadedValue = regionEditText.text.toString()
        (KpCustomDialogFactory.createDialog(config)).also { regionDialog = it as AlertDialog }

        // The dialog is shown before its listView is read.
        if (regionDialog.isShowing == false) {
            regionDialog.show()
        }
        var position = 0
        val listView: ListView = regionDialog.listView
        // Keeps the scrollbar visible so a long region list shows that it scrolls.
        listView.setScrollbarFadingEnabled(false)
        if(config.loadedValue != null){
            // A linear scan finds the first entry equal to loadedValue. With entries A, B, C and
            // loadedValue B, position becomes 1; with no match it stays 0. The selection is
            // applied only when the configuration has a contentView.
            val contentArray = config.content!!.toArray()
            // Select the entry matching the current region, or the first one
            var index = 0
            for (obj in contentArray) {
                if (obj == config.loadedValue) {
                    position = index
                    break
                }
                index++
            }
            if(config.contentView != null){
                val listViewDialog = config.contentView as ListView
                listViewDialog.setSelection(position)
            }
        }

        // Clearing the flag on cancel lets the next touch open the list again.
        regionDialog.setOnCancelListener(object: DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface?) {
                isRegionDialogShown = false
            }
        })

        // Any key event, including Back, clears focus and the flag. Returning false lets the
        // dialog still handle the key, so Back still dismisses it.
        regionDialog.setOnKeyListener(object: DialogInterface.OnKeyListener{
            override fun onKey(di: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                regionEditText.clearFocus()
                isRegionDialogShown = false
                return false
            }

        })
    }

    /**
     * Focus is cleared first so the focus listener does not reopen the picker. The dismiss
     * listener is replaced on every call and runs on any dismissal, picked or cancelled.
     */
    private fun displayDoBPickerDialog() {
        dateOfBirthEditText.clearFocus()
        closeKeyboard()

        doBDialog.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface?) {
                var dateOfBirth: String =
                    SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(birthDate)
                if (AccessibilityUtil.isAccessibilityEnabled(context!!)) {
                    dateOfBirth = DateFormat.format("yyyy-MM-dd", birthDate).toString()
                }
                dateOfBirthEditText.setText(dateOfBirth)
                // With accessibility on, focus is cleared after writing so that returning to the
                // field refocuses it and reopens the picker.
                if (AccessibilityUtil.isAccessibilityEnabled(context!!)) {
                    dateOfBirthEditText.clearFocus()
                    dateOfBirthEditText.isFocusable = true
                }
            }

        })
        doBDialog.show()
    }

    /**
     * The date picker uses the app's calendar style and a transparent window background.
     */
    private fun getDatePickerDialog(
        year: Int,
        month: Int,
        dayOfMonth: Int
    ): DatePickerDialog {
        val dialog = DatePickerDialog(context,
            R.style.ADA_Calendar_Holo_Light_Theme, dateSetListener, year, month, dayOfMonth)
        dialog.setTitle(getString(R.string.select_date))

        val datePicker: DatePicker = dialog.datePicker
        // Future dates cannot be chosen. The limit is fixed when the dialog is built in
        // setupDialogs.
        datePicker.maxDate = System.currentTimeMillis()

        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    private fun setKeyListenersToNullIfAccessibilityEnabled() {
        if (AccessibilityUtil.isAccessibilityEnabled(context)) {
            dateOfBirthEditText.keyListener = null
            regionEditText.keyListener = null
        }
    }

    companion object {
        /**
         * These keys link newInstance to the reads in onCreateView; renaming one side alone breaks
         * the lookup.
         */
        const val environmentKey  = "environment"
        const val clientInfoKey = "clientInfoKey"
        fun newInstance(environment: EnvironmentConfig, clientInfo: ClientInfo): ForgotUserIDFragment {
            val userIDFragment = ForgotUserIDFragment()
            val args = Bundle()
            args.putSerializable(environmentKey, environment)
            args.putSerializable(clientInfoKey, clientInfo)
            userIDFragment.arguments = args
            return userIDFragment
        }
    }

    /**
     * Hides the soft keyboard using the region field's window token, which every field in the
     * fragment's window shares. It requires an attached context.
     */
    private fun closeKeyboard() {
        val inputMethodManager = ContextCompat.getSystemService(
            context!!,
            InputMethodManager::class.java
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(regionEditText.getWindowToken(), 0)
    }
}
