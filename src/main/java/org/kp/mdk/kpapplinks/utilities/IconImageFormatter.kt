/*
 * Returns a new bitmap with rounded corners by drawing a rounded-rectangle mask and then the
 * source through it.
 */
package org.kp.mdk.kpapplinks.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

/**
 * Rounds the corners of an app icon, as the list rows do in KPApplicationViewHolder.
 */
class IconImageFormatter {

    /**
     * The radius is in bitmap pixels, so a 140x140 icon with radius 70 becomes a circle.
     */
    fun roundCornerImage(bitmap: Bitmap, radius: Float): Bitmap {
        // ARGB_8888 keeps an alpha channel, so the cut corners can be transparent.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Clears the new bitmap to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0)
        val paint = Paint()
        paint.isAntiAlias = true
        // Only the mask's coverage matters, not its colour; any opaque colour gives the same
        // shape.
        paint.color = Color.BLACK
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        canvas.drawRoundRect(RectF(rect), radius, radius, paint)
        // SRC_IN keeps source pixels only where the mask was drawn, which removes the corners.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Source and destination rectangles are equal, so the image is copied unscaled.
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }
}
