/*
 * Draws a filled circle in the leading margin of a span's first line and reserves room for the
 * circle plus a gap.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * A bullet of the given radius, centred on the first line of its item, with a gap before the text.
 */
class ImprovedBulletSpan(private val bulletRadius: Int = 8, private val gapWidth: Int = 16) : LeadingMarginSpan {

    /**
     * With the defaults this is 2 × 8 + 16 = 32 px, the same on every line of the item.
     */
    override fun getLeadingMargin(first: Boolean): Int = 2 * bulletRadius + gapWidth

    override fun drawLeadingMargin(canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {
        // Wrapped lines of the same item start at other offsets and return here, so only the first
        // line gets a bullet.
        if ((text as Spanned).getSpanStart(this) != start) return
        // The paint is also used for the text, so its style is saved here and restored after the
        // circle.
        val style = paint.style
        paint.style = Paint.Style.FILL
        // With a layout, the circle is centred between the top and bottom of the span's first
        // line; without one, it uses the line being drawn.
        val y = layout?.let { (it.getLineTop(it.getLineForOffset(start)) + it.getLineBottom(it.getLineForOffset(start))) / 2f }
            ?: (top + bottom) / 2f
        // dir is -1 in right-to-left text, which moves the centre left of x by one radius.
        canvas.drawCircle(x + dir * bulletRadius.toFloat(), y, bulletRadius.toFloat(), paint)
        paint.style = style
    }
}
