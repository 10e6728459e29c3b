/*
 * Maps measurement types and reading interpretations onto Android view state: it picks vector
 * icons, tints them, sets arrow images, text colours and spoken descriptions, and turns
 * measurement-type keys into regex patterns and display names. Every method reads resources
 * through the application-wide RPMApplication.appContext, so that context must be set before any
 * call. The interpretation strings "Hyper" and "Hypo" decide colours in both addMeasurementIcon
 * and the setReadingUiElementsTo methods: leafyRed and ocean_blue, with marine_blue otherwise.
 * getIconByMeasurementType and getMeasurementMatchPattern share the same four group keys, and each
 * pattern lists metric keys that getMetricTypeDisplayName also recognises.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType

/**
 * Purpose    : Utility for UI related operation
 */

object RPMUIUtil {


    /**
     * Function to add measurement Icon the image view
     * @param readingInterpretation Interretted value of measurement
     * @param type Type of measurement. i.e Weight, Hypertension etc.
     **/
    fun addMeasurementIcon(readingInterpretation: String, type: ProgramMeasurementType, imageView: ImageView) {

        // Each handled branch assigns this before it is read; any other ProgramMeasurementType
        // returns at once and leaves the ImageView untouched.
        var iconID: Drawable?
        val descriptionId = when (type) {
            ProgramMeasurementType.HYPERTENSION -> {
                iconID = VectorDrawableCompat.create(RPMApplication.appContext.resources, R.drawable.ic_heartbeat, null)
                R.string.blood_pressure
            }

            ProgramMeasurementType.WEIGHT -> {
                iconID = VectorDrawableCompat.create(RPMApplication.appContext.resources, R.drawable.ic_scale, null)
                R.string.weight
            }

            ProgramMeasurementType.DIABETES -> {
                iconID = VectorDrawableCompat.create(RPMApplication.appContext.resources, R.drawable.ic_glucometer, null)
                R.string.blood_glucose
            }

            ProgramMeasurementType.SP02 -> {
                iconID = VectorDrawableCompat.create(RPMApplication.appContext.resources, R.drawable.ic_bubbles, null)
                R.string.oxygen_saturation
            }

            else -> return
        }
        // Mutating gives this drawable its own state, so the tint below does not spread to other
        // drawables loaded from the same resource. If create returned null, every later ?. call is
        // skipped and the view receives a null drawable.
        iconID = iconID?.mutate()
        // Matching is exact and case-sensitive: "Hyper" tints red, "Hypo" tints ocean blue, and
        // anything else, including "Normal", falls to marine blue. For example,
        // getHypertensionReadingInterpretation("Normal", "Hyper") yields "Hyper", which gives a
        // red heartbeat icon here.
        when (readingInterpretation) {
            "Hyper" -> {
                iconID?.setTint(RPMApplication.appContext.resources.getColor(R.color.leafyRed, null))
            }
            "Hypo" -> {
                iconID?.setTint(RPMApplication.appContext.resources.getColor(R.color.ocean_blue, null))
            }
            else -> {
                iconID?.setTint(RPMApplication.appContext.resources.getColor(R.color.marine_blue, null))
            }
        }
        imageView.setImageDrawable(iconID)
        imageView.visibility = View.VISIBLE
        // The spoken description inserts the type label chosen in the when above into the
        // measurement_reading format string.
        imageView.contentDescription = RPMApplication.appContext.resources.getString(R.string.measurement_reading, RPMApplication.appContext.resources.getString(descriptionId))
    }

    /**
     * Function to return interpreted value for hypertension measurement
     * @param systolicInterpretation Systolic interpretation
     * @param diastolicInterpretation Diastolic interpretation
     **/
    fun getHypertensionReadingInterpretation(systolicInterpretation: String, diastolicInterpretation: String): String {
        // One "Hyper" component is enough: ("Hypo", "Hyper") gives "Hyper", while ("Hypo", "Hypo")
        // gives "Normal".
        return if (systolicInterpretation == "Hyper" || diastolicInterpretation == "Hyper" ) {
            "Hyper"
        }
        else {
            // All other readings are considered normal Hypo is ignored
            "Normal"
        }
    }

    /**
     * Colours the reading text red and shows an upward arrow with a spoken label; either view may
     * be null, and its steps are then skipped.
     */
    fun setReadingUiElementsToHyper(textView: TextView?, arrow: ImageView?) {
        setTextColorFromResource(textView, R.color.leafyRed)
        arrow?.visibility = View.VISIBLE
        arrow?.setImageResource(R.drawable.arrow_upward)
        arrow?.contentDescription = RPMApplication.appContext.getString(R.string.up_arrow)
    }

    /**
     * Mirror of the hyper case, with ocean blue text and a downward arrow.
     */
    fun setReadingUiElementsToHypo(textView: TextView?, arrow: ImageView?) {
        setTextColorFromResource(textView, R.color.ocean_blue)
        arrow?.visibility = View.VISIBLE
        arrow?.setImageResource(R.drawable.arrow_downward)
        arrow?.contentDescription = RPMApplication.appContext.getString(R.string.down_arrow)
    }

    fun setReadingUiElementsToNormal(textView: TextView?, arrow: ImageView?) {
        setTextColorFromResource(textView, R.color.marine_blue)
        // GONE rather than INVISIBLE, so the arrow takes no layout space; its image and
        // description keep whatever was set before.
        arrow?.visibility = View.GONE
    }

    /**
     * Resolves the colour against the application context rather than the view's own context; with
     * a null view the colour is resolved but never applied.
     */
    fun setTextColorFromResource(view: TextView?, @ColorRes color: Int) {
        val color: Int = ContextCompat.getColor(RPMApplication.appContext, color)
        view?.setTextColor(color)
    }
    /**
     * Function to return icon by measurement type
     * @param measurementType string type for measurement type
     * @returns Drawable
     **/
    fun getIconByMeasurementType(measurementType: String): Drawable? {
        var iconID = 0

        // Unrecognised keys fall back to the star icon, so only a failed create makes the result
        // null.
        when (measurementType) {
            "blood_pressure" -> {
                iconID = R.drawable.ic_heartbeat
            }
            "blood_glucose" -> {
                iconID = R.drawable.ic_glucometer

            }
            "weight" -> {
                iconID = R.drawable.ic_scale

            }
            "oxygen_saturation" -> {
                iconID = R.drawable.ic_bubbles
            }
            else -> {
                iconID = R.drawable.ic_star
            }
        }
        var drawable: Drawable? = VectorDrawableCompat.create(RPMApplication.appContext.resources, iconID, null)

        // Mutated before tinting for the same reason as in addMeasurementIcon; every icon returned
        // here is tinted inky, whatever the reading state.
        drawable = drawable?.mutate()
        drawable?.setTint(RPMApplication.appContext.resources.getColor(R.color.inky, null))
        return drawable
    }

    /**
     * Function to return match pattern for measurement
     * @param measurementType string type for measurement type
     * @returns Regex
     **/
    fun getMeasurementMatchPattern (measurementType: String):Regex{
        var matchPattern = ""

        // Each pattern is an alternation of the metric keys in that group. For example,
        // "blood_glucose" yields a regex that also matches "premeal_glucose" or
        // "postmeal_glucose". Whether whole strings must match depends on how the caller applies
        // the Regex.
        when(measurementType){
            "blood_pressure" ->{
                matchPattern = "blood_pressure|systolic|diastolic"
            }
            "blood_glucose" ->{
                matchPattern = "blood_glucose|premeal_glucose|postmeal_glucose"
            }
            "weight" ->{
                matchPattern = "body_weight"
            }
            "oxygen_saturation" ->{
                matchPattern = "spo2"
            }
        }

        return matchPattern.toRegex()
    }

    /**
     * Function to return display name by metric type
     * @param mType string type for metric type
     * @param tag tag for log
     * @returns String
     **/
    fun getMetricTypeDisplayName(mType: String, tag: String):String{
        // Accepts both group keys (weight, oxygen_saturation) and their metric keys (body_weight,
        // spo2), mapping each pair to one label; systolic, diastolic and the two meal glucose keys
        // get labels of their own.
        return when(mType){
            "body_weight" -> {
                RPMApplication.appContext.resources.getString(R.string.weight)
            }
                "weight" ->{
                    RPMApplication.appContext.resources.getString(R.string.weight)
                }
            "blood_pressure" -> {
                RPMApplication.appContext.resources.getString(R.string.blood_pressure)
            }
            "systolic" -> {
                RPMApplication.appContext.resources.getString(R.string.systolic_pressure)
            }
            "diastolic" -> {
                RPMApplication.appContext.resources.getString(R.string.diastolic_pressure)
            }
            "premeal_glucose" -> {
                RPMApplication.appContext.resources.getString(R.string.premeal_glucose)
            }
            "postmeal_glucose" -> {
                RPMApplication.appContext.resources.getString((R.string.postmeal_glucose))
            }
            "blood_glucose" ->{
                RPMApplication.appContext.resources.getString(R.string.blood_glucose)
            }
            "spo2" -> {
                RPMApplication.appContext.resources.getString(R.string.oxygen_saturation)
            }
            "oxygen_saturation" -> {
                RPMApplication.appContext.resources.getString(R.string.oxygen_saturation)
            }
            else ->{
                // Unknown keys are logged under the caller's tag and return an empty string
                // instead of throwing.
                KPLog.w(tag, "getMetricTypeDisplayName -> unknown path reached for: $mType")
                ""
            }
        }
    }
}
