/*
 * Forwards each tap to selectDiabetes on the FilterFragment given at construction; only that
 * fragment is kept.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.view.View

import kotlin.jvm.internal.Ref

class FilterApplyClickListener(
    fragment: FilterFragment,
    firstFlag: Ref.BooleanRef,
    secondFlag: Ref.BooleanRef,
    thirdFlag: Ref.BooleanRef,
    fourthFlag: Ref.BooleanRef,
) : View.OnClickListener {
    private final val fragment: FilterFragment

    init {
        this.fragment = fragment
    }

    override fun onClick(view: View) {
        fragment.selectDiabetes()
    }
}
