/*
 * Custom ConstraintLayout that inflates the classic_graph_cell layout into itself as soon as it is
 * constructed.
 */
package org.kp.consumer.remotepatientmonitoring.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import org.kp.consumer.remotepatientmonitoring.R

class ClassicGraphCellView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false, so the inflated root is returned and then added as this view's
        // single child.
        inflater.inflate(R.layout.classic_graph_cell, this, false).apply {
            addView(this)
        }
    }
}
