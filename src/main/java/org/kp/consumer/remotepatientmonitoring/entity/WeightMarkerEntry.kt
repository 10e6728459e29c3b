/*
 * Chart point that carries a reading interpretation, which can be changed, beside its coordinates.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import com.github.mikephil.charting.data.Entry

class WeightMarkerEntry(x: Float, y: Float, var readingInterpretation: String) :
    Entry(x, y)
