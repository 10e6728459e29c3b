/*
 * Shows one stored measurement (glucose, blood pressure, SpO2 or weight) with an editable note
 * and, for glucose, a meal tag, then submits the edited note back as a record. onViewCreated reads
 * the measurement type and the serialized reading from the arguments and picks a bind function, or
 * binds inline. The binder fills the card views, records the original note in lastComment and ends
 * in setupToolbar, which installs the Save and back handlers. Two text watchers and
 * enableSaveButton enable Save only while the note or meal tag differs from what was bound. Saving
 * builds a Diabetes, Biometrics or Weight record with the reading's id, the trimmed note and a
 * shifted timestamp, submits it through Session, and leaves the screen, on several paths after a
 * fixed 1500 ms pause.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.rpm.data.MeasurementObserver
import com.belnovel.mobile.Session
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Weight
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesMetric
import org.kp.consumer.remotepatientmonitoring.entity.GlucoseBiometricReading
import org.kp.consumer.remotepatientmonitoring.entity.HypertensionBiometricReading
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.SpO2BiometricReading
import org.kp.consumer.remotepatientmonitoring.entity.WeightBiometricReading
import org.kp.consumer.remotepatientmonitoring.model.DiabetesReading
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReading
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReadingGraph
import org.kp.consumer.remotepatientmonitoring.model.SpO2Reading
import org.kp.consumer.remotepatientmonitoring.model.SpO2ReadingGraph
import org.kp.consumer.remotepatientmonitoring.model.WeightReading
import org.kp.consumer.remotepatientmonitoring.model.WeightReadingGraph
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.addMinutes
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMDDYYYY
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMMDDYYYYHHmmLocale
import org.kp.consumer.remotepatientmonitoring.util.toDate
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.SharedViewModel
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class DetailsNoteFragment : BaseFragment() {

    /**
     * Host activity callbacks, set in onAttach by a safe cast. It is null when the host does not
     * implement FragmentActivityListener, and then every listener call in this class is skipped.
     */
    private var listener: FragmentActivityListener? = null

    /**
     * Created on first use through getUserViewModel, which only navigateToDashboard calls, so
     * nothing is injected until the user leaves the screen.
     */
    private val userViewModelLazy: Lazy<UserViewModel> = lazy { Injection.createUserViewModel(this@DetailsNoteFragment) }

    val logTag: String = "DetailsNoteFragment"

    /**
     * Meal relationship sent with glucose saves. Only the three select functions assign it, and
     * bindGlucoseReading always calls one of them, so it is set before either glucose save path
     * reads it.
     */
    private lateinit var diabetesMealTag: Diabetes.MealRelationship
    /**
     * Metric of the bound glucose reading. Only bindGlucoseReading sets it, so it stays UNKNOWN
     * for the other measurement types.
     */
    private var lastMetricType: DiabetesMetric = DiabetesMetric.UNKNOWN
    /**
     * Metric chosen on screen. Only enableSaveButton writes it; the second text watcher compares
     * it with lastMetricType to decide whether Save is enabled.
     */
    private var currentMetricType: DiabetesMetric = DiabetesMetric.UNKNOWN
    private lateinit var sharedViewModel: SharedViewModel
    /**
     * lastComment is the reading's raw user_notes, before unescapeHtml, and is the baseline for
     * enabling Save. currentComment is updated by the second text watcher on every edit.
     */
    private var lastComment = ""; var currentComment = ""
    /**
     * Read from the is_delay argument, default true. Only the DiabetesReading save path checks it,
     * to choose between the 1500 ms pause and leaving at once.
     */
    private var delayNavigation: Boolean = true
    /**
     * Program measurement type from the KEY_MEASUREMENT_TYPE argument. It selects the bind path in
     * onViewCreated, the record type for IndividualReading saves and the programs touched in
     * navigateToDashboard.
     */
    private var measurementType: String = ""

    /**
     * Builds the glucose record from the reading's own id, with no activity id, the note, the
     * given meal tag, and the time passed through convertToLocalTime. extras isUpdated is set to
     * true, as on every record this class submits.
     */
    private fun generateDiabetesReading(recordID: String, dietTag: Diabetes.MealRelationship, notes: String, time: Date): Diabetes {
        val diabetesRecord = Diabetes()
        diabetesRecord.recordID = recordID
        diabetesRecord.activityID = null
        diabetesRecord.comment = notes
        diabetesRecord.mealRelationship = dietTag
        diabetesRecord.timestamp = convertToLocalTime(time)
        diabetesRecord.extras["isUpdated"] = true
        return diabetesRecord
    }

    /**
     * Leaves the note screen for the program summary. First it updates program status, then it
     * sets the current program, then it swaps the fragment; the order means the next screen sees
     * the new current program.
     */
    private fun navigateToDashboard() {
        val programIds = getUserViewModel().getProgramIdsByMeasurementType(measurementType)
        // The status step runs only while the stored status id is at most
        // DEVICE_ACCOUNT_SYNCED_STATUSID. Each program matching measurementType then moves to
        // INITIAL_DATA_UPLOADED_STATUSID, and a null id list skips the whole step.
        if (RPMState.currentStatusID <= Constants.DEVICE_ACCOUNT_SYNCED_STATUSID && programIds != null) {
            programIds.forEach {
                getUserViewModel().updateProgramStatus(it.toInt(), Constants.INITIAL_DATA_UPLOADED_STATUSID)
            }
        }
        // When no program matches measurementType, an empty Program() becomes current instead of
        // keeping the previous one.
        RPMState.setCurrentProgram(getUserViewModel().getProgramByMeasurementType(measurementType) ?: Program())
        // The host must be a WelcomeToProgramActivity. Otherwise the cast gives null, the
        // comparison with true fails, the else branch runs and its safe call does nothing, so no
        // fragment replaces this one.
        if ((activity as? WelcomeToProgramActivity)?.isMeasurementDataAvailable() == true) {
            (activity as? WelcomeToProgramActivity)?.replaceFragment(SummaryFragment(), "Summary", 2390)
        } else {
            (activity as? WelcomeToProgramActivity)?.replaceFragment(NoMeasurementsFragment(), "No Measurement", 2389)
        }
    }

    // Shifts the given time by the device's UTC offset, including daylight saving time.
    fun convertToLocalTime(time: Date): Date {
        // Offset in milliseconds: the default zone's raw offset, plus dstSavings when that zone is
        // in daylight time at the given instant. Each GregorianCalendar() reads the same default
        // zone.
        val localTimeInMillis = GregorianCalendar().timeZone.rawOffset + if (GregorianCalendar().timeZone.inDaylightTime(time)) GregorianCalendar().timeZone.dstSavings else 0
        // The conversion truncates toward zero. For example, -28,800,000 ms plus 3,600,000 ms of
        // daylight saving gives -25,200,000 ms, which is -420 minutes; +19,800,000 ms gives 330.
        // Any sub-minute part of an offset is dropped.
        val localTimeInMinutes = TimeUnit.MINUTES.convert(localTimeInMillis.toLong(), TimeUnit.MILLISECONDS).toInt()
        KPLog.d(logTag, "Adding offset to time > time : $time")
        KPLog.d(logTag, "OffsetInMillisceonds > offset : $localTimeInMillis")
        KPLog.d(logTag, "OffsetInMinutes > offsetInMinutes : $localTimeInMinutes")
        // Every record builder in the save handler passes its parsed time through here, so this
        // offset is applied to every submitted timestamp.
        val localTime = time.addMinutes(localTimeInMinutes)
        KPLog.d(logTag, "New time > time : $localTime")
        return localTime
    }

    /**
     * Fills the card for a glucose reading and selects the meal tag matching its metric. It needs
     * the view to exist (requireView). It must run before the text watchers are attached, because
     * the setText on the note field below would fire them.
     */
    fun bindGlucoseReading(reading: GlucoseBiometricReading) {
        requireView().findViewById<ConstraintLayout>(R.id.meal_tags_constraint).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.notes_text_view).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text =
            resources.getString(R.string.reading_without_unit, reading.value)
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).contentDescription =
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text
        // Hidden here, then set to GONE or VISIBLE by the note check below, so this value never
        // survives the call.
        requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.INVISIBLE

        val readingIntr = reading.reading_interpretation
        // Only the interpretation string and the two views are handed over; ReadingFragmentUtils
        // does the styling.
        ReadingFragmentUtils.setReadingTextAndArrowValuesBasedOnInterpretation(
            readingIntr,
            requireView().findViewById(R.id.card_reading_measurement),
            requireView().findViewById(R.id.card_reading_arrow)
        )

        // An unrecognised or null metric is stored as UNKNOWN. This value is the baseline that
        // later tag choices are compared against.
        lastMetricType = DiabetesMetric.getMetric(reading.metric_type) ?: DiabetesMetric.UNKNOWN
        lastComment = reading.user_notes
        // PREMEAL and POSTMEAL show the matching apple icon and select the BEFORE or AFTER tag.
        // Any other result, including null, hides the icon and selects RANDOM through
        // selectUnknownTag.
        when (DiabetesMetric.getMetric(reading.metric_type)) {
            DiabetesMetric.PREMEAL -> {
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon).setImageResource(R.drawable.ic_apple_full)
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon).contentDescription = RPMApplication.appContext.getString(R.string.pre_meal)
                selectPreMealTag()
            }
            DiabetesMetric.POSTMEAL -> {
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon)
                    .setImageResource(R.drawable.ic_apple_eaten)
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon).contentDescription = RPMApplication.appContext.getString(R.string.post_meal)
                selectPostMealTag()
            }
            else -> {
                requireView().findViewById<AppCompatImageView>(R.id.card_reading_icon).visibility = View.GONE
                selectUnknownTag()
            }
        }

        // An empty note hides the comment icon and leaves the note field as inflated. A non-empty
        // note is unescaped before display, while lastComment keeps the raw string.
        if (reading.user_notes.isEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.user_notes))
        }

        // IndividualReading times carry milliseconds and DiabetesReading times do not, so each
        // uses its own pattern. A reading of neither type leaves the time label unchanged, and a
        // failed parse yields null, which clears it.
        if (reading is IndividualReading) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        } else if (reading is DiabetesReading) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        }
        // Passing the reading lets setupToolbar choose the title date and the save branch from its
        // runtime type.
        setupToolbar(reading)
    }

    /**
     * Binds a single-value blood-pressure reading: systolic and diastolic text, optional pulse,
     * style, time and note. Only the exact string Hyper gets the hyper style. Every other
     * interpretation is styled as normal, because there is no Hypo branch here, unlike SpO2 and
     * weight.
     */
    fun bindHypertensionReading(reading: HypertensionBiometricReading) {
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text =
            resources.getString(R.string.hypertension_reading, reading.systolic, reading.diastolic)
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).contentDescription =
            resources.getString(R.string.hypertension_content_desc, reading.systolic, reading.diastolic)

        // A blank pulse hides the whole heart group, and isNotBlank also treats a whitespace-only
        // pulse as missing.
        if (reading.pulse.isNotBlank()) {
            requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.card_heart_measurement).text = reading.pulse
        } else {
            requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.GONE
        }

        val readingIntr = reading.reading_interpretation
        RPMUIUtil.addMeasurementIcon(readingIntr, ProgramMeasurementType.HYPERTENSION, requireView().findViewById(R.id.card_reading_measurement_icon))
        when (reading.reading_interpretation) {
            "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
            else -> RPMUIUtil.setReadingUiElementsToNormal(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
        }

        if (reading is IndividualReading) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        } else if (reading is HyperTensionReadingGraph) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        }
        // Baseline for Save. It is in place before the watchers exist, because onViewCreated binds
        // first and attaches watchers afterwards.
        lastComment = reading.user_notes
        if (reading.user_notes.isEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.user_notes))
        }
        setupToolbar(reading)
    }

    /**
     * Binds the three-part HyperTensionReading. RPMUIUtil merges the two interpretations into one
     * string that drives both the icon and the style. The time comes from the systolic part and
     * the note and lastComment from the diastolic part, while the save path submits under the
     * systolic id.
     */
    fun bindHyperTensionReading(reading: HyperTensionReading) {
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text =
            resources.getString(R.string.hypertension_reading, reading.systolic.value, reading.diastolic.value)
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).contentDescription =
            resources.getString(R.string.hypertension_content_desc, reading.systolic.value, reading.diastolic.value)

        val readingIntrSystolic = reading.systolic.reading_interpretation
        val readingIntrDiastolic = reading.diastolic.reading_interpretation
        val combinedInterpretation = RPMUIUtil.getHypertensionReadingInterpretation(readingIntrSystolic, readingIntrDiastolic)
        RPMUIUtil.addMeasurementIcon(combinedInterpretation, ProgramMeasurementType.HYPERTENSION, requireView().findViewById(R.id.card_reading_measurement_icon))
        when (combinedInterpretation) {
            "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
            else -> RPMUIUtil.setReadingUiElementsToNormal(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
        }

        val date = reading.systolic.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text = date?.formatToMMMMDDYYYYHHmmLocale()
        lastComment = reading.diastolic.user_notes
        if (reading.diastolic.user_notes.isEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.diastolic.user_notes))
        }
        // Pulse presence is judged by the pulse part's metric_type being non-blank; its value is
        // then shown as it is.
        if (reading.pulse.metric_type.isNotBlank()) {
            requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.card_heart_measurement).text = reading.pulse.value
        } else {
            requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.GONE
        }
        setupToolbar(reading)
    }

    /**
     * Binds a single-value SpO2 reading. The value goes into the card text without the
     * reading_without_unit format used for glucose and weight, and no content description is set.
     * Hypo, Hyper or anything else selects one of three styles.
     */
    fun bindSpO2Reading(reading: SpO2BiometricReading) {
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text = reading.value
        if (reading.pulse.isNotBlank()) {
            requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.card_heart_measurement).text = reading.pulse
        } else {
            requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.GONE
        }

        val readingIntr = reading.reading_interpretation
        RPMUIUtil.addMeasurementIcon(readingIntr, ProgramMeasurementType.SP02, requireView().findViewById(R.id.card_reading_measurement_icon))
        when (reading.reading_interpretation) {
            "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
            "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
            else -> RPMUIUtil.setReadingUiElementsToNormal(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
        }

        if (reading is IndividualReading) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        } else if (reading is SpO2ReadingGraph) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        }
        lastComment = reading.user_notes
        if (reading.user_notes.isEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.user_notes))
        }
        setupToolbar(reading)
    }

    /**
     * Binds a single-value weight reading with the same steps as the SpO2 binder. The differences:
     * the value is formatted through reading_without_unit, the raw value becomes the content
     * description, and there is no pulse.
     */
    fun bindWeightReading(reading: WeightBiometricReading) {

        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text =
            resources.getString(R.string.reading_without_unit, reading.value)
        requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).contentDescription = reading.value
        val readingIntr = reading.reading_interpretation
        RPMUIUtil.addMeasurementIcon(readingIntr, ProgramMeasurementType.WEIGHT, requireView().findViewById(R.id.card_reading_measurement_icon))
        when (reading.reading_interpretation) {
            "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
            "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
            else -> RPMUIUtil.setReadingUiElementsToNormal(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
        }

        if (reading is IndividualReading) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        } else if (reading is WeightReadingGraph) {
            val date = reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                date?.formatToMMMMDDYYYYHHmmLocale()
        }
        lastComment = reading.user_notes
        if (reading.user_notes.isEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.user_notes))
        }
        setupToolbar(reading)
    }

    /**
     * Save is enabled when either the note text or the chosen meal tag differs from what was bound.
     */
    fun enableSaveButton(comment: String, metricType: DiabetesMetric) {
        // Stores the tag choice so that the second text watcher compares against it on later
        // edits. Example: for a bound PREMEAL reading with note ok, comment ok with POSTMEAL gives
        // enabled, and ok with PREMEAL gives disabled.
        currentMetricType = metricType
        val isEnabled = !(comment == lastComment && lastMetricType == currentMetricType)
        // The Save action lives on the view with id cancel, which setupToolbar relabels. The
        // enabled state and the white or silver_gray text colour are always set together.
        requireView().findViewById<Button>(R.id.cancel).isEnabled = isEnabled
        requireView().findViewById<Button>(R.id.cancel).setTextColor(ContextCompat.getColor(RPMApplication.appContext,
            if (isEnabled) R.color.white else R.color.silver_gray))
    }

    /**
     * Each select function bolds one label, shows only its checkmark and sets diabetesMealTag;
     * post-meal maps to AFTER. None of them changes the Save state itself.
     */
    fun selectPostMealTag() {
        requireView().findViewById<TextView>(R.id.post_meal_text_view).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<TextView>(R.id.pre_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.unknown_tag_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<ImageView>(R.id.post_meal_checkmark).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.unknown_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.pre_meal_checkmark).visibility = View.GONE
        diabetesMealTag = Diabetes.MealRelationship.AFTER
    }

    /**
     * Pre-meal maps to BEFORE. The other two labels and checkmarks are reset, so exactly one tag
     * stays marked.
     */
    fun selectPreMealTag() {
        requireView().findViewById<TextView>(R.id.pre_meal_text_view).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<TextView>(R.id.post_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.unknown_tag_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<ImageView>(R.id.pre_meal_checkmark).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.unknown_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.post_meal_checkmark).visibility = View.GONE
        diabetesMealTag = Diabetes.MealRelationship.BEFORE
    }

    /**
     * Undoes the listed entity escapes for display in the note field. Because &#39; is replaced
     * after &amp;, the string &amp;#39; comes out as an apostrophe.
     */
    private fun unescapeHtml(str: String): String {
        // Each entity is replaced once, in this order. Because "&amp;" is handled after "&lt;",
        // "&amp;lt;" becomes "&lt;" and not "<". Moving the "&amp;" replace earlier would change
        // how double-escaped notes come out.
        return str.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&").replace("&#39;", "'")
    }

    /**
     * Sets the title from the reading's date, turns the cancel button into Save and wires the Save
     * and back clicks. The runtime type of currentItem picks both the title format and which
     * record a click builds. An unmatched type gets an empty title and a Save click that only
     * hides the keyboard.
     */
    private fun setupToolbar(currentItem: Any) {
        val titleText = requireView().findViewById<TextView>(R.id.toolbar_title_text)
        titleText.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.custom_back_button).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.custom_cancel_button).visibility = View.GONE
        // Branches are tried in order and the first match wins, so IndividualReading is used only
        // when the item is none of the listed model types. Model types keep the text before the
        // first comma of the long format, or all of it when there is no comma. A failed parse
        // yields null and an empty title.
        val reading = when (currentItem) {
            is DiabetesReading -> {
                val date = currentItem.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is SpO2Reading -> {
                val date = currentItem.spo2.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is SpO2ReadingGraph -> {
                val date = currentItem.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is HyperTensionReading -> {
                val date = currentItem.systolic.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is HyperTensionReadingGraph -> {
                val date = currentItem.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is WeightReading -> {
                val date = currentItem.weight.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is WeightReadingGraph -> {
                val date = currentItem.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                date?.formatToMMMMDDYYYYHHmmLocale()?.substringBefore(',')
            }
            is IndividualReading -> {
                val date = currentItem.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                date?.formatToMMMDDYYYY()
            }
            else -> {
                ""
            }
        }
        titleText.text = reading
        requireView().findViewById<Button>(R.id.cancel).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.cancel).text = getString(R.string.save)
        // Reads the note at click time, trimmed, so surrounding spaces are not saved. The note is
        // not compared with lastComment here; a disabled button simply receives no clicks.
        requireView().findViewById<Button>(R.id.cancel).setOnClickListener {
            RPMUtilFunctions.hideKeyboard(activity)
            val message = requireView().findViewById<EditText>(R.id.notes_edit_text).text.toString().trim()
            // Glucose model save. A missing or unparsable time falls back to the current time, and
            // submitRecord is not awaited. This path goes back with onBackPressed rather than
            // navigateToDashboard.
            if (currentItem is DiabetesReading) {
                showLoadingSpinner()
                val date = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                Session.getInstance().submitRecord(
                    generateDiabetesReading(
                        currentItem.id,
                        diabetesMealTag,
                        message,
                        time = date ?: Date()
                    )
                )
                // With is_delay true, the spinner stays for a fixed 1500 ms on the main dispatcher
                // before going back. With false, it is dismissed and the screen is left at once.
                if (delayNavigation) {
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(1500L)
                        dismissLoadingSpinner()
                        activity?.onBackPressed()
                    }
                } else {
                    dismissLoadingSpinner()
                    activity?.onBackPressed()
                }
            } else if (currentItem is HyperTensionReading) {
                val recordID = currentItem.systolic.id
                val time = currentItem.systolic.time.toDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                val biometricDataEntry = Biometrics()
                biometricDataEntry.recordID = recordID
                biometricDataEntry.activityID = null
                biometricDataEntry.comment = message
                biometricDataEntry.timestamp = convertToLocalTime(time = time ?: Date())
                biometricDataEntry.extras["isUpdated"] = true
                Session.getInstance().submitRecord(biometricDataEntry)
                navigateToDashboard()
            } else if (currentItem is HyperTensionReadingGraph) {
                showLoadingSpinner()
                val recordID = currentItem.id
                // Graph items parse their time with a pattern that has no trailing 'Z' literal,
                // unlike the pattern used when binding; a null result again falls back to the
                // current time.
                val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                val biometricDataEntry = Biometrics()
                biometricDataEntry.recordID = recordID
                biometricDataEntry.activityID = null
                biometricDataEntry.comment = message
                biometricDataEntry.timestamp = convertToLocalTime(time = time ?: Date())
                biometricDataEntry.extras["isUpdated"] = true
                Session.getInstance().submitRecord(biometricDataEntry)
                // Nothing waits on the submission; the 1500 ms pause in GlobalScope is the only
                // wait before the spinner is dismissed and navigation starts.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1500L)
                    dismissLoadingSpinner()
                    navigateToDashboard()
                }
            } else if (currentItem is WeightReading) {
                // Weight model save builds a Weight record from the weight part, with the same
                // fields that the Biometrics paths set.
                val recordID = currentItem.weight.id
                val time = currentItem.weight.time.toDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                val weightEntry = Weight()
                weightEntry.recordID = recordID
                weightEntry.activityID = null
                weightEntry.comment = message
                weightEntry.timestamp = convertToLocalTime(time ?: Date())
                weightEntry.extras["isUpdated"] = true
                Session.getInstance().submitRecord(weightEntry)
                navigateToDashboard()
            } else if (currentItem is WeightReadingGraph) {
                showLoadingSpinner()
                val recordID = currentItem.id
                val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                val weightEntry = Weight()
                weightEntry.recordID = recordID
                weightEntry.activityID = null
                weightEntry.comment = message
                weightEntry.timestamp = convertToLocalTime(time ?: Date())
                weightEntry.extras["isUpdated"] = true
                Session.getInstance().submitRecord(weightEntry)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1500L)
                    dismissLoadingSpinner()
                    navigateToDashboard()
                }
            } else if (currentItem is SpO2Reading) {
                // SpO2 model save uses the spo2 part's id and time and sends a Biometrics record,
                // as the blood-pressure paths do.
                val recordID = currentItem.spo2.id
                val time = currentItem.spo2.time.toDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                val biometricDataEntry = Biometrics()
                biometricDataEntry.recordID = recordID
                biometricDataEntry.activityID = null
                biometricDataEntry.comment = message
                biometricDataEntry.timestamp = convertToLocalTime(time = time ?: Date())
                biometricDataEntry.extras["isUpdated"] = true
                Session.getInstance().submitRecord(biometricDataEntry)
                navigateToDashboard()
            } else if (currentItem is SpO2ReadingGraph) {
                showLoadingSpinner()
                val recordID = currentItem.id
                val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                val biometricDataEntry = Biometrics()
                biometricDataEntry.recordID = recordID
                biometricDataEntry.activityID = null
                biometricDataEntry.comment = message
                biometricDataEntry.timestamp = convertToLocalTime(time = time ?: Date())
                biometricDataEntry.extras["isUpdated"] = true
                Session.getInstance().submitRecord(biometricDataEntry)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1500L)
                    dismissLoadingSpinner()
                    navigateToDashboard()
                }
            } else if (currentItem is IndividualReading) {
                showLoadingSpinner()
                // An IndividualReading is not split by its own type here. measurementType chooses
                // the record: Diabetes with the current meal tag, Biometrics for blood pressure
                // and SpO2, Weight for weight.
                when (ProgramMeasurementType.getType(measurementType)) {
                    ProgramMeasurementType.DIABETES -> {
                        val recordID = currentItem.id

                        // Parsed without the 'Z' literal, as in the other individual branches; a
                        // null result falls back to now before generateDiabetesReading shifts it.
                        val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                        Session.getInstance().submitRecord(
                            generateDiabetesReading(
                                recordID, diabetesMealTag, message,
                                time ?: Date()
                            )
                        )
                    }
                    ProgramMeasurementType.HYPERTENSION -> {
                        val recordID = currentItem.id
                        val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                        val biometricDataEntry = Biometrics()
                        biometricDataEntry.recordID = recordID
                        biometricDataEntry.activityID = null
                        biometricDataEntry.comment = message
                        biometricDataEntry.timestamp = convertToLocalTime(time = time ?: Date())
                        biometricDataEntry.extras["isUpdated"] = true
                        Session.getInstance().submitRecord(biometricDataEntry)
                    }
                    ProgramMeasurementType.SP02 -> {
                        val recordID = currentItem.id
                        // The SpO2 time is parsed like the other individual types, without
                        // the trailing 'Z'.
                        val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                        val biometricDataEntry = Biometrics()
                        biometricDataEntry.recordID = recordID
                        biometricDataEntry.activityID = null
                        biometricDataEntry.comment = message
                        biometricDataEntry.timestamp = convertToLocalTime(time = time ?: Date())
                        biometricDataEntry.extras["isUpdated"] = true
                        Session.getInstance().submitRecord(biometricDataEntry)
                    }
                    ProgramMeasurementType.WEIGHT -> {
                        val recordID = currentItem.id
                        val time = currentItem.time.toDate("yyyy-MM-dd'T'HH:mm:ss")
                        val weightEntry = Weight()
                        weightEntry.recordID = recordID
                        weightEntry.activityID = null
                        weightEntry.comment = message
                        weightEntry.timestamp = convertToLocalTime(time ?: Date())
                        weightEntry.extras["isUpdated"] = true
                        Session.getInstance().submitRecord(weightEntry)
                    }
                    else -> Unit
                }
                // Runs for every measurement type, including ones that matched no branch and
                // submitted nothing. The spinner still shows for 1500 ms before
                // navigateToDashboard.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1500L)
                    dismissLoadingSpinner()
                    navigateToDashboard()
                }
            }
        }
        // Back leaves through navigateToDashboard without submitting, whatever was typed or
        // tagged.
        requireView().findViewById<ImageView>(R.id.custom_back_button).setOnClickListener {
            RPMUtilFunctions.hideKeyboard(activity)
            navigateToDashboard()
        }
    }

    /**
     * Selects the unknown tag, which maps to RANDOM. bindGlucoseReading uses it for any metric
     * that is not pre- or post-meal.
     */
    fun selectUnknownTag() {
        requireView().findViewById<TextView>(R.id.unknown_tag_text_view).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<TextView>(R.id.pre_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<TextView>(R.id.post_meal_text_view).typeface = Typeface.DEFAULT
        requireView().findViewById<ImageView>(R.id.pre_meal_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.post_meal_checkmark).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.unknown_checkmark).visibility = View.VISIBLE
        diabetesMealTag = Diabetes.MealRelationship.RANDOM
    }

    /**
     * Forces the lazy property, so the first call creates the view model through Injection.
     */
    private fun getUserViewModel(): UserViewModel {
        return userViewModelLazy.value
    }

    /**
     * Asks the host to hide its switch buttons, toolbar and bottom bar and calls lockDrawbaleMenu,
     * all before super.onAttach. The cast result is kept for onResume.
     */
    override fun onAttach(context: Context) {
        listener = context as? FragmentActivityListener
        listener?.hideSwitchFragmentButtons()
        listener?.hideToolbar()
        listener?.hideBottomBar()
        listener?.lockDrawbaleMenu()
        super.onAttach(context)
    }

    /**
     * Inflates fragment_note_detail without attaching it to the container; every id looked up in
     * this class comes from this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_note_detail, container, false)
    }

    /**
     * Hides the host toolbar again on every resume; onAttach runs only once per attachment.
     */
    override fun onResume() {
        super.onResume()
        listener?.hideToolbar()
    }

    /**
     * Reads the arguments, binds the reading for the program type and attaches the note watchers.
     * The view model is scoped to this fragment, and its observer to the view lifecycle, so
     * observation stops when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sharedViewModel = ViewModelProvider(this@DetailsNoteFragment).get(SharedViewModel::class.java)
        sharedViewModel.measurements.observe(viewLifecycleOwner, MeasurementObserver(this@DetailsNoteFragment))
        // Both arguments have defaults when absent: is_delay becomes true and the measurement type
        // an empty string.
        delayNavigation = arguments?.getBoolean("is_delay", true) ?: true
        measurementType = arguments?.getString("KEY_MEASUREMENT_TYPE") ?: ""

        // Save starts disabled and grey, and only the watchers or enableSaveButton enable it. With
        // no arguments nothing is bound and setupToolbar never runs, so this class sets no click
        // listener on Save.
        requireView().findViewById<Button>(R.id.cancel).isEnabled = false
        requireView().findViewById<Button>(R.id.cancel).setTextColor(ContextCompat.getColor(RPMApplication.appContext, R.color.silver_gray))
        val arg = arguments
        if (arg != null) {
            // Comment-only watcher, attached for blood pressure, SpO2 and weight but not glucose.
            // For those types both metric fields stay UNKNOWN unless enableSaveButton is called,
            // so this watcher and the second one reach the same state.
            val commentChangeTextWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val changedComment = s.toString()
                    // Example: with lastComment ok, the field text ok! gives white and enabled,
                    // and deleting back to ok gives silver_gray and disabled.
                    val color = if (changedComment != lastComment) {
                        ContextCompat.getColor(RPMApplication.appContext, R.color.white)
                    } else {
                        ContextCompat.getColor(RPMApplication.appContext, R.color.silver_gray)
                    }
                    requireView().findViewById<Button>(R.id.cancel).isEnabled = changedComment != lastComment
                    requireView().findViewById<Button>(R.id.cancel).setTextColor(color)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    KPLog.d(logTag, "beforeTextChanged")
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    KPLog.d(logTag, "onTextChanged")
                }
            }
            when (ProgramMeasurementType.getType(measurementType)) {
                ProgramMeasurementType.DIABETES -> {
                    requireView().findViewById<AppCompatTextView>(R.id.card_reading_unit).text = getString(R.string.diabetes_measurement_unit)
                    // The three tag labels get DetailsNoteClickListener with indices 0, 1 and 2
                    // for pre-meal, post-meal and unknown. These listeners are set only for
                    // glucose.
                    requireView().findViewById<TextView>(R.id.pre_meal_text_view).setOnClickListener(DetailsNoteClickListener(0, this@DetailsNoteFragment))
                    requireView().findViewById<TextView>(R.id.post_meal_text_view).setOnClickListener(DetailsNoteClickListener(1, this@DetailsNoteFragment))
                    requireView().findViewById<TextView>(R.id.unknown_tag_text_view).setOnClickListener(DetailsNoteClickListener(2, this@DetailsNoteFragment))
                    // The serialized reading must be an IndividualReading that is also a
                    // GlucoseBiometricReading, or a DiabetesReading. Any other value, including
                    // null, makes the cast throw.
                    when (val reading = arg.getSerializable("notes_fragment")) {
                        is IndividualReading -> {
                            bindGlucoseReading(reading as GlucoseBiometricReading)
                        }
                        else -> {
                            bindGlucoseReading(reading as DiabetesReading)
                        }
                    }

                    // The analytics event is recorded on each view creation for each known type,
                    // using the current program name from RPMState.
                    KPAnalytics.recordEvent(getString(R.string.analytics_reading_updated, RPMState.currentProgramName))
                }
                ProgramMeasurementType.HYPERTENSION -> {
                    // Graph and individual readings go to the single-value binder, and anything
                    // else must be a HyperTensionReading. The meal tag area is then hidden,
                    // because only glucose uses it.
                    when (val reading = arg.getSerializable("notes_fragment")) {
                        is HyperTensionReadingGraph -> {
                            bindHypertensionReading(reading as HypertensionBiometricReading)
                        }
                        is IndividualReading -> {
                            bindHypertensionReading(reading as HypertensionBiometricReading)
                        }
                        else -> {
                            bindHyperTensionReading(reading as HyperTensionReading)
                        }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.meal_tags_constraint).visibility = View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.card_reading_unit).text = getString(R.string.bp_measurement_unit)
                    // Attached after binding, so the binder's setText on the note field does not
                    // trigger it.
                    requireView().findViewById<EditText>(R.id.notes_edit_text).addTextChangedListener(commentChangeTextWatcher)
                    KPAnalytics.recordEvent(getString(R.string.analytics_reading_updated, RPMState.currentProgramName))
                }
                ProgramMeasurementType.SP02 -> {
                    when (val reading = arg.getSerializable("notes_fragment")) {
                        is SpO2ReadingGraph -> {
                            bindSpO2Reading(reading as SpO2BiometricReading)
                        }
                        is IndividualReading -> {
                            bindSpO2Reading(reading as SpO2BiometricReading)
                        }
                        else -> {
                            // The SpO2Reading model is bound inline rather than through
                            // bindSpO2Reading, reading its spo2 and pulse parts. Pulse presence
                            // again follows the pulse part's metric_type.
                            val reading = reading as SpO2Reading
                            requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text = reading.spo2.value
                            val readingIntr = reading.spo2.reading_interpretation
                            RPMUIUtil.addMeasurementIcon(readingIntr, ProgramMeasurementType.SP02, requireView().findViewById(R.id.card_reading_measurement_icon))
                            when (reading.spo2.reading_interpretation) {
                                "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
                                "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
                                else -> RPMUIUtil.setReadingUiElementsToNormal(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
                            }
                            val date = reading.spo2.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                                date?.formatToMMMMDDYYYYHHmmLocale()
                            lastComment = reading.spo2.user_notes
                            if (reading.spo2.user_notes.isEmpty()) {
                                requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
                            } else {
                                requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
                                requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.spo2.user_notes))
                            }
                            if (reading.pulse.metric_type.isNotBlank()) {
                                requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.card_heart_measurement).text = reading.pulse.value
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.card_heart_group).visibility = View.GONE
                            }
                            setupToolbar(reading)
                        }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.meal_tags_constraint).visibility = View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.card_reading_unit).text = getString(R.string.spo2_measurement_unit)
                    requireView().findViewById<EditText>(R.id.notes_edit_text).addTextChangedListener(commentChangeTextWatcher)
                    KPAnalytics.recordEvent(getString(R.string.analytics_reading_updated, RPMState.currentProgramName))
                }
                ProgramMeasurementType.WEIGHT -> {
                    when (val reading = arg.getSerializable("notes_fragment")) {
                        is WeightReadingGraph -> {
                            bindWeightReading(reading as WeightBiometricReading)
                        }
                        is IndividualReading -> {
                            bindWeightReading(reading as WeightBiometricReading)
                        }
                        else -> {
                            // WeightReading is bound inline from its weight part, with the same
                            // formatting and content description as bindWeightReading.
                            val reading = reading as WeightReading
                            requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).text = resources.getString(R.string.reading_without_unit, reading.weight.value)
                            requireView().findViewById<AppCompatTextView>(R.id.card_reading_measurement).contentDescription = reading.weight.value
                            val readingIntr = reading.weight.reading_interpretation
                            RPMUIUtil.addMeasurementIcon(readingIntr, ProgramMeasurementType.WEIGHT, requireView().findViewById(R.id.card_reading_measurement_icon))
                            when (reading.weight.reading_interpretation) {
                                "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
                                "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
                                else -> RPMUIUtil.setReadingUiElementsToNormal(requireView().findViewById(R.id.card_reading_measurement), requireView().findViewById(R.id.card_reading_arrow))
                            }
                            val date = reading.weight.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            requireView().findViewById<AppCompatTextView>(R.id.card_reading_time).text =
                                date?.formatToMMMMDDYYYYHHmmLocale()
                            lastComment = reading.weight.user_notes
                            if (reading.weight.user_notes.isEmpty()) {
                                requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.GONE
                            } else {
                                requireView().findViewById<AppCompatImageView>(R.id.comment_image).visibility = View.VISIBLE
                                requireView().findViewById<EditText>(R.id.notes_edit_text).setText(unescapeHtml(reading.weight.user_notes))
                            }
                            setupToolbar(reading)
                        }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.meal_tags_constraint).visibility = View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.card_reading_unit).text = getString(R.string.weight_measurement_unit)
                    requireView().findViewById<EditText>(R.id.notes_edit_text).addTextChangedListener(commentChangeTextWatcher)
                    KPAnalytics.recordEvent(getString(R.string.analytics_reading_updated, RPMState.currentProgramName))
                }
                else -> {
                    // Unknown types only log. No reading is bound and setupToolbar is not called,
                    // but the second watcher below is still attached.
                    KPLog.w(logTag, "onViewCreated -> Reached unknown path: $measurementType")
                }
            }
            // Watcher attached for every type, after the first one. Listeners run in the order
            // they were added, so this one runs second and its result is the state the button ends
            // with. It also tracks currentComment and counts a changed meal tag as a change.
            requireView().findViewById<EditText>(R.id.notes_edit_text).addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(s: Editable?) {
                    val changedComment = s.toString()
                    // Example: a glucose reading bound as PREMEAL with note ok; after
                    // enableSaveButton received POSTMEAL, typing back to ok keeps Save enabled
                    // because the metrics differ.
                    val isEnabled = !(changedComment == lastComment && lastMetricType == currentMetricType)
                    currentComment = changedComment
                    val color = if (isEnabled) {
                        ContextCompat.getColor(RPMApplication.appContext, R.color.white)
                    } else {
                        ContextCompat.getColor(RPMApplication.appContext, R.color.silver_gray)
                    }
                    requireView().findViewById<Button>(R.id.cancel).isEnabled = isEnabled
                    requireView().findViewById<Button>(R.id.cancel).setTextColor(color)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    KPLog.d(logTag, "beforeTextChanged")
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    KPLog.d(logTag, "onTextChanged")
                }
            })
        }
    }
}
