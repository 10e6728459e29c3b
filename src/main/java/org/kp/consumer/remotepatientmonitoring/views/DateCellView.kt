/*
 * A TextView that centres its text on both axes, for use as the table's date cell.
 */
package org.kp.consumer.remotepatientmonitoring.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * The date cell that starts each row of the classic glucose table: the "month/day" text, centred
 * in the cell.
 */
class DateCellView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr) {

    /**
     * Gravity is set here at construction, so XML attributes applied by the superclass constructor
     * are overridden.
     */
    init {
        gravity = Gravity.CENTER
    }
}
