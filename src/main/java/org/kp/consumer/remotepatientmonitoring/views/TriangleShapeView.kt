/*
 * Custom View that fills a right triangle with the ocean_blue colour. Its size is worked out from
 * the view's current width every time the view is drawn.
 */
package org.kp.consumer.remotepatientmonitoring.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import org.kp.consumer.remotepatientmonitoring.R

open class TriangleShapeView : View {

    private val paint: Paint = Paint()
    private val path: Path = Path()

    constructor(context: Context) : super(context) {
        initPaint()
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    private fun initPaint() {
        // The colour is set once at construction and applies to every later draw.
        paint.color = ContextCompat.getColor(context, R.color.ocean_blue)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, with a width of 300 px the offset is 200, so the corners are (200,0),
        // (400,0) and (400,200); the triangle extends past the right edge of the view.
        val offset = this.width / 1.5f
        path.moveTo(offset, 0f); // top left point
        path.lineTo(2 * offset, 0f); // top right point
        path.lineTo(2 * offset, offset); // bottom right point
        path.lineTo(offset, 0f); // back to top left point
        path.close(); // closes the triangle

        canvas.drawPath(path, paint);
    }
}
