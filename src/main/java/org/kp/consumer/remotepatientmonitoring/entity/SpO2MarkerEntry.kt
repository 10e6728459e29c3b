/*
 * Extends a charting library Entry with mutable pulse, interpretation and type, so each plotted
 * SpO2 point carries these alongside its x, y and optional icon.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import android.graphics.drawable.Drawable
import com.github.mikephil.charting.data.Entry

class SpO2MarkerEntry(x: Float,
                      y: Float,
                      icon: Drawable?,
                      var pulse: Float,
                      var readingInterpretation: String,
                      var type: String
) : Entry(x, y, icon)
