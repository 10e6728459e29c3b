/*
 * Lets the user narrow a readings list by range, meal tag, measurement type and date span, and
 * keeps the choices in a SharedPreferences file between visits. onViewCreated reads the saved
 * strings and dates and hides the meal-tag and measurement sections. It then shows only the rows
 * that the current program's measurement types allow, wires the click listeners and re-selects the
 * saved options. Each select method clears its group through a reset helper, then bolds one row,
 * shows its checkmark and records a string in a public field. Apply copies those fields and the
 * picked dates into the preferences and pops the back stack, while Reset removes the keys and
 * shows defaults.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import java.util.Calendar
import java.util.Date
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

/**
 * Filter screen for readings. It loads saved filters from the RPM_PREF preferences, lets the
 * user pick a reading range, a meal tag, a measurement type and a date span, and writes them back
 * only when Apply is tapped. For range, meal tag and measurement type, an empty string means
 * "all".
 */
class FilterFragment : Fragment() {
    /**
     * Taken from the host context in onAttach and again in onResume. It stays null when the host
     * does not implement FragmentActivityListener, and every call on it is null-safe.
     */
    private var listener: FragmentActivityListener? = null
    /**
     * Saved reading range as loaded in onViewCreated. It is null when the key is absent, and null,
     * like any unknown value, falls through to the all-ranges choice.
     */
    private var readingRange: String? = null
    /**
     * Saved meal tag, consulted only when the program includes the diabetes measurement type.
     */
    private var mealTag: String? = null
    /**
     * Saved measurement type, consulted only for a MULTI program.
     */
    private var measurementType: String? = null
    /**
     * A Kotlin property named preferences gets a JVM getter called getPreferences(), which would
     * clash with the private getPreferences() function below. Renaming the getter to
     * filterPreferences avoids that clash.
     */
    @get:JvmName("filterPreferences")
    val preferences: SharedPreferences by lazy {
        // Created on first access; after that, every getPreferences() call returns the same
        // instance.
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }
    /**
     * Millisecond start of the span. onViewCreated replaces it with the saved KEY_MIN_DATE or the
     * KEY_MIN_START_DATE fallback, and each pick in the start picker replaces it again.
     * applyFilters writes it to KEY_MIN_DATE, and -1 here means the key it came from was absent.
     */
    var startDate = 0L
    /**
     * Plays the same role for the end of the span. It comes from KEY_MAX_DATE_START_OF_DAY,
     * KEY_MIN_END_DATE or the end picker, and is written to both KEY_MAX_DATE and
     * KEY_MAX_DATE_START_OF_DAY.
     */
    var endDate = 0L
    /**
     * Pending range choice: "Normal", "Out_of_range" or an empty string for all. It is always set
     * during onViewCreated, because one of the three range selections runs unconditionally.
     */
    var rangeSelected: String? = null
    /**
     * Pending meal tag. It stays null unless the program has the diabetes type, and applyFilters
     * then passes null to putString, which SharedPreferences treats as removing the key.
     */
    var mealTagDiabetes: String? = null
    /**
     * Pending measurement type. It stays null unless the program type is MULTI, and null has the
     * same removing effect on save.
     */
    var measurementTypeSelected: String? = null
    /**
     * Filled in onViewCreated and read again by resetFilters. resetFilters only runs from a click
     * after the view is set up, so the list is initialized by then.
     */
    lateinit var currentProgramMeasurementTypes: List<MeasurementType>
    /**
     * Built lazily, on its first use in onViewCreated.
     */
    private val userViewModel: UserViewModel by lazy {
        Injection.createUserViewModel(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Repeats the work of onAttach so that the host's buttons, bottom bar and toolbar are
        // hidden again whenever the fragment returns to the foreground.
        listener = context as? FragmentActivityListener
        listener?.hideSwitchFragmentButtons()
        listener?.hideBottomBar()
        listener?.hideToolbar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Like every selector, this needs a created view: requireView throws IllegalStateException
     * otherwise, so selectors must only run between onViewCreated and onDestroyView.
     */
    fun selectNormalRange() {
        // Clearing the whole group first leaves exactly one range row bold and checked.
        resetRanges()
        requireView().findViewById<TextView>(R.id.within_range).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<ImageView>(R.id.within_range_checkmark).visibility = View.VISIBLE
        rangeSelected = "Normal"
    }

    override fun onAttach(context: Context) {
        // A safe cast: a host that is not a FragmentActivityListener leaves listener null instead
        // of throwing.
        listener = context as? FragmentActivityListener
        listener?.hideSwitchFragmentButtons()
        listener?.hideBottomBar()
        listener?.hideToolbar()
        super.onAttach(context)
    }

    fun selectOutOfRange() {
        resetRanges()
        requireView().findViewById<TextView>(R.id.out_of_range).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<ImageView>(R.id.outof_range_checkmark).visibility =
            View.VISIBLE
        rangeSelected = "Out_of_range"
    }

    fun selectAllRanges() {
        resetRanges()
        requireView().findViewById<TextView>(R.id.all_range).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<ImageView>(R.id.all_reading_checkmark).visibility =
            View.VISIBLE
        // An empty string, not null, marks all ranges, so applying still writes the key.
        rangeSelected = ""
    }

    private fun resetRanges() {
        requireView().findViewById<TextView>(R.id.out_of_range).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.within_range).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.all_range).typeface = Typeface.DEFAULT
        requireView().findViewById<ImageView>(R.id.outof_range_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.within_range_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.all_reading_checkmark).visibility = View.GONE
    }

    fun selectUnknownTag() {
        resetMealTags()
        requireView().findViewById<TextView>(R.id.unknown_tag_text_view).typeface =
            Typeface.DEFAULT_BOLD
        requireView().findViewById<ImageView>(R.id.unknown_checkmark).visibility = View.VISIBLE
        // The unknown tag shares the string "blood_glucose" with the diabetes measurement type,
        // but the two are stored under different keys, KEY_MEAL_TAG and KEY_MEASUREMENT_TYPE.
        mealTagDiabetes = "blood_glucose"
    }

    fun selectPreMeal() {
        resetMealTags()
        requireView().findViewById<TextView>(R.id.pre_meal_text_view).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<ImageView>(R.id.pre_meal_checkmark).visibility = View.VISIBLE
        mealTagDiabetes = "premeal_glucose"
    }

    fun selectPostMeal() {
        resetMealTags()
        requireView().findViewById<TextView>(R.id.post_meal_text_view).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<ImageView>(R.id.post_meal_checkmark).visibility = View.VISIBLE
        mealTagDiabetes = "postmeal_glucose"
    }

    fun selectAllMeals() {
        resetMealTags()
        requireView().findViewById<ImageView>(R.id.all_meal_checkmark).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.all_meal_text_view).typeface = Typeface.DEFAULT_BOLD
        // An empty string means no meal-tag filter.
        mealTagDiabetes = ""
    }

    /**
     * Clears the same way resetRanges does, for the four meal rows; checkmarks go GONE, not
     * INVISIBLE.
     */
    private fun resetMealTags() {
        requireView().findViewById<TextView>(R.id.unknown_tag_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.pre_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.post_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.all_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<ImageView>(R.id.unknown_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.pre_meal_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.post_meal_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.all_meal_checkmark).visibility = View.GONE
    }

    fun selectAllMeasurements() {
        resetMeasurementTypes()
        requireView().findViewById<ImageView>(R.id.all_measurement_checkmark).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.all_measurement_text_view).typeface = Typeface.DEFAULT_BOLD
        // An empty string means no measurement filter.
        measurementTypeSelected = ""
    }

    fun selectDiabetes() {
        resetMeasurementTypes()
        requireView().findViewById<ImageView>(R.id.diabetes_checkmark).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.diabetes_text_view).typeface = Typeface.DEFAULT_BOLD
        measurementTypeSelected = "blood_glucose"
    }

    fun selectHypertension() {
        resetMeasurementTypes()
        requireView().findViewById<ImageView>(R.id.hypertension_checkmark).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.hypertension_text_view).typeface = Typeface.DEFAULT_BOLD
        measurementTypeSelected = "blood_pressure"
    }

    fun selectWeight() {
        resetMeasurementTypes()
        requireView().findViewById<ImageView>(R.id.weight_checkmark).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.weight_text_view).typeface = Typeface.DEFAULT_BOLD
        measurementTypeSelected = "weight"
    }

    fun selectOxygenSaturation() {
        resetMeasurementTypes()
        requireView().findViewById<ImageView>(R.id.oxygen_saturation_checkmark).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.oxygen_saturation_text_view).typeface = Typeface.DEFAULT_BOLD
        measurementTypeSelected = "oxygen_saturation"
    }

    /**
     * Clears all five measurement rows, whether or not the program shows them.
     */
    private fun resetMeasurementTypes() {
        requireView().findViewById<TextView>(R.id.all_measurement_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.diabetes_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.hypertension_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.weight_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.oxygen_saturation_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<ImageView>(R.id.all_measurement_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.diabetes_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.hypertension_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.weight_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.oxygen_saturation_checkmark).visibility =
            View.GONE
    }

    /**
     * Toggles the meal-tag header, its four rows, their divider views and their checkmarks
     * together. Showing the section turns on every checkmark, so a meal selection must follow to
     * leave only one visible, as onViewCreated does.
     */
    private fun setMealTagVisibility(isVisible: Boolean) {
        requireView().findViewById<TextView>(R.id.meal_tag_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<TextView>(R.id.all_meal_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<TextView>(R.id.pre_meal_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<TextView>(R.id.post_meal_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<TextView>(R.id.unknown_tag_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_meal_tag).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_all_meal).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_pre_meal).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_post_meal).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_unknown).visibility = isVisible.toVisibility()
        requireView().findViewById<ImageView>(R.id.all_meal_checkmark).visibility = isVisible.toVisibility()
        requireView().findViewById<ImageView>(R.id.post_meal_checkmark).visibility = isVisible.toVisibility()
        requireView().findViewById<ImageView>(R.id.pre_meal_checkmark).visibility = isVisible.toVisibility()
        requireView().findViewById<ImageView>(R.id.unknown_checkmark).visibility = isVisible.toVisibility()
    }

    /**
     * The header, the all row and their dividers follow isVisible alone. Each type row, divider
     * and checkmark is shown only when isVisible and its own flag are both true. Example:
     * isVisible true with only the diabetes and weight flags true shows the all, diabetes and
     * weight rows and leaves hypertension and oxygen saturation GONE. Every shown checkmark is
     * turned on, so a selection call must follow.
     */
    private fun setMeasurementVisibility(
        isVisible: Boolean,
        isDiabetesVisible: Boolean,
        isHypertensionVisible: Boolean,
        isWeightVisible: Boolean,
        isOxygenVisible: Boolean
    ) {
        requireView().findViewById<TextView>(R.id.measurement_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<TextView>(R.id.all_measurement_text_view).visibility = isVisible.toVisibility()
        requireView().findViewById<TextView>(R.id.diabetes_text_view).visibility = (isVisible && isDiabetesVisible).toVisibility()
        requireView().findViewById<TextView>(R.id.hypertension_text_view).visibility = (isVisible && isHypertensionVisible).toVisibility()
        requireView().findViewById<TextView>(R.id.weight_text_view).visibility = (isVisible && isWeightVisible).toVisibility()
        requireView().findViewById<TextView>(R.id.oxygen_saturation_text_view).visibility = (isVisible && isOxygenVisible).toVisibility()
        requireView().findViewById<View>(R.id.below_measurement).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_all_measurement).visibility = isVisible.toVisibility()
        requireView().findViewById<View>(R.id.below_diabetes).visibility = (isVisible && isDiabetesVisible).toVisibility()
        requireView().findViewById<View>(R.id.below_hypertension).visibility = (isVisible && isHypertensionVisible).toVisibility()
        requireView().findViewById<View>(R.id.below_weight).visibility = (isVisible && isWeightVisible).toVisibility()
        requireView().findViewById<View>(R.id.below_oxygen_saturation).visibility = (isVisible && isOxygenVisible).toVisibility()
        requireView().findViewById<ImageView>(R.id.all_measurement_checkmark).visibility = isVisible.toVisibility()
        requireView().findViewById<ImageView>(R.id.diabetes_checkmark).visibility = (isVisible && isDiabetesVisible).toVisibility()
        requireView().findViewById<ImageView>(R.id.hypertension_checkmark).visibility = (isVisible && isHypertensionVisible).toVisibility()
        requireView().findViewById<ImageView>(R.id.weight_checkmark).visibility = (isVisible && isWeightVisible).toVisibility()
        requireView().findViewById<ImageView>(R.id.oxygen_saturation_checkmark).visibility = (isVisible && isOxygenVisible).toVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These are loaded before any section is drawn, because the initial selections below
        // depend on them.
        readingRange = getPreferences().getString("KEY_READING_RANGE", null)
        mealTag = getPreferences().getString("KEY_MEAL_TAG", null)
        measurementType = getPreferences().getString("KEY_MEASUREMENT_TYPE", null)
        getPreferences().getLong("KEY_MIN_DATE", -1)
        getPreferences().getLong("KEY_MAX_DATE", -1)
        // Both sections start hidden; only the program's measurement types, handled below, bring
        // them back.
        setMealTagVisibility(false)
        setMeasurementVisibility(
            isVisible = false,
            isDiabetesVisible = false,
            isHypertensionVisible = false,
            isWeightVisible = false,
            isOxygenVisible = false
        )
        // The flags are collected across the loop and passed to setMeasurementVisibility once,
        // after every type has been seen.
        var bloodGlucoseVisible = false
        var bloodPressureVisible = false
        var weightVisible = false
        var oxygenVisible = false
        // If the view model has no program for this ID, the list is empty, and meal tags and all
        // type rows stay hidden.
        currentProgramMeasurementTypes = userViewModel.getByProgramId(RPMState.currentProgramID)?.measurement_types ?: emptyList()
        // Names that match none of the four program measurement types are skipped.
        currentProgramMeasurementTypes.forEach {
            when (it.name) {
                ProgramMeasurementType.DIABETES.typeName -> {
                    // Meal tags appear only for a program with the diabetes type. The selection
                    // made just after the listeners resets the checkmarks that showing the section
                    // turned on.
                    setMealTagVisibility(true)
                    requireView().findViewById<TextView>(R.id.all_meal_text_view).setOnClickListener { selectAllMeals() }
                    requireView().findViewById<TextView>(R.id.pre_meal_text_view).setOnClickListener { selectPreMeal() }
                    requireView().findViewById<TextView>(R.id.post_meal_text_view).setOnClickListener { selectPostMeal() }
                    requireView().findViewById<TextView>(R.id.unknown_tag_text_view).setOnClickListener { selectUnknownTag() }
                    when (mealTag) {
                        "blood_glucose" -> selectUnknownTag()
                        "premeal_glucose" -> selectPreMeal()
                        "postmeal_glucose" -> selectPostMeal()
                        else -> selectAllMeals()
                    }
                    bloodGlucoseVisible = true
                    // The diabetes row gets its listener here but stays hidden unless the program
                    // type is MULTI.
                    requireView().findViewById<TextView>(R.id.diabetes_text_view).setOnClickListener {
                        selectDiabetes()
                    }
                }
                ProgramMeasurementType.HYPERTENSION.typeName -> {
                    bloodPressureVisible = true
                    requireView().findViewById<TextView>(R.id.hypertension_text_view).setOnClickListener {
                        selectHypertension()
                    }
                }
                ProgramMeasurementType.WEIGHT.typeName -> {
                    weightVisible = true
                    requireView().findViewById<TextView>(R.id.weight_text_view).setOnClickListener {
                        selectWeight()
                    }
                }
                ProgramMeasurementType.SP02.typeName -> {
                    oxygenVisible = true
                    requireView().findViewById<TextView>(R.id.oxygen_saturation_text_view).setOnClickListener {
                        selectOxygenSaturation()
                    }
                }
            }
        }
        // For a null or non-MULTI program type, the measurement section stays hidden and
        // measurementTypeSelected stays null.
        RPMState.programType?.let{
            if(it == ProgramType.MULTI){
                // Runs after the loop, so every type flag has its final value.
                setMeasurementVisibility(true, bloodGlucoseVisible, bloodPressureVisible, weightVisible, oxygenVisible)
                requireView().findViewById<TextView>(R.id.all_measurement_text_view).setOnClickListener { selectAllMeasurements() }
                // A saved type that is not one of the four strings, including null, selects all.
                when (measurementType) {
                    "blood_glucose" -> selectDiabetes()
                    "blood_pressure" -> selectHypertension()
                    "weight" -> selectWeight()
                    "oxygen_saturation" -> selectOxygenSaturation()
                    else -> selectAllMeasurements()
                }
            }
        }
        // Range and date listeners are wired for every program. For each date, both the label and
        // its result text open the same picker.
        requireView().findViewById<TextView>(R.id.all_range).setOnClickListener { selectAllRanges() }
        requireView().findViewById<TextView>(R.id.within_range).setOnClickListener{selectNormalRange()}
        requireView().findViewById<TextView>(R.id.out_of_range).setOnClickListener{selectOutOfRange()}
        requireView().findViewById<TextView>(R.id.start_date_text_view).setOnClickListener { startDateCalenderView() }
        requireView().findViewById<TextView>(R.id.select_date_result).setOnClickListener { startDateCalenderView() }
        requireView().findViewById<TextView>(R.id.end_date_text_view).setOnClickListener { endDateCalenderView() }
        requireView().findViewById<TextView>(R.id.end_date_text_result).setOnClickListener { endDateCalenderView() }
        // A null or unknown saved range selects all ranges.
        when (readingRange) {
            "Out_of_range" -> selectOutOfRange()
            "Normal" -> selectNormalRange()
            else -> selectAllRanges()
        }
        requireView().findViewById<Button>(R.id.apply_filter).setOnClickListener { applyFilters() }


        // Reset and clear are looked up under the root view. Only the reset label is made visible
        // and given its text here.
        val resetTextView = view?.findViewById<TextView>(R.id.reset_button)
        val clearTextView = view?.findViewById<TextView>(R.id.clear_button)
        requireView().findViewById<TextView>(R.id.toolbar_title_text).visibility = View.VISIBLE
        // INVISIBLE hides the back icon but keeps its space in the toolbar, while the title and
        // cancel text are shown.
        requireView().findViewById<ImageView>(R.id.custom_back_button).visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.custom_cancel_button).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.custom_cancel_button).setTextColor(
            RPMApplication.appContext.getColor(R.color.white)
        )
        requireView().findViewById<TextView>(R.id.toolbar_title_text).text =
            getString(R.string.filter)

        resetTextView?.visibility = View.VISIBLE
        resetTextView?.text = getString(R.string.reset)
        resetTextView?.setOnClickListener{resetFilters()}
        // Clear only leaves the screen; pending choices are dropped because nothing is written.
        clearTextView?.setOnClickListener{clearFilters()}

        //Getting values previously added to show them in the start and end dates textviews
        val startDateInMillis = getPreferences().getLong("KEY_MIN_DATE", -1)
        // The end date shown is read from KEY_MAX_DATE_START_OF_DAY, which applyFilters writes
        // beside KEY_MAX_DATE.
        val endDateInMillis = getPreferences().getLong("KEY_MAX_DATE_START_OF_DAY", -1)
        // These become the values that Apply writes if the user picks no new date.
        startDate = startDateInMillis
        endDate = endDateInMillis

        //Show previous selected dates
        if (startDateInMillis > 0) {
            requireView().findViewById<TextView>(R.id.select_date_result).apply {
                this.text =  RPMUtilFunctions.getDateLanguageFormat(Date(startDateInMillis))
                requireView().findViewById<TextView>(R.id.start_date_text_view).contentDescription =  getString(
                    R.string.start_date) + this.text
            }
        } else {
            showStartDateResult()
        }

        // Likewise, a non-positive end falls back to showEndDateResult and KEY_MIN_END_DATE.
        if(endDateInMillis > 0) {
            requireView().findViewById<TextView>(R.id.end_date_text_result).apply {
                this.text =   RPMUtilFunctions.getDateLanguageFormat(Date(endDateInMillis))
                requireView().findViewById<TextView>(R.id.end_date_text_view).contentDescription =  getString(
                    R.string.end_date) + this.text
            }
        } else {
            showEndDateResult()
        }
    }

    /**
     * The single access point for the preferences file. The property's getter is renamed on the
     * JVM, which leaves this name free.
     */
    private fun getPreferences(): SharedPreferences {
      return preferences
    }

    /**
     * Shows KEY_MIN_START_DATE and adopts it as the start; used when no start is saved and after
     * Reset.
     */
    fun showStartDateResult() {
        val startDateMillis = getPreferences().getLong("KEY_MIN_START_DATE", -1)
        startDate = startDateMillis
        requireView().findViewById<TextView>(R.id.select_date_result).apply {
            this.text =    RPMUtilFunctions.getDateLanguageFormat(Date(startDateMillis))
            requireView().findViewById<TextView>(R.id.start_date_text_view).contentDescription =  getString(
                R.string.start_date) + this.text
        }
    }

    /**
     * Shows KEY_MIN_END_DATE and adopts it as the end; used when no end is saved and after Reset.
     */
    fun showEndDateResult() {
        val endDateMillis = getPreferences().getLong("KEY_MIN_END_DATE", -1)
        endDate = endDateMillis
        requireView().findViewById<TextView>(R.id.end_date_text_result).apply {
            this.text =  RPMUtilFunctions.getDateLanguageFormat(Date(endDateMillis))
            requireView().findViewById<TextView>(R.id.end_date_text_view).contentDescription = getString(
                R.string.end_date) + this.text
        }
    }

    /**
     * Builds a date picker for the start of the span. A chosen day only updates startDate and the
     * label; nothing is saved until Apply.
     */
    fun startDateCalenderView() {
        val minDate = getPreferences().getLong("KEY_MIN_DATE", -1)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getPreferences().getLong("KEY_MIN_START_DATE", -1)
        // Open the picker on the stored start date instead of the earliest allowed one
        if (minDate != 0L) {
            calendar.timeInMillis = getPreferences().getLong("KEY_MIN_DATE", -1)
        }
        // The calendar's year, zero-based month and day of month seed the dialog's initial date.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(
            context ?: RPMApplication.appContext,
            DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                val selectedDate = Date(selectedYear - 1900, selectedMonth, selectedDay)
                // selectedDate comes from the Date(year, month, day) constructor, which counts
                // years from 1900 and months from 0, as DatePicker does. The result is local
                // midnight of the picked day.
                startDate = selectedDate.time
                requireView().findViewById<TextView>(R.id.select_date_result).apply {
                    this.text = RPMUtilFunctions.getDateLanguageFormat(selectedDate)
                    requireView().findViewById<TextView>(R.id.start_date_text_view).contentDescription = getString(
                        R.string.start_date) + this.text
                }
            },
            year,
            month,
            day
        )
        // Picks are bounded from KEY_MIN_START_DATE up to the current moment.
        datePickerDialog.datePicker.minDate = getPreferences().getLong("KEY_MIN_START_DATE", -1)
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }

    /**
     * Opens at KEY_MIN_END_DATE, or at KEY_MAX_DATE_START_OF_DAY when that is positive, with -1
     * for missing.
     */
    fun endDateCalenderView() {
        val maxDateStartOfDay = getPreferences().getLong("KEY_MAX_DATE_START_OF_DAY", -1)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getPreferences().getLong("KEY_MIN_END_DATE", -1)
        // Open the picker on the stored end date instead of the default one
        if (maxDateStartOfDay > 0L) {
            calendar.timeInMillis = getPreferences().getLong("KEY_MAX_DATE_START_OF_DAY", -1)
        }
        // As in the start picker, the calendar fields seed the dialog's initial date.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(
            context ?: RPMApplication.appContext,
            DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                val selectedDate = Date(selectedYear - 1900, selectedMonth, selectedDay)
                // As in the start picker, the day is held as local midnight until Apply.
                endDate = selectedDate.time
                requireView().findViewById<TextView>(R.id.end_date_text_result).apply {
                    this.text = RPMUtilFunctions.getDateLanguageFormat(selectedDate)
                    requireView().findViewById<TextView>(R.id.end_date_text_view).contentDescription = getString(
                        R.string.end_date) + this.text
                }
            },
            year,
            month,
            day
        )
        // The earliest allowed end is the saved KEY_MIN_DATE, not the startDate field. A start
        // picked during this visit therefore does not limit the end picker until it has been
        // applied.
        datePickerDialog.datePicker.minDate = getPreferences().getLong("KEY_MIN_DATE", -1)
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }

    /**
     * Writes all pending fields in one editor. endDate goes to both KEY_MAX_DATE and
     * KEY_MAX_DATE_START_OF_DAY, so after an Apply the two hold the same value. A null meal tag or
     * measurement type removes its key.
     */
    private fun applyFilters(){
        getPreferences().edit {
            putLong("KEY_MIN_DATE", startDate)
            putLong("KEY_MAX_DATE", endDate)
            putLong("KEY_MAX_DATE_START_OF_DAY", endDate)
            putString("KEY_MEAL_TAG", mealTagDiabetes)
            putString("KEY_MEASUREMENT_TYPE", measurementTypeSelected)
            putString("KEY_READING_RANGE", rangeSelected)
            apply()
        }
        // Leaves the screen after saving; the saved values are what onViewCreated reads on the
        // next visit.
        parentFragmentManager.popBackStack()
    }

    private fun clearFilters(){
        parentFragmentManager.popBackStack()
    }

    /**
     * Unlike Apply, Reset changes storage at once: the six keys are removed before the screen
     * shows defaults. Leaving through clear afterwards therefore does not bring them back.
     */
    private fun resetFilters(){
        getPreferences().edit {
            remove("KEY_MIN_DATE")
            remove("KEY_MAX_DATE")
            remove("KEY_MAX_DATE_START_OF_DAY")
            remove("KEY_MEAL_TAG")
            remove("KEY_MEASUREMENT_TYPE")
            remove("KEY_READING_RANGE")
            apply()
        }
        // Defaults are re-selected only for the sections that onViewCreated showed, using the same
        // diabetes and MULTI checks.
        selectAllRanges()
        when {
            currentProgramMeasurementTypes.any {
                it.name == ProgramMeasurementType.DIABETES.typeName
            } -> selectAllMeals()
        }
        when (RPMState.programType){
            ProgramType.MULTI -> selectAllMeasurements()
            else -> {}
        }

        // The dates fall back to KEY_MIN_START_DATE and KEY_MIN_END_DATE, which Reset does not
        // remove. startDate and endDate take those values for a later Apply.
        showStartDateResult()
        showEndDateResult()
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden rows take no layout space.
     */
    private fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE
}
