/*
 * Builds a two-row meal table in code: callers queue column titles with pre- and post-meal
 * drawable ids through add, then call drawView once to turn them into views. Row one holds bold
 * auto-sized titles, and row two holds the matching icons under them. Column widths are fractions
 * of the device screen width, not of this view's width. A ConstraintSet pins row one to the
 * parent's top and row two directly below it.
 */
package org.kp.consumer.remotepatientmonitoring.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.text.Layout
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.KPLog

open class MealView : ConstraintLayout {
    private var tag = "MealView"
    lateinit var row1: TableRow
    lateinit var row2: TableRow

    /**
     * titleList and drawableListList are parallel lists filled only by add, so index i in one
     * matches index i in the other.
     */
    var titleList = arrayListOf<String>()
    var drawableListList = arrayListOf<Pair<Int, Int>>()

    constructor(context: Context) : super(context) {
        initialize()
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
            super(context, attrs, defStyle) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    /**
     * -1 marks a missing pre- or post-meal icon; drawView skips that icon and gives the title only
     * one column.
     */
    fun add(title: String, preMealDrawable: Int = -1, postMealDrawable: Int = -1) {
        titleList.add(title)
        drawableListList.add(Pair(preMealDrawable, postMealDrawable))
    }

    private fun initialize() {
        KPLog.d(tag, "init")
    }

    /**
     * Uses the system display density, so with density 2.75 a value of 10 dp gives 27 px after
     * truncation.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun drawImage(@DrawableRes imageResourceId: Int) : ImageView {
        val drawable = ImageView(context)
        drawable.setImageDrawable(ContextCompat.getDrawable(context, imageResourceId))

        val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        // Adds 10 dp of space below each icon.
        layoutParams.setMargins(0, 0, 0, dpToPx(10))
        drawable.layoutParams = layoutParams

        return drawable
    }

    /**
     * Builds both TableRows and assigns the lateinit row1 and row2. Call it only after all add
     * calls, because it reads the queued lists just once.
     */
    fun drawView() {
        row1 = TableRow(context)
        row1.id = R.id.row1
        row2 = TableRow(context)
        row2.id = R.id.row2

        //Empty dummy text view to balance table view
        val emptyView = TextView(context)
        // Leading blank cells pad the first column: row one gets an empty TextView that is one
        // ninth of the screen wide, and row two gets two empty ImageViews of the same width.
        row1.addView(emptyView, TableRow.LayoutParams(screenWidth / 9, TableRow.LayoutParams.WRAP_CONTENT))
        row2.addView(getEmptyImageView())
        row2.addView(getEmptyImageView())

        titleList.forEachIndexed { index, title ->
            val pre = drawableListList[index].first
            val post = drawableListList[index].second

            val text = TextView(context)
            text.text = title
            text.setTypeface(text.typeface, Typeface.BOLD)
            text.setTextColor(ContextCompat.getColor(text.context, R.color.inky_color))
            text.minHeight = dpToPx(20)
            text.gravity = Gravity.CENTER
            text.textSize = 10f
            // Lets the title shrink from 10 sp down to 8 sp in 1 sp steps so that longer titles
            // fit their cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(text, 8, 10, 1, TypedValue.COMPLEX_UNIT_SP)
            text.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_FULL

            //Allot twice the space if both pre and post are present.
            val row1Params: TableRow.LayoutParams
            // For example, with a 1080 px wide screen each column is 120 px; a title with both
            // icons gets 240 px and spans two cells, so it sits above both icons.
            if(pre != -1 && post != -1) {
                row1Params = TableRow.LayoutParams(screenWidth / 9 * 2, TableRow.LayoutParams.WRAP_CONTENT)
                row1Params.span = 2
            }
            else {
                row1Params =  TableRow.LayoutParams(screenWidth / 9, TableRow.LayoutParams.WRAP_CONTENT)
            }

            row1Params.bottomMargin = dpToPx(15)
            row1.addView(text, row1Params)

            // The same params object is reused for both icons, so each icon is one ninth of the
            // screen wide.
            val cellParams =  TableRow.LayoutParams(screenWidth / 9, TableRow.LayoutParams.WRAP_CONTENT)
            if(pre != -1)
            {
                row2.addView(drawImage(pre), cellParams)
            }

            if(post != -1)
            {
                row2.addView(drawImage(post), cellParams)
            }

        }
        addView(row1)
        addView(row2)
        val constraintSet = ConstraintSet()
        // The clone is taken after both rows are added, so the set already includes their ids when
        // connect and applyTo run.
        constraintSet.clone(this)

        constraintSet.connect(row1.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        constraintSet.connect(row2.id, ConstraintSet.TOP, row1.id, ConstraintSet.BOTTOM, 0)

        constraintSet.applyTo(this)
    }

    fun getEmptyImageView() : ImageView {
        val imageView = ImageView(context)
        imageView.layoutParams = TableRow.LayoutParams(screenWidth / 9, TableRow.LayoutParams.WRAP_CONTENT)
        return imageView
    }

    /**
     * Reads the full physical screen width on every access, whatever size this view is given.
     */
    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

}
