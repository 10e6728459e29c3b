/*
 * Extends the charting library's Entry, passing x, y and icon to its constructor, and adds mutable
 * systolic, diastolic and pulse values, a flag and a type that a marker can show.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import android.graphics.drawable.Drawable
import com.github.mikephil.charting.data.Entry

class HypertensionMarkerEntry(
    x: Float,
    y: Float,
    icon: Drawable?,
    var sys:Float,
    var dia:Float,
    var pulse:Float,
    var isHyper:Boolean,
    var type:String
):Entry(x, y, icon)
