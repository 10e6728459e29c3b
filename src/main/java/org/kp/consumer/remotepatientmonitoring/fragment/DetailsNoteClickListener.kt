/*
 * Handles a tap on a DetailsNoteFragment's meal-tag control, with the integer kind picking which
 * tag is meant. Kinds 0, 1 and 2 mark the pre-meal, post-meal or unknown tag as selected on the
 * fragment. The fragment's save-button state is then refreshed from its current comment and the
 * DiabetesMetric that matches the tag.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.view.View

import org.kp.consumer.remotepatientmonitoring.entity.DiabetesMetric

// kind selects the meal tag: 0 pre-meal, 1 post-meal, 2 unknown
class DetailsNoteClickListener(private val kind: Int, target: Any) : View.OnClickListener {
    /**
     * Held as Any and cast on each click, so an object that is not a DetailsNoteFragment fails
     * with ClassCastException only when tapped.
     */
    private val target: Any

    init {
        this.target = target
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val fragment: DetailsNoteFragment = target as DetailsNoteFragment

                // The tag is selected before enableSaveButton so the fragment's selected tag
                // matches the metric passed alongside the unchanged comment.
                fragment.selectPreMealTag()
                fragment.enableSaveButton(fragment.currentComment, DiabetesMetric.PREMEAL)
            }
            1 -> {
                val fragment: DetailsNoteFragment = target as DetailsNoteFragment

                fragment.selectPostMealTag()
                fragment.enableSaveButton(fragment.currentComment, DiabetesMetric.POSTMEAL)
            }
            2 -> {
                val fragment: DetailsNoteFragment = target as DetailsNoteFragment

                fragment.selectUnknownTag()
                fragment.enableSaveButton(fragment.currentComment, DiabetesMetric.UNKNOWN)
            }
            else -> throw NullPointerException()
        }
    }
}
